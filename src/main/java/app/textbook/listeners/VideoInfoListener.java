/*
 * Hides the cover image given to VideoPreparedListener once the first video frame renders,
 * returning true for that event and false for every other info code so they stay unhandled.
 */
package app.textbook.listeners;

import android.media.MediaPlayer;
import android.view.View;

public class VideoInfoListener implements MediaPlayer.OnInfoListener {
    public final VideoPreparedListener owner;

    public VideoInfoListener(VideoPreparedListener videoPreparedListener) {
        owner = videoPreparedListener;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int i, int i1) {
        if (i == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            owner.image.setVisibility(View.GONE);
            return true;
        }
        return false;
    }
}
