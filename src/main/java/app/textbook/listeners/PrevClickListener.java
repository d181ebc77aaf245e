/*
 * Mirror of the next-sentence listener for the previous sentence; on the first sentence (index 0)
 * the click is ignored.
 */
package app.textbook.listeners;

import android.view.View;

import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.columns.textbook.textbookMain;

// 上一句按钮点击监听
public final class PrevClickListener implements View.OnClickListener {
    public final textbookMain textbook;

    public PrevClickListener(textbookMain m) {
        textbook = m;
    }

    @Override
    public final void onClick(View v) {
        if (textbook.currentListIndex - 1 >= 0) {
            // Keeps the target row 30% of screen height below the list top, e.g. 600 px for a 2000
            // px screen.
            textbook.sentenceList.setSelectionFromTop(textbook.currentListIndex - 1, (int) (MainApp.screenHeight * .3));
            textbook.stopPlayback();
            textbook.playSentence(textbook.currentListIndex - 1);
            textbook.adapter.notifyDataSetInvalidated();
        }
    }
}
