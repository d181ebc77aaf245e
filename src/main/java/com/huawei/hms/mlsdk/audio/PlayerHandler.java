/*
 * Runs on the given looper and handles message 1 from PlaybackPositionListener. It clears the
 * track's notification marker, drops any other pending marker messages, and passes the bundled
 * head position and task id to AudioPlayer.handlePlaybackPosition.
 */
package com.huawei.hms.mlsdk.audio;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Audio player handler.
 */
public class PlayerHandler extends Handler {
    public final AudioPlayer player;

    public PlayerHandler(AudioPlayer player, Looper looper) {
        super(looper);
        this.player = player;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            AudioPlayer.getAudioTrack(player).setNotificationMarkerPosition(0);
            AudioPlayer.getHandler(player).removeMessages(1);
            Bundle bundle = (Bundle) msg.obj;
            int position = bundle.getInt("position");
            String taskId = bundle.getString("taskid");
            AudioPlayer.handlePlaybackPosition(player, position, taskId);
        }
    }
}
