/*
 * Counts finished downloads against the market's expected total. When the last one completes, it
 * closes the loading popup and refreshes the list adapter. The counters live on the AppMarket
 * instance, so all callbacks created for one batch share them.
 */
package app.fanyi.listeners;

import android.widget.PopupWindow;

import app.media.FileDownloadTask;

import com.brineria.czyydct.columns.AppMarket;

/**
 * Counts finished market downloads; once all are done, closes the popup and refreshes the list.
 */
public class MarketLoadCallback implements FileDownloadTask.DownloadCallback {
    public final AppMarket market;

    public MarketLoadCallback(AppMarket marketFrag) {
        super();
        market = marketFrag;
    }

    @Override
    public void onProgress(Integer... integer) {

    }

    @Override
    public void onComplete(String result) {
        // The pre-increment counts this download before comparing; with loadImgCount 3, the third
        // completion makes 3 >= 3, and any later completion also passes but finds the popup
        // already null.
        if (++market.loadedImgCount >= market.loadImgCount) {
            PopupWindow popupWindow = market.popupWindow;
            if (popupWindow != null) {
                popupWindow.dismiss();
                // Clearing the field keeps later completions from dismissing the popup again.
                market.popupWindow = null;
            }
            market.adapter.notifyDataSetChanged();
        }
    }
}
