/*
 * Handles the permission result for an update download. On a grant, it creates a download manager
 * for the file id, attaches a download callback, starts the download, calls
 * startDownloadProgressCheck and shows the progress views. On refusal, it shows a toast.
 */
package app.splash;

import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.text.StringUtils;

import com.brineria.czyydct.SplashActivity;
import com.brineria.czyydct.utilitis.AndroidDownloadManager;
import com.brineria.czyydct.utilitis.BaseActivity;

public class UpdateRequestCallback implements BaseActivity.PermissionResultCallback {
    public final SplashActivity activity;
    public final String fileId;

    public UpdateRequestCallback(SplashActivity activity, String fileId) {
        this.activity = activity;
        this.fileId = fileId;
    }

    @Override
    public void onPermissionResult(int requestCode, @NonNull int[] grantResults) {
        // Results for any other request code are ignored.
        if (requestCode == 14) {
            // An empty result array, as after a cancelled request, counts as refused.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                activity.downloadManager = new AndroidDownloadManager(activity, StringUtils.startBuilder("https://app.example/v3/Ufiles/download").append(fileId).toString(), activity.appInfo.fileName);
                activity.downloadManager.callback = activity.new DownloadCallback(null);
                // The download id goes into a static field, so all SplashActivity instances share
                // it.
                SplashActivity.downloadId = activity.downloadManager.startDownload();
                activity.startDownloadProgressCheck();
                activity.progressBar.setVisibility(View.VISIBLE);
                activity.messageView.setVisibility(View.VISIBLE);
            } else {
                Toast.makeText(activity, "您拒绝了权限申请，无法下载更新。", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
