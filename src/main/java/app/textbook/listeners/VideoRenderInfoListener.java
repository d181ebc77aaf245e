/*
 * Hides the cover image of the VideoDownloadCallback reached through its prepared listener when
 * the first video frame renders; returns true only for that event, false for other info codes.
 */
package app.textbook.listeners;

import android.media.MediaPlayer;
import android.view.View;

public class VideoRenderInfoListener implements MediaPlayer.OnInfoListener {
    public final ProgressVideoPreparedListener owner;

    public VideoRenderInfoListener(ProgressVideoPreparedListener videoPreparedListener) {
        owner = videoPreparedListener;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int i, int i1) {
        if (i == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            owner.owner.imageView.setVisibility(View.GONE);
            return true;
        }
        return false;
    }
}
