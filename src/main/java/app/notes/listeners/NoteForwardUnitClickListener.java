/*
 * Next-unit button on the note screen. It opens the following unit's note list if that unit is
 * unlocked, and shows a purchase dialog if it is locked. At the last unit, or with no unit
 * records, it returns to the unit screen.
 */
package app.notes.listeners;

import android.view.View;

import app.splash.PurchaseDialog;

import com.brineria.czyydct.R;
import com.brineria.czyydct.columns.XBNotes.noteMain;

import java.util.HashMap;

public class NoteForwardUnitClickListener implements View.OnClickListener {

    public final noteMain owner;

    public NoteForwardUnitClickListener(noteMain wrdsList) {
        super();
        this.owner = wrdsList;
    }

    @Override
    public void onClick(View v) {

        owner.activity.playClickSound();
        if (owner.activity.recordsE == null ||
                owner.activity.noteListPosition >= owner.activity.recordsE.size() - 1) {
            owner.activity.navController.navigate(R.id.id_noteunit);
        } else {
            int index = owner.activity.noteListPosition + 1;
            HashMap<String, Object> map = owner.activity.recordsE.get(index);
            // UserType is unboxed from the map, so a missing key would throw NullPointerException
            // on unboxing.
            int isPurchased = (Integer) map.get("UserType");
            // locked unit: offer the purchase instead of opening it
            if (isPurchased<=0){
                PurchaseDialog pd = new PurchaseDialog(owner.activity);
                pd.show();
            }
            else {
                // The position, unitId and title change only on this unlocked path, so a locked
                // unit leaves all navigation state as it was.
                owner.activity.noteListPosition++;
                owner.activity.unitId = (Integer) map.get("UnitID");
                owner.activity.bookTitle = (String) map.get("ENText");
                owner.activity.navController.navigate(R.id.id_notelist);
            }

        }
    }

}
