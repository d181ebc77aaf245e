// Stand-in for Huawei's ML Kit (HMS), which no registry here serves: holds the API key that the kit's services read.
package com.huawei.hms.mlsdk.common;

public class MLApplication {
    private static final MLApplication INSTANCE = new MLApplication();
    private String apiKey;

    public static MLApplication getInstance() {
        return INSTANCE;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }
}
