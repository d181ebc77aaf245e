/*
 * Runs after a model-file lookup. On success it checks the text and schedules
 * ModelTranslateCallable in the background with the file; otherwise it passes on the lookup's
 * error. Its public fields carry the request to that callable.
 */
package com.huawei.hms.mlsdk.translate.local;

import android.text.TextUtils;

import com.huawei.hmf.tasks.Continuation;
import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.mlsdk.common.MLException;

import java.io.File;

public class ModelPathContinuation implements Continuation<File, Task<String>> {
    public final MLLocalTranslator translator;
    public final MLLocalTranslatorModel model;
    public final String sourceLangCode;
    public final String targetLangCode;
    public final String text;

    public ModelPathContinuation(MLLocalTranslator translator, String text, String sourceLangCode, String targetLangCode, MLLocalTranslatorModel model) {
        this.translator = translator;
        this.text = text;
        this.sourceLangCode = sourceLangCode;
        this.targetLangCode = targetLangCode;
        this.model = model;
    }

    @Override
    public Task<String> then(Task<File> task) throws MLException {
        if (task.isSuccessful()) {
            // Empty text or text over 5000 characters is rejected with code 5. Each early exit
            // takes back the leg's count here, because ModelTranslateCallable, whose finally
            // decrements, never runs in that case.
            if (TextUtils.isEmpty(this.text)) {
                MLLocalTranslator.getPendingCount(this.translator).decrementAndGet();
                throw new MLException("Translate text is empty", 5);
            } else if (this.text.length() > 5000) {
                MLLocalTranslator.getPendingCount(this.translator).decrementAndGet();
                throw new MLException("Translate source text is too long", 5);
            } else {
                return Tasks.callInBackground(new ModelTranslateCallable(this, task.getResult()));
            }
        } else {
            // After releasing the count, the lookup's exception is rethrown cast to MLException.
            MLLocalTranslator.getPendingCount(this.translator).decrementAndGet();
            throw ((MLException) task.getException());
        }
    }
}
