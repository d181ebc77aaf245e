/*
 * Toggles whether DtTextOnline shows the original text, using the button's own label as the
 * current state. It then refreshes the adapter if one exists.
 */
package com.brineria.czyydct.columns.tingxie;

import android.view.View;
import android.widget.Button;

public final class ViewOriginalToggleListener implements View.OnClickListener {

    public final DtTextOnline dtOnline;
    public final Button button;

    public ViewOriginalToggleListener(DtTextOnline dtOnline, Button button) {
        this.dtOnline = dtOnline;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        // Any label other than 看原文 counts as showing, so this click hides the original.
        boolean isRestore = button.getText().toString().equals("看原文");

        if (isRestore) {
            button.setText("关原文");
            dtOnline.showOriginal = true;
        } else {
            button.setText("看原文");
            dtOnline.showOriginal = false;
        }
        if (dtOnline.adapter != null) {
            dtOnline.adapter.notifyDataSetChanged();
        }
    }
}
