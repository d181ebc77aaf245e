/*
 * When the advert video is prepared, sets it to loop and installs the info listener that hides the
 * cover view at first render.
 */
package app.splash;

import android.media.MediaPlayer;

import com.brineria.czyydct.Advert;

public final class AdvertPreparedListener implements MediaPlayer.OnPreparedListener {
    public final Advert parent;

    public AdvertPreparedListener(Advert parent) {
        this.parent = parent;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.setLooping(true);
        mediaPlayer.setOnInfoListener(new AdvertInfoListener(parent));
    }
}
