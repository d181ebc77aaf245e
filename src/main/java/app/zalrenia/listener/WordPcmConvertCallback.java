/*
 * Runs when a word recording stops, unless the activity is finishing or the WordRead screen has
 * stopped. It converts baseName_out.pcm into baseName.wav and resets recordState, scored and
 * playFailed. If the WAV exists, it uploads the file for scoring and posts
 * WordPlayRecordingRunnable to replay it.
 */
package app.zalrenia.listener;

import app.media.AppUtils;
import app.media.AudioRecorder;
import app.media.AudioScoreUploader;
import app.text.StringUtils;

import com.brineria.czyydct.columns.zalrenia.WordRead;

public final class WordPcmConvertCallback implements AudioRecorder.StopCallback {
    
    public final WordRead.RecordClickListener owner;
    public final String baseName;
    public final String text;

    public WordPcmConvertCallback(WordRead.RecordClickListener owner, String baseName, String text) {
        this.owner = owner;
        this.baseName = baseName;
        this.text = text;
    }

    @Override
    public final void onFinished() {
        WordRead.RecordClickListener clickListener = this.owner;
        String baseName = this.baseName;
        String text = this.text;
        // The finishing and stopped check skips all file, state and view work once the screen has
        // gone, so a late stop callback leaves that screen untouched.
        if (!clickListener.word.activity.isFinishing() && !clickListener.word.stopped) {
            String inputPcm = StringUtils.concatTwo(baseName, "_out.pcm");
            String wavPath = baseName + ".wav";
            AppUtils.pcmToWav(inputPcm, wavPath, true);
            clickListener.word.recordState = 2;
            clickListener.word.scored = false;
            clickListener.word.playFailed = false;
            if (StringUtils.fileExists(wavPath)) {
                String questionText = clickListener.word.wordText.getText().toString();
                // The uploader gets the word text, the text passed in, the WAV path, writeIndex as
                // its id, and a ScoreListener bound to this WordRead.
                int uid = clickListener.word.activity.writeIndex;
                new AudioScoreUploader(questionText, text, wavPath, uid, "pcm", clickListener.word.new ScoreListener());
                clickListener.word.activity.runOnUiThread(new WordPlayRecordingRunnable(clickListener, wavPath));
            }
        }
    }
}
