package app.fanyi.listeners;

import com.huawei.hmf.tasks.OnFailureListener;
import com.brineria.czyydct.columns.fanyi;

/**
 * When the request fails, requests a Chinese-to-English translation of the text instead.
 */
public final class TranslateFallbackEnListener implements OnFailureListener {
    public final com.brineria.czyydct.columns.SendClickListener owner;
    public final String text;

    @Override
    public final void onFailure(Exception exc) {
        com.brineria.czyydct.columns.SendClickListener SCListener = this.owner;
        String str = this.text;
        fanyi.requestTextTranslation(SCListener.outer, "zh", "en", str, false);
    }

    public TranslateFallbackEnListener(com.brineria.czyydct.columns.SendClickListener SCListener, String str) {
        this.owner = SCListener;
        this.text = str;
    }
};
