/*
 * Holds one shared AudioRecord set up for 16000 Hz capture and moves it through the RecordStatus
 * states. setup builds the recorder and marks it READY. start2 begins capture and hands the
 * reading to a PcmRecordTask thread. stop halts capture and calls release, which passes any queued
 * paths in pendingFiles to a PcmMergeTask thread and frees the recorder. Because release resets
 * status to STATUS_NO_READY, setup must run again before the next start2.
 */
package app.media;

import android.media.AudioRecord;
import android.text.TextUtils;
import android.util.Log;

import app.text.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class AudioRecorder {
    public StopCallback callback;
    public int bufferSize = 0;
    public String outputPath;
    /**
     * File paths waiting to be merged. release copies this list and clears it before starting the
     * merge, so the merge thread works on its own copy and the shared list starts empty again.
     */
    public final List<String> pendingFiles = new ArrayList();
    public long startTime;
    /**
     * Starts as STATUS_NO_READY and becomes STATUS_READY only in setup, once the new recorder
     * reports the checked state.
     */
    public RecordStatus status = RecordStatus.STATUS_NO_READY;
    public AudioRecord audioRecord;

    public interface StopCallback {
        void onFinished();
    }

    /**
     * Initialization-on-demand holder: INSTANCE is created when this nested class is first used.
     * The private constructor keeps it the only instance.
     */
    public static class SingletonHolder {
        public static final AudioRecorder INSTANCE = new AudioRecorder();
    }

    private AudioRecorder() {
    }

    public void setup(String outPath, StopCallback callback) {
        this.callback = callback;
        this.outputPath = outPath;
        try {
            // The same rate and format arguments are passed to the AudioRecord constructor below,
            // so the size fits the recorder it is for. Example: a minimum of 3584 falls in the
            // 2049..4096 band and becomes 4096.
            int _bufferSize = AudioRecord.getMinBufferSize(16000, 16, 2);
            // Round the minimum buffer size up to the next power of two
            if (_bufferSize > 0 && _bufferSize <= 256) {
                _bufferSize = 256;
            } else if (_bufferSize > 256 && _bufferSize <= 512) {
                _bufferSize = 512;
            } else if (_bufferSize > 512 && _bufferSize <= 1024) {
                _bufferSize = 1024;
            } else if (_bufferSize > 1024 && _bufferSize <= 2048) {
                _bufferSize = 2048;
            } else if (_bufferSize > 2048 && _bufferSize <= 4096) {
                _bufferSize = 4096;
            } else if (_bufferSize > 4096 && _bufferSize <= 8192) {
                _bufferSize = 8192;
            } else if (_bufferSize > 8192 && _bufferSize <= 16384) {
                _bufferSize = 16384;
            }
            // Results above 16384 and non-positive results skip the rounding and keep their value.
            // Only a result of -2 stops a recorder from being built.
            if (_bufferSize != -2) {
                AudioRecord recorder = new AudioRecord(0, 16000, 16, 2, _bufferSize);
                // If the check fails, the earlier fields and status are left untouched. The caller
                // sees the failure only as status not becoming READY.
                if (recorder.getState() == 1) {
                    this.bufferSize = _bufferSize;
                    this.audioRecord = recorder;
                    this.status = RecordStatus.STATUS_READY;
                }
            }
        } catch (Exception e) {
            // The exception is logged and swallowed, so failure shows only in the status.
            Log.d("audioSetup", "16000Exception, keep trying.", e);
            e.printStackTrace();
        }
    }

    public void release() {
        Log.d("AppAudioRecorder", "===release===");
        try {
            // The merge runs on a new thread, so release returns without waiting for it to finish.
            if (this.pendingFiles.size() > 0) {
                List<String> files = new ArrayList(this.pendingFiles);
                pendingFiles.clear();
                (new Thread(new PcmMergeTask(this, files))).start();
            }
        } catch (IllegalStateException e) {
            throw new IllegalStateException(e.getMessage());
        }
        // Freeing the recorder and resetting status makes any later start2 throw until setup is
        // called again.
        if (this.audioRecord != null) {
            this.audioRecord.release();
            this.audioRecord = null;
        }
        this.status = RecordStatus.STATUS_NO_READY;
    }

    public void start2(TimeCallback callback) {
        // Requires a successful setup and a non-empty outputPath. A call while STATUS_START is set
        // is rejected. This method does not change status itself.
        if (this.status == RecordStatus.STATUS_NO_READY || TextUtils.isEmpty(outputPath))
            throw new IllegalStateException("录音尚未初始化,请检查是否禁止了录音权限~");
        if (this.status == RecordStatus.STATUS_START)
            throw new IllegalStateException("正在录音");
        Log.d("AppAudioRecorder", StringUtils.startBuilder("===startRecord===").append(this.audioRecord.getState()).toString());
        startTime = System.currentTimeMillis();
        try {
            // A failure to start capture is only printed; the reading thread is still launched.
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        new Thread(new PcmRecordTask(this, callback)).start();
    }

    public void stop() {
        Log.d("AppAudioRecorder", "===stopRecord===");
        // stop throws from NO_READY or READY, so it only works on a recorder that has moved past
        // READY.
        if (this.status == RecordStatus.STATUS_NO_READY || this.status == RecordStatus.STATUS_READY)
            throw new IllegalStateException("录音尚未开始");
        // STATUS_STOP lasts only until release, called below, sets STATUS_NO_READY.
        this.status = RecordStatus.STATUS_STOP;
        try {
            audioRecord.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        release();
    }

    public interface TimeCallback {
        void onTimeUpdate(long recordTime);
    }

    public enum RecordStatus {
        STATUS_NO_READY,
        STATUS_READY,
        STATUS_START,
        STATUS_PAUSE,
        STATUS_STOP
    }
}
