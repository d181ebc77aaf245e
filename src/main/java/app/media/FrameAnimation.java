/*
 * One-shot frame animation that, once started, polls on a Handler until the last frame is current
 * and then updates a game tile through its listener. The listener is expected to be a
 * gameLink.AnimationCallback. finishAnimation casts it, clears the tile's animation, sets its
 * state to 5, refreshes its layout and stops the animation.
 */
package app.media;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;

import com.brineria.czyydct.columns.games.gameLink;

public class FrameAnimation extends AnimationDrawable {


    public interface AnimationListener {

    }

    public final AnimationListener listener;
    public int delay;
    /**
     * Built with the no-argument constructor, so the Handler posts to the Looper of the thread
     * that creates this object.
     */
    public final Handler handler;
    public final Runnable frameChecker;

    /**
     * One-shot animation that polls until its last frame is shown and then finishes.
     */
    public FrameAnimation(AnimationListener listener) {
        this.listener = listener;
        setOneShot(true);
        handler = new Handler();
        // initialize the runnable to check frames
        frameChecker = new Runnable() {
            @Override
            public void run() {
                // Frames are compared by reference. delay starts at zero, so the first check after
                // start runs at once and later checks run every 100 ms until the last frame is
                // showing.
                if (getFrame(getNumberOfFrames() - 1) != getCurrent()) {
                    delay = 100;
                    handler.postDelayed(frameChecker, delay);
                } else {
                    finishAnimation(FrameAnimation.this);
                }
            }
        };
    }

    @Override
    public void start() {
        super.start();
        handler.postDelayed(frameChecker, delay);
    }

    @Override
    public void stop() {
        super.stop();
    }

    public static void finishAnimation(FrameAnimation animation) {
        if(animation.listener != null) {
            gameLink.AnimationCallback callback = (gameLink.AnimationCallback) animation.listener;
            callback.tile.bombAnimation = null;
            callback.tile.state = 5;
            int defaultState = gameLink.DEFAULT_STATE;
            callback.game.refreshTile(callback.layout);
            animation.stop();
        }
        // Pending checks are removed even when the listener is null, which ends the polling loop
        // in both cases.
        animation.handler.removeCallbacks(animation.frameChecker);
    }
}
