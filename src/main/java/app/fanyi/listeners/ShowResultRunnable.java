/*
 * Runnable that plays the given chat message's audio through the request's translator, then
 * refreshes the chat list so the message's new state shows.
 */
package app.fanyi.listeners;

import com.brineria.czyydct.columns.fanyi;

public final class ShowResultRunnable implements Runnable {
    public final fanyi.ChatMessage item;
    public final TranslateRequest request;

    public ShowResultRunnable(TranslateRequest request, fanyi.ChatMessage item) {
        this.request = request;
        this.item = item;
    }

    @Override
    public final void run() {
        request.translator.playMessageAudio(item);
        request.translator.chatAdapter.notifyDataSetChanged();
    }
}
