/*
 * Hides the dictionary's word image once the video starts drawing frames.
 */
package app.fanyi.listeners;

import android.media.MediaPlayer;
import android.view.View;

import com.brineria.czyydct.columns.Dictionary;

public final class DictionaryInfoListener implements MediaPlayer.OnInfoListener {
    public final Dictionary dictionary;

    public DictionaryInfoListener(Dictionary dictionary) {
        this.dictionary = dictionary;
    }

    @Override
    public final boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        // 3 is MEDIA_INFO_VIDEO_RENDERING_START, the first video frame shown; returning true marks
        // that event handled.
        if( !dictionary.stopped && what == 3)
        {
            dictionary.wordImageView.setVisibility(View.GONE);
            return true;
        }

        return false;
    }
}
