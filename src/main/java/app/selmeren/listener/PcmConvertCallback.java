/*
 * Runs when a recording stops and converts baseName_out.pcm into baseName.wav, then resets the
 * exercise's play and answer flags. If the WAV exists, it starts a score upload through
 * AudioScoreUploader and posts a PlayRecordingRunnable to the UI thread to replay the recording.
 */
package app.selmeren.listener;

import app.media.AppUtils;
import app.media.AudioRecorder;
import app.media.AudioScoreUploader;
import app.text.StringUtils;

import com.brineria.czyydct.columns.selmeren.exerType8;

public final class PcmConvertCallback implements AudioRecorder.StopCallback {
    
    public final exerType8.RecordClickListener owner;
    public final String baseName;
    public final String text;

    public PcmConvertCallback(exerType8.RecordClickListener owner, String baseName, String text) {
        this.owner = owner;
        this.baseName = baseName;
        this.text = text;
    }

    @Override
    public final void onFinished() {
        exerType8.RecordClickListener receiver = this.owner;
        String baseName = this.baseName;
        String text = this.text;
        String inputPcm = baseName + "_out.pcm";
        String wavPath = baseName + ".wav";
        AppUtils.pcmToWav(inputPcm, wavPath, true);
        exerType8 activity = receiver.exercise;
        // The flags are reset before the file check, so playState is 2 and recordReady is false
        // even when the conversion produced no WAV.
        activity.playState = 2;
        activity.answered = false;
        activity.recordReady = false;
        if (StringUtils.fileExists(wavPath)) {
            String questionText = receiver.exercise.wordEnText.getText().toString();
            int uid = receiver.exercise.activity.dictationIndex;
            // The uploader gets the word text, the text passed in, the WAV path, dictationIndex as
            // its id, and a new ScoreResultCallback bound to this exercise.
            new AudioScoreUploader(questionText, text, wavPath, uid, "pcm", receiver.exercise.new ScoreResultCallback());
            // PlayRecordingRunnable changes views, so it is posted through runOnUiThread rather
            // than called directly.
            receiver.exercise.activity.runOnUiThread(new PlayRecordingRunnable(receiver, wavPath));
        }
    }
}
