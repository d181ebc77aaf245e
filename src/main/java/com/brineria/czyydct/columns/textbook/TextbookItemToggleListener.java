/*
 * Flips the selected flag of the item whose index is held in the clicked view's tag, then redraws
 * the list.
 */
package com.brineria.czyydct.columns.textbook;

import android.view.View;

import listitems.SelectableItem;

public final class TextbookItemToggleListener implements View.OnClickListener {

    public final TextbookMain owner;

    public TextbookItemToggleListener(TextbookMain owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        // The tag must be an Integer index into items.
        int tag = (Integer) view.getTag();
        TextbookMain act = owner;
        ((SelectableItem) act.items.get(tag)).selected ^= true;
        act.adapter.notifyDataSetChanged();
    }
}
