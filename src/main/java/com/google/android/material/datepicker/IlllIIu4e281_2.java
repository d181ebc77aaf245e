/*
 * Reacts to scroll events of a month list. On each scroll step it reads one of two visible
 * positions from the owner's layout manager, choosing by scroll direction, and shifts a base month
 * forward by that many months. It then stores the resulting month on the owner and writes its
 * "MMMM, yyyy" label to the button. When scrolling goes idle, the button's current text is
 * announced for accessibility, so the label set during scrolling is what gets spoken.
 */
package com.google.android.material.datepicker;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.u70aeu556eu6dffu5034u8fb2u564bu97d8u8f48u8677u4f6eu6089u8b1f_2;

import com.google.android.material.button.MaterialButton;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public final
class IlllIIu4e281_2 extends u70aeu556eu6dffu5034u8fb2u564bu97d8u8f48u8677u4f6eu6089u8b1f_2 {

    public final im0wpin_2 丨1L丨;
    public final OO08oO8_2 llliLiL1;
    /**
     * Button whose text shows the visible month. The scroll callback writes it, and the idle
     * callback reads it back.
     */
    public final MaterialButton 毩霻;

    public IlllIIu4e281_2(im0wpin_2 owner, OO08oO8_2 monthSource, MaterialButton toggleButton) {
        this.丨1L丨 = owner;
        this.llliLiL1 = monthSource;
        this.毩霻 = toggleButton;
    }

    @Override
    public final void llliLiL1(RecyclerView recyclerView, int newState) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            CharSequence text = 毩霻.getText();
            recyclerView.announceForAccessibility(text);
        }
    }

    /**
     * A negative dx takes the first position query, and zero or a positive dx takes the second.
     * For example, a result of 2 applied to a base of January yields March.
     */
    @Override
    public final void 毩霻(RecyclerView recyclerView, int dx, int dy) {
        int visibleMonthOffset;
        if (dx < 0) {
            visibleMonthOffset = ((LinearLayoutManager) 丨1L丨.I1L1iLi.getLayoutManager()).〇08〇o();
        } else {
            visibleMonthOffset = ((LinearLayoutManager) 丨1L丨.I1L1iLi.getLayoutManager()).avieksqazhhq1x();
        }

        u6be9u973b_2 monthInfo = llliLiL1.丨1L丨;
        Calendar accessibleMonth = androidx.transition.u30078_2.IlllII丨1(monthInfo.毩霻.毩霻);

        accessibleMonth.add(Calendar.MONTH, visibleMonthOffset);
        丨1L丨.l6qxik3 = new u4e28u4e28I1Llu4e28_2(accessibleMonth);

        Calendar mutableCal = androidx.transition.u30078_2.IlllII丨1(monthInfo.毩霻.毩霻);
        mutableCal.add(Calendar.MONTH, visibleMonthOffset);
        // The day is pinned to 1 before formatting, so the label depends only on month and year.
        mutableCal.set(Calendar.DAY_OF_MONTH, 1);
        Calendar firstOfMonthCalendar = androidx.transition.u30078_2.IlllII丨1(mutableCal);
        firstOfMonthCalendar.get(Calendar.MONTH);
        firstOfMonthCalendar.get(Calendar.YEAR);
        firstOfMonthCalendar.getMaximum(Calendar.DAY_OF_WEEK);
        firstOfMonthCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        Locale locale = Locale.getDefault();
        // Uses the default locale for month names, so the text is a full month name, a comma and a
        // four-digit year.
        DateFormat sdf = new SimpleDateFormat("MMMM, yyyy", locale);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String textLabel = sdf.format(firstOfMonthCalendar.getTime());
        firstOfMonthCalendar.getTimeInMillis();
        毩霻.setText(textLabel);
    }
}
