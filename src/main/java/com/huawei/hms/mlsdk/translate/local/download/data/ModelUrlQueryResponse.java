/*
 * Holds a model URL query reply: a return code, a message and a list of ModelDownloadResp entries.
 * The message has no getter.
 */
package com.huawei.hms.mlsdk.translate.local.download.data;

import com.huawei.hms.ml.common.utils.KeepOriginal;

import java.util.List;

public class ModelUrlQueryResponse {
    @KeepOriginal private String retCode;

    @KeepOriginal private String retMsg;

    @KeepOriginal private List<ModelDownloadResp> data;

    public List<ModelDownloadResp> getData() {
        return this.data;
    }

    public String getRetCode() {
        return this.retCode;
    }
}
