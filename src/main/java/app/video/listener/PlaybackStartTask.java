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
        int i;
        videoMain videomain = this.handler.player;
        videomain.playState = 3;
        if (this.info.scoringMode > 0) {
            videomain.scoreProgress.setVisibility(View.VISIBLE);
            videomain = this.handler.player;
            videomain.scoreText.setText("");
        }
        videoMain.RecordButtonListener playbackHandler = this.handler;
        videomain = playbackHandler.player;
        MediaPlayer mediaPlayer = videomain.mediaPlayer;
        i = 0;
        mediaPlayer.reset();
        try {
            videomain = playbackHandler.player;
            mediaPlayer = videomain.mediaPlayer;
            String s = this.path;
            mediaPlayer.setDataSource(s);
            playbackHandler = this.handler;
            videomain = playbackHandler.player;
            mediaPlayer = videomain.mediaPlayer;
            mediaPlayer.prepare();
        } catch (IOException ex) {
            ex.printStackTrace();
            videomain.playState = 0;
            return;
        }
        playbackHandler = this.handler;
        videomain = playbackHandler.player;
        mediaPlayer = videomain.mediaPlayer;
        mediaPlayer.start();
        playbackHandler = this.handler;
        videomain = playbackHandler.player;
        videomain.playRecordText.setText("点击停止");
        playbackHandler = this.handler;
        videomain = playbackHandler.player;
        videomain.playRecordIcon.setImageLevel(i);
    }
}
