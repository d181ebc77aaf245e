/*
 * Shows a guidance line in the label given at construction that matches the checked input-language
 * radio button, and rewrites it on every selection change of the group.
 */
package app.fanyi.listeners;

import android.widget.RadioGroup;
import android.widget.TextView;

import com.brineria.czyydct.R;
import com.brineria.czyydct.columns.fanyi;

/**
 * Updates the translation screen guidance text whenever the user changes the input-language radio selection.
 */
public final class InputLanguageChangeListener implements RadioGroup.OnCheckedChangeListener {
    public final TextView label;

    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        TextView textView = this.label;
        int intValue = fanyi.DEFAULT_INDEX;
        // Only rbEn and rbZH get language-specific text; any other checked id, including -1 when
        // the group is cleared, falls through to the third message about voice and image input.
        textView.setText(checkedId == R.id.rbEn ? "输入语言为英语。"
                : (checkedId == R.id.rbZH) ? "输入语言为汉语" : "语音、图片输入时尽量不要使用自动。");
    }

    public InputLanguageChangeListener(TextView textView) {
        this.label = textView;
    }
};
