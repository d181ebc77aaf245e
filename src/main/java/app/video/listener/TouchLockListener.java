/*
 * Blocks touches on the view it is attached to while the player's playState is nonzero, for
 * example 2 after recording or 3 during playback.
 */
package app.video.listener;

import android.view.MotionEvent;
import android.view.View;

import com.brineria.czyydct.columns.video.videoMain;

public final class TouchLockListener implements View.OnTouchListener {
    public final videoMain player;

    public TouchLockListener(videoMain videomain) {
        this.player = videomain;
    }

    // consumes touches while recording or playback is in progress
    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        return this.player.playState != 0;
    }
}
