package app.fanyi.listeners;

import com.huawei.hmf.tasks.OnSuccessListener;
import com.brineria.czyydct.columns.fanyi;

public final class TranslateSuccessListener2 implements OnSuccessListener {
    public final com.brineria.czyydct.columns.AsrListener holder;

    public TranslateSuccessListener2(com.brineria.czyydct.columns.AsrListener holder) {
        this.holder = holder;
    }

    @Override
    public final void onSuccess(Object o) {
        String result = (String) o;
        if (result.trim().length() > 0) {
            fanyi translator = this.holder.parent;
            translator.ttsHelper.speak("", result, translator.cachePath2);
        } else {
            com.brineria.czyydct.columns.ChatMessage item = new com.brineria.czyydct.columns.ChatMessage(null);
            item.kind = 1;
            item.mode = 0;
            item.text = "没理解你说的意思。";
            this.holder.parent.messages.add(item);
            this.holder.parent.chatAdapter.notifyDataSetChanged();
        }
    }
}
