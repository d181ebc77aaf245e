/*
 * Chains a model download step after an earlier Void task. Its then method never inspects that
 * task, so it runs after success or failure alike. It delegates to
 * MLLocalTranslator.ensureModelDownloaded with the stored translator, model, strategy and
 * listener, and returns that task so the chain waits for it.
 */
package com.huawei.hms.mlsdk.translate.local;

import com.huawei.hmf.tasks.Continuation;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.mlsdk.model.download.MLModelDownloadListener;
import com.huawei.hms.mlsdk.model.download.MLModelDownloadStrategy;

public class DownloadModelContinuation implements Continuation<Void, Task<Void>> {
    public final MLLocalTranslator translator;
    public final MLLocalTranslatorModel model;
    public final MLModelDownloadStrategy strategy;
    public final MLModelDownloadListener listener;

    public DownloadModelContinuation(MLLocalTranslator translator, MLLocalTranslatorModel model,
        MLModelDownloadStrategy strategy, MLModelDownloadListener listener) {
        this.translator = translator;
        this.model = model;
        this.strategy = strategy;
        this.listener = listener;
    }

    @Override
    public Task<Void> then(Task<Void> task) {
        return MLLocalTranslator.ensureModelDownloaded(translator, model, strategy, listener);
    }
}
