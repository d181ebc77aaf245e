/*
 * Ordered regex tables for ParagraphFormatter. Each key is a Java regex, and each value is its
 * replacement, which may refer to capture groups as $1. The maps are filled once in the static
 * initializer and exposed as unmodifiable views. LinkedHashMap keeps insertion order, which is the
 * order the rules run in.
 */
package com.huawei.hms.mlsdk.translate.processing;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class RegexRules {
    public static final Map<String, String> ellipsisRules;
    public static final Map<String, String> decimalPointRules;
    public static final Map<String, String> enToZhRules;
    public static final Map<String, String> commonRules;
    public static final Map<String, String> zhToEnApostropheRules;
    public static final Map<String, String> enToZhCurrencyRules;

    static {
        Map<String, String> ellipsesRules = new LinkedHashMap<>();
        ellipsesRules.put("…", "...");
        ellipsisRules = Collections.unmodifiableMap(ellipsesRules);

        Map<String, String> decimalRules = new LinkedHashMap<>();
        // Turns a full-width dot between digits into an ASCII decimal point, so "3．14" becomes
        // "3.14".
        decimalRules.put("(\\d+)．(\\d+)", "$1.$2");
        decimalPointRules = Collections.unmodifiableMap(decimalRules);

        Map<String, String> enToZh = new LinkedHashMap<>();
        // No rules are added, so this map is empty and merging it changes nothing.
        enToZhRules = Collections.unmodifiableMap(enToZh);

        Map<String, String> commons = new LinkedHashMap<>();
        commons.put(" *##", "");  // remove "##" and the spaces before it
        commons.put("^(\\d{1,2}\\. ?)", "$1 "); // "1. "
        // "(I)" or "(X)"
        commons.put("^(?i)(\\([A-Z]\\)|\\(I{0,3}[VX]?I{0,3}\\)) ?", "$1 ");
        // "2.3.4." version No
        commons.put("(\\d{1,3}(?:\\.\\d{1,3}){1,3})\\. (?!\\d)", "$1 ");
        // Hour 38' 42" -> 38'42"
        commons.put("(\\d{1,2}) ?' ?(\\d{1,5}) ?\"", "$1'$2\"");
        // "05 : 35:00"
        commons.put("(\\d{1,2}) ?: ?(\\d{1,2}) ?: ?(\\d{1,2})", "$1:$2:$3");
        // "Mỹ▁Argentina"
        commons.put("▁", " ");
        // "whitespace ▂ whitespace"
        commons.put("▂", " ");
        // "file. zip" -> "file.zip"
        commons.put("(?<=.) +(?=(zip|rar|exe))", "");
        // "+ 5" -> "+5"
        commons.put("(?<=[+*/-]) +(?=\\d)", "");
        // Together with the rule above, removes spaces on both sides of + * / - when they sit next
        // to a digit: "3 - 2" becomes "3 -2", then "3-2".
        commons.put("(?<=\\d) +(?=[+*/-])", "");
        commons.put("(?<=[\\p{Sm}]) +(?=\\d)", "");
        commons.put("(?<=\\d) +(?=[\\p{Sm}])", "");
        // "82 °C" -> "82°C"
        commons.put("(?<=\\d) +(?=\\°)", "");
        commons.put("(?<=\\d) +(?=\\℃)", "");
        // "1 12" -> "112"
        commons.put("(?<=\\d) +(?=\\d)", "");
        // "4, 763" -> "4,763"
        commons.put("(?<=,) +(?=\\d{3})", "");
        // "3. 45" -> "3.45"
        commons.put("(?<=\\.) +(?=\\d)", "");
        // "( a )" -> "(a)"
        commons.put("(?<=[\\p{Ps}]) ", "");
        // Removes spaces before closing brackets; the rule above drops a single space after an
        // opening bracket.
        commons.put(" +(?=[\\p{Pe}])", "");
        commons.put(" +(?=[\\,\\.\\?\\!\\！\\，\\。\\？])", "");
        // "$ 95" -> "$95"
        commons.put("(?<=[\\p{Sc}]) ", "");
        // Drops one space after a backslash, slash or closing brace, and any run of spaces before
        // a backslash or slash.
        commons.put("(?<=[\\\\/}])\\u0020|\\u0020+(?=[\\\\/])", "");
        commonRules = Collections.unmodifiableMap(commons);

        Map<String, String> zhToEnApostrophe = new LinkedHashMap<>();
        // "it ' s" -> "it's"
        zhToEnApostrophe.put("(?<=\\w) +(?=('))", "");
        // Each suffix rule needs a space after the suffix. So "it ' s fine" becomes "it' s fine"
        // through the rule above and then "it's fine". A suffix at the very end of the text keeps
        // its space.
        zhToEnApostrophe.put("(?<=') +(?=(d ))", "");
        zhToEnApostrophe.put("(?<=') +(?=(m ))", "");
        zhToEnApostrophe.put("(?<=') +(?=(s ))", "");
        zhToEnApostrophe.put("(?<=') +(?=(t ))", "");
        zhToEnApostrophe.put("(?<=') +(?=(ll ))", "");
        zhToEnApostrophe.put("(?<=') +(?=(ve ))", "");
        zhToEnApostrophe.put("(?<=') +(?=(re ))", "");
        zhToEnApostropheRules = Collections.unmodifiableMap(zhToEnApostrophe);

        Map<String, String> enToZhCurrency = new LinkedHashMap<>();
        // "900，00美元" -> "900.00美元"
        enToZhCurrency.put("(\\d{1,5})，(\\d{1,5})(?=美元|英镑|欧元|元)", "$1.$2");
        // Removes every ASCII space, and the next rule removes every full-width space. In
        // ParagraphFormatter these run before commonRules, which then find no ASCII spaces.
        enToZhCurrency.put(" ", "");  // remove spaces
        enToZhCurrency.put("　", "");
        enToZhCurrencyRules = Collections.unmodifiableMap(enToZhCurrency);
    }
}
