/*
 * Decides, once a task reporting whether a remote model is already on the device has finished,
 * whether a download is still needed. A failed check rethrows its exception cast to MLException. A
 * false result hands the model, strategy and listener to the translator's model manager to
 * download. A true result returns a background task that only logs that the model is present.
 * Either way, the chain continues on a Task<Void>.
 */
package com.huawei.hms.mlsdk.translate.local;

import com.huawei.hmf.tasks.Continuation;
import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.mlsdk.common.MLException;
import com.huawei.hms.mlsdk.model.download.MLModelDownloadListener;
import com.huawei.hms.mlsdk.model.download.MLModelDownloadStrategy;
import com.huawei.hms.mlsdk.model.download.MLRemoteModel;

public class CheckModelDownloadContinuation implements Continuation<Boolean, Task<Void>> {
    public final MLLocalTranslator translator;
    public final MLRemoteModel remoteModel;
    public final MLModelDownloadStrategy strategy;
    public final MLModelDownloadListener listener;

    public CheckModelDownloadContinuation(MLLocalTranslator translator, MLRemoteModel model,
        MLModelDownloadStrategy strategy, MLModelDownloadListener listener) {
        this.translator = translator;
        this.remoteModel = model;
        this.strategy = strategy;
        this.listener = listener;
    }

    @Override
    public Task<Void> then(Task<Boolean> task) throws MLException {
        if (!task.isSuccessful()) {
            throw ((MLException) task.getException());
        }
        boolean isModelDownloaded = task.getResult();
        if (!isModelDownloaded) {
            return MLLocalTranslator.getModelManager(translator).downloadModel(remoteModel, strategy, listener);
        }

        return Tasks.callInBackground(new ModelAlreadyDownloadedLogCallable(this));
    }
}
