/*
 * Two fixed pairs of integer attribute resource ids, held as static arrays.
 */
package app.splash;

public final class AttrIds {
    public static final int[] attrSetOne = {
            2130903350,
            2130903546
    };
   public static final int[] attrSetTwo = {
            2130903594,
            2130903595
    };
}
