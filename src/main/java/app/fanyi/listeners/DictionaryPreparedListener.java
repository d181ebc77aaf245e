/*
 * Once the video is prepared, sets it to play once, scales it to fit and installs the info
 * listener that hides the cover image at the first frame.
 */
package app.fanyi.listeners;

import android.media.MediaPlayer;

import com.brineria.czyydct.columns.Dictionary;

public final class DictionaryPreparedListener implements MediaPlayer.OnPreparedListener {
    public final Dictionary dictionary;

    public DictionaryPreparedListener(Dictionary dictionary) {
        this.dictionary = dictionary;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        if( !dictionary.stopped )
        {
            mediaPlayer.setLooping(false);
            // Mode 1 is VIDEO_SCALING_MODE_SCALE_TO_FIT.
            mediaPlayer.setVideoScalingMode(1);
            mediaPlayer.setOnInfoListener(new DictionaryInfoListener(dictionary));
        }
    }
}
