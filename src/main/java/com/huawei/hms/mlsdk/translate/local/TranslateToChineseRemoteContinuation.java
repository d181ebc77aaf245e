/*
 * Runs the second leg of a translation that goes through Chinese, using translateRecentModelAsync
 * to translate the previous task's result from Chinese to the target language. A failed first leg
 * decrements the pending count and becomes a code-2 MLException, dropping the original error.
 */
package com.huawei.hms.mlsdk.translate.local;

import com.huawei.hmf.tasks.Continuation;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.mlsdk.common.MLException;

public class TranslateToChineseRemoteContinuation implements Continuation<String, Task<String>> {
    public final MLLocalTranslator translator;
    public final String targetLanguage;

    public TranslateToChineseRemoteContinuation(MLLocalTranslator translator, String targetLanguage) {
        this.translator = translator;
        this.targetLanguage = targetLanguage;
    }

    @Override
    public Task<String> then(Task<String> task) throws MLException {
        if (!task.isSuccessful()) {
            MLLocalTranslator.getPendingCount(translator).decrementAndGet();
            throw new MLException("No Translate model in device", 2);
        }
        String sourceText = task.getResult();
        SmartLog.i("MLLocalTranslator", "translate to targetLanguage: " + targetLanguage);
        // Counts the new translation as pending before it is started.
        MLLocalTranslator.getPendingCount(translator).incrementAndGet();
        return MLLocalTranslator.translateRecentModelAsync(translator, sourceText, "zh", targetLanguage);
    }
}
