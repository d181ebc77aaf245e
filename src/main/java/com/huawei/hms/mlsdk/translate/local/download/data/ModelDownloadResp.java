/*
 * Holds one model entry from a model URL query: name, version, download info, content SHA-256 and
 * accuracy level. Getters cover every field except the accuracy level. toString prints only the
 * name, version and download info, so the digest and accuracy level never show in its output.
 */
package com.huawei.hms.mlsdk.translate.local.download.data;

import com.huawei.hms.ml.common.utils.KeepOriginal;

public class ModelDownloadResp {
    @KeepOriginal private String modelName;

    @KeepOriginal private String modelVersion;

    @KeepOriginal private String downloadInfo;

    @KeepOriginal private String contentSha256;

    @KeepOriginal private String modelAccuracyLevel;

    public String getDownloadInfo() {
        return this.downloadInfo;
    }

    public String getModelName() {
        return this.modelName;
    }

    public String getModelVersion() {
        return this.modelVersion;
    }

    public String getContentSha256() {
        return this.contentSha256;
    }

    @Override
    public String toString() {
        return "ModelUrl{modelName='" + this.modelName + '\''
                + ", modelVersion='" + this.modelVersion + '\''
                + ", downloadInfo='" + this.downloadInfo + '\''
                + '}';
    }
}
