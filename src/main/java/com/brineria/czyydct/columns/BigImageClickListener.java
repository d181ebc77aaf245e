/*
 * After playing the click sound, opens a square popup over the activity that shows an app's QR
 * code drawable enlarged. Closing it hands off to BigImageDismissListener, which shrinks the
 * shared drawable back.
 */
package com.brineria.czyydct.columns;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;

public class BigImageClickListener implements View.OnClickListener {

    public final AppMarket.AppListAdapter appListAdapter;
    public final Drawable drawable;

    public BigImageClickListener(AppMarket.AppListAdapter appListAdapter, Drawable d) {
        this.appListAdapter = appListAdapter;
        this.drawable = d;
    }

    @Override
    public void onClick(View v) {
        appListAdapter.getFragment().activity.playClickSound();
        PopupWindow imagePopup = new PopupWindow();
        // The side is 70% of the shorter screen side; for example, 1080 by 1920 gives 756 pixels.
        int wh = (int) (Math.min(MainApp.screenWidth, MainApp.screenHeight) * 0.7);
        imagePopup.setHeight(wh);
        imagePopup.setWidth(wh);
        imagePopup.setBackgroundDrawable(new ColorDrawable(
                appListAdapter.getFragment().getResources().getColor(R.color.colorWhite)));
        imagePopup.setFocusable(true);
        View v0 = View.inflate(appListAdapter.getFragment().activity, R.layout.popwindow_bigimg, null);
        ((ImageView) v0.findViewById(R.id.ivBigimg)).setImageDrawable(drawable);
        imagePopup.setContentView(v0);
        imagePopup.showAtLocation(appListAdapter.getFragment().activity.getWindow().getDecorView(),
                Gravity.CENTER, 0, 0);
        // The drawable is shared with the list row, so its bounds must be reset once the popup
        // closes.
        imagePopup.setOnDismissListener(new BigImageDismissListener(this));
    }
}
