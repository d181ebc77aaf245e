package app.textbook.listeners;

import com.brineria.czyydct.columns.textbook.RecordPermissionListener;

// 更新进度UI线程
public final class UpdateProgressRunnable implements Runnable {
    public final RecordPermissionListener updateTask;

    public UpdateProgressRunnable(RecordPermissionListener r) {
        updateTask = r;
    }

    @Override
    public final void run() {
        updateTask.owner.progressText.setText(updateTask.owner.endText.getText());
        updateTask.owner.audioSeekBar.setProgress(updateTask.owner.segmentDuration);
    }
}
