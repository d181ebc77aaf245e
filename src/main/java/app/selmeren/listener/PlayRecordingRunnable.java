/*
 * Runs on the UI thread to show the scoring panel, with a progress spinner and a please-wait score
 * message, and hides the comment text. It then replays the WAV file through the exercise's shared
 * MediaPlayer and sets playState to 3 while it plays.
 */
package app.selmeren.listener;

import android.view.View;

import com.brineria.czyydct.R;
import com.brineria.czyydct.columns.selmeren.exerType8;

import java.io.IOException;

public final class PlayRecordingRunnable implements Runnable {
    
    public final exerType8.RecordClickListener owner;
    public final String path;

    public PlayRecordingRunnable(exerType8.RecordClickListener owner, String path) {
        this.owner = owner;
        this.path = path;
    }

    @Override
    public final void run() {
        exerType8.RecordClickListener clickListener = this.owner;
        String pathFile = this.path;
        clickListener.exercise.scoreLayout.setVisibility(View.VISIBLE);
        clickListener.exercise.scoreProgress.setVisibility(View.VISIBLE);
        clickListener.exercise.commentText.setVisibility(View.INVISIBLE);
        clickListener.exercise.scoreText.setText("正在评分，请稍候...");
        clickListener.exercise.playState = 3;
        clickListener.exercise.recordText.setText("正在播放您的录音。");
        // Stopping and resetting first puts the player back in its idle state, because MediaPlayer
        // only accepts setDataSource there; a player still holding a clip would throw instead.
        if (clickListener.exercise.mediaPlayer.isPlaying()) {
            clickListener.exercise.mediaPlayer.stop();
        }
        clickListener.exercise.mediaPlayer.reset();
        try {
            clickListener.exercise.mediaPlayer.setDataSource(pathFile);
            clickListener.exercise.mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            clickListener.exercise.playState = 0;
            clickListener.exercise.recordReady = true;
            return;
        }
        if (!clickListener.exercise.mediaPlayer.isPlaying()) {
            // clickedViewId is set to tvPlayrecordText so that RecordCompletionListener re-levels
            // playRecordIcon when this playback ends.
            clickListener.exercise.clickedViewId = R.id.tvPlayrecordText;
            clickListener.exercise.mediaPlayer.start();
        }
    }
}
