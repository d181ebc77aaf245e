/*
 * Translates the request held by a ModelPathContinuation with the given model file on a background
 * thread and logs the result under the translator's tag.
 */
package com.huawei.hms.mlsdk.translate.local;

import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.mlsdk.common.MLException;
import com.huawei.hms.mlsdk.translate.processing.TranslationProcessor;

import java.io.File;
import java.util.concurrent.Callable;

public class ModelTranslateCallable implements Callable<String> {
    public final ModelPathContinuation request;
    public final File modelFile;

    public ModelTranslateCallable(ModelPathContinuation request, File file) {
        this.request = request;
        this.modelFile = file;
    }

    @Override
    public String call() throws MLException {
        // Any failure, whether resolving the canonical path or inside translate, is reported as
        // "get model path failed" with code 2 and the cause's message.
        try {
            String canonicalPath = this.modelFile.getCanonicalPath();
            String result = new TranslationProcessor(MLLocalTranslator.getApplication(this.request.translator), this.request.sourceLangCode, this.request.targetLangCode, canonicalPath, this.request.model.getModelName(), this.request.text).translate();
            SmartLog.i("MLLocalTranslator", this.request.sourceLangCode + "2" + this.request.targetLangCode + " translate result is: " + result);
            return result;
        } catch (RuntimeException e) {
            SmartLog.e("MLLocalTranslator", "translateImpl get model path failed (RuntimeException)");
            throw new MLException("get model path failed :" + e.getMessage(), 2);
        } catch (Exception e) {
            SmartLog.e("MLLocalTranslator", "translateImpl get model path failed");
            throw new MLException("get model path failed :" + e.getMessage(), 2);
        } finally {
            // Runs on success and failure alike, so the leg's count is taken back exactly once.
            MLLocalTranslator.getPendingCount(this.request.translator).decrementAndGet();
        }
    }
}
