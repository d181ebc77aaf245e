package app.dialog.wordread;

import app.media.AppUtils;
import app.media.AudioRecorder;
import app.media.AudioScoreUploader;
import app.text.StringUtils;

import com.brineria.czyydct.R;
import com.brineria.czyydct.userdata.UnitState;

// 读单词的录音结束：转成wav，送去打分（得分由 WordReadDialog.ScoreListener 显示）
public class RecordingCallback implements AudioRecorder.StopCallback {
    public final WordReadDialog.RecordClickListener owner;
    public final String baseName;
    public final String recordName;

    public RecordingCallback(WordReadDialog.RecordClickListener owner, String baseName, String recordName) {
        this.owner = owner;
        this.baseName = baseName;
        this.recordName = recordName;
    }

    @Override
    public void onFinished() {
        final WordReadDialog dialog = owner.dialog;
        if (dialog.activity.isFinishing() || dialog.dismissed) return;
        final String wavPath = baseName + ".wav";
        AppUtils.pcmToWav(StringUtils.concatTwo(baseName, "_out.pcm"), wavPath, true);
        dialog.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.state = 0;
                dialog.scored = false;
                dialog.recordImage.setImageResource(R.drawable.ic_record);
                if (!StringUtils.fileExists(wavPath)) return;
                dialog.playRecordImage.setImageLevel(1);
                new AudioScoreUploader(dialog.wordItem.word, recordName, wavPath, UnitState.unitId, "pcm", dialog.new ScoreListener());
            }
        });
    }
}
