/*
 * Describes the downloadable translation model for one language code and supplies the model name
 * and the config, download and file strategies that handle it. Each instance gets its own new
 * strategy objects, while equality and hashing rest on the language code alone.
 */
package com.huawei.hms.mlsdk.translate.local;

import com.huawei.hms.common.internal.Objects;
import com.huawei.hms.ml.common.utils.KeepOriginal;
import com.huawei.hms.mlsdk.model.download.MLRemoteModel;
import com.huawei.hms.mlsdk.model.download.strategy.ModelConfigManagerStrategy;
import com.huawei.hms.mlsdk.model.download.strategy.ModelDownloadStrategy;
import com.huawei.hms.mlsdk.model.download.strategy.ModelFileManagerStrategy;
import com.huawei.hms.mlsdk.translate.local.download.strategy.ConfigManager;
import com.huawei.hms.mlsdk.translate.local.download.strategy.DownloadManager;
import com.huawei.hms.mlsdk.translate.local.download.strategy.ModelFileManager;

import java.util.Locale;

public class MLLocalTranslatorModel extends MLRemoteModel {
    private ModelConfigManagerStrategy configStrategy;
    private ModelDownloadStrategy downloadStrategy;
    private ModelFileManagerStrategy fileStrategy;
    private String languageCode;

    private MLLocalTranslatorModel(String languageCode) {
        this.downloadStrategy = new DownloadManager();
        this.configStrategy = new ConfigManager();
        this.fileStrategy = new ModelFileManager();
        this.languageCode = languageCode;
    }

    @Override
    @KeepOriginal
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof MLLocalTranslatorModel)) {
            return false;
        }
        // The comparison is exact and case-sensitive on the raw code, so models built from "FR"
        // and "fr" are unequal, even though getModelName gives both "translate-en_fr".
        return Objects.equal(this.languageCode, ((MLLocalTranslatorModel) obj).getLanguageCode());
    }

    @Override
    @KeepOriginal
    public ModelConfigManagerStrategy getConfigStrategy() {
        return this.configStrategy;
    }

    @Override
    @KeepOriginal
    public ModelDownloadStrategy getDownloadStrategy() {
        return this.downloadStrategy;
    }

    @Override
    @KeepOriginal
    public ModelFileManagerStrategy getFileStrategy() {
        return this.fileStrategy;
    }

    @KeepOriginal
    public String getLanguageCode() {
        return this.languageCode;
    }

    @Override
    public String getModelName() {
        // A null or empty code gives "translate", and any casing of "zh-HK" gives
        // "translate-en_zh". Other codes are lower-cased, so "DE" gives "translate-en_de".
        if (this.languageCode == null || this.languageCode.isEmpty()) {
            return "translate";
        }
        if (this.languageCode.equalsIgnoreCase("zh-HK")) {
            return "translate-en_zh";
        }
        return "translate-en_" + this.languageCode.toLowerCase(Locale.ENGLISH);
    }

    @Override
    @KeepOriginal
    public int hashCode() {
        return Objects.hashCode(this.languageCode);
    }

    /**
     * Passes the code through unchanged; lower-casing happens only in getModelName.
     */
    public static class Factory {
        private String languageCode;

        @KeepOriginal
        public Factory(String languageCode) {
            this.languageCode = languageCode;
        }

        @KeepOriginal
        public MLLocalTranslatorModel create() {
            return new MLLocalTranslatorModel(this.languageCode);
        }
    }
}
