/*
 * Builds fresh per-call processing parts for a language pair: a single PlaceholderProcessor
 * protection stage, a single ParagraphFormatter rule set, and a Tokenizer chosen by source
 * language code.
 */
package com.huawei.hms.mlsdk.translate.processing;

import java.util.LinkedList;
import java.util.List;

public class StageFactory {
    public static List<TextProtector> createStageList(String sourceLanguage, String targetLanguage) {
        List<TextProtector> stages = new LinkedList<>();
        TextProtector placeholder = new PlaceholderProcessor(sourceLanguage, targetLanguage);
        stages.add(placeholder);
        return stages;
    }

    public static List<PreprocessRules> createReplacementList(String sourceLanguage, String targetLanguage) {
        List<PreprocessRules> replacements = new LinkedList<>();
        PreprocessRules paragraph = new ParagraphFormatter(sourceLanguage, targetLanguage);
        replacements.add(paragraph);
        return replacements;
    }

    public static Tokenizer selectSegmenter(String sourceLanguage, String targetLanguage) {
        Tokenizer segmenter;
        // The switch is case-sensitive and throws NullPointerException for a null source language.
        switch (sourceLanguage) {
            case "es":
                segmenter = new DefaultEnglishSplitter();
                break;
            case "zh":
                segmenter = new ChineseSplitter();
                break;
            case "ja":
                segmenter = new DefaultChineseSplitter();
                break;
            case "th":
                segmenter = new ShortEnglishSplitter();
                break;
            // Any code without a case of its own, such as "en" or "ZH", gets EnglishSplitter.
            default:
                segmenter = new EnglishSplitter();
                break;
        }
        return segmenter;
    }
}
