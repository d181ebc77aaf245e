/*
 * Hides the advert's cover view once the video's first frame renders, returning true for that
 * event and false for every other info event.
 */
package app.splash;

import android.media.MediaPlayer;
import android.view.View;

import com.brineria.czyydct.Advert;

public final class AdvertInfoListener implements MediaPlayer.OnInfoListener {
    public final Advert parent;
    public AdvertInfoListener(Advert parent) {
        this.parent = parent;
    }

    @Override
    public final boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_RENDERING_START) {
            parent.adView.setVisibility(View.GONE);
            return true;
        }

        return false;
    }
}
