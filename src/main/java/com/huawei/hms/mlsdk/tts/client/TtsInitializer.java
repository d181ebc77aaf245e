/*
 * Passes the module name, creator class and minimum APK version from a ModuleInfo to the
 * AbstractInitializer base. It also turns the binder of the loaded creator into a remote TTS
 * delegate. RemoteOnDeviceTts fetches that delegate through getDynamicDelegate for every call it
 * makes.
 */
package com.huawei.hms.mlsdk.tts.client;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.mlkit.tts.common.IRemoteTtsCreator;
import com.huawei.hms.mlsdk.dynamic.AbstractInitializer;

public class TtsInitializer extends AbstractInitializer {
    private String moduleName;

    private String creatorName;

    private int minApkVersion;

    public TtsInitializer(ModuleInfo moduleInfo) {
        moduleName = moduleInfo.getModuleName();
        creatorName = moduleInfo.getCreatorName();
        minApkVersion = moduleInfo.getMinApkVersion();
    }

    @Override
    public IInterface generateDynamicDelegateBridge(IBinder iBinder) throws RemoteException {
        SmartLog.i("TTS_SDK_RemoteTtsInitializer", "generateDynamicDelegateBridge|Enter!");
        // The creator binder only makes delegates; each call here asks it for a new one.
        IRemoteTtsCreator creatorObj = IRemoteTtsCreator.Stub.asInterface(iBinder);
        return creatorObj.newRemoteTtsDelegate();
    }

    @Override
    public String getCreatorClass() {

        return creatorName;
    }

    @Override
    public synchronized IInterface getDynamicDelegate() {
        SmartLog.i("TTS_SDK_RemoteTtsInitializer", "getDynamicDelegate|Enter!");
        return super.getDynamicDelegate();
    }

    @Override
    public int getMinApkVersion() {

        return minApkVersion;
    }

    @Override
    public String getModuleName() {
        return moduleName;
    }

    @Override
    public void release() {
        SmartLog.i("TTS_SDK_RemoteTtsInitializer", "release|Enter!");
    }
}
