/*
 * Runs when the recorder stops. It clears the owner's result and pending flags, sets playState 2,
 * posts a progress update to the UI thread and converts the recorded PCM to WAV. If the WAV
 * exists, it is either sent for scoring with the current sentence's key or, without scoring, the
 * result is marked ready; either way AudioLoadRunnable is then posted to play it back.
 */
package app.textbook.listeners;

import app.media.AppUtils;
import app.media.AudioRecorder;
import app.media.AudioScoreUploader;
import app.text.StringUtils;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.columns.textbook.textbookMain;
import com.brineria.czyydct.columns.textbook.textbookMain.RecordClickListener;

import java.io.File;

// PCM转WAV回调
public final class AudioConvertCallback implements AudioRecorder.StopCallback {
    public final RecordClickListener updateTask;
    public final String inputPath;
    public final String outputPath;

    public AudioConvertCallback(RecordClickListener t, String i, String o) {
        updateTask = t;
        inputPath = i;
        outputPath = o;
    }

    @Override
    public final void onFinished() {
        updateTask.owner.playState = 2;
        updateTask.owner.resultReady = false;
        updateTask.owner.recordPending = false;
        updateTask.owner.activity.runOnUiThread(new UpdateProgressRunnable(updateTask));
        // Both names derive from inputPath: for /x/rec it reads /x/rec_out.pcm and writes
        // /x/rec.wav.
        String srcPath = inputPath + "_out.pcm";
        String wavPath = inputPath + ".wav";
        AppUtils.pcmToWav(srcPath, wavPath, true);
        // Without a WAV file nothing is scored or played; only the progress update posted above
        // applies.
        if (StringUtils.fileExists(wavPath)) {
            if (updateTask.owner.hasScore) {
                com.brineria.czyydct.columns.textbook.Sentence sentence = updateTask.owner.activity.textbookChapters.get(updateTask.owner.currentListIndex);
                new AudioScoreUploader(sentence.sentenceKey, outputPath, wavPath,
                        updateTask.owner.activity.useIndex, "pcm", updateTask.owner.new ScoreCallback());
            } else {
                updateTask.owner.resultReady = true;
                if (updateTask.owner.recordPending) {
                    File f;
                    updateTask.owner.recordIcon.setImageLevel(1);
                    String name = updateTask.owner.audioBaseDir + MainApp.lessonState.userId + "_" + updateTask.owner.currentSentenceId + ".wav";
                    f = new File(name);
                    // The play-record icon gets level 1 only for a non-empty file at audioBaseDir
                    // + userId + _ + sentence id + .wav.
                    if (f.exists() && f.isFile() && f.length() > 0) {  // 判断录音文件是否存在
                        updateTask.owner.playRecordIcon.setImageLevel(1);
                    } else updateTask.owner.playRecordIcon.setImageLevel(0);
                    updateTask.owner.playState = 0;
                }
            }
            updateTask.owner.activity.runOnUiThread(new AudioLoadRunnable(updateTask, wavPath));
        }
    }
}
