/*
 * Plays the click sound and then picks one of three navigation destinations from the host
 * activity's state. A nonzero pageFlag always goes to id_exerfinish; otherwise dictationIndex
 * chooses between id_exerbook and id_selmeren.
 */
package app.selmeren.listener;

import android.view.View;

import com.brineria.czyydct.R;
import com.brineria.czyydct.columns.selmeren.exerType8;

public final class NavigateClickListener implements View.OnClickListener {
    
    public final exerType8 activity;

    public NavigateClickListener(exerType8 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        exerType8 activity = this.activity;
        activity.activity.playClickSound();
        if (activity.activity.pageFlag == 0) {
            // Only a dictationIndex of exactly -200 goes to id_exerbook; any other value,
            // including 0, goes to id_selmeren.
            if (activity.activity.dictationIndex == -200) {
                activity.activity.navController.navigate(R.id.id_exerbook);
            } else {
                activity.activity.navController.navigate(R.id.id_selmeren);
            }
        } else {
            activity.activity.navController.navigate(R.id.id_exerfinish);
        }
    }
}
