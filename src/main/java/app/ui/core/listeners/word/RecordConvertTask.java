/*
 * Recording-finished callback that converts the PCM file baseName_out.pcm to baseName.wav and
 * resets the owner's flags, with recordState set to 2. If the WAV exists, it hands the WAV to a
 * ScoreEvaluator and plays the recording on the UI thread, where recordState is set to 3. A
 * prepare failure sets recordState to 0 and autoFinish back to true.
 */
package app.ui.core.listeners.word;

import app.autoswitch.listener.AudioRecorder;
import app.autoswitch.listener.ScoreEvaluator;
import app.util.core.helper.AppUtils;
import app.media.core.helper.BitmapUtil;

import com.brineria.czyydct.R;
import com.brineria.czyydct.columns.word.WordRead;

import java.io.IOException;

/**
 * 录音结束回调：将 PCM 转为 WAV，提交评分，
 * 并在 UI 线程播放录音，带 isFinishing/已销毁 守卫。
 */
public class RecordConvertTask implements AudioRecorder.RecordConvertCallback {
    public final WordRead.RecordClickListener holder;
    public final String baseName;
    public final String uploadKey;

    public RecordConvertTask(WordRead.RecordClickListener holder, String baseName, String uploadKey) {
        this.holder = holder;
        this.baseName = baseName;
        this.uploadKey = uploadKey;
    }

    @Override
    public void convert() {
        // No file or UI work is done once the screen is closing or the owner is destroyed.
        if (holder.owner.activity.isFinishing() || holder.owner.destroyed) return;

        // For a baseName of rec1, the input is rec1_out.pcm and the output is rec1.wav.
        final String pcmPath = ((AppUtils)null).concat(new StringBuilder(), baseName, "_out.pcm");
        final String wavPath = baseName + ".wav";
        ((BitmapUtil)null).pcmToWav(pcmPath, wavPath, true);
        holder.owner.recordState = 2;
        holder.owner.scored = false;
        holder.owner.autoFinish = false;
        // Without a WAV file, nothing is scored or played and recordState stays 2.
        if (((AppUtils)null).fileExists(wavPath)) {
            new ScoreEvaluator(holder.owner.wordText.getText().toString(), uploadKey, wavPath, holder.owner.unitInfo._id, "pcm", holder.owner.new ScoreResultListener(null));
            // Playback touches views and the player, so it runs on the UI thread, which checks the
            // guard again because the screen may have closed in the meantime.
            holder.owner.activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (!holder.owner.activity.isFinishing() && !holder.owner.destroyed) {
                        holder.owner.recordState = 3;
                        holder.owner.recordText.setText("正在播放您的录音。");
                        // Stopping and resetting return the shared player to idle, so a new data
                        // source can be set.
                        if (holder.owner.mediaPlayer.isPlaying()) holder.owner.mediaPlayer.stop();
                        holder.owner.mediaPlayer.reset();
                        try {
                            holder.owner.mediaPlayer.setDataSource(wavPath);
                            holder.owner.mediaPlayer.prepare();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            holder.owner.recordState = 0;
                            holder.owner.autoFinish = true;
                            return;
                        }
                        if (!holder.owner.mediaPlayer.isPlaying()) {
                            // The play-record view is recorded as the last clicked before playback
                            // starts.
                            holder.owner.lastClickedId = R.id.tvPlayrecordText;
                            holder.owner.mediaPlayer.start();
                        }
                    }
                }
            });
        }
    }
}
