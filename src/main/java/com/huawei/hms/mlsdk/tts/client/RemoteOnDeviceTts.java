/*
 * Wraps a remote TTS delegate that is loaded through TtsInitializer. initialize2 prepares the
 * delegate and initializes it with the options and a wrapped remote context. It then registers a
 * RemoteCallbackAdapter so that returned PCM reaches the AudioSink set by setOfflineEngine. The
 * initialized flag is shared state: initialize2 sets it on success, destroy2 clears it, and
 * startSynthesis2 does nothing without it. The other calls only need a delegate; they forward
 * their parcel, then log and swallow any exception.
 */
package com.huawei.hms.mlsdk.tts.client;

import android.content.Context;
import android.os.IInterface;

import com.huawei.hms.feature.dynamic.IObjectWrapper;
import com.huawei.hms.feature.dynamic.ObjectWrapper;
import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.mlkit.tts.common.IRemoteTtsCallback;
import com.huawei.hms.mlkit.tts.common.IRemoteTtsDelegate;
import com.huawei.hms.mlkit.tts.common.TtsCancelParcel;
import com.huawei.hms.mlkit.tts.common.TtsOptionsParcel;
import com.huawei.hms.mlkit.tts.common.TtsTextParcel;
import com.huawei.hms.mlsdk.audio.MessageBuilder;
import com.huawei.hms.mlsdk.common.MLApplication;
import com.huawei.hms.mlsdk.internal.client.adapter.AvailableAdapterManager;
import com.huawei.hms.mlsdk.tts.engine.offline.AudioSink;

public class RemoteOnDeviceTts {
    private AudioSink offlineEngine;

    /**
     * Shared by every instance; it supplies the app context that initialize2 passes to
     * prepareDelegate.
     */
    private static MLApplication application = MLApplication.getInstance();

    private TtsInitializer initializer;

    /**
     * Set only after the remote initialize returns 0, so repeat calls to initialize2 return at
     * once and synthesis is allowed.
     */
    private boolean initialized = false;

    public RemoteOnDeviceTts(ModuleInfo moduleInfo) {
        initializer = new TtsInitializer(moduleInfo);
    }

    public static AudioSink getOfflineEngine(RemoteOnDeviceTts client) {
        return client.offlineEngine;
    }

    /**
     * Returns 0 at once if already initialized, or 0 after a successful remote initialize. It
     * returns -1 for a missing delegate, a delegate of another type, a non-zero code or an
     * exception.
     */
    public int initialize2(TtsOptionsParcel ttsOptionsParcel) {
        if (initialized) {
            return 0;
        }
        // Loads the delegate and may trigger a component download before the delegate is asked for
        // below.
        prepareDelegate(application.getAppContext());
        SmartLog.i("Tts_SDK_RemoteOnDeviceTts", "initialize|[2.2.0.300]");
        IInterface obj = initializer.getDynamicDelegate();
        if (obj != null) {
            try {
                Context remoteContext = initializer.getDynamicContext();
                IObjectWrapper wrapper = ObjectWrapper.wrap(remoteContext);
                // Stays -1 when the delegate is not an IRemoteTtsDelegate, which sends control to
                // the failure branch.
                int code = -1;
                if (obj instanceof IRemoteTtsDelegate) {
                    IRemoteTtsDelegate tts = (IRemoteTtsDelegate) obj;
                    code = tts.initialize(wrapper, ttsOptionsParcel);
                }
                if (code == 0) {
                    initialized = true;
                    IRemoteTtsDelegate tts = (IRemoteTtsDelegate) obj;
                    // Each successful initialization registers one adapter, which routes PCM back
                    // to this client's sink.
                    IRemoteTtsCallback callback = new RemoteCallbackAdapter(this);
                    tts.addCallback(callback);
                    SmartLog.i("Tts_SDK_RemoteOnDeviceTts", "initialize|success!");
                } else {
                    SmartLog.e("Tts_SDK_RemoteOnDeviceTts", "initialize|failure " + code);
                    return -1;
                }
                return code;
            } catch (Exception ex) {
                SmartLog.e("Tts_SDK_RemoteOnDeviceTts", "initialize|has exception: " + ex);
            }
        } else {
            SmartLog.e("Tts_SDK_RemoteOnDeviceTts", "initialize|delegate is null!");
        }
        return -1;
    }

    /**
     * The flag is cleared first, so even when the delegate is missing or destroy throws, a later
     * initialize2 runs in full again.
     */
    public synchronized void destroy2() {
        initialized = false;
        SmartLog.i("Tts_SDK_RemoteOnDeviceTts", "destroy|Enter!");
        IInterface obj = initializer.getDynamicDelegate();
        if (obj == null) {
            SmartLog.e("Tts_SDK_RemoteOnDeviceTts", "destroy|delegate is null, return!");
            return;
        }
        try {
            if (obj instanceof IRemoteTtsDelegate) {
                IRemoteTtsDelegate tts = (IRemoteTtsDelegate) obj;
                tts.destroy();
            }
        } catch (Exception e) {
            SmartLog.e("Tts_SDK_RemoteOnDeviceTts", "destroy|has exception: " + e);
        }
    }

    /**
     * Both steps run under this client's lock. The initializer is handed over as the adapter whose
     * components may need downloading.
     */
    public synchronized void prepareDelegate(Context context) {
        initializer.initial(context);
        // Check the runtime environment and download related components.
        AvailableAdapterManager.getInstance().notifyDownloadIfNeeded(context, initializer);
    }

    public synchronized void startSynthesis2(Context context, TtsTextParcel ttsTextParcel) {
        // Availability is checked before the initialized flag, so nothing is sent while the
        // component is absent.
        if (!AvailableAdapterManager.getInstance().isAvailable(context, initializer)) {
            SmartLog.e("Tts_SDK_RemoteOnDeviceTts", "detectFromRemote|APK is not available, return!");
            return;
        }
        if (!initialized) {
            SmartLog.e("Tts_SDK_RemoteOnDeviceTts","has not initialized");
            return;
        }
        IInterface obj = initializer.getDynamicDelegate();
        if (obj == null) {
            SmartLog.e("Tts_SDK_RemoteOnDeviceTts", "detectFromRemote|delegate is null, return!");
            return;
        }
        try {
            if (obj instanceof IRemoteTtsDelegate) {
                IRemoteTtsDelegate tts = (IRemoteTtsDelegate) obj;
                tts.startSynthesis(ttsTextParcel);
            }
        } catch (Exception e) {
            SmartLog.e("Tts_SDK_RemoteOnDeviceTts", "startSynthesis|has exception: " + e);
        }
    }

    /**
     * Unlike startSynthesis2, this checks neither availability nor the initialized flag; it only
     * needs a delegate.
     */
    public void stopSynthesis2(TtsCancelParcel ttsCancelParcel) {
        SmartLog.i("Tts_SDK_RemoteOnDeviceTts", "stopSynthesis|Enter!");
        IInterface obj = initializer.getDynamicDelegate();
        if (obj == null) {
            SmartLog.e("Tts_SDK_RemoteOnDeviceTts", "stopSynthesis|delegate is null, return!");
            return;
        }
        try {
            if (obj instanceof IRemoteTtsDelegate) {
                IRemoteTtsDelegate tts = (IRemoteTtsDelegate) obj;
                tts.stopSynthesis(ttsCancelParcel);
            }
        } catch (Exception e) {
            SmartLog.e("Tts_SDK_RemoteOnDeviceTts", "stopSynthesis|has exception: " + e);
        }
    }

    /**
     * RemoteCallbackAdapter writes every PCM chunk to the sink stored here.
     */
    public void setOfflineEngine(AudioSink offlineEngine) {
        this.offlineEngine = offlineEngine;
    }

    /**
     * Returns -1 with no delegate and the remote level on success. It returns the default 1 when
     * the delegate has another type or the call throws.
     */
    public int getModelLevel2() {
        int ret = 1;
        IInterface obj = initializer.getDynamicDelegate();
        if (obj == null) {
            SmartLog.e("Tts_SDK_RemoteOnDeviceTts", "getModelLevel|delegate is null, return!");
            return -1;
        }
        try {
            if (obj instanceof IRemoteTtsDelegate) {
                IRemoteTtsDelegate tts = (IRemoteTtsDelegate) obj;
                ret = tts.getModelLevel();
            }
        } catch (Exception e) {
            SmartLog.e("Tts_SDK_RemoteOnDeviceTts", MessageBuilder.begin("destroy Exception e: ").append(e.getMessage()).toString());
        }
        return ret;
    }

    /**
     * Sends new options to the delegate without touching the initialized flag.
     */
    public void updateConfig2(TtsOptionsParcel ttsOptionsParcel) {
        SmartLog.i("Tts_SDK_RemoteOnDeviceTts", "updateConfig|Enter!");
        IInterface obj = initializer.getDynamicDelegate();
        if (obj == null) {
            SmartLog.e("Tts_SDK_RemoteOnDeviceTts", "updateConfig|delegate is null, return!");
            return;
        }
        try {
            if (obj instanceof IRemoteTtsDelegate) {
                IRemoteTtsDelegate tts = (IRemoteTtsDelegate) obj;
                tts.updateConfig(ttsOptionsParcel);
            }
        } catch (Exception e) {
            SmartLog.e("Tts_SDK_RemoteOnDeviceTts", "updateConfig|has exception: " + e);
        }
    }
}
