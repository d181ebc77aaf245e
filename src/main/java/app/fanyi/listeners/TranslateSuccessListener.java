/*
 * Handles a send-click translation result by speaking it through the outer screen's ttsHelper. An
 * empty result is replaced by a fixed fallback sentence, so something is always spoken.
 */
package app.fanyi.listeners;

import com.huawei.hmf.tasks.OnSuccessListener;
import com.brineria.czyydct.columns.fanyi;

import java.util.Objects;

/**
 * Speaks a received translation, or a fallback message when it is empty.
 */
public final class TranslateSuccessListener implements OnSuccessListener {
    public final fanyi.SendClickListener owner;

    @Override
    public final void onSuccess(Object obj) {
        fanyi.SendClickListener listener = this.owner;
        String str = (String) obj;
        Objects.requireNonNull(listener);
        if (str.trim().length() <= 0) {
            str = "没理解你说的意思。";
        }
        fanyi outerVar = listener.outer;
        // The first argument is an empty string, whereas TranslateTextListener passes the original
        // text in that position.
        outerVar.ttsHelper.speak("", str, outerVar.cachePath2);
    }

    public TranslateSuccessListener(fanyi.SendClickListener listener) {
        this.owner = listener;
    }
};
