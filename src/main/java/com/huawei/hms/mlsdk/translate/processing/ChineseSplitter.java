/*
 * Cuts Chinese text into translation segments. split inserts line breaks after sentence-ending
 * punctuation using the ordered rules in replacements, cuts the text there, and folds pieces under
 * 5 characters into the next one. repairTokens then tokenizes each piece with splitCjk and re-cuts
 * any piece over 80 tokens through chunkAndJoin, first at strong ends, then at commas, then into
 * fixed 80-token slices. Last, it moves stray leading punctuation and split placeholder tags back
 * into place.
 */
package com.huawei.hms.mlsdk.translate.processing;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChineseSplitter extends AbstractTextUtils {
    /**
     * The LinkedHashMap keeps insertion order, and split applies the rules in that order, so later
     * rules see the breaks added by earlier ones.
     */
    static private final Map<String, String> replacements = new LinkedHashMap<String, String>();
    // 打印不换行的标点
    static private final char[] sentenceEndChars = new char[]{'；','？','！', ';', '?', '!','，', ',', '.', '。', '\u201d'};
    /**
     * Tokens ending in one of these close a span in the first pass of splitToLimit; commaChars
     * only re-cuts spans that are still too long.
     */
    static private final char[] strongEndChars = new char[]{'；','？','！', ';', '?', '!'};
    static private final char[] commaChars = new char[] {'，', ','};
    /**
     * Matches a tag fragment at the end of a segment, such as SX12, left when a cut fell inside a
     * placeholder tag; prefixTagPattern matches the rest, such as _3XS.
     */
    private static final Pattern suffixTagPattern = Pattern.compile("(?i)SX\\d*_*\\d{0,3}$");
    private static final Pattern prefixTagPattern = Pattern.compile("^(?i)\\d*_*\\d{0,3}XS");
    private RegexReplacer replacer = RegexReplacer.INSTANCE;

    static {
        // Example: in 你好。”他说 the first rule does not cut, because 。 is followed by ”. The third
        // rule then cuts after 。” because 他 is not in its punctuation list.
        replacements.put("([。！？\\?])([^”’」）])", "$1\n$2"); //split after sentence ends unless they are followed by this list of punctuation.
        replacements.put("(\\…{2})([^”’])", "$1\n$2"); //ellipsis at the end followed by anything that is not an enclosing punctuation
        replacements.put("([。！？\\?][”’」）])([^，。！？\\?])", "$1\n$2"); //then after the punctuation is escaped, make a split if it starts a new sentence.
    }

    public ChineseSplitter() {
    }
    /**
     * The delimiter follows every element, the last one included; with the empty delimiter that
     * chunkAndJoin passes, the tokens are simply concatenated.
     */
    public String joinWith(List<String> str, String delimiter) {
        StringBuilder sb = new StringBuilder();
        for (String line : str) {
            sb.append(line).append(delimiter);
        }
        return sb.toString();
    }

    @Override
    public String join(String[] tokens) {
        StringBuilder sb = new StringBuilder();
        for (String token: tokens) {
            sb.append(token);
            sb.append(" ");
        }
        return sb.toString();
    }

    public List<List<String>> splitToLimit(int limit,
                                                  List<String> ll) {

        // Spans that are still over the limit after both passes are left whole for the caller,
        // such as chunkAndJoin, to slice.
        List<List<String>> toReturn = mergeSegments(findBoundaries(ll, strongEndChars), limit, ll);

        //look for any long chunks, and see if they can be merged at any points that are not using strong end characters
        // we look from last to start in order to not change the index of the lists when inserting units into the list and thus destroying the loop itself
        List<Integer> longs = new ArrayList<Integer>();
        for(int i = 0;i < toReturn.size();i++) {
            if(toReturn.get(i).size() > limit) {
                longs.add(i);
            }
        }

        for(int i = longs.size()-1;i >= 0;i--) {
            List<String> ll3 = toReturn.remove(longs.get(i).intValue());
            List<List<String>> lll3 = mergeSegments(findBoundaries(ll3, commaChars), limit, ll3);
            toReturn.addAll(longs.get(i),lll3);
        }

        return toReturn;
    }


    /**
     * Packs consecutive spans into chunks of fewer than limit tokens. Example with limit 80 and
     * spans of 30, 40, 20 and 100: 30 and 40 pack to 70. Adding 20 would reach 90, so 70 is
     * flushed and 20 starts a new chunk. 100 is not under the limit, so 20 is flushed and 100
     * stands alone.
     */
    public List<List<String>> mergeSegments(List<int[]> boundaries, int limit, List<String> ll) {
        List<List<String>> result = new ArrayList<List<String>>();
        List<String> lChunk = new ArrayList<String>();

        for(int b[]:boundaries) {
            int len = b[1]- b[0];
            if(len < limit) {
                //the object is small enough but can it be merged? if it's short also it is potentially mergeable
                if(lChunk.size() + len < limit) {
                    //create a chunk that plays around the limit
                    lChunk.addAll(ll.subList(b[0], b[1]));
                } else {
                    //save the chunk and then make a new one
                    result.add(copyList(lChunk));
                    lChunk.clear();
                    lChunk.addAll(ll.subList(b[0], b[1]));
                }
            } else {
                //object is too big anyways. just make a chunk and be happy
                if(lChunk.size() > 0) {
                    result.add(copyList(lChunk));
                    lChunk.clear();
                }
                result.add(ll.subList(b[0], b[1]));
            }
        }
        // here is the leftovers which are too small but didn't get a chance to be merged.
        if(lChunk.size() > 0) {
            result.add(copyList(lChunk));
            lChunk.clear();
        }
        return result;
    }

    /**
     * Returns [start, end) ranges that cover ll in order. With ';' as the end set, the tokens a,
     * b;, c, d give [0,2] and [2,4], because the last token always closes a range.
     */
    public List<int[]> findBoundaries(List<String> ll,char[] aoc){
        List<int[]> lResult = new ArrayList<int[]>();
        int last = 0;

        for(int i=0; i< ll.size(); i++){

            // Reads each token's last character, so every token must be non-empty; splitCjk
            // ensures this by filtering empty tokens.
            if(containsChar(aoc, ll.get(i).charAt(ll.get(i).length()-1)) || i == ll.size()-1){
                int ab[] = new int[2];
                ab[0] = last;
                ab[1] = i+1;
                lResult.add(ab);
                last = ab[1];
            }
        }
        return lResult;
    }

    @Override
    public String[] split(String input) {
        if(TextUtils.isEmpty(input)) {
            return new String[0];
        }
        String trimmedInput = input.trim();

        if(trimmedInput.isEmpty()) {
            return new String[0];
        }
        if ("".equals(trimmedInput)) {
            return new String[0];
        }

        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            trimmedInput = replacer.replaceWithGroups(entry.getKey(), entry.getValue(), trimmedInput);
        }

        // The trimmed text is non-empty here, so this split gives at least one piece, which
        // mergeShortTokens needs.
        String[] firstSplit = trimmedInput.split("\\n");
        firstSplit = mergeShortTokens(firstSplit);

        return repairTokens(firstSplit);
    }

    // 此处分词 加上 标签分词
    public String[] splitCjk(String input){
        if (input == null || input.length() == 0) {
            return new String[0];
        }

        // Puts single spaces around each placeholder tag, such as =NUM= or SX12_3XS, so that the
        // tag becomes one token.
        String splitString = input.replaceAll("\\s*(=DATE=|=NUM=|=RANGE=|=TIME=|=SYM=|=SERIAL=|=NUMTAG=|=QUANT=|(?i)SX\\d+_\\d{1,3}XS)\\s*",
            " $1 ").trim();

        // Cuts on runs of spaces and on both sides of every character from U+4E00 to U+9FFF. For
        // example, 我有3个apple gives 我, 有, 3, 个, apple.
        String[] tokens = splitString.split(" +|(?<=[\\u4E00-\\u9FFF])|(?=[\\u4E00-\\u9FFF])");
        ArrayList<String> arrayList = new ArrayList<String>();
        for (int i = 0; i < tokens.length; i++) {
            if (!TextUtils.isEmpty(tokens[i])) {
                arrayList.add(tokens[i]);
            }
        }
        return arrayList.toArray(new String[0]);

    }

    /**
     * Folds each piece under 5 characters into the front of the next one, writing into the array
     * in place, so merges can cascade. For example, 好。 followed by 今天天气很好。 becomes a single piece.
     */
    public String[] mergeShortTokens(String[] input) {
        ArrayList<String> toReturn = new ArrayList<String>();
        for(int i = 0; i < input.length - 1; i++) {
            if(input[i].length() < 5){
                input[i+1] = input[i] + input[i+1];
                input[i] = null;
            }
            if(input[i] != null) {
                toReturn.add(input[i]);
            }
        }
        // The last piece has no successor to join, so it is left to mergeShortLast.
        if(input[input.length - 1] != null) {
            toReturn.add(input[input.length - 1]);
        }

        mergeShortLast(toReturn, 5);

        return toReturn.toArray(new String[0]);
    }

    /**
     * Any chunk from splitToLimit that still exceeds 80 tokens is sliced by chunkList. The tokens
     * of each chunk are then concatenated into one string.
     */
    public List<String> chunkAndJoin(List<String> tempList){
        List<String> toReturn = new ArrayList<String>();
        List<List<String>> lll = splitToLimit(80, tempList);
        for(int j = 0; j < lll.size(); j++) {
            if(lll.get(j).size() <= 80) {
                toReturn.add(joinWith(lll.get(j), ""));
            } else {
                List<List<String>> ll2 = chunkList(lll.get(j));
                int end = ll2.size();
                for(List<String> chunk : ll2) {
                    toReturn.add(joinWith(chunk, ""));
                }
            }
        }
        return toReturn;
    }

    /**
     * For 200 tokens this gives subList views [0,80), [80,160) and [160,200).
     */
    public List<List<String>> chunkList(List<String> ll){
        List<List<String>> toReturn = new ArrayList<List<String>>();
        for(int i = 0; i < ll.size(); i += 80) {
            toReturn.add(ll.subList(i, Math.min(ll.size(), i+80)));
        }
        return toReturn;
    }

    /**
     * Segments of up to 80 splitCjk tokens keep their own text, with runs of spaces collapsed.
     * Longer segments are replaced by the pieces that chunkAndJoin returns.
     */
    public String[] repairTokens(String[] input){
        List<String> overlap = new ArrayList<String>();
        for(int i = 0; i < input.length; i++) {
            List<String> tempList = Arrays.asList(splitCjk(input[i]
                .replaceAll(" +", " ")));

            if(tempList.size() <= 80) {
                overlap.add(input[i].replaceAll(" +", " "));
            } else {
                overlap.addAll(chunkAndJoin(tempList));
            }

        }

        for(int i = 1; i < overlap.size(); i++) {
            // A segment that starts with an end mark or a comma gives that one character to the
            // previous segment. For example, 他说 and ，好 become 他说， and 好.
            if(indexOfChar(sentenceEndChars, overlap.get(i).charAt(0)) != -1) {
                overlap.set(i-1, overlap.get(i-1) + overlap.get(i).charAt(0));
                overlap.set(i, overlap.get(i).substring(1));
            }
        }

        // Example: 今天SX12 followed by _3XS好 gives the fragments SX12 and _3XS, which join into the
        // full tag SX12_3XS. SX12 is then moved to the next segment, giving 今天 and SX12_3XS好.
        for(int i = 0; i < overlap.size() - 1; i++) {
            Matcher suffixMatcher = suffixTagPattern.matcher(overlap.get(i));
            Matcher prefixMatcher = prefixTagPattern.matcher(overlap.get(i+1));
            if (suffixMatcher.find() &&
                !TextUtils.isEmpty(suffixMatcher.group(0)) &&
                prefixMatcher.find() &&
                !TextUtils.isEmpty(prefixMatcher.group(0))) {
                String tmp = overlap.get(i).substring(suffixMatcher.start(0)) + overlap.get(i+1).substring(0, prefixMatcher.end(0));
                if (tmp.matches("(?i)SX\\d+_\\d{1,3}XS")) {

                    String str1 = overlap.get(i);
                    str1 = str1.substring(0, suffixMatcher.start(0));
                    overlap.set(i, str1);

                    String str2 = overlap.get(i+1);
                    str2 = suffixMatcher.group(0) + str2;
                    overlap.set(i+1, str2);
                }
            }
        }

        // Segments emptied by the moves above, such as one that held only a comma, are dropped
        // here.
        List<String> result = new ArrayList<String>();
        for(int i = 0; i < overlap.size(); i++) {
            if(!TextUtils.isEmpty(overlap.get(i))) {
                result.add(overlap.get(i));
            }
        }

        return result.toArray(new String[0]);

    }
}
