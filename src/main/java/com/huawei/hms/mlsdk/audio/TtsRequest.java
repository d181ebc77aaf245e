/*
 * Top-level request body {"data": input, "config": config}, whose string form doSynthesis posts to
 * the synthesis endpoint.
 */
package com.huawei.hms.mlsdk.audio;

import org.json.JSONException;
import org.json.JSONObject;

public class TtsRequest implements TtsModel {
    private TtsInput input;
    private TtsConfig config;

    public TtsRequest(TtsInput input, TtsConfig config) {
        this.input = input;
        this.config = config;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject requestJson = new JSONObject();
        // A null part is written as an empty string rather than omitted, so both keys are always
        // present.
        requestJson.put("data", (this.input == null ? "" : this.input.toJson()));
        requestJson.put("config", (this.config == null ? "" : this.config.toJson()));
        return requestJson;
    }

    @Override
    public String toString() {
        return "TtsRequest{" + "ttsInput=" + input + ", ttsConfig=" + config + '}';
    }
}
