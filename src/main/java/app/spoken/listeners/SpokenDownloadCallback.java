/*
 * Download callback for the spoken video. It feeds progress into the screen's progress bar and
 * plays the file once it arrives. Success is recognised by the result matching the path given at
 * construction; any other result is shown as an error.
 */
package app.spoken.listeners;

import android.view.View;
import android.widget.Toast;

import app.media.FileDownloadTask;

import com.brineria.czyydct.columns.Spoken.spokenMain;

/**
 * Shows download progress and plays the video once it has been downloaded.
 */
public class SpokenDownloadCallback implements FileDownloadTask.DownloadCallback {
    public final spokenMain spoken;
    public final String url;

    public SpokenDownloadCallback(spokenMain spoken, String videoPath) {
        super();
        this.spoken = spoken;
        this.url = videoPath;
    }

    @Override
    public void onProgress(Integer... progressValues) {
        int progress;

        // Only the first progress value is used, on a 0–100 scale; an empty call would throw
        // ArrayIndexOutOfBoundsException.
        spoken.progressBar.setMax(100);
        progress = progressValues[0];
        spoken.progressBar.setProgress(progress);
    }

    @Override
    public void onComplete(String result) {
        // Both bars are hidden before the result is checked, so they disappear on success and on
        // error alike.
        spoken.progressBar.setVisibility(View.GONE);
        spoken.loadingBar.setVisibility(View.GONE);
        // Any result other than the requested path, for example an error text, goes to the toast
        // instead of the video view.
        if (result.equals(url)) {
            spoken.videoView.setVideoPath(url);
            spoken.videoView.requestFocus();
            spoken.videoView.start();
        } else {
            Toast.makeText(
                    spoken.activity,
                    "Download error: " + result, Toast.LENGTH_LONG).show();
        }
    }

}
