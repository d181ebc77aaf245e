/*
 * Synthesis parameters sent as the "config" object of a request. Setters chain, and toJson writes
 * person as an empty string when null, codec and sampleRate as numbers, and the three floats as
 * strings such as "1.0".
 */
package com.huawei.hms.mlsdk.audio;

import org.json.JSONException;
import org.json.JSONObject;

public class TtsConfig implements TtsModel {
    private String person = "zh-Hans-st-1";
    private int codec = 1;
    /**
     * No setter changes it, so every request sends 1.
     */
    private int sampleRate = 1;
    /**
     * speed, volume and pitch stay 0.0 until set.
     */
    private float speed;
    private float volume;
    private float pitch;

    public TtsConfig() {
    }

    public TtsConfig setPitch(float pitch) {
        this.pitch = pitch;
        return this;
    }

    public TtsConfig setCodec(int codec) {
        // Maps the engine audio format to the wire codec: 9 becomes 3, and any other value, such
        // as 2, becomes 1.
        this.codec = codec != 9 ? 1 : 3;
        return this;
    }

    public TtsConfig setPerson(String person) {
        this.person = person;
        return this;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject configJson = new JSONObject();
        configJson.put("person", this.person == null ? "" : this.person);
        configJson.put("codec", this.codec);
        configJson.put("sampleRate", this.sampleRate);
        configJson.put("speed", String.valueOf(this.speed));
        configJson.put("volume", String.valueOf(this.volume));
        configJson.put("pitch", String.valueOf(this.pitch));
        return configJson;
    }

    public TtsConfig setSpeed(float speed) {
        this.speed = speed;
        return this;
    }

    public TtsConfig setVolume(float volume) {
        this.volume = volume;
        return this;
    }

    @Override
    public String toString() {
        return "TtsConfig{" + "person=" + person + ", codec=" + codec + ", sampleRate=" + sampleRate + ", speed=" + speed + ", volume=" + volume + ", pitch=" + pitch + '}';
    }
}
