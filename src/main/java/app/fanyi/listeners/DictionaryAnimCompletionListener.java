/*
 * When audio playback finishes, rewinds the dictionary's current frame animation to its first
 * frame and stops it, unless the dictionary is stopped.
 */
package app.fanyi.listeners;

import android.media.MediaPlayer;

import com.brineria.czyydct.columns.Dictionary;

public final class DictionaryAnimCompletionListener implements MediaPlayer.OnCompletionListener {
    public final Dictionary.AudioClickListener holder;

    public DictionaryAnimCompletionListener(Dictionary.AudioClickListener holder) {
        this.holder = holder;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        // No view work is done once the dictionary is stopped, and a null animation is skipped.
        if( !holder.dictionary.stopped )
        {
            if (holder.dictionary.currentAnimation != null) {
                holder.dictionary.currentAnimation.selectDrawable(0);
                holder.dictionary.currentAnimation.stop();
            }
        }
    }
}
