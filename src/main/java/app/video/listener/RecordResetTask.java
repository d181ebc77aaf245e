/*
 * Puts the record button back in its idle look after recording stops. RecordFinishCallback posts
 * it to the UI thread. It fills both progress arguments with the segment duration, labels the
 * button "tap to record" and sets the icon to level 1.
 */
package app.video.listener;

import com.brineria.czyydct.columns.video.videoMain;

public final class RecordResetTask implements Runnable {
    public final videoMain.RecordButtonListener handler;

    public RecordResetTask(videoMain.RecordButtonListener handler) {
        this.handler = handler;
    }

    @Override
    public final void run() {
        videoMain videomain = this.handler.player;
        int i = videomain.segmentDurationMs;
        videomain.updateProgressLabels(i, i);
        videomain = this.handler.player;
        videomain.recordText.setText("点击录音");
        videomain = this.handler.player;
        videomain.recordIcon.setImageLevel(1);
    }
}
