/*
 * Declares an empty final class that implements pzrn2mocftz_2 and adds no members of its own.
 */
package androidx.viewpager2.widget;

import androidx.recyclerview.widget.pzrn2mocftz_2;

public final class IlllIIu4e281_2 implements pzrn2mocftz_2 {

}
