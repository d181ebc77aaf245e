/*
 * Clears the search box on click and hides the clear button and split view that a search reveals,
 * putting the dictionary back to its empty state.
 */
package app.fanyi.listeners;

import android.view.View;
import android.widget.EditText;

import com.brineria.czyydct.columns.Dictionary;

public final class ClearInputClickListener implements View.OnClickListener {
    public final Dictionary dictionary;
    public final EditText input;

    public ClearInputClickListener(Dictionary dictionary, EditText input) {
        this.dictionary = dictionary;
        this.input = input;
    }

    @Override
    public final void onClick(View v) {
        this.input.setText("");
        dictionary.clearButton.setVisibility(View.GONE);
        dictionary.splitView.setVisibility(View.GONE);
    }
}
