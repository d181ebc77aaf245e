/*
 * Copies the values from the text settings dialog onto the track behind a trackFragment menu
 * listener. A type of 0 leaves the track unchanged.
 */
package app.dialog.textsettings;

import android.os.Build;
import android.widget.Toast;

import com.brineria.czyydct.columns.diandu.trackFragment;

public final class SpeedSettingsCallback implements TextSettingsDialog.TextSettingsListener {
    public final trackFragment.MenuClickListener fragment;

    public SpeedSettingsCallback(trackFragment.MenuClickListener fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void applySettings(int type, int speed, int showTextMode, boolean originalSound) {
        trackFragment.MenuClickListener frag = this.fragment;
        if (type != 0) {
            frag.track.originalSound = originalSound;
            // A new speed is applied only when hasRecordPermission is false and the API level is
            // at least 23. Otherwise speed is forced to 10 and a toast explains why. An unchanged
            // speed skips all of this.
            if (speed != frag.track.speed) {
                if (frag.track.hasRecordPermission) {
                    frag.track.speed = 10;
                    Toast.makeText(frag.track.activity, "鸿蒙操作系统暂时不支持设置语速。", Toast.LENGTH_SHORT).show();
                } else {
                    if (Build.VERSION.SDK_INT >= 23) {
                        frag.track.speed = speed;
                    } else {
                        frag.track.speed = 10;
                        Toast.makeText(frag.track.activity, "您的安卓版本过低，无法设置语速。", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            // showTextMode is copied whenever it differs, the same as originalSound above.
            if (showTextMode != frag.track.showTextMode) {
                frag.track.showTextMode = showTextMode;
            }
        }
    }
}
