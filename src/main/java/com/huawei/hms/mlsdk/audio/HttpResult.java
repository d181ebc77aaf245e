/*
 * Holds the outcome of one HTTP post: an OkHttp Response when one was obtained, otherwise an error
 * code and message; setters return this for chaining.
 */
package com.huawei.hms.mlsdk.audio;

import okhttp3.Response;

public class HttpResult {
    /**
     * Stays null on failure; doSynthesis tests it before reading errorCode.
     */
    private Response response = null;
    private String errorMessage;
    private int errorCode;

    public HttpResult setErrorCode(int errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public HttpResult setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }

    public HttpResult setResponse(Response response) {
        this.response = response;
        return this;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Response getResponse() {
        return response;
    }

    public int getErrorCode() {
        return errorCode;
    }

}
