/*
 * Runs after the background initialization task succeeds. It records the completion time, logs how
 * long initialization took for the configured speaker, and releases waiting synthesis requests.
 */
package com.huawei.hms.mlsdk.tts.engine.offline;

import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.mlsdk.audio.AudioLog;

/**
 * Success listener of the initialization task.
 */
public class InitSuccessListener implements OnSuccessListener<Void> {
    public final ModelFileListener listener;

    public InitSuccessListener(ModelFileListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSuccess(Void o) {
        // A nonzero completion time lets later startSpeechSynthesis calls skip the wait once the
        // clock has passed it.
        listener.engine.setInitCompleteTime(System.currentTimeMillis());
        AudioLog.debug("SynthesisEngine", listener.engine.getSynthesisConfig().getPerson() + " initialize duration:"
                + (listener.engine.getInitCompleteTime() - listener.engine.getInitStartTime()) + "ms");

        listener.engine.signalCondition();
    }
}
