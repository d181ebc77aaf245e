/*
 * Continues engine setup once the local model file lookup succeeds. It stores the file's canonical
 * path in the synthesis config and builds initialization options from that config and the
 * application bundle. It then creates a TTS client for the configured speaker and hands
 * initialization to a background InitTask. Whenever setup stops early, the reason is logged and
 * the engine is signalled, so a waiting synthesis request does not block.
 */
package com.huawei.hms.mlsdk.tts.engine.offline;

import android.os.Bundle;

import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.mlkit.tts.common.TtsOptionsParcel;
import com.huawei.hms.mlsdk.audio.AudioLog;
import com.huawei.hms.mlsdk.audio.MessageBuilder;
import com.huawei.hms.mlsdk.common.MLApplication;
import com.huawei.hms.mlsdk.tts.client.RemoteOnDeviceUtil;

import java.io.File;
import java.io.IOException;

/**
 * Engine initialization listener, which is used to initialize an engine based on model files.
 */
public class ModelFileListener implements OnSuccessListener<File> {
    public final SynthesisEngineOffline engine;

    public ModelFileListener(SynthesisEngineOffline engineOffline) {
        engine = engineOffline;
    }

    @Override
    public void onSuccess(File file) {
        String message = "file not found";
        // A null file skips setup and keeps the "file not found" message.
        if (file != null) {
            try {
                engine.getSynthesisConfig().setFilePath(file.getCanonicalPath());
                AudioLog.debug("SynthesisEngine", "filePath==" + engine.getSynthesisConfig().getFilePath());

                Bundle optionBundle = MLApplication.getInstance().toBundle();
                optionBundle.putString("com.huawei.hms.client.service.name:ml-computer-tts", "ml-computer-tts2.2.0.300");

                TtsOptionsParcel options =
                        new TtsOptionsParcel(optionBundle, engine.getSynthesisConfig().getPerson(),
                                engine.getSynthesisConfig().getLanguage(),
                                engine.getSynthesisConfig().getSpeed(), engine.getSynthesisConfig().getVolume(),
                                engine.getSynthesisConfig().getPitch(), "", engine.getSynthesisConfig().getFilePath());

                engine.setTtsClient(RemoteOnDeviceUtil.createTtsClient(engine.getSynthesisConfig().getPerson()));
                if (engine.getTtsClient() != null) {
                    Tasks.callInBackground(new InitTask(this, options))
                            .addOnSuccessListener(new InitSuccessListener(this))
                            .addOnFailureListener(new TaskFailureListener(this));
                    // Returning here leaves the signalling to InitSuccessListener or
                    // TaskFailureListener, which run after the background task ends.
                    return;
                }
                message = "tts client not created";
            } catch (IOException | RuntimeException e) {
                message = MessageBuilder.of("IOException: ").append(e.getMessage()).toString();
            }
        }
        AudioLog.debug("SynthesisEngine", message);
        engine.signalCondition();
    }
}
