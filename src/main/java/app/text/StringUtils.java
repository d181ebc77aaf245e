/*
 * Static helpers for building strings and one-entry maps, plus a menu index helper that also plays
 * the click sound. The helpers that take a StringBuilder append to the caller's builder and return
 * its whole content, so earlier text stays in the result. The concat helpers return new strings.
 */
package app.text;

import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.brineria.czyydct.MainActivity;

import java.io.File;
import java.util.HashMap;

public class StringUtils {
    /**
     * Plays the click sound as a side effect, then returns the item id minus selectedId: ids 101
     * and 100 give 1.
     */
    public static int menuIndexOf(MainActivity activity, MenuItem item, int selectedId) {
        activity.playClickSound();
        return item.getItemId() - selectedId;
    }

    public static String appendTwo(StringBuilder builder, String first, String second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }

    public static String appendThree(StringBuilder builder, String first, String second, String third) {
        builder.append(first);
        builder.append(second);
        builder.append(third);
        return builder.toString();
    }

    /**
     * Returns a fresh builder, so callers can chain more appends, as the update download URL does.
     */
    public static StringBuilder startBuilder(String text) {
        return new StringBuilder().append(text);
    }

    public static StringBuilder builderWithInt(String text, int index, String suffix) {
        return new StringBuilder().append(text).append(index).append(suffix);
    }

    public static StringBuilder builderOfTwo(String text, String text2) {
        return new StringBuilder().append(text).append(text2);
    }

    public static StringBuilder builderOfThree(String text, String text2, String text1) {
        return new StringBuilder().append(text).append(text2).append(text1);
    }

    /**
     * Raw, mutable HashMap holding one entry, which callers may add to.
     */
    public static HashMap singletonMap(String key, String text) {
        HashMap map = new HashMap();
        map.put(key, text);
        return map;
    }

    /**
     * Checks only that the path exists, so a directory also returns true.
     */
    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    public static String concatInt(String key, int offset) {
        return key + offset;
    }

    public static String concatIntSuffix(String text, int index, String suffix) {
        return text + index + suffix;
    }

    /**
     * Appends the length modulo col in lowercase hex: length 27 with col 16 gives 11, appended as
     * "b". A col of 0 throws ArithmeticException.
     */
    public static String appendHexLength(String text, int col, StringBuilder builder) {
        builder.append(Integer.toHexString(text.length() % col));
        return builder.toString();
    }

    public static String concatLong(String prefix, long id) {
        return prefix + id;
    }

    /**
     * The fragment is joined through its toString(), and a null fragment appears as "null".
     */
    public static String concatFragment(String path, Fragment fragment, String name) {
        return path + fragment + name;
    }

    public static String concatTwo(String first, String second) {
        return first + second;
    }

    public static String concatThree(String first, String second, String third) {
        return first + second + third;
    }

    /**
     * The int is appended in decimal before the text: 5 and "x" add "5x" to whatever the builder
     * already holds.
     */
    public static String appendIntAndText(StringBuilder builder, int startIndex, String url) {
        builder.append(startIndex);
        builder.append(url);
        return builder.toString();
    }
}
