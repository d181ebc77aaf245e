/*
 * Handles a successful request for one piece of text that was captured at construction. A
 * non-blank result is spoken through the owner's ttsHelper. A blank result instead puts the
 * original text into the chat list, so the user still sees something.
 */
package app.fanyi.listeners;

import com.huawei.hmf.tasks.OnSuccessListener;
import com.brineria.czyydct.columns.fanyi;

import java.util.Objects;

/**
 * Speaks the received text; when it is empty, adds the original text as a chat message instead.
 */
public final class InputTranslateListener implements OnSuccessListener {
    public final fanyi owner;
    public final String text;

    @Override
    public final void onSuccess(Object obj) {
        fanyi fanyi = this.owner;
        String str = this.text;
        String nonNull = (String) obj;
        Objects.requireNonNull(fanyi);
        // trim() makes a whitespace-only result count as empty; for example, "  " has length 0
        // after trimming and takes the chat-message path.
        if (nonNull.trim().length() > 0) {
            fanyi.ttsHelper.speak(nonNull, nonNull, fanyi.cachePath2);
            return;
        }
        // kind 1 with mode 0 is the same plain-text message shape that the other translation
        // listeners build.
        fanyi.ChatMessage text = new fanyi.ChatMessage();
        text.kind = 1;
        fanyi.ChatMessage chat = text;
        chat.mode = 0;
        chat.text = str;
        fanyi.messages.add(text);
        fanyi.chatAdapter.notifyDataSetChanged();
    }

    public InputTranslateListener(fanyi fanyi, String nonNull) {
        this.owner = fanyi;
        this.text = nonNull;
    }
};
