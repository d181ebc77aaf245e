/*
 * Rewrites text with regex rules taken from RegexRules: applyPreRules uses a small rule set, and
 * formatText uses a larger one. The language pair chosen in the constructor decides which tables
 * are merged in. Rules run in insertion order, and each one works on the previous rule's output.
 * After its own rules, formatText also trims spaces inside double quotes and then inside single
 * quotes.
 */
package com.huawei.hms.mlsdk.translate.processing;

import android.text.TextUtils;

import com.huawei.hms.ml.common.utils.SmartLog;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParagraphFormatter implements PreprocessRules {
    /**
     * Pairs of pattern and replacement for applyPreRules; LinkedHashMap keeps the order in which
     * they are applied.
     */
    private final Map<String, String> rules = new LinkedHashMap<>();
    private final Map<String, String> formatRules = new LinkedHashMap<>();
    private String sourceLang;
    private String targetLang;

    public ParagraphFormatter(String sourceLang, String targetLang) {
        this.sourceLang = sourceLang;
        this.targetLang = targetLang;
        loadRules();
    }

    private void loadRules() {
        // Key such as "en2zh", compared ignoring case, so "EN" with "ZH" also selects the
        // English-to-Chinese tables.
        String temp = this.sourceLang + "2" + this.targetLang;

        if (!TextUtils.isEmpty(temp)) {
            if ("en2zh".equalsIgnoreCase(temp)) {
                rules.putAll(RegexRules.enToZhRules);
                formatRules.putAll(RegexRules.enToZhCurrencyRules);
            }

            if ("zh2en".equalsIgnoreCase(temp)) {
                rules.putAll(RegexRules.decimalPointRules);
                formatRules.putAll(RegexRules.zhToEnApostropheRules);
            }
        }

        rules.putAll(RegexRules.ellipsisRules);
        formatRules.putAll(RegexRules.commonRules);
        // For an Arabic target, the rule that joins digits separated by spaces is dropped, so "1
        // 12" stays as it is.
        if ("AR".equalsIgnoreCase(targetLang)) {
            formatRules.remove("(?<=\\d) +(?=\\d)");
        }
    }

    @Override
    public String applyPreRules(String text) {
        for (Map.Entry<String, String> entry : rules.entrySet()) {
            Pattern pattern = Pattern.compile(entry.getKey());
            text = pattern.matcher(text).replaceAll(entry.getValue());
        }
        return text;
    }

    public String replaceInQuotes(String text, String quotePattern, String innerRemovePattern, String innerReplacePattern) {
        try {
            Pattern quoteOuter = Pattern.compile(quotePattern);
            Matcher matcherOuter = quoteOuter.matcher(text);
            StringBuffer buffer = new StringBuffer();
            // Each quoted span is rewritten on its own: " hello " first loses the space after the
            // opening quote, then the space before the closing one, giving "hello".
            // quoteReplacement keeps any $ or backslash in the span literal.
            while (matcherOuter.find()) {
                String target = matcherOuter.group();
                String temp1 = Pattern.compile(innerRemovePattern).matcher(target).replaceAll("");
                String temp2 = Pattern.compile(innerReplacePattern).matcher(temp1).replaceAll("");
                matcherOuter.appendReplacement(buffer, Matcher.quoteReplacement(temp2));
            }
            matcherOuter.appendTail(buffer);
            text = buffer.toString();
        } catch (RuntimeException e) {
            SmartLog.d("CommonParagraphDirectProcess", "IndexOutOfBoundsException-No group");
        }
        return text;
    }

    @Override
    public String formatText(String text) {
        for (Map.Entry<String, String> entry : formatRules.entrySet()) {
            Pattern pattern = Pattern.compile(entry.getKey());
            text = pattern.matcher(text).replaceAll(entry.getValue());
        }
        // Lazy matching pairs each opening quote with the nearest closing one.
        text = replaceInQuotes(text, "\"(.*?)\"", "(?<=\") +(?=\\w)", " +(?=\")");
        return replaceInQuotes(text, "'(.*?)'", "(?<=') +(?=\\w)", " +(?=')");
    }
}
