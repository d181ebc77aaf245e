/*
 * Run on the UI thread after recording stops: copies the end-time label into the progress label
 * and sets the audio seek bar to segmentDuration.
 */
package app.textbook.listeners;

import com.brineria.czyydct.columns.textbook.textbookMain.RecordClickListener;

// 更新进度UI线程
public final class UpdateProgressRunnable implements Runnable {
    public final RecordClickListener updateTask;

    public UpdateProgressRunnable(RecordClickListener r) {
        updateTask = r;
    }

    @Override
    public final void run() {
        updateTask.owner.progressText.setText(updateTask.owner.endText.getText());
        updateTask.owner.audioSeekBar.setProgress(updateTask.owner.segmentDuration);
    }
}
