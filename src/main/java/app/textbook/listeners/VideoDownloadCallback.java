/*
 * Receives the end of a video download. A result equal to filePath counts as success: if the file
 * is on disk it is loaded into the video view and the completion and prepared listeners are
 * attached. Any other result is shown in a toast as the error; progress updates are ignored.
 */
package app.textbook.listeners;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brineria.czyydct.utilitis.CustomVideoView;

import java.io.File;

public class VideoDownloadCallback implements app.media.FileDownloadTask.DownloadCallback {
    public final TextView statusText;
    public final String filePath;
    public final Context context;
    public final CustomVideoView videoView;
    public final ImageView imageView;

    public VideoDownloadCallback(WordDialog d, TextView t, String filePath, Context context, CustomVideoView videoView, ImageView imageView) {
        statusText = t;
        this.filePath = filePath;
        this.context = context;
        this.videoView = videoView;
        this.imageView = imageView;
    }

    @Override
    public void onComplete(String result) {
        statusText.setVisibility(View.VISIBLE);
        // Any result other than exactly filePath, even another spelling of the same path, is
        // treated as an error message.
        if (result.equals(filePath)) {
            File f = new File(filePath);
            if (f.exists()) {
                videoView.setVideoPath(filePath);
                statusText.setVisibility(View.VISIBLE);
                videoView.setOnCompletionListener(new VideoCompletionListener(this));
                videoView.setOnPreparedListener(new ProgressVideoPreparedListener(this));
            }
        } else {
            Toast.makeText(context, "Download error: " + result, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onProgress(Integer... values) {
    }
}
