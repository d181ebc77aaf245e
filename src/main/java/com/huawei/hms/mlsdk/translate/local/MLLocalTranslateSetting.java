/*
 * Immutable source/target language pair built through Factory; equality and hash use both codes,
 * so two settings with the same pair act as the same map key.
 */
package com.huawei.hms.mlsdk.translate.local;

import com.huawei.hms.common.internal.Objects;
import com.huawei.hms.ml.common.utils.KeepOriginal;

import java.util.Locale;

public class MLLocalTranslateSetting {
    private String sourceLangCode;
    private String targetLangCode;

    private MLLocalTranslateSetting(String sourceLangCode, String targetLangCode) {
        this.sourceLangCode = sourceLangCode;
        this.targetLangCode = targetLangCode;
    }

    @Override
    @KeepOriginal
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof MLLocalTranslateSetting)) {
            return false;
        }
        MLLocalTranslateSetting other = (MLLocalTranslateSetting) obj;
        if (!Objects.equal(this.sourceLangCode, other.getSourceLangCode()) || !Objects.equal(this.targetLangCode, other.getTargetLangCode())) {
            return false;
        }
        return true;
    }

    @KeepOriginal
    public String getSourceLangCode() {
        return this.sourceLangCode;
    }

    @KeepOriginal
    public String getTargetLangCode() {
        return this.targetLangCode;
    }

    @Override
    @KeepOriginal
    public int hashCode() {
        return Objects.hashCode(this.sourceLangCode, this.targetLangCode);
    }

    /**
     * Codes left unset stay null in the created setting, and create can be called again to make
     * further independent settings.
     */
    public static class Factory {
        private String sourceLangCode;
        private String targetLangCode;

        @KeepOriginal
        public MLLocalTranslateSetting create() {
            return new MLLocalTranslateSetting(this.sourceLangCode, this.targetLangCode);
        }

        @KeepOriginal
        public Factory setSourceLangCode(String langCode) {
            // Codes are stored lower-cased with English rules, so "FR" and "fr" give equal
            // settings; any casing of "zh-HK" is kept as exactly "zh-HK". A null code throws
            // NullPointerException here.
            this.sourceLangCode = langCode.toLowerCase(Locale.ENGLISH);
            if ("zh-HK".equalsIgnoreCase(langCode)) {
                this.sourceLangCode = "zh-HK";
            }
            return this;
        }

        @KeepOriginal
        public Factory setTargetLangCode(String langCode) {
            // Same normalisation as the source code.
            this.targetLangCode = langCode.toLowerCase(Locale.ENGLISH);
            if ("zh-HK".equalsIgnoreCase(langCode)) {
                this.targetLangCode = "zh-HK";
            }
            return this;
        }
    }
}
