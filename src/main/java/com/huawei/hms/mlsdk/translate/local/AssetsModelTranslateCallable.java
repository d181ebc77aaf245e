/*
 * Runs one translation on a worker thread by building a TranslationProcessor from the translator's
 * application, the source text and the two languages, and returning what its translate call
 * produces. Any failure, runtime or checked, is logged and rethrown as an MLException with code 2
 * and the original message appended.
 */
package com.huawei.hms.mlsdk.translate.local;

import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.mlsdk.common.MLException;
import com.huawei.hms.mlsdk.translate.processing.TranslationProcessor;

import java.util.concurrent.Callable;

public class AssetsModelTranslateCallable implements Callable<String> {
    public final MLLocalTranslator translator;
    public final String sourceText;
    public final String sourceLanguage;
    public final String targetLanguage;

    public AssetsModelTranslateCallable(MLLocalTranslator translator, String sourceText, String sourceLanguage,
        String targetLanguage) {
        this.translator = translator;
        this.sourceText = sourceText;
        this.sourceLanguage = sourceLanguage;
        this.targetLanguage = targetLanguage;
    }

    @Override
    public String call() throws MLException {
        try {
            TranslationProcessor processor = new TranslationProcessor(MLLocalTranslator.getApplication(translator),
                sourceText, sourceLanguage, "", "", targetLanguage);
            return processor.translate();
        } catch (RuntimeException e) {
            SmartLog.e("MLLocalTranslator", "translateByAssetsModel translate failed (RuntimeException)");
            throw new MLException("translate failed :" + e.getMessage(), 2);
        } catch (Exception e) {
            SmartLog.e("MLLocalTranslator", "translateByAssetsModel translate failed");
            throw new MLException("translate failed :" + e.getMessage(), 2);
        } finally {
            // Runs in finally, so the translator's pending count drops by one whether translate
            // returns or throws.
            MLLocalTranslator.getPendingCount(translator).decrementAndGet();
        }
    }
}
