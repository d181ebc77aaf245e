/*
 * Carries an error code, an error message and an optional extension object to
 * MLTtsCallback.onError. Instances come only from the nested Builder, and nothing can change their
 * fields afterwards. MLTtsEngine.speak builds one with ERR_ILLEGAL_PARAMETER when the text is
 * empty, and the engine's error dispatch passes errors from the synthesis controller on to the
 * listener.
 */
package com.huawei.hms.mlsdk.tts;

/**
 * Mainly used with {@link MLTtsCallback#onError(String, MLTtsError)}
 */
public class MLTtsError {
    /**
     * Network connection failure.
     */
    public static final int ERR_NET_CONNECT_FAILED = 11302;
    /**
     * Audio player failure.
     */
    public static final int ERR_AUDIO_PLAYER_FAILED = 11305;
    /**
     * These codes have no comments of their own; among them, ERR_ILLEGAL_PARAMETER is the code
     * MLTtsEngine.speak reports for empty text.
     */
    public static final int ERR_ILLEGAL_PARAMETER = 11301;
    public static final int ERR_INSUFFICIENT_BALANCE = 11303;
    public static final int ERR_SPEECH_SYNTHESIS_FAILED = 11304;
    public static final int ERR_AUTHORIZE_FAILED = 11306;
    public static final int ERR_AUTHORIZE_TOKEN_INVALIDE = 11307;
    public static final int ERR_INTERNAL = 11398;
    public static final int ERR_UNKNOWN = 11399;
    private int errorId;
    private String errorMsg;
    private Object extension;

    /**
     * The constructor is private, so Builder.build is the only way to create an instance.
     */
    private MLTtsError(int errorId, String errorMsg, Object extension) {
        this.errorId = errorId;
        this.errorMsg = errorMsg;
        this.extension = extension;
    }

    /**
     * Get error ID.
     *
     * @return errorID.
     */
    public int getErrorId() {
        return errorId;
    }

    /**
     * Get error message.
     *
     * @return errorMsg.
     */
    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * Get error extension.
     *
     * @return extension.
     */
    public Object getExtension() {
        return extension;
    }


    /**
     * This string is what MLTtsEngine stores under "errMsg" when it reports an error event.
     */
    @Override
    public String toString() {
        return new StringBuilder()
            .append("MLTtsError{").append("errorId=").append(errorId).append(", ")
            .append("errorMsg='").append(errorMsg).append('\'')
            .append(", extension=").append(extension)
            .append('}').toString();
    }

    /**
     * Create {@link MLTtsError} instance.
     */
    public static class Builder {
        /**
         * Fields left unset keep Java defaults (errorId 0, message and extension null), and build
         * passes them through unchanged. Each call to build makes a new instance from the current
         * values, so one Builder can be reused.
         */
        private int errorId;
        private String errorMsg;
        private Object extension;

        public MLTtsError build() {
            return new MLTtsError(errorId, errorMsg, extension);
        }

        public Builder setErrorId(int errorId) {
            this.errorId = errorId;
            return this;
        }

        public Builder setErrorMsg(String errorMsg) {
            this.errorMsg = errorMsg;
            return this;
        }

        public Builder setExtension(Object extension) {
            this.extension = extension;
            return this;
        }
    }
}
