package app.phonetic.image;

import android.media.MediaPlayer;
import android.widget.ImageView;

import app.media.ContentFragment;

import com.brineria.czyydct.R;
import com.brineria.czyydct.userdata.PhoneticLine;

// 音频准备好后开始播放，播放按钮显示为暂停图标
public class PlaybackStartListener implements MediaPlayer.OnPreparedListener {
    public final ContentFragment page;
    public final ImageView imageView;
    public final PhoneticLine line;

    public PlaybackStartListener(ContentFragment page, ImageView imageView, PhoneticLine line) {
        this.page = page;
        this.imageView = imageView;
        this.line = line;
    }

    // 示例发音的小图标（ic_playdd/ic_pausedd），其余为 ic_play_accent/ic_pause_accent
    public static int playIcon(ImageView icon, PhoneticLine line, boolean playing) {
        int id = icon.getId();
        boolean small = line != null || id == R.id.hf_iv || id == R.id.emp_iv1 || id == R.id.emp_iv2 || id == R.id.emp_iv3;
        if (small) return playing ? R.drawable.ic_pausedd : R.drawable.ic_playdd;
        return playing ? R.drawable.ic_pause_accent : R.drawable.ic_play_accent;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (page.stopped) return;
        mp.start();
        imageView.setImageResource(playIcon(imageView, line, true));
    }
}
