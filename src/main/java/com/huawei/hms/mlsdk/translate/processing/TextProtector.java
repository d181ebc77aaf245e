/*
 * Contract for masking parts of a request's text and restoring them later.
 */
package com.huawei.hms.mlsdk.translate.processing;

public interface TextProtector {
    String protect(TranslationRequest request);

    String restore(TranslationRequest request, String text);
}
