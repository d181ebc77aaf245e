/*
 * When a message's audio finishes, clears that message's playing flag and refreshes the chat
 * adapter so its row no longer shows as playing.
 */
package app.fanyi.listeners;

import android.media.MediaPlayer;

import com.brineria.czyydct.columns.fanyi;

public final class TranslateCompletionListener implements MediaPlayer.OnCompletionListener {
    public final fanyi translator;
    public final fanyi.ChatMessage item;

    public TranslateCompletionListener(fanyi translator, fanyi.ChatMessage item) {
        this.translator = translator;
        this.item = item;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        // The item is fixed at construction, so each playback needs its own listener.
        this.item.playing = false;
        this.translator.chatAdapter.notifyDataSetChanged();
    }
}
