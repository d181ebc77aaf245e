/*
 * Opens the system screen for allowing installs from this app, addressed by a "package:" URI built
 * from the app's own package name, then dismisses the permission dialog.
 */
package app.splash;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.text.StringUtils;

import com.brineria.czyydct.SplashActivity;

public class UnknownSourcesClickListener implements DialogInterface.OnClickListener {
    public final SplashActivity activity;

    public UnknownSourcesClickListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse(StringUtils.startBuilder("package:").append(activity.getPackageName()).toString()));
        // Request code 3 identifies this result when it comes back to the activity.
        activity.startActivityForResult(intent, 3);
        activity.permissionDialog.dismiss();
    }
}
