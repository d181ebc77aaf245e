/*
 * Holds a speaker model's name and its ModelUrl, with plain getters and setters and a toString
 * that prints both fields.
 */
package com.huawei.hms.mlsdk.tts.engine.offline;

import com.huawei.hms.mlsdk.tts.engine.common.ModelUrl;

/**
 * Model name and download URL of a speaker.
 */
public class SpeakerModelInfo {

    private String modelName;

    private ModelUrl modelUrl;

    public String getModelName() {
        return modelName;
    }

    public void setModelUrl(ModelUrl modelUrl) {
        this.modelUrl = modelUrl;
    }

    public void setModelName(String modelName) {

        this.modelName = modelName;
    }

    public ModelUrl getModelUrl() {
        return modelUrl;
    }

    @Override
    public String toString() {
        // Fields that were never set print as null.
        return "SpeakerModelInfo{" + "modelName='" + modelName + '\'' + ", modelUrl=" + modelUrl + '}';
    }
}
