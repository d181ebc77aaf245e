/*
 * Performs regex replacement where the replacement template may hold back-references written as
 * \g<n> or \n. Each match gets its own copy of the template with those references swapped for the
 * matched group text. Templates with no such references go straight to String.replaceAll. The
 * single enum instance keeps no mutable state.
 */
package com.huawei.hms.mlsdk.translate.processing;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum RegexReplacer {
    INSTANCE;
    // Back-references written as \g<n> and as \n
    private static final Pattern GROUP_REF_PATTERN = Pattern.compile("\\\\g<([0-9]+)>");
    private static final Pattern NUMBER_REF_PATTERN = Pattern.compile("\\\\([0-9]+)");

    /**
     * Replacements run one after another, so a later pair sees the output of earlier ones; extra
     * entries in the longer array are ignored.
     */
    private String replaceEach(String source, String[] searchList, String[] replacementList) {
        String newSource = new String(source);
        int count = Math.min(searchList.length, replacementList.length);
        for (int index = 0; index < count; index++) {
            newSource = newSource.replace(searchList[index], replacementList[index]);
        }
        return newSource;
    }

    /**
     * The search list is built once from the reference texts. For each match a replacement list is
     * built in the same order with the same null entries skipped, so index i in both lists refers
     * to the same reference.
     */
    private String appendReplacements(Matcher matcher, List<Pair<String, Integer>> refPairs, String target) {
        StringBuffer builder = new StringBuffer();
        ArrayList<String> searchData = new ArrayList<>();
        for (Pair<String, Integer> temp : refPairs) {
            if (temp == null) {
                continue;
            }
            searchData.add(temp.first);
        }
        String[] searchList = searchData.toArray(new String[0]);
        while (matcher.find()) {
            searchData.clear();
            for (Pair<String, Integer> temp : refPairs) {
                if (temp == null) {
                    continue;
                }
                // Matcher.group throws IndexOutOfBoundsException when the referenced number
                // exceeds the pattern's group count.
                String groupText = matcher.group(temp.second);
                // quoteReplacement stops appendReplacement from treating $ or \ in the group text
                // as syntax; a group that did not take part in the match becomes empty. Example:
                // regex "(a)(b)" with template \2\1 turns "ab" into "ba".
                searchData.add(groupText == null ? "" : Matcher.quoteReplacement(groupText));
            }
            String[] replacementList = searchData.toArray(new String[0]);
            String newTarget = replaceEach(target, searchList, replacementList);
            matcher.appendReplacement(builder, newTarget);
        }
        matcher.appendTail(builder);
        return builder.toString();
    }

    private List<Pair<String, Integer>> parseReferences(String target) {
        List<Pair<String, Integer>> groupRefs = collectReferences(GROUP_REF_PATTERN.matcher(target));
        // \g<n> references come first in the list; NUMBER_REF_PATTERN never matches inside them
        // because 'g' follows the backslash, not a digit.
        groupRefs.addAll(collectReferences(NUMBER_REF_PATTERN.matcher(target)));
        return groupRefs;
    }

    private List<Pair<String, Integer>> collectReferences(Matcher matcher) {
        ArrayList<Pair<String, Integer>> refs = new ArrayList<>();
        while (matcher.find()) {
            if (isAllDigits(matcher.group(1))) {
                // Integer.valueOf throws NumberFormatException for a digit run too large for an
                // int.
                refs.add(new Pair<>(matcher.group(), Integer.valueOf(matcher.group(1))));
            }
        }
        return refs;
    }

    private boolean isAllDigits(String source) {
        if (source == null) {
            return false;
        }
        int size = source.length();
        for (int index = 0; index < size; index++) {
            if (!Character.isDigit(source.charAt(index))) {
                return false;
            }
        }
        return true;
    }

    public String replaceWithGroups(String regex, String target, String result) {
        List<Pair<String, Integer>> refPairs = parseReferences(target);
        if (refPairs == null || refPairs.size() == 0) {
            // With no custom references the template goes to replaceAll unchanged, so Java-style
            // $n references still work there.
            return result.replaceAll(regex, target);
        }
        Pattern pattern = Pattern.compile(regex);
        return appendReplacements(pattern.matcher(result), refPairs, target);
    }
}
