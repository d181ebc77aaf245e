/*
 * Handles the confirm button of the install-permission dialog by opening the system screen where
 * the user lets this package install unknown apps, then closing the dialog.
 */
package app.settings.listeners;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.RequiresApi;

import com.brineria.czyydct.columns.settings.sysInfo;

//============================================================
//下面的代码设置安装应用权限
//============================================================
public class UnknownSourcesClickListener implements DialogInterface.OnClickListener {
    public final sysInfo settings;

    public UnknownSourcesClickListener(sysInfo s) {
        settings = s;
    }

    /**
     * ACTION_MANAGE_UNKNOWN_APP_SOURCES exists only from API 26 (O), hence the annotation.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + settings.activity.getPackageName()));
        // Request code 3 tags the result so the settings screen can tell it apart when it returns.
        settings.startActivityForResult(intent, 3);
        settings.dialog.dismiss();
    }
}
