/*
 * Handles a send-click translation of a text captured at construction. A non-blank result is
 * spoken together with that original text. A blank one adds a fixed fallback sentence to the chat
 * list instead, and nothing is spoken.
 */
package app.fanyi.listeners;

import com.huawei.hmf.tasks.OnSuccessListener;
import com.brineria.czyydct.columns.fanyi;

import java.util.Objects;

/**
 * Speaks a received translation together with the original text; adds a fallback message
 * to the chat list when the translation is empty.
 */
public final class TranslateTextListener implements OnSuccessListener {
    public final fanyi.SendClickListener owner;
    public final String text;

    @Override
    public final void onSuccess(Object obj) {
        fanyi.SendClickListener listener = this.owner;
        String str = this.text;
        String str2 = (String) obj;
        Objects.requireNonNull(listener);
        // Whitespace-only results count as blank because the length is checked after trim().
        if (str2.trim().length() > 0) {
            fanyi outerVar = listener.outer;
            outerVar.ttsHelper.speak(str, str2, outerVar.cachePath2);
            return;
        }
        // Unlike TranslateSuccessListener, the fallback here is shown in the chat, not spoken.
        fanyi.ChatMessage text = new fanyi.ChatMessage();
        text.kind = 1;
        fanyi.ChatMessage chat = text;
        chat.mode = 0;
        chat.text = "没理解你说的意思。";
        listener.outer.messages.add(text);
        listener.outer.chatAdapter.notifyDataSetChanged();
    }

    public TranslateTextListener(fanyi.SendClickListener SCListener, String str) {
        this.owner = SCListener;
        this.text = str;
    }
};
