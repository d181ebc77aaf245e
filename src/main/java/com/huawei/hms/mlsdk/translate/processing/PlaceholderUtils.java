/*
 * Builds numbered placeholder tags and swaps regex matches for mapped values.
 */
package com.huawei.hms.mlsdk.translate.processing;

import app.text.StringUtils;

import com.huawei.hms.ml.common.utils.SmartLog;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlaceholderUtils {

    public static String placeholder(int format) {
        return StringUtils.concat("SX", format, "XS");
    }

    /**
     * Each match is replaced whole by the map value for group groupIdx, or by empty text when the
     * key is absent. Example: with pattern SX(\d+)XS, group 1 and the map {3: Paris}, go SX3XS
     * becomes go Paris.
     */
    public static String replaceGroups(String s, Pattern pattern, int groupIdx, Map<String, String> replacements) {
        StringBuffer result = new StringBuffer();
        Matcher m = pattern.matcher(s);

        while (m.find()) {
            if (m.groupCount() >= groupIdx) {
                String key = m.group(groupIdx);
                String replacement = (replacements.get(key) != null) ? (replacements.get(key)) : "";
                if (replacement != null) {
                    m.appendReplacement(result, Matcher.quoteReplacement(replacement));
                }
            } else {
                // The match is not replaced, so appendTail or the next replacement keeps its text.
                SmartLog.e("DirectTrans", String.format(Locale.ENGLISH, "groupCount is %d, but groupIdx is %s ,", m.groupCount(), groupIdx));
            }
        }

        m.appendTail(result);

        return result.toString();
    }
}
