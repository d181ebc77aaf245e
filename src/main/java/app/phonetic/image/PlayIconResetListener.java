package app.phonetic.image;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.brineria.czyydct.R;
import com.brineria.czyydct.columns.phonetic.PhoneticExercise;

/**
 * 播放完成后（页面未销毁时）把播放按钮图标恢复为 ic_play_accent。
 */
public class PlayIconResetListener implements MediaPlayer.OnCompletionListener {
    public final PhoneticExercise exercise;
    public final ImageView imageView;

    public PlayIconResetListener(PhoneticExercise exercise, ImageView imageView) {
        this.exercise = exercise;
        this.imageView = imageView;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (exercise.destroyed) return;
        imageView.setImageResource(R.drawable.ic_play_accent);
    }
}
