/*
 * A background callable that only writes a debug log saying the stored remote model is already
 * downloaded, then returns null. A task chain can finish this way without any download work.
 */
package com.huawei.hms.mlsdk.translate.local;

import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.mlsdk.model.download.MLRemoteModel;

import java.util.concurrent.Callable;

public class ModelAlreadyDownloadedCallable implements Callable<Void> {
    public final MLLocalTranslator translator;
    public final MLRemoteModel remoteModel;

    public ModelAlreadyDownloadedCallable(MLLocalTranslator translator, MLRemoteModel model) {
        this.translator = translator;
        this.remoteModel = model;
    }

    @Override
    public Void call() {
        SmartLog.d("MLLocalTranslator", "downloadModelIfNeed model " + remoteModel.getModelName() + " already download");
        return null;
    }
}
