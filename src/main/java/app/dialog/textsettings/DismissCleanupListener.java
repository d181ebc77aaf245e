/*
 * Releases a ClickTextDialog's media resources once its dialog is dismissed. Both players are
 * stopped if playing and then released, the recorder is released, the record timer is cancelled,
 * and the shared listener gets onReset(0). Each freed reference is set to null, so later null
 * checks skip it.
 */
package app.dialog.textsettings;

import android.content.DialogInterface;

public final class DismissCleanupListener implements DialogInterface.OnDismissListener {
    public final ClickTextDialog recorder;

    public DismissCleanupListener(ClickTextDialog recorder) {
        this.recorder = recorder;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        ClickTextDialog recorder = this.recorder;
        // Clearing dialog first means a second dismiss finds it null and does nothing. Other
        // callbacks that test dialog before touching views also stop acting.
        if (recorder.dialog != null && recorder.dialog.getWindow() != null) {
            recorder.dialog = null;
            if (recorder.audioPlayer != null) {
                if (recorder.audioPlayer.isPlaying()) {
                    recorder.audioPlayer.stop();
                }
                recorder.audioPlayer.release();
                recorder.audioPlayer = null;
            }
            if (recorder.recordPlayer != null) {
                if (recorder.recordPlayer.isPlaying()) {
                    recorder.recordPlayer.stop();
                }
                recorder.recordPlayer.release();
                recorder.recordPlayer = null;
            }
            if (recorder.recorder != null) {
                recorder.recorder.release();
                recorder.recorder = null;
            }
            if (recorder.recordTimer != null) {
                recorder.recordTimer.cancel();
                recorder.recordTimer = null;
            }
            recorder.listener.onReset(0);
            // The playback timer is cancelled here, but its field keeps its reference.
            if (recorder.playbackTimer != null) {
                recorder.playbackTimer.cancel();
            }
        }
    }
}
