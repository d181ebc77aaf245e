/*
 * Completion handler for the exerType8 MediaPlayer. It resets the player and playState, restores
 * the record icon, re-levels the icon of the control named by clickedViewId, and marks recording
 * as ready. When the question has been answered, it also rewrites the recording prompt based on
 * the recordings used so far.
 */
package app.selmeren.listener;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.brineria.czyydct.R;
import com.brineria.czyydct.columns.selmeren.exerType8;

import java.util.Locale;

public final class RecordCompletionListener implements MediaPlayer.OnCompletionListener {
    
    public final exerType8 activity;

    public RecordCompletionListener(exerType8 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCompletion(MediaPlayer player) {
        exerType8 activity = this.activity;
        MediaPlayer mediaPlayer = activity.mediaPlayer;
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            activity.playState = 0;
            activity.recordIcon.setImageResource(R.drawable.ic_record);
            int flag = activity.clickedViewId;
            ImageView target;
            // ivAudio0 maps to audioButton, and the three play-record ids map to playRecordIcon;
            // any other id changes no icon here.
            if (flag == R.id.ivAudio0) {
                target = activity.audioButton;
                activity.applyImageLevel(target);
            } else if (flag == R.id.ivPlayrecord || flag == R.id.rlPlayRecord || flag == R.id.tvPlayrecordText) {
                target = activity.playRecordIcon;
                activity.applyImageLevel(target);
            }
            activity.recordReady = true;
            if (activity.answered) {
                // Three or more recordings show the no-chances-left message. Otherwise the prompt
                // includes recordSeconds; for example, 15 gives a prompt saying recording ends
                // automatically after 15 seconds.
                if (activity.recordCount >= 3) {
                    activity.recordText.setText("您的录音机会已用完。");
                } else {
                    String countdownMsg = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", activity.recordSeconds);
                    activity.recordText.setText(countdownMsg);
                }
                activity.recordIcon.setImageResource(R.drawable.ic_record);
                activity.applyImageLevel(activity.playRecordIcon);
            }
        }
    }
}
