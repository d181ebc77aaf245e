/*
 * Contract for cutting text into segments and joining tokens back.
 */
package com.huawei.hms.mlsdk.translate.processing;

public interface Tokenizer {

    public String join(String[] tokens);
    public String[] split(String s);

}
