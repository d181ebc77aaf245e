/*
 * Text and language of one synthesis request, serialized as the request's "data" object; a null
 * field is written as an empty string.
 */
package com.huawei.hms.mlsdk.audio;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tts输入：文本和语言
 */
public class TtsInput implements TtsModel {
    private String text;
    private String language;

    /**
     * A new instance is built on every start from the event's text and language.
     */
    public TtsInput(String text, String language) {
        this.text = text;
        this.language = language;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject ttsInputJson = new JSONObject();
        ttsInputJson.put("text", this.text == null ? "" : this.text);
        ttsInputJson.put("language", this.language == null ? "" : this.language);
        return ttsInputJson;
    }

    @Override
    public String toString() {
        return "TtsInput{" + "text='" + text + '\'' + ", language='" + language + '\'' + '}';
    }
}
