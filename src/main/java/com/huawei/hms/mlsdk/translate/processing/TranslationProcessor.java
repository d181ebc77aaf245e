/*
 * Translates one piece of text by choosing a path from its language pair: Chinese pairs and the
 * Mttl language set send the whole text to the translation service, while the Noah language set
 * runs a multi-stage pipeline. Every stage reads and writes shared state in the
 * TranslationRequest, so the pipeline steps must run in the order translate() calls them.
 * Protection stages and reverse replacements prepare the text, lines become Sentences, and
 * Sentences are split into Tokens that are translated one by one. The tokens are then rejoined,
 * replacements run in the forward direction, and placeholders are restored.
 */
package com.huawei.hms.mlsdk.translate.processing;

import android.text.TextUtils;

import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.ml.language.common.translate.TranslateFrameParcel;
import com.huawei.hms.ml.language.common.translate.TranslateOptionsParcel;
import com.huawei.hms.ml.language.common.translate.TranslateParcel;
import com.huawei.hms.ml.language.common.utils.LanguageCodeUtil;
import com.huawei.hms.mlsdk.common.MLApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TranslationProcessor {
    /**
     * Set when either language code, in its given case, belongs to the ZH set. This routes the
     * text to the whole-text service call ahead of every other check.
     */
    private boolean isChinese;
    private MLApplication app;
    private TranslationRequest request;
    /**
     * The lowercased non-English side of the pair, used to look up the Noah and Mttl sets. For the
     * pair en→DE this becomes "de". The target must be non-null when the source is "en", and the
     * source must be non-null otherwise.
     */
    private String language;

    public TranslationProcessor(MLApplication app, String sourceLanguage, String targetLanguage, String modelName,
            String scene, String sourceText) {
        this.app = app;
        this.request = new TranslationRequest(sourceLanguage, targetLanguage, modelName, scene, sourceText);
        language = sourceLanguage;
        language = "en".equalsIgnoreCase(sourceLanguage) ? targetLanguage.toLowerCase(Locale.ENGLISH)
                : sourceLanguage.toLowerCase(Locale.ENGLISH);
        if (LanguageCodeUtil.getZHSet().contains(sourceLanguage) || LanguageCodeUtil.getZHSet()
                                                                                    .contains(targetLanguage)) {
            isChinese = true;
        }
    }

    /**
     * The checks run in a fixed order: Chinese, then Noah, then Mttl. A language in none of these
     * sets gets its original text back unchanged.
     */
    public String translate() {
        if (isChinese) {
            return sendSentenceToApk(request.getOriginalText(), request);
        }
        if (LanguageCodeUtil.getNoahSet().contains(language)) {
            String intervention = forceIntervention(request);
            // forceIntervention returns the original text when no override applies. Text that
            // still equals the original, ignoring case, therefore means no override and the
            // pipeline runs.
            if (!intervention.equalsIgnoreCase(request.getOriginalText())) {
                return intervention;
            }
            // applyStages must run first because it sets currentText, which splitLines reads.
            // Tokens must exist before translateTokens and applySegmenter use them.
            applyStages(request);
            splitLines(request);
            applyReverseReplacements(request);
            splitTokens(request);
            translateTokens(request);
            applySegmenter(request);
            applyReplacements(request);
            String candidate = joinSentences(request);
            return translateWithNoah(request, candidate);
        }
        if (LanguageCodeUtil.getMttlSet().contains(language)) {
            return sendSentenceToApk(request.getOriginalText(), request);
        }

        return request.getOriginalText();
    }

    /**
     * The override applies only to the exact pair en→fr. Input such as "  machine LEARNING "
     * matches because the text is trimmed and compared ignoring case.
     */
    private String forceIntervention(TranslationRequest request) {
        if (request.getTargetLanguage().equals("fr") && request.getSourceLanguage().equals("en")
                && request.getOriginalText().trim().equalsIgnoreCase("Machine learning")) {
            SmartLog.i("TranslateMainProcessor", "force intervention occurred!");
            return "Apprentissage mécanique";
        }
        return request.getOriginalText();
    }

    private String translateWithNoah(TranslationRequest request, String candidate) {
        PlaceholderProcessor placeholderProcessor = new PlaceholderProcessor(request.getSourceLanguage(),
                request.getTargetLanguage());
        String translated = placeholderProcessor.restore(request, candidate);
        return translated;
    }

    /**
     * Returns the input text itself when the service gives no parcel or an empty result. A token
     * that cannot be translated therefore stays in the output as it was.
     */
    private String sendSentenceToApk(String candidate, TranslationRequest request) {
        TranslateFrameParcel frameParcel = new TranslateFrameParcel(candidate, request.getModelName(),
                request.getScene());
        SmartLog.i("TranslateMainProcessor", "MLLocalTranslator:: " + request.getScene());
        TranslateOptionsParcel optionsParcel = new TranslateOptionsParcel(request.getSourceLanguage(),
                request.getTargetLanguage(), app.toBundle());
        TranslateParcel translateResult =
                SettingsResultHandler.getInstance().translate(app.getAppContext(), app.toBundle(), frameParcel,
                        optionsParcel);
        if (translateResult == null) {
            SmartLog.w("TranslateMainProcessor", "MLLocalTranslator::sendSentenceToApk result is empty");
            return candidate;
        }
        if (!TextUtils.isEmpty(translateResult.result)) {
            return translateResult.result;
        } else {
            SmartLog.w("TranslateMainProcessor", "MLLocalTranslator::sendSentenceToApk result content is empty");
            return candidate;
        }
    }

    /**
     * Resets currentText to the original text, then lets each protector from the factory change
     * the request in list order.
     */
    private void applyStages(TranslationRequest request) {
        request.setCurrentText(request.getOriginalText());
        List<TextProtector> stages = StageFactory.createStageList(request.getSourceLanguage(),
                request.getTargetLanguage());
        for (TextProtector stage : stages) {
            stage.protect(request);
        }
    }

    /**
     * A separator goes between sentences but not after the last one, so three sentences give two
     * separators. An empty list gives "".
     */
    private String joinSentences(TranslationRequest request) {
        StringBuilder builder = new StringBuilder();
        List<Sentence> sentenceList = request.getSentences();
        // Sentence translations are joined with System.lineSeparator(), the same string splitLines
        // split on, so the line structure is rebuilt.
        for (int position = 0; position < sentenceList.size(); position++) {
            Sentence sentence = sentenceList.get(position);
            builder.append(sentence.getTranslated());
            if (position != sentenceList.size() - 1) {
                builder.append(System.lineSeparator());
            }
        }
        return builder.toString();
    }

    private void applySegmenter(TranslationRequest request) {
        Tokenizer segmenter = StageFactory.selectSegmenter(request.getSourceLanguage(), request.getTargetLanguage());
        for (Sentence sentence : request.getSentences()) {
            Token[] tokens = sentence.getTokens();
            // words[i] holds the translation of tokens[i], which keeps the segmenter's join in the
            // original token order.
            String[] words = new String[tokens.length];
            for (int position = 0; position < tokens.length; position++) {
                words[position] = tokens[position].getTranslated();
            }
            sentence.setTranslated(segmenter.join(words));
        }
    }

    /**
     * Uses the same factory list as applyReverseReplacements, but calls formatText after rejoining
     * instead of applyPreRules before tokenizing. Each rule's output is the next rule's input.
     */
    private void applyReplacements(TranslationRequest request) {
        List<PreprocessRules> replacementList = StageFactory.createReplacementList(request.getSourceLanguage(),
                request.getTargetLanguage());
        for (Sentence sentence : request.getSentences()) {
            for (PreprocessRules replacement : replacementList) {
                sentence.setTranslated(replacement.formatText(sentence.getTranslated()));
            }
        }
    }

    private void applyReverseReplacements(TranslationRequest request) {
        List<PreprocessRules> replacementList = StageFactory.createReplacementList(request.getSourceLanguage(),
                request.getTargetLanguage());
        for (Sentence sentence : request.getSentences()) {
            for (PreprocessRules replacement : replacementList) {
                sentence.setTranslated(replacement.applyPreRules(sentence.getTranslated()));
            }
        }
    }

    private void splitTokens(TranslationRequest request) {
        Tokenizer segmenter = StageFactory.selectSegmenter(request.getSourceLanguage(), request.getTargetLanguage());

        for (Sentence sentence : request.getSentences()) {
            // Splits each sentence's current translated text, which at this point is the text
            // after the reverse replacements.
            String[] tokens = segmenter.split(sentence.getTranslated());
            Token[] words = new Token[tokens.length];
            for (int position = 0; position < tokens.length; position++) {
                words[position] = new Token(tokens[position]);
            }
            sentence.setTokens(words);
        }
    }

    /**
     * Makes one service call per token, so the number of calls equals the total token count across
     * all sentences.
     */
    private void translateTokens(TranslationRequest request) {
        for (Sentence sentence : request.getSentences()) {
            for (Token token : sentence.getTokens()) {
                token.setTranslated(sendSentenceToApk(token.getOriginal(), request));
            }
        }
    }

    private void splitLines(TranslationRequest request) {
        List<Sentence> sentenceList = new ArrayList<>();
        // String.split takes a regex and drops trailing empty strings. "a\n\n" therefore gives a
        // single sentence, and "" gives one empty sentence.
        String[] lines = request.getCurrentText().split(System.lineSeparator());
        for (String line : lines) {
            sentenceList.add(new Sentence(line));
        }
        request.addSentences(sentenceList);
    }
}
