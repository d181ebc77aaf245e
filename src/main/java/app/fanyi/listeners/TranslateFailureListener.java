/*
 * On failure, falls back to the outer translator's text translation with "en" then "zh" and true,
 * the mirror of the other failure listener's arguments.
 */
package app.fanyi.listeners;

import com.huawei.hmf.tasks.OnFailureListener;
import com.brineria.czyydct.columns.fanyi;

public final class TranslateFailureListener implements OnFailureListener {
    public final fanyi.AsrListener holder;
    public final String text;

    public TranslateFailureListener(fanyi.AsrListener holder, String text) {
        this.holder = holder;
        this.text = text;
    }

    @Override
    public final void onFailure(Exception e) {
        fanyi.requestTextTranslation(this.holder.outer, "en", "zh", text, true);
    }
}
