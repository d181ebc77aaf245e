/*
 * Toggles a CustomVideoView between playing and paused whenever the view this listener is attached
 * to receives a touch event.
 */
package app.media;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import com.brineria.czyydct.utilitis.CustomVideoView;

public class VideoTouchListener implements View.OnTouchListener {
    public final CustomVideoView videoView;

    public VideoTouchListener(CustomVideoView videoView) {

        this.videoView = videoView;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent e) {
        if (videoView.isPlaying()) {
            videoView.pause();
        } else {
            videoView.start();
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }
}
