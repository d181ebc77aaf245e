package app.video.listener;

import app.media.AppUtils;
import app.media.AudioRecorder;
import app.media.AudioScoreUploader;
import app.text.StringUtils;

import com.brineria.czyydct.columns.video.videoMain;

public final class RecordFinishCallback implements AudioRecorder.StopCallback {
    public final videoMain.PlaybackHandler handler;
    public final String basePath;
    public final videoMain.RecordingInfo info;
    public final String outputName;

    @Override
    public final void onFinished() {
        videoMain videomain = this.handler.player;
        videomain.playState = 2;
        this.handler.player.activity.runOnUiThread(new RecordResetTask(handler));
        String inputPath = basePath + "_out.pcm";
        String wavePath = basePath + ".wav";
        AppUtils.pcmToWav(inputPath, wavePath, true);
        if (StringUtils.fileExists(wavePath)) {
            if (info.length > 0) new AudioScoreUploader(info.uploadUrl, outputName, wavePath, handler
                    .player.activity.userId, "pcm",
                    handler.player.new UploadCallback(handler.player.sessionId));
            handler.player.activity.runOnUiThread(new PlaybackStartTask(handler, info, wavePath));
        }
        else {
            videomain = this.handler.player;
            videomain.playState = 0;
            videomain.playRecordText.setText("无录音");
            videomain = this.handler.player;
            videomain.playRecordIcon.setImageLevel(0);
        }
    }


    public RecordFinishCallback(videoMain.PlaybackHandler handler, String basePath, videoMain.RecordingInfo info, String outputName) {
        this.handler = handler;
        this.basePath = basePath;
        this.info = info;
        this.outputName = outputName;
    }
}
