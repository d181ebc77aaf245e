package app.ui.player.portrait.listener;

import android.media.MediaPlayer;

import com.brineria.czyydct.R;
import com.brineria.czyydct.columns.quanovia.FilmPlayPortrait;

// 视频准备好后：显示总时长，从上次的位置开始播放，每秒刷新进度，5秒后隐藏控制栏
public class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    private final FilmPlayPortrait portrait;

    public VideoPreparedListener(FilmPlayPortrait portrait) {
        this.portrait = portrait;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        portrait.totalTimeView.setText(portrait.formatTime(portrait.videoView.getDuration()));
        if (portrait.resumePosition > 0) portrait.videoView.seekTo(portrait.resumePosition);
        portrait.videoView.start();
        portrait.playButton.setImageResource(R.drawable.video_btn_on);
        portrait.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (portrait.isFinishing()) return;
                portrait.uiHandler.sendEmptyMessage(1);
                portrait.uiHandler.postDelayed(this, 1000);
            }
        });
        portrait.uiHandler.postDelayed(portrait.hideControlsRunnable, 5000);
    }
}
