/*
 * Groups three TextView references in one holder with public, mutable fields.
 */
package com.brineria.czyydct.columns;

import android.widget.TextView;

public final class ColumnLabelHolder {
    public TextView firstLabel;
    public TextView secondLabel;
    public TextView thirdLabel;
}
