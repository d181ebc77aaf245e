// Stand-in for Huawei ML Kit's speech synthesis controller (HMS, not served here): Huawei's cloud
// can't be reached, so each text to speak is answered with the kit's network error and no speakers are listed.
package com.huawei.hms.mlsdk.audio;

import android.os.Bundle;
import android.util.Pair;

import com.huawei.hms.mlsdk.tts.MLTtsAudioFragment;
import com.huawei.hms.mlsdk.tts.MLTtsConfig;
import com.huawei.hms.mlsdk.tts.MLTtsError;
import com.huawei.hms.mlsdk.tts.MLTtsSpeaker;
import com.huawei.hms.mlsdk.tts.MLTtsWarn;

import java.util.Collection;
import java.util.Collections;

public class SynthesisController {
    public interface Callback {
        void onDispatchAudioAvailable(String id, MLTtsAudioFragment fragment, int offset,
                                      Pair<Integer, Integer> range, Bundle bundle);

        void onDispatchError(String id, MLTtsError error);

        void onDispatchPause(String id);

        void onDispatchRangeStart(String id, int start, int end);

        void onDispatchResume(String id);

        void onDispatchStart(String id);

        void onDispatchStop(String id, boolean isInterrupt);

        void onDispatchSynthesisComplete(String id, boolean isInterrupt);

        void onDispatchSynthesisEnd(String id);

        void onDispatchSynthesisStart(String id);

        void onDispatchWarn(String id, MLTtsWarn warn);
    }

    private final Callback callback;
    private int count;

    public SynthesisController(Callback callback, MLTtsConfig config) {
        this.callback = callback;
    }

    public SynthesisController(Callback callback, MLTtsConfig config, boolean offline) {
        this(callback, config);
    }

    public void start() {
    }

    public Collection<MLTtsSpeaker> getSpeakerList() {
        return Collections.emptyList();
    }

    public int getLanguageAvailability(String language) {
        return -1;
    }

    public void pause() {
    }

    public void resume() {
    }

    public void setVolume(int volume) {
    }

    public void stop() {
    }

    public void shutdown() {
    }

    public String speak(String text, int queueMode) {
        String id = String.valueOf(++count);
        callback.onDispatchError(id, new MLTtsError.Builder().setErrorId(MLTtsError.ERR_NET_CONNECT_FAILED)
                .setErrorMsg("HMS speech synthesis not available").build());
        return id;
    }

    public void updateConfig(MLTtsConfig config) {
    }
}
