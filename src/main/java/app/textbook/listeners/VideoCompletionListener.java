/*
 * When a downloaded video finishes playing, hides the video view and shows the cover image and
 * status text again, returning the layout to its pre-playback look.
 */
package app.textbook.listeners;

import android.media.MediaPlayer;
import android.view.View;

public class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
    public final VideoDownloadCallback owner;

    public VideoCompletionListener(VideoDownloadCallback videoDownloadCallback) {
        owner = videoDownloadCallback;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        owner.imageView.setVisibility(View.VISIBLE);
        owner.videoView.setVisibility(View.GONE);
        owner.statusText.setVisibility(View.VISIBLE);
    }
}
