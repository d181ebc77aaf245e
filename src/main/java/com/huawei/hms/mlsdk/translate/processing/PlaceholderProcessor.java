/*
 * Swaps text matched by language-dependent rules for numbered placeholders and later puts the
 * stored values back. protect records one PlaceholderEntry per match on the TranslationRequest,
 * and restore reads those entries, so protect must run on the same request first.
 */
package com.huawei.hms.mlsdk.translate.processing;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlaceholderProcessor implements TextProtector {
    private final Map<String, String> rules = new LinkedHashMap<>();
    private final Pattern placeholderPattern = Pattern.compile("(?i)SX\\d{1,3}XS");
    private String sourceLang;
    private String targetLang;

    public PlaceholderProcessor(String sourceLang, String targetLang) {
        this.sourceLang = sourceLang;
        this.targetLang = targetLang;
        loadRules();
    }

    private void loadRules() {
        // The common rules go in first, so their matches are replaced before any pair-specific
        // rule scans the text.
        rules.putAll(PlaceholderRules.commonRules);

        String temp = this.sourceLang + "2" + this.targetLang;
        if (!TextUtils.isEmpty(temp)) {
            if ("en2zh".equalsIgnoreCase(temp)) {
                rules.putAll(PlaceholderRules.enToZhRules);
            }
            if ("zh2en".equalsIgnoreCase(temp)) {
                rules.putAll(PlaceholderRules.zhToEnRules);
            }
        }
    }

    @Override
    public String protect(TranslationRequest request) {
        String text = request.getCurrentText();

        for (Map.Entry<String, String> entry : rules.entrySet()) {
            String replacement = entry.getValue();

            ArrayList<String> sb = new ArrayList<>();
            StringBuilder builder = new StringBuilder();
            Pattern pattern = Pattern.compile(entry.getKey());
            Matcher matcher = pattern.matcher(text);
            int start = 0;

            while (matcher.find()) {
                // Each match takes the request's next index for its key.
                String key = PlaceholderUtils.placeholder(request.nextIndex());
                sb.add(text.substring(start, matcher.start(0)));
                start = matcher.end(0);
                sb.add(key);
                // If the replacement is a group reference such as "$2", group 2 of this match is
                // stored; otherwise the replacement string itself is stored.
                request.addStep(new PlaceholderEntry(matcher.group(0),key, replacement.matches("\\$\\d+") ?
                    matcher.group(Integer.parseInt(replacement.substring(1))) : replacement));
            }

            // Text between matches is copied unchanged and keys are inserted literally, so the
            // text that later rules scan already contains the earlier keys.
            sb.add(text.substring(start));
            for (int i = 0; i <sb.size(); i++){
                builder.append(sb.get(i));
            }
            text = builder.toString();
        }
        request.setCurrentText(text);
        return text;
    }

    @Override
    public String restore(TranslationRequest request, String text) {
        Map<String, String> replacements = new HashMap<>();
        for (PlaceholderEntry step : request.getSteps()) {
            // If a placeholder was recorded more than once, the value from its first entry is
            // kept.
            if (!replacements.containsKey(step.getPlaceholder())) {
                replacements.put(step.getPlaceholder(), step.getOriginal());
            }
        }
        // The pattern matches SX, then one to three digits, then XS, in any letter case.
        return PlaceholderUtils.replaceGroups(text, placeholderPattern, 0, replacements);
    }
}
