/*
 * Runs when a recording stops. It turns the PCM capture into a WAV file, appends a voice message
 * with its length to the conversation, and starts translating the recording. The file paths come
 * from the owner's cachePath2 plus the base name given at construction. The index given at
 * construction is passed unchanged to whichever translation call runs.
 */
package app.fanyi.listeners;

import app.text.StringUtils;

import app.media.AppUtils;
import app.media.AudioRecorder;

import com.brineria.czyydct.columns.fanyi;

/**
 * Converts a finished PCM recording to WAV, adds it to the conversation and starts processing it.
 */
public final class RecordConvertCallback implements AudioRecorder.StopCallback {
    public final fanyi.RecordPermissionListener owner;
    public final String baseName;
    public final int index;

    @Override
    public final void onFinished() {

        fanyi.RecordPermissionListener recordPermission = this.owner;
        String basePath = this.baseName;
        int index = this.index;
        // Both paths share cachePath2 and baseName and differ only in suffix, so each recording's
        // input and output files stay paired.
        String pcmPath = StringUtils.appendThree(new StringBuilder(), recordPermission.outer.cachePath2, basePath, "_out.pcm");
        String wavPath = StringUtils.appendThree(new StringBuilder(), recordPermission.outer.cachePath2, basePath, ".wav");
        AppUtils.pcmToWav(pcmPath, wavPath, true);

        // Length in milliseconds since recordStartTime, cast to int. It is measured after the
        // conversion, so the conversion time is included.
        int duration = (int) (System.currentTimeMillis() - recordPermission.outer.recordStartTime);

        fanyi.ChatMessage item;
        // If the WAV file was not produced, nothing is added and no translation starts.
        if (StringUtils.fileExists(wavPath)) {
            item = new fanyi.ChatMessage();
            item.kind = 0;
            item.mode = 1;
            item.duration = duration;
            item.audioPath = wavPath;
            recordPermission.outer.messages.add(item);

            // The list has already been updated on this thread; only the adapter refresh is posted
            // to the UI thread.
            recordPermission.outer.activity.runOnUiThread(new NotifyDataRunnable(recordPermission));

            // hasBookInfo decides between the owner's own translateRecording and the static
            // requestAudioTranslation; both get the same index and base name.
            if (recordPermission.outer.activity.hasBookInfo) {
                recordPermission.outer.translateRecording(index, basePath);
            } else {
                fanyi.requestAudioTranslation(recordPermission.outer, index, basePath);
            }
        }
    }

    /**
     * The third argument is stored as index even though the parameter is named duration.
     */
    public RecordConvertCallback(fanyi.RecordPermissionListener RPListener, String uuid, int duration) {
        this.owner = RPListener;
        this.baseName = uuid;
        this.index = duration;
    }

};
