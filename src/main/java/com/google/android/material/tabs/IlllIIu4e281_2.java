/*
 * Passes page events to a TabLayout held through a WeakReference; once the layout has been
 * collected, every event is ignored. The last two scroll states decide whether scrolling moves the
 * indicator and whether a page change updates it.
 */
package com.google.android.material.tabs;

import java.lang.ref.WeakReference;

import l1izp33i2hs.u30078_2;

public final
class IlllIIu4e281_2 implements u30078_2 {

    // 丨1L丨 holds the current scroll state, 毩霻 the previous one
    public int 毩霻;
    public int 丨1L丨;
    public final WeakReference<TabLayout> llliLiL1;

    public IlllIIu4e281_2(TabLayout layout) {
        llliLiL1 = new WeakReference<>(layout);
    }

    @Override
    public final void llliLiL1(int position, float offset) {
        final TabLayout layout = llliLiL1.get();
        if (layout != null) {
            // With current state 2, the first flag needs previous state 1 and the second needs a
            // previous state other than 0. Every other current state passes true for both.
            layout.i丨IL丨(
                    position,
                    offset,
                    丨1L丨 != 2 || 毩霻 == 1,
                    丨1L丨 != 2 || 毩霻 != 0);
        }
    }

    @Override
    public final void 毩霻(int position) {
        final TabLayout layout = llliLiL1.get();
        // Skips a position that is already selected or lies past the last tab. The indicator
        // updates when the state is 0, or when it is 2 coming straight from 0.
        if (layout != null && layout.getSelectedTabPosition() != position && position < layout.getTabCount()) {
            boolean updateIndicator = 丨1L丨 == 0 || (丨1L丨 == 2 && 毩霻 == 0);
            layout.im0wpin(layout.IiLII1(position), updateIndicator);
        }
    }

    @Override
    public final void 丨1L丨(int state) {
        // The old current state is saved before being overwritten, which keeps the two-state
        // history correct.
        毩霻 = 丨1L丨;
        丨1L丨 = state;
    }

}
