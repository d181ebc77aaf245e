/*
 * Runnable posted to the UI thread to play the converted WAV recording, and only if the dialog is
 * still open. It switches to the active stop icon and shows a scoring message while scoring is on.
 * It then sets the playing text and state 3 and loads the file into the record player.
 * PlaybackCompletionListener later returns state to 0.
 */
package app.dialog.textsettings;

import android.view.View;

import com.brineria.czyydct.R;

import java.io.IOException;

public final class PlaybackStarter implements Runnable {
    public final ClickTextDialog.RecordClickListener owner;
    public final String path;

    public PlaybackStarter(ClickTextDialog.RecordClickListener owner, String path) {
        this.owner = owner;
        this.path = path;
    }

    @Override
    public final void run() {
        ClickTextDialog.RecordClickListener owner = this.owner;
        String path = this.path;
        if (owner.clickDialog.dialog != null && owner.clickDialog.dialog.getWindow() != null) {
            try {
                owner.clickDialog.stopIcon.setImageResource(R.drawable.ic_stop);
                if (owner.clickDialog.scoring) {
                    owner.clickDialog.scoreProgress.setVisibility(View.VISIBLE);
                    owner.clickDialog.scoreView.setText("正在评分，请稍候");
                }
                owner.clickDialog.recordText.setText("正在播放您的录音。");
                // 3: playing back the recording
                owner.clickDialog.state = 3;
                // reset() puts the reused player back to idle so setDataSource is allowed. Because
                // prepare() is synchronous, start() can follow at once.
                owner.clickDialog.recordPlayer.reset();
                owner.clickDialog.recordPlayer.setDataSource(path);
                owner.clickDialog.recordPlayer.prepare();
                owner.clickDialog.recordPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
                // On a load failure only state falls back to 0; the icon and texts set above stay
                // as shown.
                owner.clickDialog.state = 0;
            }
        }

    }
}
