/*
 * Handles a failed request by showing the original text, captured at construction, as a plain chat
 * message, so the conversation still gets an entry.
 */
package app.fanyi.listeners;

import com.huawei.hmf.tasks.OnFailureListener;
import com.brineria.czyydct.columns.fanyi;

import java.util.Objects;

/**
 * When the request fails, adds the original text as a chat message and refreshes the list.
 */
public final class TranslateErrorListener implements OnFailureListener {
    public final fanyi activity;
    public final String text;

    @Override
    public final void onFailure(Exception exc) {
        // The exception passed in is never inspected; every failure is handled the same way.
        fanyi AsrFinalListener = this.activity;
        String str = this.text;
        Objects.requireNonNull(AsrFinalListener);
        // kind 1 with mode 0 matches the message that the success listeners add for an empty
        // result.
        fanyi.ChatMessage text = new fanyi.ChatMessage();
        text.kind = 1;
        fanyi.ChatMessage chat = text;
        chat.mode = 0;
        chat.text = str;
        AsrFinalListener.messages.add(text);
        AsrFinalListener.chatAdapter.notifyDataSetChanged();
    }

    public TranslateErrorListener(fanyi activity, String str) {
        this.activity = activity;
        this.text = str;
    }
};
