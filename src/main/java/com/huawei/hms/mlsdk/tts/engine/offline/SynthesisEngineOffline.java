/*
 * Runs text-to-speech synthesis with an on-device model. setSynthesisConfig clears the
 * initialization state and starts an asynchronous model lookup; every outcome of that chain ends
 * in signalCondition. startSpeechSynthesis blocks until that signal, resets the per-request chunk
 * and range state, records the text as pending, hands the client an AudioResultWriter for the task
 * and queues a SynthesisTask on TaskExecutor. The writer reports audio and ranges back through the
 * public send methods. stopSpeechSynthesis filters every pending text, ends it and cancels it on
 * the client.
 */
package com.huawei.hms.mlsdk.tts.engine.offline;

import android.os.Bundle;
import android.text.TextUtils;

import com.huawei.hms.mlkit.tts.common.TtsCancelParcel;
import com.huawei.hms.mlkit.tts.common.TtsTextParcel;
import com.huawei.hms.mlsdk.audio.AudioLog;
import com.huawei.hms.mlsdk.audio.MessageBuilder;
import com.huawei.hms.mlsdk.audio.SynthesisEngine;
import com.huawei.hms.mlsdk.audio.SynthesisEvent;
import com.huawei.hms.mlsdk.audio.TaskExecutor;
import com.huawei.hms.mlsdk.common.MLApplication;
import com.huawei.hms.mlsdk.model.download.MLLocalModelManager;
import com.huawei.hms.mlsdk.tts.MLTtsLocalModel;
import com.huawei.hms.mlsdk.tts.client.ModuleClientRegistry;
import com.huawei.hms.mlsdk.tts.client.RemoteOnDeviceTts;
import com.huawei.hms.mlsdk.tts.engine.annotation.KeepTTS;
import com.huawei.hms.mlsdk.tts.engine.common.SynthesisConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SynthesisEngineOffline extends SynthesisEngine {
    private static final String TAG = "SynthesisEngine";
    /**
     * Null until ModelFileListener creates it, so each use in this class checks for null first.
     */
    private RemoteOnDeviceTts ttsClient;

    private long initStartTime;

    /**
     * Texts that have started but not yet ended. All reads and writes here synchronize on the list
     * itself, because SynthesisTask runs through TaskExecutor.
     */
    private final List<String> pendingTexts = new ArrayList<>();
    /**
     * Stays at -1 before the first chunk of a request; AudioResultWriter's first write advances it
     * to 0.
     */
    private int chunkIndex = -1;
    /**
     * Bounds of the last reported range, which AudioResultWriter compares against to skip repeats.
     */
    private int rangeStart = 0;
    private int rangeEnd = 0;
    /**
     * Set by InitTask after initialize2 returns, whatever its code. releaseEngine destroys the
     * clients only when this is true.
     */
    private boolean initialized = false;

    private final Lock lock = new ReentrantLock();
    // Signalled when the engine initialization finishes or fails.
    private Condition condition = lock.newCondition();
    /**
     * Zero means initialization has not succeeded since the last setSynthesisConfig call.
     */
    private long initCompleteTime = 0;
    // Set once the current initialization has finished or failed.
    private volatile boolean initSignalled = false;
    private MLLocalModelManager modelManager = MLLocalModelManager.getInstance();

    @KeepTTS
    public SynthesisEngineOffline() {
        // The inherited engine field holds the config, starting with speed, volume and pitch at
        // 1.0.
        engine = new SynthesisConfig().setSpeed(1.0F).setVolume(1.0F).setPitch(1.0F);
    }

    /**
     * Starts synthesis on the client unless the text is filtered, then notifies event type 1. If
     * the text has been filtered by then, for example by stopSpeechSynthesis, its interrupted flag
     * is true.
     */
    private void sendInterruptEvent(SynthesisEvent task) {
        String text = task.getText();
        TtsTextParcel ttsText = new TtsTextParcel(text, task.getTaskId(), task.getQueueMode(), task.getExtras());
        if (!isFiltered(task.getText())) {
            if (ttsClient != null) {
                ttsClient.startSynthesis2(MLApplication.getInstance().getAppContext(), ttsText);
            }
        }
        // Indicates whether the current task does not need to be executed.
        boolean interrupted = isFiltered(text);
        Bundle bundle = new Bundle();
        bundle.putBoolean("interrupted", interrupted);
        bundle.putBoolean("playExter", task.isPlayExternal());
        notifyEvent(task.getText(), 1, bundle);
    }

    /**
     * Notifies event type 2 with the range and stores it, so AudioResultWriter compares against
     * the latest reported range.
     */
    private void sendRangeEvent(int start, int end, SynthesisEvent task) {
        Bundle bundle = new Bundle();
        bundle.putInt("startIndex", start);
        bundle.putInt("endIndex", end);
        bundle.putBoolean("playExter", task.isPlayExternal());
        notifyEvent(task.getText(), 2, bundle);
        // Save the last written data range.
        rangeStart = start;
        rangeEnd = end;
    }

    @Override
    public void releaseEngine() {
        if (initialized) {
            ModuleClientRegistry.destroyAll();
        }
    }

    @Override
    public void startSpeechSynthesis(SynthesisEvent task) {
        long currentTime = System.currentTimeMillis();
        long completeTime = initCompleteTime;
        // Waits only when initialization has not completed, or its completion time is not yet
        // past. For example, with completion at 1000 ms a call at 1000 checks the flag and a call
        // at 1001 skips it.
        if (completeTime == 0L || currentTime <= completeTime) {
            // Wait until the engine initialization has finished.
            lock.lock();
            try {
                // The loop guards against spurious wakeups. An interrupt ends the wait and
                // synthesis continues anyway.
                while (!initSignalled) {
                    condition.await();
                }
            } catch (InterruptedException e) {
                AudioLog.debug(TAG, "InterruptedException:" + e.getMessage());
            } finally {
                lock.unlock();
            }
        }

        // Resetting here gives the first chunk of this request index 0 and makes sure its range is
        // reported.
        chunkIndex = -1;
        rangeStart = 0;
        rangeEnd = 0;

        AudioLog.debug(TAG, "startSpeechSynthesis|event=" + task);
        if (listener != null) {
            listener.onStart(task.getText());
        }

        synchronized (pendingTexts) {
            pendingTexts.add(task.getText());
        }

        AudioResultWriter writer = new AudioResultWriter(this, task);

        if (ttsClient != null) {
            ttsClient.setOfflineEngine(writer);
        }

        SynthesisTask downloadTask = new SynthesisTask(task);
        TaskExecutor.getInstance().execute(downloadTask);
    }

    @Override
    public void setSynthesisConfig(SynthesisConfig engine) {
        this.engine = engine;

        // Clearing both values makes the next startSpeechSynthesis wait for this new
        // initialization.
        initCompleteTime = 0;
        initSignalled = false;

        // With no speaker there is no model to look up, so waiters are released at once.
        if (TextUtils.isEmpty(engine.getPerson())) {
            signalCondition();
            return;
        }

        modelManager.getRecentModelFile(new MLTtsLocalModel.Factory(engine.getPerson()).create())
                .addOnSuccessListener(new ModelFileListener(this))
                .addOnFailureListener(new InitFailureListener(this));

    }


    @Override
    public void stopSpeechSynthesis() {
        AudioLog.info(TAG, MessageBuilder.of("stopSpeechSynthesis taskRecording:").append(pendingTexts.size()).toString());
        synchronized (pendingTexts) {
            // Each pending text is filtered, so SynthesisTask drops it or sendInterruptEvent marks
            // it interrupted, and its end is reported here.
            for (int i = 0; i < pendingTexts.size(); i++) {
                filters.add(pendingTexts.get(i));
                if (listener != null) {
                    listener.onEnd(pendingTexts.get(i));
                }
            }

            if (ttsClient != null) {
                ttsClient.stopSynthesis2(new TtsCancelParcel(filters));
            }

            // Clearing the list stops SynthesisTask from reporting onEnd a second time for these
            // texts.
            pendingTexts.clear();
        }
    }

    public SynthesisConfig getSynthesisConfig() {
        return engine;
    }

    public RemoteOnDeviceTts getTtsClient() {
        return ttsClient;
    }

    public void setTtsClient(RemoteOnDeviceTts ttsClient) {
        this.ttsClient = ttsClient;
    }

    public long getInitStartTime() {
        return initStartTime;
    }

    public void setInitStartTime(long initStartTime) {
        this.initStartTime = initStartTime;
    }

    public long getInitCompleteTime() {
        return initCompleteTime;
    }

    public void setInitCompleteTime(long initCompleteTime) {
        this.initCompleteTime = initCompleteTime;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    /**
     * Post-increment returns the old value: from -1 the first call returns -1 and leaves 0.
     */
    public int nextChunkIndex() {
        return chunkIndex++;
    }

    public int getChunkIndex() {
        return chunkIndex;
    }

    public int getRangeStart() {
        return rangeStart;
    }

    public int getRangeEnd() {
        return rangeEnd;
    }

    // Wakes up a synthesis request that waits for the initialization.
    public void signalCondition() {
        lock.lock();
        try {
            // Because the flag is set under the lock, a waiter that checks it after this call does
            // not wait even though it missed the signal.
            initSignalled = true;
            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    public void sendEvent(String text, int eventType, Bundle bundle) {
        notifyEvent(text, eventType, bundle);
    }

    public void sendRange(int start, int end, SynthesisEvent task) {
        sendRangeEvent(start, end, task);
    }

    public void sendAudioChunk(SynthesisEvent task, byte[] data, int format, int start, int end, int index) {
        notifyAudio(task, data, format, start, end, index);
    }

    /**
     * Runs one queued request. A filtered text is dropped without events; otherwise synthesis
     * starts, and the end is reported once if the text is still pending.
     */
    public class SynthesisTask implements Runnable {
        private SynthesisEvent event;
        private String text;

        public SynthesisTask(SynthesisEvent event) {
            this.event = event;
            text = event.getText();
        }

        @Override
        public void run() {
            if (isFiltered(text)) {
                return;
            }
            sendInterruptEvent(event);

            synchronized (pendingTexts) {
                // Texts are matched by equality, so remove drops only the first of two identical
                // pending texts.
                if (pendingTexts.contains(text)) {
                    if (listener != null) {
                        listener.onEnd(text);
                    }
                    pendingTexts.remove(text);
                }
            }
        }
    }

}
