/*
 * A background callable that logs at debug level that its owner's remote model is already
 * downloaded, then returns null. The model name is read through the owner when call runs.
 */
package com.huawei.hms.mlsdk.translate.local;

import com.huawei.hms.ml.common.utils.SmartLog;

import java.util.concurrent.Callable;

public class ModelAlreadyDownloadedLogCallable implements Callable<Void> {
    public final CheckModelDownloadContinuation owner;

    public ModelAlreadyDownloadedLogCallable(CheckModelDownloadContinuation owner) {
        this.owner = owner;
    }

    @Override
    public Void call() {
        SmartLog.d("MLLocalTranslator", "downloadModelIfNeed model " + owner.remoteModel.getModelName() + " already download");
        return null;
    }
}
