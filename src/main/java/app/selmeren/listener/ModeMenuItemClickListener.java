/*
 * Handles a choice in the exerType8 popup menu. StringUtils.menuIndexOf turns the chosen item into
 * an index, which is stored in the host activity's listPosition2 and then passed to
 * exerType8.navigateToExercise.
 */
package app.selmeren.listener;

import android.view.MenuItem;
import android.widget.PopupMenu;

import app.text.StringUtils;

import com.brineria.czyydct.columns.selmeren.exerType8;

public final class ModeMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    
    public final exerType8.MenuClickListener owner;

    public ModeMenuItemClickListener(exerType8.MenuClickListener owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        exerType8.MenuClickListener menuClickListener = this.owner;
        exerType8 receiver = menuClickListener.exercise;
        int matchedIndex = StringUtils.menuIndexOf(receiver.activity, item, 1);
        menuClickListener.exercise.activity.listPosition2 = matchedIndex;
        exerType8.navigateToExercise(menuClickListener.exercise, matchedIndex);
        // Returning true tells PopupMenu the click was handled, so it is not passed on to other
        // handlers.
        return true;
    }
}
