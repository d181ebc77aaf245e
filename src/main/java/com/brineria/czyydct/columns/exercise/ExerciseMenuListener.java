/*
 * Routes a popup menu choice back to the screen that opened the menu: menuType picks which holder
 * the stored listener is cast to, and the item id, less one, becomes a zero-based index. Most
 * branches first call resetState on the owner's host, then either set the unit's StudyingIndex and
 * redraw that item through the matching showItem, or store the chosen unit in the shared
 * MainApp.bookState and navigate. The cast must match menuType, or a ClassCastException is thrown.
 */
package com.brineria.czyydct.columns.exercise;

import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.brineria.czyydct.R;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.columns.notes.NotesHolder;
import com.brineria.czyydct.columns.notes.NotesListHolder;
import com.brineria.czyydct.columns.word.WordHolder;
import com.brineria.czyydct.userdata.BookInfo;

public final class ExerciseMenuListener implements PopupMenu.OnMenuItemClickListener {

    /**
     * Selects the switch branch; 0 to 17 map to specific holders, and any other value falls to the
     * spoken-menu branch.
     */
    public final int menuType;
    /**
     * The holder that built the menu; its runtime class must be the one cast to in the branch that
     * menuType selects.
     */
    public final View.OnClickListener listener;

    public ExerciseMenuListener(View.OnClickListener listener, int menuType) {
        this.menuType = menuType;
        this.listener = listener;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        int index;
        // Branches are not in numeric order (3 comes before 2), so find a case by its label.
        switch (menuType) {
            case 0: {
                // Case 0 takes its owner from an ExerUnitHolder but redraws through
                // exerFinish.showItem.
                ExerUnitHolder holder = (ExerUnitHolder) listener;
                holder.owner.host.resetState();

                // Menu item ids are one-based: an item with id 1 gives index 0, and id 4 gives
                // index 3. No range check is made here, so the id must match an existing item.
                index = menuItem.getItemId() - 1;

                // StudyingIndex is written before showItem, so handlers that later read it start
                // from the chosen item.
                holder.owner.unitInfo.StudyingIndex = index;
                exerFinish.showItem(holder.owner, index);
                return true;
            }
            case 1: {
                UnitMenuHolder holder = (UnitMenuHolder) listener;
                // While the owner has a pending action the choice is ignored: the branch breaks
                // and the method returns false instead of true.
                if (holder.owner.pendingAction != null) {
                    /* 不处理 */
                } else {
                    holder.owner.host.resetState();

                    index = menuItem.getItemId() - 1;
                    // Both fields of the shared bookState are set together so currentUnit and
                    // unitIndex agree; units.get throws if index is outside the list.
                    MainApp.bookState.currentUnit = MainApp.bookState.units.get(index);
                    MainApp.bookState.unitIndex = index;

                    holder.owner.host.navController.navigate(R.id.id_exerstart);
                    return true;
                }
                break;
            }
            case 3: {
                ExerType11Holder holder = (ExerType11Holder) listener;
                holder.owner.host.resetState();

                index = menuItem.getItemId() - 1;

                holder.owner.unitInfo.StudyingIndex = index;
                exerType11.showItem(holder.owner, index);
                return true;
            }
            case 2: {
                ExerType1Holder holder = (ExerType1Holder) listener;
                holder.owner.host.resetState();

                index = menuItem.getItemId() - 1;

                holder.owner.unitInfo.StudyingIndex = index;
                exerType1.showItem(holder.owner, index);
                return true;
            }
            case 4: {
                ExerType14Holder holder = (ExerType14Holder) listener;
                holder.owner.host.resetState();

                index = menuItem.getItemId() - 1;

                holder.owner.unitInfo.StudyingIndex = index;
                exerType14.showItem(holder.owner, index);
                return true;
            }
            case 5: {
                ExerType15Holder holder = (ExerType15Holder) listener;
                holder.owner.host.resetState();

                index = menuItem.getItemId() - 1;

                holder.owner.unitInfo.StudyingIndex = index;
                exerType15.showItem(holder.owner, index);
                return true;
            }
            case 6: {
                ExerType16Holder holder = (ExerType16Holder) listener;
                holder.owner.host.resetState();

                index = menuItem.getItemId() - 1;

                holder.owner.unitInfo.StudyingIndex = index;
                exerType16.showItem(holder.owner, index);
                return true;
            }
            case 7: {
                ExerType2Holder holder = (ExerType2Holder) listener;
                holder.owner.host.resetState();

                index = menuItem.getItemId() - 1;

                holder.owner.unitInfo.StudyingIndex = index;
                exerType2.showItem(holder.owner, index);
                return true;
            }
            case 8: {
                ExerType3Holder holder = (ExerType3Holder) listener;
                holder.owner.host.resetState();

                index = menuItem.getItemId() - 1;

                holder.owner.unitInfo.StudyingIndex = index;
                exerType3.showItem(holder.owner, index);
                return true;
            }
            case 9: {
                ExerType4Holder holder = (ExerType4Holder) listener;
                holder.owner.host.resetState();

                index = menuItem.getItemId() - 1;

                holder.owner.unitInfo.StudyingIndex = index;
                exerType4.showItem(holder.owner, index);
                return true;
            }
            case 10: {
                ExerType5Holder holder = (ExerType5Holder) listener;
                holder.owner.host.resetState();

                index = menuItem.getItemId() - 1;

                holder.owner.unitInfo.StudyingIndex = index;
                exerType5.showItem(holder.owner, index);
                return true;
            }
            case 11: {
                ExerType6Holder holder = (ExerType6Holder) listener;
                holder.owner.host.resetState();

                index = menuItem.getItemId() - 1;

                holder.owner.unitInfo.StudyingIndex = index;
                exerType6.showItem(holder.owner, index);
                return true;
            }
            case 12: {
                ExerType7Holder holder = (ExerType7Holder) listener;
                holder.owner.host.resetState();

                index = menuItem.getItemId() - 1;

                holder.owner.unitInfo.StudyingIndex = index;
                exerType7.showItem(holder.owner, index);
                return true;
            }
            case 13: {
                ExerType8Holder holder = (ExerType8Holder) listener;
                holder.owner.host.resetState();

                index = menuItem.getItemId() - 1;

                holder.owner.unitInfo.StudyingIndex = index;
                exerType8.showItem(holder.owner, index);
                return true;
            }
            case 14: {
                ExerType9Holder holder = (ExerType9Holder) listener;
                holder.owner.host.resetState();

                index = menuItem.getItemId() - 1;

                holder.owner.unitInfo.StudyingIndex = index;
                exerType9.showItem(holder.owner, index);
                return true;
            }
            case 15: {
                NotesHolder holder = (NotesHolder) listener;
                holder.owner.host.resetState();

                index = menuItem.getItemId() - 1;

                holder.owner.unitInfo.StudyingIndex = index;
                // Notes redraw through the owner's refresh, which is called only after
                // StudyingIndex has been updated.
                holder.owner.refresh();
                return true;
            }
            case 16: {
                NotesListHolder holder = (NotesListHolder) listener;
                holder.owner.host.resetState();

                index = menuItem.getItemId() - 1;

                // Same unit switch as branch 1, but with no pending-action check, and it ends on
                // the notes list screen.
                final BookInfo.UnitInfo unitInfo = MainApp.bookState.units.get(index);
                MainApp.bookState.unitIndex = index;
                MainApp.bookState.currentUnit = unitInfo;

                holder.owner.host.navController.navigate(R.id.id_noteslist);
                return true;
            }
            case 17: {
                WordHolder holder = (WordHolder) listener;
                holder.owner.host.resetState();

                index = menuItem.getItemId() - 1;

                // The word branch stores the index and then navigates to the main word screen
                // instead of redrawing in place.
                holder.owner.unitInfo.StudyingIndex = index;
                holder.owner.host.navController.navigate(R.id.id_wordmain);
                return true;
            }
            // Any menuType outside 0 to 17 lands here, so the listener must then be a
            // SpokenMenuHolder.
            default: {
                spokenui.SpokenMenuHolder holder = (spokenui.SpokenMenuHolder) listener;
                holder.owner.host.resetState();

                index = menuItem.getItemId() - 1;

                // The spoken unit index is a static field on SpokenState, separate from
                // MainApp.bookState.unitIndex.
                spokendata.SpokenState.unitIndex = index;
                holder.owner.host.navController.navigate(R.id.id_spokenmain);
                return true;
            }
        }
        // Reached only through the pending-action case; every other branch returns true itself.
        return false;
    }
}
