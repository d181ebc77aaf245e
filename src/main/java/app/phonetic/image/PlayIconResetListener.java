/*
 * Completion listener for a phonetic line's playback: unless the fragment has stopped, it marks
 * the line as no longer playing and sets the button image to the icon
 * PlaybackStartListener.playIcon picks for the non-playing state.
 */
package app.phonetic.image;

import android.media.MediaPlayer;
import android.widget.ImageView;

import app.media.ContentFragment;

import com.brineria.czyydct.userdata.PhoneticLine;

/**
 * 播放完成后（页面未销毁时）把播放按钮图标恢复为播放图标。
 */
public class PlayIconResetListener implements MediaPlayer.OnCompletionListener {
    public final ContentFragment exercise;
    public final ImageView imageView;
    public final PhoneticLine line;

    public PlayIconResetListener(ContentFragment exercise, ImageView imageView, PhoneticLine line) {
        this.exercise = exercise;
        this.imageView = imageView;
        this.line = line;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Once the fragment is stopped, nothing is touched, and the line's playing flag stays as
        // it was.
        if (exercise.stopped) return;
        // line may be null, in which case only the icon is reset and playIcon receives null.
        if (line != null) line.playing = false;
        imageView.setImageResource(PlaybackStartListener.playIcon(imageView, line, false));
    }
}
