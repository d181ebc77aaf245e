// Stand-in for Huawei ML Kit's synthesized audio piece (HMS, not served here).
package com.huawei.hms.mlsdk.tts;

public class MLTtsAudioFragment {
    private final byte[] audioData;

    public MLTtsAudioFragment(byte[] audioData) {
        this.audioData = audioData;
    }

    public byte[] getAudioData() {
        return audioData;
    }
}
