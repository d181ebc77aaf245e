package app.phonetic.image;

import android.media.MediaPlayer;
import android.widget.Toast;

import app.media.ContentFragment;

import com.brineria.czyydct.userdata.PhoneticLine;

// 音频播放出错：复位播放器并提示
public class PlaybackErrorListener implements MediaPlayer.OnErrorListener {
    public final ContentFragment page;
    public final PhoneticLine line;

    public PlaybackErrorListener(ContentFragment page, PhoneticLine line) {
        this.page = page;
        this.line = line;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mp.reset();
        if (line != null) line.playing = false;
        if (!page.stopped) Toast.makeText(page.getContext(), "音频播放出错。", Toast.LENGTH_SHORT).show();
        return true;
    }
}
