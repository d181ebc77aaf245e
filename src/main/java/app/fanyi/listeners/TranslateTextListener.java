package app.fanyi.listeners;

import com.huawei.hmf.tasks.OnSuccessListener;
import com.brineria.czyydct.columns.fanyi;

import java.util.Objects;

/**
 * Speaks a received translation together with the original text; adds a fallback message
 * to the chat list when the translation is empty.
 */
public final class TranslateTextListener implements OnSuccessListener {
    public final com.brineria.czyydct.columns.SendClickListener owner;
    public final String text;

    @Override
    public final void onSuccess(Object obj) {
        com.brineria.czyydct.columns.SendClickListener listener = this.owner;
        String str = this.text;
        String str2 = (String) obj;
        Objects.requireNonNull(listener);
        if (str2.trim().length() > 0) {
            fanyi outerVar = listener.outer;
            outerVar.ttsHelper.speak(str, str2, outerVar.cachePath2);
            return;
        }
        com.brineria.czyydct.columns.ChatMessage text = new com.brineria.czyydct.columns.ChatMessage(null);
        text.kind = 1;
        com.brineria.czyydct.columns.ChatMessage chat = text;
        chat.mode = 0;
        chat.text = "没理解你说的意思。";
        listener.outer.messages.add(text);
        listener.outer.chatAdapter.notifyDataSetChanged();
    }

    public TranslateTextListener(com.brineria.czyydct.columns.SendClickListener SCListener, String str) {
        this.owner = SCListener;
        this.text = str;
    }
};
