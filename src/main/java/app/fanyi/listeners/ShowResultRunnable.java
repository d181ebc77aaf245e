package app.fanyi.listeners;

import com.brineria.czyydct.columns.fanyi;

public final class ShowResultRunnable implements Runnable {
    public final com.brineria.czyydct.columns.ChatMessage item;
    public final TranslateRequest request;

    public ShowResultRunnable(TranslateRequest request, com.brineria.czyydct.columns.ChatMessage item) {
        this.request = request;
        this.item = item;
    }

    @Override
    public final void run() {
        request.translator.playMessageAudio(item);
        request.translator.chatAdapter.notifyDataSetChanged();
    }
}
