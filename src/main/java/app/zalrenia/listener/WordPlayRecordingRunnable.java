/*
 * UI-thread step that replays the converted word recording if the screen is still active. It sets
 * recordState to 3, shows a now-playing message in countdownText, and restarts the shared
 * MediaPlayer on the WAV file.
 */
package app.zalrenia.listener;

import com.brineria.czyydct.R;
import com.brineria.czyydct.columns.zalrenia.WordRead;

import java.io.IOException;

public final class WordPlayRecordingRunnable implements Runnable {
    
    public final WordRead.RecordClickListener owner;
    public final String path;

    public WordPlayRecordingRunnable(WordRead.RecordClickListener owner, String path) {
        this.owner = owner;
        this.path = path;
    }

    @Override
    public final void run() {
        WordRead.RecordClickListener clickListener = this.owner;
        String pathFile = this.path;
        if (!clickListener.word.activity.isFinishing() && !clickListener.word.stopped) {
            clickListener.word.recordState = 3;
            clickListener.word.countdownText.setText("正在播放您的录音。");
            // Stopping and resetting put the player back in its idle state, where setDataSource is
            // allowed; without them, a player still holding a clip would throw.
            if (clickListener.word.mediaPlayer.isPlaying()) {
                clickListener.word.mediaPlayer.stop();
            }
            clickListener.word.mediaPlayer.reset();
            try {
                clickListener.word.mediaPlayer.setDataSource(pathFile);
                clickListener.word.mediaPlayer.prepare();
            } catch (IOException e) {
                // On an IOException, recordState goes back to 0, playFailed is set, and playback
                // is skipped.
                e.printStackTrace();
                clickListener.word.recordState = 0;
                clickListener.word.playFailed = true;
                return;
            }
            if (!clickListener.word.mediaPlayer.isPlaying()) {
                // lastClickedId is set to tvPlayrecordText so that WordRecordCompletionListener
                // re-levels playRecordIcon when playback ends.
                clickListener.word.lastClickedId = R.id.tvPlayrecordText;
                clickListener.word.mediaPlayer.start();
            }
        }
    }
}
