/*
 * Maps the checked button to the dialog's showTextMode: 1 for rbEn, 2 for rbZh, and 0 for any
 * other id, including -1 when the group is cleared.
 */
package app.dialog.textsettings;

import android.widget.RadioGroup;

import com.brineria.czyydct.R;

public final class LanguageToggleListener implements RadioGroup.OnCheckedChangeListener {
    public final TextSettingsDialog settings;

    public LanguageToggleListener(TextSettingsDialog settings) {
        this.settings = settings;
    }

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        settings.showTextMode = checkedId == R.id.rbEn ? 1 : checkedId == R.id.rbZh ? 2 : 0;
    }
}
