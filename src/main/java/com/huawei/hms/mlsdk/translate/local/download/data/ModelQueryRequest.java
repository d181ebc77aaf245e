/*
 * Carries the parameters of a model query: name, accuracy level, numeric model level and an active
 * flag. All four fields are set once by the constructor, and the class has no setters or getters.
 * toString prints every field, quoting the number and flag the same way as the strings.
 */
package com.huawei.hms.mlsdk.translate.local.download.data;

import com.huawei.hms.ml.common.utils.KeepOriginal;

public class ModelQueryRequest {
    /**
     * 查询模型的名称
     */
    @KeepOriginal private String modelName;

    @KeepOriginal private String modelAccuracyLevel;

    @KeepOriginal private int modelLevel;

    @KeepOriginal private boolean isActive;

    public ModelQueryRequest(String modelName, String modelAccuracyLevel, int modelLevel, boolean isActive) {
        this.modelName = modelName;
        this.modelAccuracyLevel = modelAccuracyLevel;
        this.modelLevel = modelLevel;
        this.isActive = isActive;
    }

    @Override
    public String toString() {
        return "ModelQueryRequest{modelName='" + this.modelName + '\''
                + ", modelAccuracyLevel='" + this.modelAccuracyLevel + '\''
                + ", modelLevel='" + this.modelLevel + '\''
                + ", isActive='" + this.isActive + '}';
    }
}
