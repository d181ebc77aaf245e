/*
 * Handles a failed request from the send click by retrying the same text as a Chinese-to-English
 * translation through the outer screen's requestTextTranslation.
 */
package app.fanyi.listeners;

import com.huawei.hmf.tasks.OnFailureListener;
import com.brineria.czyydct.columns.fanyi;

/**
 * When the request fails, requests a Chinese-to-English translation of the text instead.
 */
public final class TranslateFallbackEnListener implements OnFailureListener {
    public final fanyi.SendClickListener owner;
    public final String text;

    @Override
    public final void onFailure(Exception exc) {
        fanyi.SendClickListener SCListener = this.owner;
        String str = this.text;
        // Source "zh" and target "en", with the same false flag as the Zh fallback; the exception
        // is ignored.
        fanyi.requestTextTranslation(SCListener.outer, "zh", "en", str, false);
    }

    public TranslateFallbackEnListener(fanyi.SendClickListener SCListener, String str) {
        this.owner = SCListener;
        this.text = str;
    }
};
