package app.video.listener;

import android.media.MediaPlayer;

import com.brineria.czyydct.R;
import com.brineria.czyydct.columns.video.FilmPlayOnActivity;

/**
 * Resets the video player UI when playback completes.
 */
public class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
    private final FilmPlayOnActivity activity;

    /**
     * Creates a completion listener for one video activity.
     *
     * @param activity owning activity
     */
    public VideoCompletionListener(FilmPlayOnActivity activity) {
        this.activity = activity;
    }

    @Override
    /**
     * Resets the play button icon, the displayed time and progress, and closes the video page.
     */
    public void onCompletion(MediaPlayer player) {
        // 重置播放按钮图标
        activity.playButton.setImageResource(R.drawable.video_btn_down);
        activity.playTimeView.setText("00:00");
        activity.seekBar.setProgress(0);
        // No isFinishing() check guards this method, so the reset and finish() run on every
        // completion.
        activity.finish();
    }
}
