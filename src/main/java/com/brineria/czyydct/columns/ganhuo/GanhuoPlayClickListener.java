/*
 * Toggles play and pause for the main lesson player, keeping the state in the button's tag and
 * choosing the player by mediaMode.
 */
package com.brineria.czyydct.columns.ganhuo;

import android.view.View;

import com.brineria.czyydct.R;

public final class GanhuoPlayClickListener implements View.OnClickListener {

    public final classMain main;

    public GanhuoPlayClickListener(classMain main) {
        this.main = main;
    }

    @Override
    public void onClick(View v) {
        // Tag 0 means playing: a click pauses, shows the play icon and stores 1; tag 1 starts
        // playback and stores 0. Any other tag does nothing.
        switch ((int) v.getTag()) {
            case 0: {
                main.playButton.setImageResource(R.drawable.ic_bottom_play);
                main.playButton.setTag(1);

                // mediaMode 0 uses player; any other value uses altPlayer.
                if (main.mediaMode == 0) {
                    main.player.pause();
                } else {
                    main.altPlayer.pause();
                }
                break;
            }
            case 1: {
                main.playButton.setImageResource(R.drawable.ic_pause);
                main.playButton.setTag(0);

                if (main.mediaMode == 0) {
                    main.player.start();
                } else {
                    main.altPlayer.start();
                }
                break;
            }
        }
    }
}
