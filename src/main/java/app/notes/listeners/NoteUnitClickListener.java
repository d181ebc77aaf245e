/*
 * Button that returns from the note screen to the unit screen, and does nothing while a popup is
 * open.
 */
package app.notes.listeners;

import android.view.View;

import com.brineria.czyydct.R;
import com.brineria.czyydct.columns.XBNotes.noteMain;

public class NoteUnitClickListener implements View.OnClickListener {
    public final noteMain owner;

    public NoteUnitClickListener(noteMain txtList) {
        super();
        this.owner = txtList;
    }

    @Override
    public void onClick(View v) {
        // Returning early also suppresses the click sound.
        if (owner.popupWindow != null) {
            return;
        }
        owner.activity.playClickSound();
        owner.activity.navController.navigate(R.id. id_noteunit);
    }

}
