/*
 * Carries a warning code, a message and an optional extension object to MLTtsCallback.onWarn,
 * which MLTtsEngine calls from its warning dispatch after logging the warning through toString.
 * Instances come only from the nested Builder, and nothing can change their fields afterwards.
 */
package com.huawei.hms.mlsdk.tts;

/**
 * The warning message class for TTS.
 */
public class MLTtsWarn {
    /**
     * Insufficient network bandwidth.
     */
    public static final int WARN_INSUFFICIENT_BANDWIDTH = 113001;
    private int warnId;
    private String warnMsg;
    private Object extension;

    /**
     * The constructor is private, so Builder.build is the only way to create an instance.
     */
    private MLTtsWarn(int warnId, String warnMsg, Object extension) {
        this.warnId = warnId;
        this.warnMsg = warnMsg;
        this.extension = extension;
    }

    /**
     * Getter method.
     * @return extension.
     */
    public Object getExtension() {
        return extension;
    }

    /**
     * Getter method.
     * @return warnId.
     */
    public int getWarnId() {
        return warnId;
    }

    /**
     * Getter method.
     * @return warnMsg.
     */
    public String getWarnMsg() {
        return warnMsg;
    }

    /**
     * MLTtsEngine embeds this string in its warning log line before it forwards the warning.
     */
    @Override
    public String toString() {
        return new StringBuilder()
            .append("MLTtsWarn{").append("warnId=").append(warnId).append(", ")
            .append("warnMsg='").append(warnMsg).append('\'')
            .append(", extension=").append(extension)
            .append('}').toString();
    }

    public static class Builder {
        /**
         * Fields left unset keep Java defaults (warnId 0, message and extension null). Each build
         * call makes a new instance from the current values.
         */
        private int warnId;
        private String warnMsg;
        private Object extension;

        public MLTtsWarn build() {
            return new MLTtsWarn(warnId, warnMsg, extension);
        }

        /**
         * Setter method.
         */
        public Builder setExtension(Object extension) {
            this.extension = extension;
            return this;
        }

        /**
         * Setter method.
         */
        public Builder setWarnId(int warnId) {
            this.warnId = warnId;
            return this;
        }

        /**
         * Setter method.
         */
        public Builder setWarnMsg(String warnMsg) {
            this.warnMsg = warnMsg;
            return this;
        }
    }
}
