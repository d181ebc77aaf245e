/*
 * Toggles playback of the recording for the current pattern. recordState is shared with the owning
 * activity: 0 allows starting and 3 means the recording is playing. Starting pauses the main
 * player, resets the recording player and loads the file, and a second click in state 3 stops it.
 */
package com.brineria.czyydct.columns.pattern;

import android.view.View;

import com.brineria.czyydct.R;

import java.io.File;
import java.io.IOException;

public final class PatternFollowClickListener implements View.OnClickListener {

    public final patternFollow owner;

    public PatternFollowClickListener(patternFollow owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        patternFollow act = owner;

        // Clicks do nothing in states 1 and 2, when there is no recording player, or when there
        // are no patterns.
        if (act.recordState == 1 || act.recordState == 2
                || act.recordPlayer == null || act.patternCount <= 0) {
            return;
        }

        if (act.recordState == 0) {
            if (act.currentIndex >= 0 && act.currentIndex < act.patternCount) {
                PatternItem curPat = (PatternItem) act.patterns.get(act.currentIndex);
                File fAudio = new File(curPat.recordPath);

                // If the recording file is missing, nothing changes and nothing plays.
                if (fAudio.exists()) {
                    act.playButton.setImageResource(R.drawable.ic_bottom_play);
                    act.playButton.setTag(1);
                    act.player.pause();
                    act.stopRecordPlayback();
                    // The state is set to 3 before preparing the player. If loading fails it goes
                    // back to 0, so a later click can try again.
                    act.recordState = 3;
                    // reset puts the player back to idle, so setDataSource is allowed even after
                    // an earlier playback.
                    act.recordPlayer.reset();

                    try {
                        act.recordPlayer.setDataSource(curPat.recordPath);
                        act.recordPlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                        act.recordState = 0;
                        return;
                    }

                    act.recordPlayer.start();
                    act.playRecordText.setText("点击停止");
                    act.playRecordIcon.setImageLevel(0);
                }
            }
        } else if (act.recordState == 3) {
            act.stopRecordPlayback();
            act.playRecordText.setText("播放录音");
            act.playRecordIcon.setImageLevel(1);
        }
    }
}
