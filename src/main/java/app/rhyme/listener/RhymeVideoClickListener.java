package app.rhyme.listener;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.brineria.czyydct.columns.rhyme.rhymeMain;
import com.brineria.czyydct.columns.video.FilmPlayOnActivity;

/**
 * Opens the video player for the rhyme page's preview video.
 */
public class RhymeVideoClickListener implements View.OnClickListener {
    private final rhymeMain rhyme;
    private final String title;

    /**
     * Creates a click listener that opens the video under the given title.
     */
    public RhymeVideoClickListener(rhymeMain rhyme, String title) {
        this.rhyme = rhyme;
        this.title = title;
    }

    @Override
    /**
     * Debounces repeated taps and starts<code>FilmPlayOnActivity</code> for valid video sources.
     */
    public void onClick(View v) {
        // 防抖处理：防止快速点击
        if (rhyme.videoOpening) {
            // videoOpening is set to true here and never cleared in this class. Until something
            // clears it, every tap returns here.
            return;
        }

        // 检查视频URL是否有效
        if (TextUtils.isEmpty(rhyme.previewVideo.videoUrl)) {
            // An empty or null URL opens nothing and leaves videoOpening false.
            return;
        }

        rhyme.videoOpening = true;

        Intent intent = new Intent(rhyme.context, FilmPlayOnActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", rhyme.previewVideo.videoUrl);

        // 如果已有播放进度，传递当前播放位置
        if (rhyme.previewVideo.getCurrentPosition() > 0) {
            // The time extra is sent only for positions above zero, so a fresh start carries none.
            intent.putExtra("time", rhyme.previewVideo.getCurrentPosition());
        }

        // Request code 11 identifies this launch when its result comes back.
        rhyme.launchForResult(intent, 11);
    }
}
