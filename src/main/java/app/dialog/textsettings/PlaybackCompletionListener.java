/*
 * Restores the idle screen when playback of the recording ends. This happens only while the dialog
 * is open and in state 3. It resets the record player, sets state 0, swaps all four icons back and
 * rewrites the prompt with recordSeconds.
 */
package app.dialog.textsettings;

import android.media.MediaPlayer;

import com.brineria.czyydct.R;

import java.util.Locale;

public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final ClickTextDialog recorder;

    public PlaybackCompletionListener(ClickTextDialog recorder) {
        this.recorder = recorder;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        ClickTextDialog recorder = this.recorder;
        // State 3 is set by PlaybackStarter just before start(); completion in any other state
        // leaves the UI untouched.
        if (recorder.dialog != null && recorder.dialog.getWindow() != null && recorder.state == 3) {
            recorder.recordPlayer.reset();
            recorder.state = 0;
            recorder.recordIcon.setImageResource(R.drawable.ic_record);
            recorder.playIcon.setImageResource(R.drawable.ic_icon_audio1);
            recorder.recordPlayIcon.setImageResource(R.drawable.ic_playrecord);
            recorder.stopIcon.setImageResource(R.drawable.ic_stop_u);
            // The fixed Locale.CHINESE keeps the %d digits the same on every device; recordSeconds
            // 30 puts 30 into the prompt.
            String text = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束",
                    recorder.recordSeconds);
            recorder.recordText.setText(text);
        }
    }
}
