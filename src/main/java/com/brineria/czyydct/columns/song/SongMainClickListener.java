/*
 * Handles the forward button. When playMode is zero or below it moves the video forward by a
 * twentieth of its duration, otherwise it selects the next song.
 */
package com.brineria.czyydct.columns.song;

import android.view.View;

import com.brineria.czyydct.R;

public final class SongMainClickListener implements View.OnClickListener {

    public final songMain owner;

    public SongMainClickListener(songMain owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        songMain act = owner;

        if (act.playMode <= 0) {
            // 快进总时长的 1/20
            int curpos = act.videoView.getCurrentPosition();
            act.playButton.setImageResource(R.drawable.ic_pause);
            act.playButton.setTag(0);
            // For example, a duration of 200000 ms jumps 10000 ms ahead of the current position.
            act.videoView.seekTo(curpos + (act.videoView.duration / 20));
        } else {
            // The last song has no next song, so the click does nothing there.
            if (act.currentIndex + 1 < act.songAdapter.getCount()) {
                songMain.selectSong(act, act.currentIndex + 1);
            }
        }
    }
}
