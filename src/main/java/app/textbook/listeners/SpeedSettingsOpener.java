/*
 * Opens the text settings dialog: dims the settings button, builds a TextSettingsDialog seeded
 * with the textbook's current values and a SpeedSettingsCallback that writes results back, then
 * sizes and shows it.
 */
package app.textbook.listeners;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;
import com.brineria.czyydct.columns.textbook.textbookMain;

// 速度设置点击监听
public final class SpeedSettingsOpener implements View.OnClickListener {
    public final textbookMain textbook;
    public final Button button;

    public SpeedSettingsOpener(textbookMain m, Button button) {
        textbook = m;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        button.setCompoundDrawablesWithIntrinsicBounds(null, textbook.getResources().getDrawable(R.drawable.ic_settings_dis), null, null);
        TextSettingsDialog dialog = new TextSettingsDialog(textbook.activity, new SpeedSettingsCallback(textbook, button),
                textbook.textSpeed, textbook.readTime, textbook.showTextMode,
                textbook.originalSound, textbook.showTextDetail, textbook.readTextContinue);
        Dialog settingsDialog = dialog.dialog;
        if (settingsDialog != null && settingsDialog.getWindow() != null) {
            dialog.dialog.getWindow().setContentView(dialog.view);
            // Width is 88% of the screen, e.g. 950 px on a 1080 px screen (1080 × 0.88 = 950.4,
            // truncated).
            dialog.dialog.getWindow().setLayout(((int) (MainApp.screenWidth * .88)), ViewGroup.LayoutParams.WRAP_CONTENT);
            // Not cancelable, so the dialog closes only through OK or Cancel, both of which call
            // back and restore the button icon.
            dialog.dialog.setCancelable(false);
            dialog.dialog.show();
        }
    }
}
