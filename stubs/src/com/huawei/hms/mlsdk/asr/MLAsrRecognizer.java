// Stand-in for Huawei ML Kit's speech recognizer (HMS, not served here): Huawei's cloud can't be
// reached, so recognizing reports the error the kit gives without a connection.
package com.huawei.hms.mlsdk.asr;

import android.content.Context;
import android.content.Intent;

public class MLAsrRecognizer {
    public static final int ERR_NO_NETWORK = 11202;
    private MLAsrListener listener;

    public static MLAsrRecognizer createAsrRecognizer(Context context) {
        return new MLAsrRecognizer();
    }

    public void setAsrListener(MLAsrListener listener) {
        this.listener = listener;
    }

    public void startRecognizing(Intent intent) {
        if (listener != null) listener.onError(ERR_NO_NETWORK, "HMS speech recognition not available");
    }

    public void destroy() {
        listener = null;
    }
}
