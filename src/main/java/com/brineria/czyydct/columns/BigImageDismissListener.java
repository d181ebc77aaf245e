/*
 * Restores the shared QR drawable to the 72dp square bounds the list row expects once the enlarged
 * popup closes.
 */
package com.brineria.czyydct.columns;

import android.widget.PopupWindow;

import com.brineria.czyydct.R;

public class BigImageDismissListener implements PopupWindow.OnDismissListener {
    public final BigImageClickListener bigImageClickListener;

    public BigImageDismissListener(BigImageClickListener bigImageClickListener) {
        this.bigImageClickListener = bigImageClickListener;
    }

    @Override
    public void onDismiss() {
        // Uses the same dimension as AppListAdapter.getView, so the row's compound drawable keeps
        // its size.
        bigImageClickListener.drawable.setBounds(0, 0,
                bigImageClickListener.appListAdapter.getFragment().getResources().getDimensionPixelSize(R.dimen.App_size_dp72),
                bigImageClickListener.appListAdapter.getFragment().getResources().getDimensionPixelSize(R.dimen.App_size_dp72));
    }
}
