package app.fanyi.listeners;

import android.media.MediaPlayer;

import com.brineria.czyydct.columns.Dictionary;

public final class DictionaryErrorListener implements MediaPlayer.OnErrorListener {
    public final Dictionary.AnimationHolder holder;

    public DictionaryErrorListener(Dictionary.AnimationHolder holder) {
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
        return false;
    }
}
