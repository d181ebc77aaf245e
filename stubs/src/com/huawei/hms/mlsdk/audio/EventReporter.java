// Stand-in for Huawei ML Kit's usage reporter (HMS, not served here): nothing is reported.
package com.huawei.hms.mlsdk.audio;

import android.os.Bundle;

public class EventReporter {
    private static final EventReporter INSTANCE = new EventReporter();

    public static EventReporter getInstance() {
        return INSTANCE;
    }

    public void report(String id, int event, Bundle extra) {
    }

    public void clear(String id) {
    }
}
