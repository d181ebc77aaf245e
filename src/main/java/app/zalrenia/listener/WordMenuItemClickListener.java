/*
 * Handles a choice in the word-list popup. It plays the click sound and stores the item's id minus
 * one as currentWordIndex. It then navigates to id_wordread when loginState is 1, and to
 * id_wordmain for any other value.
 */
package app.zalrenia.listener;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.brineria.czyydct.R;
import com.brineria.czyydct.columns.zalrenia.WordRead;

public final class WordMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    
    public final WordRead.WordMenuListener owner;

    public WordMenuItemClickListener(WordRead.WordMenuListener owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        WordRead.WordMenuListener wordMenuListener = this.owner;
        wordMenuListener.word.activity.playClickSound();
        // Menu item ids are treated as one-based, so an item with id 1 selects word index 0.
        wordMenuListener.word.activity.currentWordIndex = item.getItemId() - 1;
        if (wordMenuListener.word.activity.loginState == 1) {
            wordMenuListener.word.activity.navController.navigate(R.id.id_wordread);
        } else {
            wordMenuListener.word.activity.navController.navigate(R.id.id_wordmain);
        }
        return true;
    }
}
