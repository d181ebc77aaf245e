/*
 * On a media playback error, resets the dictionary's current animation to frame 0 and stops it, as
 * the completion listener does, unless the dictionary is stopped.
 */
package app.fanyi.listeners;

import android.media.MediaPlayer;

import com.brineria.czyydct.columns.Dictionary;

public final class DictionaryErrorListener implements MediaPlayer.OnErrorListener {
    public final Dictionary.AudioClickListener holder;

    public DictionaryErrorListener(Dictionary.AudioClickListener holder) {
        this.holder = holder;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
        if( !holder.dictionary.stopped )
        {
            if (holder.dictionary.currentAnimation != null) {
                holder.dictionary.currentAnimation.selectDrawable(0);
                holder.dictionary.currentAnimation.stop();
            }
        }
        // Returning false tells MediaPlayer the error was not handled, so it goes on to call the
        // completion listener as well.
        return false;
    }
}
