package app.quanovia.listener;

import android.media.MediaPlayer;

import com.brineria.czyydct.R;
import com.brineria.czyydct.columns.quanovia.FilmPlayPortrait;

/**
 * Finishes the portrait video page when its player reaches the end.
 */
public class PortraitVideoCompletionListener implements MediaPlayer.OnCompletionListener {
    private final FilmPlayPortrait portrait;

    /**
     * Creates a completion listener for one portrait video activity.
     *
     * @param portrait owning activity
     */
    public PortraitVideoCompletionListener(FilmPlayPortrait portrait) {
        this.portrait = portrait;
    }

    @Override
    /**
     * Restores playback controls to their stopped state before finishing the current activity.
     */
    public void onCompletion(MediaPlayer player) {
        // 检查活动是否正在销毁
        if (portrait.isFinishing()) {
            // Skips the control reset and a second finish() when the activity is already closing.
            return;
        }

        // 重置播放按钮图标
        portrait.playButton.setImageResource(R.drawable.video_btn_down);
        portrait.playTimeView.setText("00:00");
        portrait.seekBar.setProgress(0);
        // Controls are reset before finish(), so the stopped state is what shows while the page
        // closes.
        portrait.finish();
    }
}
