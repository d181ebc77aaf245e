/*
 * Releases a ScoreDialog's audio players, recorder and timers when its dialog is dismissed, then
 * passes the dialog's current score to its score listener. It works by reading and clearing fields
 * on the shared owner, so afterwards the owner's dialog, players, recorder and countdown timer are
 * null.
 */
package common.base.util.media.dialog;

import android.content.DialogInterface;

public class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final ScoreDialog owner;

    public DialogDismissListener(ScoreDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Because owner.dialog is cleared just below, a second dismiss of the same dialog returns
        // here, without releasing anything again or reporting the score twice.
        if (owner.dialog == null||owner.dialog.getWindow() == null ) return;
        owner.dialog = null;
        if (owner.audioPlayer != null) {
            if (owner.audioPlayer.isPlaying()) owner.audioPlayer.stop();
            owner.audioPlayer.release();
            owner.audioPlayer = null;
        }

        if (owner.replayPlayer!= null)
        {
            if(owner.replayPlayer.isPlaying())owner.replayPlayer.stop();
            owner.replayPlayer.stop();
            owner.replayPlayer.release();
            owner.replayPlayer =null;
        }
        if (owner.recorder != null) {

            owner.recorder.release();
            owner.recorder = null;
        }
        if (owner.countdownTimer != null) {
            owner.countdownTimer.cancel();
            owner.countdownTimer = null;
        }

        if (owner.progressTimer != null) owner.progressTimer.cancel();

        // The score is reported only after the cleanup above, so the listener runs with the
        // players and recorder already released.
        ScoreDialog.ScoreListener listener = owner.scoreListener;
        double score = owner.score;
        listener.onScore(score);

    }
}
