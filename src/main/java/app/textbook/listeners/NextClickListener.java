/*
 * Moves to the next sentence when one exists: scrolls the list so that row sits 30% of the screen
 * height from the top (600 px on a 2000 px screen), stops current audio, plays it and redraws the
 * list.
 */
package app.textbook.listeners;

import android.view.View;

import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.columns.textbook.textbookMain;

// 下一句按钮点击监听
public final class NextClickListener implements View.OnClickListener {
    public final textbookMain textbook;

    public NextClickListener(textbookMain a) {
        textbook = a;
    }

    @Override
    public final void onClick(View v) {
        if (textbook.currentListIndex + 1 < textbook.activity.textbookChapters.size()) {
            // 设置listview的当前位置
            textbook.sentenceList.setSelectionFromTop(textbook.currentListIndex + 1, (int) (MainApp.screenHeight * .3));
            textbook.stopPlayback();
            textbook.playSentence(textbook.currentListIndex + 1);
            textbook.adapter.notifyDataSetInvalidated();
        }
    }
}
