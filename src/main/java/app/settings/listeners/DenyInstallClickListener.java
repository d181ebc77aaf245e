/*
 * Handles the negative button of the install-permission dialog: shows a short toast that updates
 * cannot be downloaded, then closes the dialog held by the settings object.
 */
package app.settings.listeners;

import android.content.DialogInterface;
import android.widget.Toast;

import com.brineria.czyydct.columns.settings.sysInfo;

// 拒绝授权时提示无法下载更新
public class DenyInstallClickListener implements DialogInterface.OnClickListener {
    public final sysInfo settings;

    public DenyInstallClickListener(sysInfo s) {
        settings = s;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Toast.makeText(settings.activity, "您拒绝了权限申请，无法下载更新。", Toast.LENGTH_SHORT).show();
        settings.dialog.dismiss();
    }
}
