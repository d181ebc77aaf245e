/*
 * Receives the settings dialog's result and copies it onto the video player.
 * SettingsButtonListener creates it with the button it grayed out. Every call restores that
 * button's icon. Unless n is 0, it then stores the sound, completion and continue choices and
 * pushes a changed text mode to each track.
 */
package app.video.listener;

import android.widget.Button;

import com.brineria.czyydct.R;
import com.brineria.czyydct.columns.video.videoMain;

public final class ApplySettingsCallback implements VideoSettingsDialog.SettingsCallback {
    public final videoMain player;
    public final Button button;

    public ApplySettingsCallback(videoMain player, Button button) {
        this.player = player;
        this.button = button;
    }

    public final void applySettings(final int n, int textMode, boolean originalSound, boolean readContinue, int n2) {
        // This runs before the n check, so both OK and Cancel undo the disabled icon that was set
        // when the dialog opened.
        this.button.setCompoundDrawablesWithIntrinsicBounds(null, this.player.getResources().getDrawable(R.drawable.ic_settings_gray), null, null);
        // n == 0 means the dialog was cancelled
        if (n != 0) {
            this.player.originalSound = originalSound;
            this.player.onCompleteMode = n2;
            this.player.readContinue = readContinue;
            // Tracks and adapter are touched only when the mode really changed, so an OK with the
            // same mode skips the list refresh.
            if (textMode != this.player.showTextMode) {
                this.player.showTextMode = textMode;
                for (int i = 0; i < this.player.trackCount; ++i) {
                    this.player.tracks.get(i).textMode = this.player.showTextMode;
                }
                this.player.trackAdapter.notifyDataSetChanged();
            }
        }
    }
}
