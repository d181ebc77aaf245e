/*
 * Loads a finished WAV recording into the owner's shared player on the UI thread and starts it
 * from the beginning. It first pauses any current playback, resets the player, prepares the new
 * source synchronously and passes the value setupSegment(0.0, 0.0) returns to startPlayback; the
 * record-playback icon then becomes the active play icon.
 */
package app.textbook.listeners;

import android.view.View;

import com.brineria.czyydct.R;
import com.brineria.czyydct.columns.textbook.textbookMain.RecordClickListener;

import java.io.IOException;

// 加载音频UI线程
public final class AudioLoadRunnable implements Runnable {
    public final RecordClickListener updateTask;
    public final String path;

    public AudioLoadRunnable(RecordClickListener t, String p) {
        updateTask = t;
        path = p;
    }

    @Override
    public final void run() {
        updateTask.owner.fromSentence = false;
        updateTask.owner.playState = 3;
        if (updateTask.owner.hasScore) {
            updateTask.owner.scoreProgress.setVisibility(View.VISIBLE);
            updateTask.owner.scoreText.setText("");
        }
        if (updateTask.owner.player.isPlaying()) {
            updateTask.owner.player.pause();
            updateTask.owner.playButton.setImageResource(R.drawable.ic_bottom_play);
        }
        // MediaPlayer accepts a new data source only after reset returns it to the idle state, so
        // this must precede setDataSource.
        updateTask.owner.player.reset();
        try {
            updateTask.owner.currentAudioPath = path;
            updateTask.owner.player.setDataSource(path);
            updateTask.owner.player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        long fullDuration = updateTask.owner.setupSegment(0.0, 0.0);
        updateTask.owner.startPlayback(fullDuration);
        updateTask.owner.activePlayIcon = updateTask.owner.playRecordIcon;
        updateTask.owner.activePlayIcon.setImageLevel(0);
    }
}
