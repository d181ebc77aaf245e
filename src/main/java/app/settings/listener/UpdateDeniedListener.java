package app.settings.listener;

import android.content.DialogInterface;
import android.widget.Toast;

import com.brineria.czyydct.columns.settings.sysInfo;

/**
 * Dismisses the update dialog when the permission request has been refused.
 */
public class UpdateDeniedListener implements DialogInterface.OnClickListener {
    private final sysInfo settings;

    /**
     * Creates a permission-denied listener for one settings page.
     *
     * @param settings owning settings page
     */
    public UpdateDeniedListener(sysInfo settings) {
        this.settings = settings;
    }

    @Override
    /**
     * Tells the user that the update cannot be downloaded and dismisses the update dialog.
     */
    public void onClick(DialogInterface dialog, int which) {
        // Shown before dismissing so the user learns why no download follows.
        Toast.makeText(settings.context, "您拒绝了权限申请，无法下载更新。", Toast.LENGTH_SHORT).show();
        // This dismisses the page's updateDialog, not the dialog passed in, so updateDialog must
        // be non-null.
        settings.updateDialog.dismiss();
    }
}
