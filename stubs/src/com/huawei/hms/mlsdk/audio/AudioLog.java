// Stand-in for Huawei ML Kit's log (HMS, not served here).
package com.huawei.hms.mlsdk.audio;

import android.util.Log;

public class AudioLog {
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
