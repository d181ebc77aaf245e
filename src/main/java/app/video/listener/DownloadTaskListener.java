/*
 * Connects a FileDownloadTask to the player. Progress updates drive the player's progress bar. On
 * completion it hides the loading indicators, then either plays the downloaded url or shows the
 * returned text as an error toast.
 */
package app.video.listener;

import android.view.View;
import android.widget.Toast;

import app.media.FileDownloadTask;

import com.brineria.czyydct.columns.video.videoMain;

public class DownloadTaskListener implements FileDownloadTask.DownloadCallback {
    public final videoMain player;
    public final String url;

    public DownloadTaskListener(videoMain player, String url) {
        this.player = player;
        this.url = url;
    }

    @Override
    public void onComplete(String result) {
        if (player.videoView.loadingBar != null) {
            player.videoView.loadingBar.setVisibility(View.GONE);
        }
        player.progressBar.setVisibility(View.GONE);
        // Success is signalled by the task handing back the same url; any other string is shown as
        // the error text.
        if (!result.equals(this.url)) {
            Toast.makeText(player.activity, "Download error: " + result, Toast.LENGTH_LONG).show();
        } else {
            player.playVideo(this.url);
        }
    }

    @Override
    public void onProgress(Integer... percent) {
        // Only percent[0] is read, on a 0 to 100 scale, so at least one value must be passed.
        player.progressBar.setMax(100);
        player.progressBar.setProgress(percent[0]);
    }
}
