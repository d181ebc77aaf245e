/*
 * One fragment of a sentence with its original text and translation; the translation stays null
 * until setTranslated is called.
 */
package com.huawei.hms.mlsdk.translate.processing;

public class Token {
    private String translated;

    private String original;

    public Token(String original) {
        this.original = original;
    }

    public String getOriginal() {
        return original;
    }

    public void setTranslated(String text) {
        this.translated = text;
    }

    public String getTranslated() {
        return translated;
    }
}
