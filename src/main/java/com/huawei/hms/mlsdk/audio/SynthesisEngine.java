/*
 * Base for synthesis engines that pass results and events to one SynthesisListener. deliverAudio
 * wraps raw audio with its task's id and text range into an AudioChunk. notifyEvent forwards
 * events unchanged. Both drop their input with a warning when no listener is set, so setListener
 * must be called first. isFiltered checks a name against the filters list, and a null list means
 * nothing is filtered.
 */
package com.huawei.hms.mlsdk.audio;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public abstract class SynthesisEngine implements SpeechEngineBase {
    public com.huawei.hms.mlsdk.tts.engine.common.TtsEngine engine;
    public SynthesisListener listener;
    public List<String> filters = new ArrayList<>();

    /**
     * The chunk's start and end indices come from the task, so every chunk of one task carries the
     * same text range.
     */
    public void deliverAudio(SynthesisTask synthesisTask, byte[] audioData, int audioFormat, int channelCount, int sampleRate, int sampleBits) {
        if (this.listener == null) {
            AudioLog.warn("SynthesisEngine", "Listener has been clear");
            return;
        }
        AudioChunk audioChunk = new AudioChunk.Builder().setTaskId(synthesisTask.getTaskId()).setAudioData(audioData).setAudioFormat(audioFormat).setChannelCount(channelCount).setSampleRate(sampleRate).setSampleBits(sampleBits).setStartIndex(synthesisTask.getStartIndex()).setEndIndex(synthesisTask.getEndIndex()).build();
        this.listener.onAudioAvailable(synthesisTask.getTaskId(), audioChunk);
    }

    public void setListener(SynthesisListener synthesisListener) {
        this.listener = synthesisListener;
    }

    public void notifyEvent(String taskId, int eventId, Bundle bundle) {
        if (this.listener == null) {
            AudioLog.warn("SynthesisEngine", "Listener has been clear");
        } else {
            this.listener.onEvent(taskId, eventId, bundle);
        }
    }

    public boolean isFiltered(String name) {
        List<String> list = this.filters;
        return list != null && list.contains(name);
    }
}
