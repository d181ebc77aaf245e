/*
 * Configures a downloaded video once the player is ready: no looping, scaled to fit, and an info
 * listener that hides the download callback's cover image on the first rendered frame.
 */
package app.textbook.listeners;

import android.media.MediaPlayer;

public class ProgressVideoPreparedListener implements MediaPlayer.OnPreparedListener {
    public final VideoDownloadCallback owner;

    public ProgressVideoPreparedListener(VideoDownloadCallback videoDownloadCallback) {
        owner = videoDownloadCallback;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.setLooping(false);
        mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);  // 适应最大边
        // 该监听器监听视频的状态，开始渲染时隐藏封面图
        mediaPlayer.setOnInfoListener(new VideoRenderInfoListener(this));
    }
}
