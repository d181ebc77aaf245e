package com.huawei.hms.mlsdk.model.download.strategy;

import com.huawei.hms.mlsdk.model.download.MLRemoteModel;

/**
 * Model policy accessor. After obtaining a model object, you can call methods in this class to obtain the current policy objects.
 */
public class ModelStrategyAccessor {
    /**
     * Obtains the configuration management policy object.
     *
     * @param remoteModel Model object instance
     * @return ModelConfigManagerStrategy Configuration management policy object
     */
    public ModelConfigManagerStrategy getConfigStrategy(MLRemoteModel remoteModel) {
        // Only delegates to the model and caches nothing, so each call reflects the model's
        // current policy; a null remoteModel throws NullPointerException.
        return remoteModel.getConfigStrategy();
    }

    /**
     * Obtains the download policy object.
     *
     * @param remoteModel Model object instance
     * @return ModelDownloadStrategy Download policy object
     */
    public ModelDownloadStrategy getDownloadStrategy(MLRemoteModel remoteModel) {
        return remoteModel.getDownloadStrategy();
    }

    /**
     * Obtains the file management policy object.
     *
     * @param remoteModel Model object instance
     * @return ModelFileManagerStrategy File management policy object
     */
    public ModelFileManagerStrategy getFileStrategy(MLRemoteModel remoteModel) {
        return remoteModel.getFileStrategy();
    }
}
