/*
 * Swallows touches on its view while playState is 1; otherwise returns false so the view handles
 * them normally.
 */
package app.textbook.listeners;

import android.view.MotionEvent;
import android.view.View;

import com.brineria.czyydct.columns.textbook.textbookMain;

// 播放状态为1时拦截触摸事件
public final class RecordingTouchListener implements View.OnTouchListener {
    public final textbookMain textbook;

    public RecordingTouchListener(textbookMain m) {
        textbook = m;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return (textbook.playState == 1);
    }
}
