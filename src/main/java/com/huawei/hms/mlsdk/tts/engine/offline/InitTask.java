/*
 * Initializes the engine's TTS client with the prepared options; ModelFileListener runs it as a
 * background task. The start time is recorded first so InitSuccessListener can log the duration.
 */
package com.huawei.hms.mlsdk.tts.engine.offline;

import com.huawei.hms.mlkit.tts.common.TtsOptionsParcel;
import com.huawei.hms.mlsdk.audio.AudioLog;

import java.util.concurrent.Callable;

/**
 * Initialization task.
 */
public class InitTask implements Callable<Void> {
    public final ModelFileListener listener;
    public final TtsOptionsParcel options;

    public InitTask(ModelFileListener listener, TtsOptionsParcel options) {
        this.listener = listener;
        this.options = options;
    }

    @Override
    public Void call() throws Exception {
        listener.engine.setInitStartTime(System.currentTimeMillis());
        int code = listener.engine.getTtsClient().initialize2(options);

        // A negative code is only logged. The engine is still marked initialized and the config is
        // still updated, so releaseEngine will later destroy the clients.
        if (code < 0) {
            AudioLog.error("SynthesisEngine", "RemoteOnDeviceTts.getInstance().initialize() failed");
        }
        listener.engine.setInitialized(true);
        listener.engine.getTtsClient().updateConfig2(options);
        return null;
    }
}
