/*
 * Holds one line of text, its token array and its current translated form, which starts equal to
 * the original. The token array is copied on set and get, but the Token objects inside are shared;
 * getTokens fails until setTokens has been called.
 */
package com.huawei.hms.mlsdk.translate.processing;

public class Sentence {
    private Token[] tokens;

    private String original;

    private String translated;

    public Sentence(String original) {
        this.original = original;
        translated = original;
    }

    public void setTranslated(String text) {
        this.translated = text;
    }

    public void setTokens(Token[] tokens) {
        this.tokens = tokens.clone();
    }

    public Token[] getTokens() {
        return tokens.clone();
    }

    public String getTranslated() {
        return translated;
    }

}
