/*
 * Forward button on the note screen. It steps sessionCount up through noteList and reloads the
 * note main screen. After the last session, or with no note list, it leaves for the note list of
 * the current unit.
 */
package app.notes.listeners;

import android.view.View;

import com.brineria.czyydct.R;
import com.brineria.czyydct.columns.XBNotes.noteMain;

import java.util.HashMap;

public class NoteForwardClickListener implements View.OnClickListener {
    public final noteMain owner;

    public NoteForwardClickListener(noteMain wrdsList) {
        super();
        this.owner = wrdsList;
    }

    @Override
    public void onClick(View v) {
        owner.activity.playClickSound();
        if (owner.activity.noteList == null ||
                owner.activity.sessionCount >= owner.activity.noteList.size() - 1) {
            int index = owner.activity.noteListPosition;
            // A null recordsE entry at the current position skips navigation entirely.
            HashMap<String, Object> map = owner.activity.recordsE.get(index);
            if (map != null) {
                owner.activity.bookTitle = (String) map.get("ENText");
                owner.activity.navController.navigate(R.id.id_notelist);
            }
        } else {
            owner.activity.playClickSound();
            owner.activity.sessionCount++;
            owner.activity.navController.navigate(R.id.id_notemain);
        }
    }

}
