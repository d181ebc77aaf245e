/*
 * Opens the video settings dialog from the settings button. It grays the button and builds a
 * VideoSettingsDialog seeded with the player's current settings, passing an ApplySettingsCallback
 * that will restore the icon. It then gives the dialog its content view, width and non-cancelable
 * flag before showing it.
 */
package app.video.listener;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;
import com.brineria.czyydct.columns.video.videoMain;

public final class SettingsButtonListener implements View.OnClickListener {
    public final videoMain player;
    public final Button button;

    public SettingsButtonListener(videoMain player, Button button) {
        this.player = player;
        this.button = button;
    }

    @Override
    public final void onClick(View v) {
        this.button.setCompoundDrawablesWithIntrinsicBounds(null, this.player.getResources().getDrawable(R.drawable.ic_settings_dis), null, null);
        VideoSettingsDialog dialog = new VideoSettingsDialog(this.player.activity, new ApplySettingsCallback(this.player, this.button), this.player.showTextMode, this.player.originalSound, this.player.readContinue, this.player.onCompleteMode);
        // If the dialog or its window is missing, nothing is shown and the button keeps its
        // disabled look.
        if (dialog.dialog != null && dialog.dialog.getWindow() != null) {
            dialog.dialog.getWindow().setContentView(dialog.view);
            // Width is 88% of MainApp.screenWidth, truncated to an int: 1080 px gives 950.
            dialog.dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88D), ViewGroup.LayoutParams.WRAP_CONTENT);
            // With the back key and outside taps disabled, only OK or Cancel close the dialog.
            // Both paths call the callback that restores the button icon.
            dialog.dialog.setCancelable(false);
            dialog.dialog.show();
        }
    }
}
