package app.letter.listener;

import app.media.AppUtils;
import app.media.AudioRecorder;
import app.media.AudioScoreUploader;
import app.text.StringUtils;

import com.brineria.czyydct.columns.letter.LetterMain;
import com.brineria.czyydct.userdata.UnitState;

// 拼读录音结束：转成wav，送去打分（得分由 LetterMain.ScoreListener 显示）
public class RecordResultListener implements AudioRecorder.StopCallback {
    public final LetterMain.RecordClickListener owner;
    public final String baseName;
    public final String recordId;

    public RecordResultListener(LetterMain.RecordClickListener owner, String baseName, String recordId) {
        this.owner = owner;
        this.baseName = baseName;
        this.recordId = recordId;
    }

    @Override
    public void onFinished() {
        final LetterMain main = owner.main;
        if (main.activity.isFinishing() || main.stopped) return;
        final String wavPath = baseName + ".wav";
        AppUtils.pcmToWav(StringUtils.concatTwo(baseName, "_out.pcm"), wavPath, true);
        main.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                main.recordState = 2;
                main.scored = false;
                main.recordIcon.setImageResource(com.brineria.czyydct.R.drawable.ic_record);
                if (!StringUtils.fileExists(wavPath)) return;
                main.playRecordIcon.setImageLevel(1);
                new AudioScoreUploader(main.currentWord.word, recordId, wavPath, UnitState.unitId, "pcm", main.new ScoreListener(main.currentWord.id));
            }
        });
    }
}
