/*
 * Click handler for the WordRead screen. It plays the click sound and always navigates the host
 * activity's NavController to id_wordmain, with no state checks.
 */
package app.zalrenia.listener;

import android.view.View;

import com.brineria.czyydct.R;
import com.brineria.czyydct.columns.zalrenia.WordRead;

public final class BackToMainClickListener implements View.OnClickListener {
    
    public final WordRead word;

    public BackToMainClickListener(WordRead word) {
        this.word = word;
    }

    @Override
    public final void onClick(View v) {
        WordRead activity = this.word;
        activity.activity.playClickSound();
        activity.activity.navController.navigate(R.id.id_wordmain);
    }
}
