/*
 * Runs when AudioRecorder stops. It converts the raw PCM capture to a WAV file. If the WAV exists,
 * it plays it back, and for scored tracks it also hands the file to AudioScoreUploader. Otherwise
 * it reports that there is no recording. Every view change is posted through runOnUiThread, so
 * onFinished can be called from any thread.
 */
package app.video.listener;

import app.media.AppUtils;
import app.media.AudioRecorder;
import app.media.AudioScoreUploader;
import app.text.StringUtils;

import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.columns.video.videoMain;

public final class RecordFinishCallback implements AudioRecorder.StopCallback {
    public final videoMain.RecordButtonListener handler;
    public final String basePath;
    public final videoMain.TrackItem info;
    public final String outputName;

    @Override
    public final void onFinished() {
        videoMain videomain = this.handler.player;
        videomain.playState = 2;
        this.handler.player.activity.runOnUiThread(new RecordResetTask(handler));
        // With basePath "/x/rec", the input is "/x/rec_out.pcm" and the output is "/x/rec.wav".
        String inputPath = basePath + "_out.pcm";
        String wavePath = basePath + ".wav";
        AppUtils.pcmToWav(inputPath, wavePath, true);
        // The WAV file's existence is the only check that the conversion worked.
        if (StringUtils.fileExists(wavePath)) {
            // The uploader is created before playback is queued, and its PronunciationListener
            // captures the sessionId current at this moment.
            if (info.scoringMode > 0) new AudioScoreUploader(info.englishText, outputName, wavePath, MainApp.lessonState.userId, "pcm",
                    handler.player.new PronunciationListener(handler.player.sessionId));
            handler.player.activity.runOnUiThread(new PlaybackStartTask(handler, info, wavePath));
        }
        else handler.player.activity.runOnUiThread(() -> {
            videoMain videomain2 = this.handler.player;
            videomain2.playState = 0;
            videomain2.playRecordText.setText("无录音");
            videomain2 = this.handler.player;
            videomain2.playRecordIcon.setImageLevel(0);
        });
    }


    public RecordFinishCallback(videoMain.RecordButtonListener handler, String basePath, videoMain.TrackItem info, String outputName) {
        this.handler = handler;
        this.basePath = basePath;
        this.info = info;
        this.outputName = outputName;
    }
}
