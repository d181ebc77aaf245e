/*
 * Runs when the recorder stops, and only if the dialog is still open. It sets state 2 and converts
 * the "_out.pcm" output to WAV. When the WAV exists, it may start a score upload, then posts a
 * PlaybackStarter to the UI thread to play the file.
 */
package app.dialog.textsettings;

import app.media.AppUtils;
import app.media.AudioRecorder;
import app.media.AudioScoreUploader;
import app.text.StringUtils;

public final class PcmConvertCallback implements AudioRecorder.StopCallback {
    public final ClickTextDialog.RecordClickListener task;
    public final String pcmPath;
    public final String title;

    public PcmConvertCallback(ClickTextDialog.RecordClickListener task, String pcm, String title) {
        this.task = task;
        this.pcmPath = pcm;
        this.title = title;
    }

    @Override
    public final void onFinished() {
        ClickTextDialog.RecordClickListener task = this.task;
        String pcm = this.pcmPath;
        String title = this.title;
        if (task.clickDialog.dialog != null && task.clickDialog.dialog.getWindow() != null) {
            task.clickDialog.state = 2;
            String pcmOut = StringUtils.concatTwo(pcm, "_out.pcm");
            // The WAV path is the pcm path plus ".wav", for example "/x/rec" becomes "/x/rec.wav".
            String wavPath = pcm + ".wav";
            AppUtils.pcmToWav(pcmOut, wavPath, true); // 转换为wav格式
            // If conversion left no file, state stays 2 and neither scoring nor playback starts.
            if (StringUtils.fileExists(wavPath)) {
                if (task.clickDialog.scoring) {
                    // The uploader instance is not kept; it is only created when scoring is on.
                    new AudioScoreUploader(task.clickDialog.label, title, wavPath, task.clickDialog.activity.unitCount, "pcm", task.clickDialog.new ScoreCallback());
                }
                // Posted to the UI thread because PlaybackStarter changes views, which Android
                // allows only there.
                task.clickDialog.activity.runOnUiThread(new PlaybackStarter(task, wavPath));
            }
        }
    }
}
