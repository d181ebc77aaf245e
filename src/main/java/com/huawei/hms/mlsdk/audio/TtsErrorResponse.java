/*
 * JSON error body returned by the cloud service; parseFrom throws JSONException when retCode or
 * retMsg is missing, which TtsResponseReader.parseError turns into a null result.
 */
package com.huawei.hms.mlsdk.audio;

import org.json.JSONException;
import org.json.JSONObject;

public class TtsErrorResponse implements TtsModel {
    // json格式： {"retCode":"...","retMsg":"..."}
    private String retCode;
    private String retMsg;

    public TtsErrorResponse() {
    }

    public String getRetCode() {
        return retCode;
    }

    public void parseFrom(JSONObject jsonObject) throws JSONException {
        this.retCode = jsonObject.getString("retCode");
        this.retMsg = jsonObject.getString("retMsg");
    }

    public String getRetMsg() {
        return retMsg;
    }
}
