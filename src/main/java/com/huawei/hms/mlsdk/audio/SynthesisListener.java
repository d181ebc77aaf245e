/*
 * Callbacks a synthesis engine reports through, each keyed by the task id of the request it
 * concerns.
 */
package com.huawei.hms.mlsdk.audio;

import android.os.Bundle;

public interface SynthesisListener {
    void onStart(String taskId);

    void onEvent(String taskId, int eventId, Bundle bundle);

    void onError(String taskId, int code, String message);

    void onAudioAvailable(String taskId, AudioChunk audioChunk);

    void onFinish(String taskId);

    void onWarning(String taskId, int code, String message);
}
