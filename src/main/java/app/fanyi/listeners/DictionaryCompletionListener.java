/*
 * When the word video finishes, swaps back to the still word image and shows the play button
 * again, so a tap can restart playback.
 */
package app.fanyi.listeners;

import android.media.MediaPlayer;
import android.view.View;

import com.brineria.czyydct.columns.Dictionary;

public final class DictionaryCompletionListener implements MediaPlayer.OnCompletionListener {
    public final Dictionary dictionary;

    public DictionaryCompletionListener(Dictionary dictionary) {
        this.dictionary = dictionary;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        // The stopped flag keeps a late callback from touching views after stop.
        if( !dictionary.stopped )
        {
            dictionary.wordImageView.setVisibility(View.VISIBLE);
            dictionary.videoView.setVisibility(View.GONE);
            dictionary.playVideoView.setVisibility(View.VISIBLE);
        }
    }
}
