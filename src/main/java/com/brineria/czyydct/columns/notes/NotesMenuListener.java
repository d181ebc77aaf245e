/*
 * Builds a popup menu listing the titles of the owner's current unit notes, anchored on the
 * clicked view. Item clicks go to a MenuItemClickHandler created with this listener and the code
 * 15.
 */
package com.brineria.czyydct.columns.notes;

import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import com.brineria.czyydct.columns.exercise.MenuItemClickHandler;
import com.brineria.czyydct.userdata.BookInfo;

public final class NotesMenuListener implements View.OnClickListener {

    public final notesMain owner;

    public NotesMenuListener(notesMain owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        notesMain act = owner;

        // A null notes list means the unit has no notes, so no popup appears. An empty list still
        // shows an empty popup.
        if (act.unitInfo.m_noteslist == null) {
            return; // 没有笔记
        }

        act.hostActivity.onBeforePopup();
        PopupMenu menu = new PopupMenu(act.hostActivity, v);
        Menu menuItems = menu.getMenu();
        BookInfo.UnitInfo unitInfo = act.unitInfo;

        // 每条笔记一个菜单项，id 从 1 开始
        for (int i = 0, size = unitInfo.m_noteslist.size(); i < size; i++) {
            String title = (String) unitInfo.m_noteslist.get(i).get("NoteTitle");
            // The item id is the index plus one, so note 0 gets id 1 and id 0 is never used. The
            // list order is kept.
            menuItems.add(Menu.NONE, i + 1, i, title);
        }

        menu.setOnMenuItemClickListener(new MenuItemClickHandler(this, 15));
        menu.show();
    }
}
