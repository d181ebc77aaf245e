/*
 * Returns the stored source text unchanged as the translation result, after a debug log, without
 * loading or calling any model. A null or empty text is passed back as given.
 */
package com.huawei.hms.mlsdk.translate.local;

import com.huawei.hms.ml.common.utils.SmartLog;

import java.util.concurrent.Callable;

public class SameLanguageCallable implements Callable<String> {
    public final MLLocalTranslator translator;
    public final String sourceText;

    public SameLanguageCallable(MLLocalTranslator translator, String sourceText) {
        this.translator = translator;
        this.sourceText = sourceText;
    }

    @Override
    public String call() {
        // return source text directly when the source language equals the target language
        SmartLog.d("MLLocalTranslator", "asyncTranslate sourceLanguage equals targetLanguage");
        return sourceText;
    }
}
