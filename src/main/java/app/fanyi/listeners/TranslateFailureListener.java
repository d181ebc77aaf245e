package app.fanyi.listeners;

import com.huawei.hmf.tasks.OnFailureListener;
import com.brineria.czyydct.columns.fanyi;

public final class TranslateFailureListener implements OnFailureListener {
    public final com.brineria.czyydct.columns.AsrListener holder;
    public final String text;

    public TranslateFailureListener(com.brineria.czyydct.columns.AsrListener holder, String text) {
        this.holder = holder;
        this.text = text;
    }

    @Override
    public final void onFailure(Exception e) {
        fanyi.requestTextTranslation(this.holder.parent, "en", "zh", text, true);
    }
}
