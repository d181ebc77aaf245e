/*
 * Handles failure of the background initialization task by logging the exception message and
 * signalling the engine, so waiting synthesis requests can proceed while the completion time stays
 * zero.
 */
package com.huawei.hms.mlsdk.tts.engine.offline;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hms.mlsdk.audio.AudioLog;
import com.huawei.hms.mlsdk.audio.MessageBuilder;

/**
 * Failure listener of the initialization task.
 */
public class TaskFailureListener implements OnFailureListener {
    public final ModelFileListener listener;

    public TaskFailureListener(ModelFileListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFailure(Exception e) {
        AudioLog.debug("SynthesisEngine", MessageBuilder.of("Exception:").append(e.getMessage()).toString());
        listener.engine.signalCondition();
    }
}
