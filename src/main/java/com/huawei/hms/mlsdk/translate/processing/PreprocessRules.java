/*
 * Contract for rewriting text with preprocessing rules and for formatting text.
 */
package com.huawei.hms.mlsdk.translate.processing;

public interface PreprocessRules {
    String applyPreRules(String text);

    String formatText(String text);
}
