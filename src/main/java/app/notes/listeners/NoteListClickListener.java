/*
 * Button that returns from the note screen to the note list of the current unit. It takes the list
 * title from the recordsE entry at noteListPosition.
 */
package app.notes.listeners;

import android.view.View;

import com.brineria.czyydct.R;
import com.brineria.czyydct.columns.XBNotes.noteMain;

import java.util.HashMap;

public class NoteListClickListener implements View.OnClickListener {
    public final noteMain owner;

    public NoteListClickListener(noteMain wrdsList) {
        super();
        this.owner = wrdsList;
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored while a popup is open, so no sound plays and no navigation happens.
        if (owner.popupWindow != null) {
            return;
        }
        owner.activity.playClickSound();
        int index = owner.activity.noteListPosition;
        HashMap<String, Object> map = owner.activity.recordsE.get(index);
        // A null entry leaves the user on the current screen.
        if (map != null) {
            owner.activity.bookTitle = (String) map.get("ENText");
            owner.activity.navController.navigate(R.id.id_notelist);
        }

    }

}
