/*
 * Handles the step-back button. With no tracks, it jumps the video back by a fixed share of its
 * length and shows the pause icon. With tracks, it selects the previous one and does nothing on
 * the first.
 */
package app.video.listener;

import android.view.View;

import com.brineria.czyydct.R;
import com.brineria.czyydct.columns.video.videoMain;

public final class SeekBackListener implements View.OnClickListener {
    public final videoMain player;

    public SeekBackListener(videoMain player) {
        this.player = player;
    }

    @Override
    public final void onClick(View v) {
        videoMain videomain;
        int i;
        if (this.player.trackCount <= 0) {
            videomain = this.player;
            // For a 120000 ms video the step is 6000 ms; integer division drops any remainder.
            i = videomain.videoView.getCurrentPosition();
            this.player.playButton.setImageResource(R.drawable.ic_pause);
            this.player.playButton.setTag(0);
            // without tracks, step back by a twentieth of the video
            videomain.videoView.seekTo(i - (videomain.videoView.durationMs / 20));
        } else {
            int currentIndex = this.player.currentIndex - 1;
            // At index 0 the computed index is -1, so the click is ignored.
            if (currentIndex >= 0) {
                videomain = this.player;
                i = videomain.currentIndex - 1;
                videomain.selectTrack(i);
            }
        }
    }
}
