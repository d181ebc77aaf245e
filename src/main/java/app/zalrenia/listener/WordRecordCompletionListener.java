/*
 * Completion handler for the WordRead MediaPlayer, which does nothing once the screen is finishing
 * or stopped. It resets the player and recordState, restores the record icon, re-levels the icon
 * named by lastClickedId, and sets playFailed. When the recording has been scored, it also shows
 * the stored text in countdownText.
 */
package app.zalrenia.listener;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.brineria.czyydct.R;
import com.brineria.czyydct.columns.zalrenia.WordRead;

public final class WordRecordCompletionListener implements MediaPlayer.OnCompletionListener {
    
    public final WordRead word;
    public final String text;

    public WordRecordCompletionListener(WordRead word, String text) {
        this.word = word;
        this.text = text;
    }

    @Override
    public final void onCompletion(MediaPlayer player) {
        WordRead activity = this.word;
        String textMessage = this.text;
        if (activity.activity.isFinishing() || activity.stopped) return;
        MediaPlayer mediaPlayer = activity.mediaPlayer;
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            activity.recordState = 0;
            activity.recordIcon.setImageResource(R.drawable.ic_record);
            int flag = activity.lastClickedId;
            ImageView target;
            // ivAudio0 maps to audioIcon0, ivAudio1 to audioIcon1, and the three play-record ids
            // to playRecordIcon; any other id leaves every audio icon unchanged.
            if (flag == R.id.ivAudio0) {
                target = activity.audioIcon0;
                activity.applyImageLevel(target);
            } else if (flag == R.id.ivAudio1) {
                target = activity.audioIcon1;
                activity.applyImageLevel(target);
            } else if (flag == R.id.ivPlayrecord || flag == R.id.rlPlayRecord || flag == R.id.tvPlayrecordText) {
                target = activity.playRecordIcon;
                activity.applyImageLevel(target);
            }
            // playFailed is set to true after every completed playback. WordPcmConvertCallback
            // clears it again when a new recording is converted.
            activity.playFailed = true;
            if (activity.scored) {
                activity.countdownText.setText(textMessage);
                activity.recordIcon.setImageResource(R.drawable.ic_record);
                activity.applyImageLevel(activity.playRecordIcon);
            }
        }
    }
}
