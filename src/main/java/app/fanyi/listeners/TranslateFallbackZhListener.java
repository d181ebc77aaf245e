/*
 * Handles a failed request from the send click by retrying the same text as an English-to-Chinese
 * translation through the outer screen's requestTextTranslation.
 */
package app.fanyi.listeners;

import com.huawei.hmf.tasks.OnFailureListener;
import com.brineria.czyydct.columns.fanyi;

/**
 * When the request fails, requests an English-to-Chinese translation of the text instead.
 */
public final class TranslateFallbackZhListener implements OnFailureListener {
    public final fanyi.SendClickListener owner;
    public final String text;

    @Override
    public final void onFailure(Exception exc) {
        fanyi.SendClickListener SCListener = this.owner;
        String str = this.text;
        // The mirror of the En fallback: source "en" and target "zh", with the same false flag;
        // the exception is ignored.
        fanyi.requestTextTranslation(SCListener.outer, "en", "zh", str, false);
    }

    public TranslateFallbackZhListener(fanyi.SendClickListener SCListener, String str) {
        this.owner = SCListener;
        this.text = str;
    }
};
