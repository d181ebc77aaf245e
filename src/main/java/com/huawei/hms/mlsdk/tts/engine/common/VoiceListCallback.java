/*
 * Handles the final step of the offline model query chain. It validates the response as offline
 * data, merges its model URLs into the provider's shared set and stores the merged list when it
 * has changed. It then reports 0, or 1 on a network failure or an invalid response.
 */
package com.huawei.hms.mlsdk.tts.engine.common;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.huawei.hms.mlsdk.audio.AudioLog;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class VoiceListCallback implements Callback {

    public final SpeakerProvider inst;

    public final SpeakerProvider.InitCallback initCallback;

    public VoiceListCallback(SpeakerProvider inst, SpeakerProvider.InitCallback initCallback) {
        this.inst = inst;
        this.initCallback = initCallback;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        SpeakerProvider.reportFailure(inst, e, initCallback);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // The body can be read only once, so the text is kept in tempResult for validating,
        // parsing and logging.
        String tempResult = response.body().string();
        if (SpeakerProvider.isResponseValid(inst, "offline", tempResult)) {
            // parse data list
            SpeakerProvider.getModelUrls(inst).addAll(SpeakerProvider.parseModelUrls(inst, tempResult));

            Gson gson = new Gson();
            String newListInfo = gson.toJson(SpeakerProvider.getModelUrls(inst));
            String oldListInfo = SpeakerProvider.getOfflineSpeakerJson(inst);

            // The initialized flag is set only when the serialized set differs from the stored
            // one.
            boolean identical = TextUtils.equals(oldListInfo, newListInfo);
            if (!identical) {
                SpeakerProvider.setInitialized(inst, true);
                SpeakerProvider.saveOfflineSpeakerJson(inst, newListInfo);
            }
            // Voice list refresh is complete
            if (initCallback != null) {
                initCallback.onInit(0);
            }
        } else {
            AudioLog.e("SpeakerProvider", "Use default List; Voice list parse error.[" + tempResult + "]");
            if (initCallback != null) {
                initCallback.onInit(1);
            }
        }
    }
}
