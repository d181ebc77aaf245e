package com.huawei.hms.mlsdk.translate.processing;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared list and char helpers for Tokenizer implementations.
 */
public abstract class AbstractTextUtils implements Tokenizer {
    /*
     * Shallow copy of a list
     * */
    public List<String> copyList(List<String> source) {
        // The new list holds the same element references, so later adds or removals do not affect
        // the source.
        ArrayList<String> destination = new ArrayList<>();
        destination.addAll(source);
        return destination;
    }

    /**
     * Merge shard that is too shorter with the shard before it
     *
     * @param chunks chunks.
     * @param minChunkLength minChunkLength.
     */
    public void mergeShortLast(ArrayList<String> chunks, int minChunkLength) {
        // Lists with zero or one chunk stay untouched. Only the last chunk is checked, and it is
        // merged once, so the result can still be short.
        int i = chunks.size() - 1;
        String chunk;
        if (i <= 0) {
            return;
        }

        chunk = chunks.get(i);
        if (chunk.length() >= minChunkLength) {
            return;
        }
        chunk = chunks.remove(i);
        // The last chunk is removed first so that index i - 1 stays valid. Order is kept, e.g.
        // ["abc", "de"] with a minimum of 3 gives ["abcde"].
        chunks.add(chunks.remove(i - 1) + chunk);
    }

    /**
     * Utility function to search character in array
     *
     * @param chars array
     * @param search_char character to search for in our array.
     * @return boolean whether the character is in the array.
     */
    public boolean containsChar(char[] chars, char search_char) {
        for (char c : chars) {
            if (c == search_char) {
                return true;
            }
        }
        return false;
    }

    /**
     * Utility function to get the first index of character in array
     *
     * @param chars array
     * @param c character to search for in our array
     * @return int index of the character, or -1 if it is not found.
     */
    public int indexOfChar(char[] chars, char c) {
        // Only the first occurrence is reported.
        for (int i = 0, len = chars.length; i < len; i++) {
            if (chars[i] == c) {
                return i;
            }
        }
        return -1;
    }

}
