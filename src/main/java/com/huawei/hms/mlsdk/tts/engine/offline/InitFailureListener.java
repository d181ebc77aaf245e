/*
 * Handles a failed local model file lookup by logging the exception message and signalling the
 * engine, so a waiting synthesis request is released.
 */
package com.huawei.hms.mlsdk.tts.engine.offline;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hms.mlsdk.audio.AudioLog;
import com.huawei.hms.mlsdk.audio.MessageBuilder;

/**
 * Failure listener for obtaining local model files.
 */
public class InitFailureListener implements OnFailureListener {
    public final SynthesisEngineOffline engine;

    public InitFailureListener(SynthesisEngineOffline engine) {
        this.engine = engine;
    }

    @Override
    public void onFailure(Exception e) {
        AudioLog.debug("SynthesisEngine", MessageBuilder.of("Exception:").append(e.getMessage()).toString());
        // Without this signal, startSpeechSynthesis would keep waiting on the condition.
        engine.signalCondition();
    }
}
