/*
 * A binder callback that the remote TTS delegate calls with synthesized PCM chunks. Each chunk and
 * its text range are written into the audio sink of the client that registered this adapter in
 * initialize2.
 */
package com.huawei.hms.mlsdk.tts.client;

import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.mlkit.tts.common.IRemoteTtsCallback;
import com.huawei.hms.mlkit.tts.common.TtsParcel;

public class RemoteCallbackAdapter extends IRemoteTtsCallback.Stub {
    public final RemoteOnDeviceTts client;

    public RemoteCallbackAdapter(RemoteOnDeviceTts client) {
        this.client = client;
    }

    @Override
    public void callbackFromAPK(TtsParcel ttsParcel) {
        byte[] pcm = ttsParcel.pcm;
        int rangeStart = ttsParcel.rangeStart;
        int rangeEnd = ttsParcel.rangeEnd;
        // The sink is read when each callback arrives, so it is whatever setOfflineEngine stored
        // last.
        RemoteOnDeviceTts.getOfflineEngine(this.client).write(pcm, rangeStart, rangeEnd);
        SmartLog.i("Tts_SDK_RemoteOnDeviceTts", "callback from apk :" + "rangeStart: " + rangeStart + "+ rangeStart: "
            + rangeEnd);
    }
}
