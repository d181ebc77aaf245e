/*
 * Toggles the full-screen player between play and pause, using the button's tag as the state and
 * lessonType to choose audio or video.
 */
package com.brineria.czyydct.columns.ganhuo;

import android.view.View;

import com.brineria.czyydct.R;

/*全屏播放器点击播放/暂停.*/
public final class FullScreenPlayListener implements View.OnClickListener {

    public final FullScreenClass fullScreen;

    public FullScreenPlayListener(FullScreenClass fullScreenClass) {
        this.fullScreen = fullScreenClass;
    }

    @Override
    public void onClick(View v) {
        // The tag holds the state: 0 means playing, so a click pauses, shows the play icon and
        // stores 1; 1 does the reverse. The tag must be an Integer before the first click, since
        // unboxing a null tag throws.
        switch ((int) v.getTag()) {
            case 0: {
                fullScreen.playButton.setImageResource(R.drawable.ic_play_accent);
                fullScreen.playButton.setTag(1);

                // lessonType 0 drives the audio player; any other value drives the video view.
                if (fullScreen.lessonType == 0) {
                    fullScreen.audioPlayer.pause();
                } else {
                    fullScreen.videoView.pause();
                }
                break;
            }
            case 1: {
                fullScreen.playButton.setImageResource(R.drawable.ic_pause_accent);
                fullScreen.playButton.setTag(0);

                if (fullScreen.lessonType == 0) {
                    fullScreen.audioPlayer.start();
                } else {
                    fullScreen.videoView.start();
                }
                break;
            }
        }
    }
}
