/*
 * Cuts English text into very short translation segments of at most 10 tokens, following the same
 * steps as EnglishSplitter with smaller thresholds. split breaks the text after a space, a word of
 * 2 to 10 letters and a period not followed by a digit, and merges forward only pieces under 2
 * characters. Pieces over 10 tokens are re-cut at ; ? !, then at commas, then into fixed 10-token
 * slices, and joinTokens rejoins them.
 */
package com.huawei.hms.mlsdk.translate.processing;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShortEnglishSplitter extends AbstractTextUtils {
    /**
     * joinTokens puts no space before a token that starts with one of these characters, so Hello ,
     * world . rejoins as Hello, world.
     */
    static private final char[] punctuation= {',', '.', ';', ':', '?', '!', '(', ')', '\'', '"', '{', '}', '[', ']', '-', '/'};
    /**
     * No space follows a token that ends in one of these characters; for example, ( a ) rejoins as
     * (a).
     */
    static private final char[] openingChars = {'(', '{', '[', '-', '/', '\''};
    /**
     * ';' and '!' are padded into tokens of their own, but '?' stays attached, as in why?.
     * findBoundaries checks the last character of each token either way.
     */
    static private final char[] sentenceEnders = new char[] {';', '?', '!'};
    static private final char[] commaChars = new char[] {','};

    /**
     * Example: Hello, world. pads to Hello ,  world . while 3.5 stays whole, because a period is
     * padded only when no digit precedes it. Tags such as =DATE= are also isolated.
     */
    public static String padPunctuation(String string){
        String splitedString = string.replaceAll( "\\s*(=DATE=|=NUM=|=RANGE=|=TIME=|=SYM=|=SERIAL="
            + "|=NUMTAG=|=QUANT=|(?i)SX\\d+_\\d{1,3}XS|[ ,;\"\\!\\:\\-\\(\\)\']+|(?<!\\d)\\.)\\s*", " $1 ").trim();
        return splitedString;
    }

    public ShortEnglishSplitter(){
    }

    @Override
    public String join(String[] tokens) {
        if (tokens == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String token: tokens) {
            sb.append(token);
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * Spans that exceed the limit even after the comma pass are kept whole, and chunkAndJoin
     * slices them.
     */
    public List<List<String>> splitToLimit(int limit,
                                                  List<String> ll) {
        //bounds are token boundaries which are separated by the marked character.
        List<List<String>> result = mergeSegments(findBoundaries(ll, sentenceEnders), limit, ll);

        //look for any long chunks, and see if they can be merged at any points that are not using strong end characters
        // we look from last to start in order to not change the index of the lists when inserting units into the list and thus destroying the loop itself
        List<Integer> longs = new ArrayList<Integer>();
        for(int i = 0;i < result.size();i++) {
            if(result.get(i).size() > limit) {
                longs.add(i);
            }
        }

        for(int i = longs.size()-1;i >= 0;i--) {
            List<String> ll3 = result.remove(longs.get(i).intValue());
            List<List<String>> lll3 = mergeSegments(
                findBoundaries(ll3, commaChars),
                limit,
                ll3);
            result.addAll(longs.get(i),lll3);
        }

        return result;
    }


    /**
     * Example with limit 10 and spans of 4, 5, 3 and 12: 4 and 5 pack to 9. Adding 3 would reach
     * 12, so 9 is flushed and 3 starts a new chunk. 12 is not under the limit, so 3 is flushed and
     * 12 stands alone, giving 9, 3 and 12.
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
     * Ranges are [start, end) and cover ll in order. With commaChars, the tokens a , b give [0,2]
     * and [2,3].
     */
    public List<int[]> findBoundaries(List<String> ll,char[] aoc){
        List<int[]> lResult = new ArrayList<int[]>();
        int last = 0;

        for(int i=0; i< ll.size(); i++){

            // Each token's last character is read, so tokens must be non-empty; tokenize
            // guarantees this.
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
        if (input == null) {
            return new String[0];
        }
        input = input.trim();
        String[] inputArr = new String[]{input};

        // Null, empty or whitespace-only input gives an empty array.
        if(TextUtils.isEmpty(inputArr[0])) {
            return new String[0];
        }

        String[] firstSplit = splitTokens(inputArr);

        List<String> overlap = new ArrayList<String>();
        for(int i = 0; i < firstSplit.length; i++) {
            List<String> tempList = Arrays.asList(tokenize(firstSplit[i]));
            // A piece of up to 10 tokens keeps its original text; a longer piece is replaced by
            // its rejoined chunks.
            if(tempList.size() <= 10) {
                overlap.add(firstSplit[i]);
            } else {
                overlap.addAll(chunkAndJoin(tempList));
            }
        }
        return overlap.toArray(new String[0]);

    }

    public List<String> chunkAndJoin(List<String> tempList){
        List<String> toReturn = new ArrayList<String>();
        List<List<String>> lll = splitToLimit(10, tempList);
        for(int j = 0; j < lll.size(); j++) {
            if(lll.get(j).size() <= 10) {
                toReturn.add(joinTokens(lll.get(j).toArray(new String[0])));
            } else {
                for(List<String> ll2 : chunkList(lll.get(j))) {
                    toReturn.add(joinTokens(ll2.toArray(new String[0])));
                }
            }
        }
        return toReturn;
    }

    public String[] splitTokens(String[] firstSplitNew){
        List<String> overlap = new ArrayList<String>();
        for(int i = 0; i < firstSplitNew.length; i++) {
            overlap.addAll(Arrays.asList(firstSplitNew[i].split("(?<= [a-zA-Z]{2,10}\\.)(?![0-9])")));
        }

        for(int i = 0; i < overlap.size() - 1; i++) {
            // Only pieces shorter than 2 characters are joined, with a space, onto the next piece;
            // the last piece is handed to mergeShortLast.
            if(overlap.get(i).length() < 2){
                overlap.set(i+1, overlap.get(i) + " " + overlap.get(i+1));
                overlap.set(i, null);
            }
        }

        ArrayList<String> temp3= new ArrayList<String>();
        for(int i = 0; i < overlap.size(); i++) {
            if(overlap.get(i) != null && !"".equals(overlap.get(i))){
                temp3.add(overlap.get(i));
            }
        }

        mergeShortLast(temp3, 2);

        return temp3.toArray(new String[0]);
    }


    /**
     * A null array gives null, and empty tokens are skipped.
     */
    public String joinTokens(String[] input){
        if(input == null) return null;
        StringBuilder sb = new StringBuilder("");
        for(String s : input) {
            if(s.length() > 0) {
                if(sb.length() > 0) {
                    char endChar = sb.charAt(sb.length() - 1);
                    if(indexOfChar(openingChars, endChar) == -1 && // dont join after braces
                        indexOfChar(punctuation, s.charAt(0)) == -1) {
                        sb.append(" ");
                    }
                }
                sb.append(s);
            }
        }
        return sb.toString();
    }

    public List<List<String>> chunkList(List<String> ll){
        List<List<String>> toReturn = new ArrayList<List<String>>();

        // For 25 tokens this gives subList views [0,10), [10,20) and [20,25).
        for(int i = 0; i < ll.size(); i += 10) {
            toReturn.add(ll.subList(i, Math.min(ll.size(), i+10)));
        }
        return toReturn;
    }

    public String[] tokenize(String input) {
        // Blank input pads to an empty string, which gives no tokens instead of one empty token.
        String padded = padPunctuation (input);
        return ("".equals(padded) ? new String[0] : padded.split(" +"));
    }
}
