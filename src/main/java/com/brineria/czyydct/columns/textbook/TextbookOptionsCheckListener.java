/*
 * Saves the choice from one radio group into TextbookOptions, with kind choosing the field: 0 sets
 * languageMode, 1 sets rangeMode, and any other kind sets useOrigin.
 */
package com.brineria.czyydct.columns.textbook;

import android.widget.RadioGroup;

import com.brineria.czyydct.R;

// kind 决定处理哪一组单选按钮
public final class TextbookOptionsCheckListener
    implements RadioGroup.OnCheckedChangeListener {

    public final int kind;
    public final TextbookOptions owner;

    public TextbookOptionsCheckListener(TextbookOptions owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (kind) {
        case 0:
            // rbEn gives 1 and rbZh gives 2. Any other id gives 0, including -1 when the group is
            // cleared.
            if (checkedId == R.id.rbEn)
                owner.languageMode = 1;
            else if (checkedId == R.id.rbZh)
                owner.languageMode = 2;
            else
                owner.languageMode = 0;
            break;
        case 1:
            // rbUnit gives 1 and rbBook gives 2. Any other id gives 0.
            if (checkedId == R.id.rbUnit)
                owner.rangeMode = 1;
            else if (checkedId == R.id.rbBook)
                owner.rangeMode = 2;
            else
                owner.rangeMode = 0;
            break;
        // useOrigin is true only while rbOrigin is the checked button.
        default: owner.useOrigin = checkedId == R.id.rbOrigin; break;
        }
    }
}
