/*
 * Receives AudioTrack position callbacks for one AudioPlayer, reading and changing its state
 * through static accessors on AudioPlayer. Marker callbacks are forwarded to the player's handler
 * as message 1, together with the head position and the task id. Periodic callbacks send onMarker
 * while isNotificationSent is false and shouldNotify agrees, and they take queued range events
 * whose position has been reached, reporting each through onRangeStart.
 */
package com.huawei.hms.mlsdk.audio;

import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Message;

/**
 * Audio playback position monitor.
 */
public class PlaybackPositionListener implements AudioTrack.OnPlaybackPositionUpdateListener {
    public final AudioPlayer player;

    public PlaybackPositionListener(AudioPlayer player) {
        this.player = player;
    }

    @Override
    public void onMarkerReached(AudioTrack track) {
        // Nothing is read from a track that is not initialized.
        if (track.getState() == AudioTrack.STATE_UNINITIALIZED) {
            AudioLog.warn("AudioPlayer", "onMarkerReached|STATE_UNINITIALIZED");
            return;
        }

        try {
            // Hand the marker position over to the player's handler
            Bundle bundle = new Bundle();
            bundle.putInt("position", track.getPlaybackHeadPosition());
            bundle.putString("taskid", AudioPlayer.getTaskId(player));
            AudioPlayer.getHandler(player).sendMessage(Message.obtain(AudioPlayer.getHandler(player),
                    1, bundle));
        } catch (IllegalStateException e) {
            // An IllegalStateException from the track or the handler is logged and swallowed.
            AudioLog.error("AudioPlayer",
                    MessageBuilder.create("IllegalStateException:").append(e.getMessage()).toString());
        }
    }

    @Override
    public void onPeriodicNotification(AudioTrack track) {
        if (track.getState() == AudioTrack.STATE_UNINITIALIZED) {
            AudioLog.warn("AudioPlayer", "onPeriodicNotification|STATE_UNINITIALIZED");
            return;
        }

        try {
            // Adds the player's offset to the track's head position; for example, a head of 8000
            // with an offset of 16000 gives 24000.
            int position = track.getPlaybackHeadPosition() + AudioPlayer.getPositionOffset(player);
            if (!AudioPlayer.isNotificationSent(player) && AudioPlayer.shouldNotify(player, position)) {
                AudioLog.info("AudioPlayer", "onPeriodicNotification|position=" + position);
                AudioPlayer.getListener(player).onMarker(AudioPlayer.getTaskId(player));
            }
            if (!AudioPlayer.getEventQueue(player).isEmpty()) {
                AudioLog.info("AudioPlayer", "onPeriodicNotification|position=" + position + " eventQueue:"
                        + AudioPlayer.getEventQueue(player).peek().getPosition());
                // At most one event is taken per notification; for example, with queued positions
                // 1000 and 1200 and a position of 1500, only the event at 1000 is reported this
                // time.
                if (position >= AudioPlayer.getEventQueue(player).peek().getPosition()) {
                    PlaybackEvent event = AudioPlayer.getEventQueue(player).poll();
                    Bundle bundle = event.getBundle();
                    int rangeStart = bundle.getInt("rangeStart");
                    int rangeEnd = bundle.getInt("rangeEnd");
                    AudioPlayer.getListener(player).onRangeStart(event.getTaskId(), rangeStart, rangeEnd);
                }
            }
        } catch (IllegalStateException e) {
            AudioLog.error("AudioPlayer",
                    MessageBuilder.create("IllegalStateException:").append(e.getMessage()).toString());
        }
    }
}
