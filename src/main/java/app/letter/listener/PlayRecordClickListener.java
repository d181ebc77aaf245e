package app.letter.listener;

import android.view.View;

import app.text.StringUtils;

import com.brineria.czyydct.columns.letter.LetterMain;

// 播放自己的拼读录音
public class PlayRecordClickListener implements View.OnClickListener {
    public final LetterMain main;
    public final String path;

    public PlayRecordClickListener(LetterMain main, String path) {
        this.main = main;
        this.path = path;
    }

    @Override
    public void onClick(View v) {
        if (main.recordState == 1 || !StringUtils.fileExists(path)) return;
        main.playRecording(main.playRecordIcon);
    }
}
