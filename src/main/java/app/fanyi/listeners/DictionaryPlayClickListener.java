/*
 * Play-button handler that hides the button and the still image, shows the video view and starts
 * playback in it.
 */
package app.fanyi.listeners;

import android.view.View;

import com.brineria.czyydct.columns.Dictionary;

public final class DictionaryPlayClickListener implements View.OnClickListener {
    public final Dictionary dictionary;

    public DictionaryPlayClickListener(Dictionary dictionary) {
        this.dictionary = dictionary;
    }

    @Override
    public final void onClick(View v) {
        dictionary.playVideoView.setVisibility(View.GONE);
        dictionary.wordImageView.setVisibility(View.GONE);
        dictionary.videoView.setVisibility(View.VISIBLE);
        dictionary.videoView.start();
    }
}
