/*
 * Mutable state for one translation passed through the processor pipeline. It holds the fixed
 * languages, model name, scene and original text, plus the current text, the sentence list,
 * placeholder entries recorded by protection stages, and a counter that hands out indices.
 */
package com.huawei.hms.mlsdk.translate.processing;

import java.util.ArrayList;
import java.util.List;

public class TranslationRequest {
    private List<PlaceholderEntry> steps;
    private List<Sentence> sentences;
    private String sourceLanguage;
    private String targetLanguage;
    private String currentText;
    private String modelName;
    private String scene;
    private String originalText;
    private int counter;

    public TranslationRequest(String sourceLanguage, String targetLanguage, String modelName, String scene,
            String originalText) {
        counter = 0;
        steps = new ArrayList<>();
        sentences = new ArrayList<>();
        this.sourceLanguage = sourceLanguage;
        this.targetLanguage = targetLanguage;
        this.modelName = modelName;
        this.scene = scene;
        this.originalText = originalText;
        currentText = originalText;
    }

    /**
     * Pre-increment, so the first call returns 1, the next 2.
     */
    public int nextIndex() {
        return ++counter;
    }

    public void addStep(PlaceholderEntry step) {
        steps.add(step);
    }

    public String getSourceLanguage() {
        return sourceLanguage;
    }

    public String getModelName() {
        return modelName;
    }

    public String getScene() {
        return scene;
    }

    public String getOriginalText() {
        return originalText;
    }

    /**
     * Returns the live list, so changes by callers alter the request.
     */
    public List<Sentence> getSentences() {
        return sentences;
    }

    public List<PlaceholderEntry> getSteps() {
        return steps;
    }

    public String getTargetLanguage() {
        return targetLanguage;
    }

    public String getCurrentText() {
        return currentText;
    }

    public void setCurrentText(String currentText) {
        this.currentText = currentText;
    }

    /**
     * Appends rather than replacing existing sentences.
     */
    public void addSentences(List<Sentence> sentences) {
        this.sentences.addAll(sentences);
    }
}
