/*
 * On success, speaks the result text through the translator's speech helper into its cache path. A
 * blank result instead adds a reply message saying the input was not understood.
 */
package app.fanyi.listeners;

import com.huawei.hmf.tasks.OnSuccessListener;
import com.brineria.czyydct.columns.fanyi;

public final class TranslateSuccessListener2 implements OnSuccessListener {
    public final fanyi.AsrListener holder;

    public TranslateSuccessListener2(fanyi.AsrListener holder) {
        this.holder = holder;
    }

    @Override
    public final void onSuccess(Object o) {
        // The result must be a String: any other type throws ClassCastException, and null fails at
        // trim().
        String result = (String) o;
        // A whitespace-only result counts as blank.
        if (result.trim().length() > 0) {
            fanyi translator = this.holder.outer;
            translator.ttsHelper.speak("", result, translator.cachePath2);
        } else {
            fanyi.ChatMessage item = new fanyi.ChatMessage();
            item.kind = 1;
            item.mode = 0;
            item.text = "没理解你说的意思。";
            this.holder.outer.messages.add(item);
            this.holder.outer.chatAdapter.notifyDataSetChanged();
        }
    }
}
