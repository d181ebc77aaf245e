/*
 * Dialog button handler for refused permissions: it shows a short toast saying the app cannot be
 * used, dismisses the permission dialog and exits the app.
 */
package app.splash;

import android.content.DialogInterface;
import android.widget.Toast;

import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.SplashActivity;

public class PermissionDeniedListener implements DialogInterface.OnClickListener {
    public final SplashActivity activity;

    public PermissionDeniedListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Toast.makeText(activity, "您拒绝了权限申请，无法使用应用。", Toast.LENGTH_SHORT).show();
        activity.permissionDialog.dismiss();
        MainApp.exitApp();
    }
}
