/*
 * When the video is ready, turns looping off, scales to fit, and registers an info listener that
 * hides this listener's cover image on the first rendered frame; playback is not started here.
 */
package app.textbook.listeners;

import android.media.MediaPlayer;
import android.widget.ImageView;

public class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    public final ImageView image;

    public VideoPreparedListener(final WordDialog helper, ImageView i) {
        image = i;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.setLooping(false);
        mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);  // 适应最大边
        mediaPlayer.setOnInfoListener(new VideoInfoListener(this));
    }
}
