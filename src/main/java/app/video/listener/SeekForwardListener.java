/*
 * Handles the step-forward button. With no tracks, it jumps the video ahead by a twentieth of its
 * length and shows the pause icon. With tracks, it selects the next one and does nothing on the
 * last.
 */
package app.video.listener;

import android.view.View;

import com.brineria.czyydct.R;
import com.brineria.czyydct.columns.video.videoMain;

public final class SeekForwardListener implements View.OnClickListener {
    public final videoMain player;

    public SeekForwardListener(videoMain player) {
        this.player = player;
    }

    @Override
    public final void onClick(View view) {
        videoMain videomain;
        int i;
        if (this.player.trackCount <= 0) {
            videomain = this.player;
            // For a 90000 ms video the jump is 4500 ms past the current position.
            i = videomain.videoView.getCurrentPosition();
            this.player.playButton.setImageResource(R.drawable.ic_pause);
            this.player.playButton.setTag(0);
            // without tracks, step forward by a twentieth of the video
            videomain.videoView.seekTo(i + (videomain.videoView.durationMs / 20));
        } else if (this.player.currentIndex + 1 < this.player.trackList.getCount()) {
            // The bound here is trackList.getCount(). With 5 rows and currentIndex 4, 5 < 5 fails
            // and nothing happens.
            videomain = this.player;
            i = videomain.currentIndex + 1;
            videomain.selectTrack(i);
        }
    }
}
