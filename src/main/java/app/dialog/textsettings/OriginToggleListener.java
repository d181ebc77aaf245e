/*
 * Sets the dialog's originalSound to true only while rbOrigin is checked; any other checked id, or
 * a cleared group, sets it false.
 */
package app.dialog.textsettings;

import android.widget.RadioGroup;

import com.brineria.czyydct.R;

public final class OriginToggleListener implements RadioGroup.OnCheckedChangeListener {
    public final TextSettingsDialog settings;

    public OriginToggleListener(TextSettingsDialog settings) {
        this.settings = settings;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        settings.originalSound = checkedId == R.id.rbOrigin;
    }
}
