/*
 * Plays a finished recording back through the player's MediaPlayer; RecordFinishCallback posts it
 * to the UI thread once the WAV file exists. It sets playState to 3, shows an empty score spinner
 * when the track is scored, and returns the state to 0 if the file cannot be loaded.
 */
package app.video.listener;

import android.media.MediaPlayer;
import android.view.View;

import com.brineria.czyydct.columns.video.videoMain;

import java.io.IOException;

public final class PlaybackStartTask implements Runnable {
    public final videoMain.RecordButtonListener handler;
    public final videoMain.TrackItem info;
    public final String path;

    public PlaybackStartTask(videoMain.RecordButtonListener handler, videoMain.TrackItem info, String path) {
        this.handler = handler;
        this.info = info;
        this.path = path;
    }

    @Override
    public final void run() {
        videoMain videomain = this.handler.player;
        videomain.playState = 3;
        if (this.info.scoringMode > 0) {
            videomain.scoreProgress.setVisibility(View.VISIBLE);
            videomain.scoreText.setText("");
        }
        MediaPlayer mediaPlayer = videomain.mediaPlayer;
        // reset puts the MediaPlayer back in its idle state, the only state in which setDataSource
        // is allowed, whatever it was doing before.
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(this.path);
            mediaPlayer.prepare();
        } catch (IOException ex) {
            ex.printStackTrace();
            // Clearing playState lets TouchLockListener pass touches through again.
            videomain.playState = 0;
            return;
        }
        mediaPlayer.start();
        videomain.playRecordText.setText("点击停止");
        videomain.playRecordIcon.setImageLevel(0);
    }
}
