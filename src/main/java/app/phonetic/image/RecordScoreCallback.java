package app.phonetic.image;

import app.media.AppUtils;
import app.media.AudioRecorder;
import app.media.AudioScoreUploader;
import app.text.StringUtils;

import com.brineria.czyydct.columns.phonetic.PhoneticFollow;
import com.brineria.czyydct.userdata.ExerciseInfo;
import com.brineria.czyydct.userdata.UnitState;

// 跟读录音结束：转成wav，送去打分，得分后刷新列表（星级）
public class RecordScoreCallback implements AudioRecorder.StopCallback {
    public final PhoneticFollow.PhoneticAdapter adapter;
    public final String baseName;
    public final ExerciseInfo item;
    public final String recordId;

    public RecordScoreCallback(PhoneticFollow.PhoneticAdapter adapter, String baseName, ExerciseInfo item, String recordId) {
        this.adapter = adapter;
        this.baseName = baseName;
        this.item = item;
        this.recordId = recordId;
    }

    @Override
    public void onFinished() {
        final PhoneticFollow page = adapter.getPhoneticFollow();
        if (page.activity.isFinishing() || page.stopped) return;
        String wavPath = baseName + ".wav";
        AppUtils.pcmToWav(StringUtils.concatTwo(baseName, "_out.pcm"), wavPath, true);
        page.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                item.recording = false;
                adapter.notifyDataSetChanged();
                if (!StringUtils.fileExists(wavPath)) return;
                new AudioScoreUploader(item.text, recordId, wavPath, UnitState.unitId, "pcm", new AudioScoreUploader.ScoreCallback() {
                    @Override
                    public void onScore(int errorCode, String score, int rank, String comment) {
                        if (errorCode != 0 || page.stopped) return;
                        item.recordPath = wavPath;
                        item.score = (int) Double.parseDouble(score);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }
}
