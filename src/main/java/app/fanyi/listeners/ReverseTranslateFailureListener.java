/*
 * When the first translation attempt fails, falls back to the outer translator's text translation,
 * passing the language codes "zh" then "en" and false.
 */
package app.fanyi.listeners;

import com.huawei.hmf.tasks.OnFailureListener;
import com.brineria.czyydct.columns.fanyi;

public final class ReverseTranslateFailureListener implements OnFailureListener {
    public final fanyi.AsrListener holder;
    public final String text;

    public ReverseTranslateFailureListener(fanyi.AsrListener holder, String text) {
        this.holder = holder;
        this.text = text;
    }

    @Override
    public final void onFailure(final Exception exception) {
        fanyi.requestTextTranslation(this.holder.outer, "zh", "en", text, false);
    }
}
