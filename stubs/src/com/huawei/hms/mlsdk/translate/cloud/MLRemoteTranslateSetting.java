// Stand-in for Huawei ML Kit's cloud translation setting (HMS, not served here).
package com.huawei.hms.mlsdk.translate.cloud;

public class MLRemoteTranslateSetting {
    public final String sourceLangCode;
    public final String targetLangCode;

    MLRemoteTranslateSetting(String sourceLangCode, String targetLangCode) {
        this.sourceLangCode = sourceLangCode;
        this.targetLangCode = targetLangCode;
    }

    public static class Factory {
        private String source;
        private String target;

        public Factory setSourceLangCode(String code) {
            source = code;
            return this;
        }

        public Factory setTargetLangCode(String code) {
            target = code;
            return this;
        }

        public MLRemoteTranslateSetting create() {
            return new MLRemoteTranslateSetting(source, target);
        }
    }
}
