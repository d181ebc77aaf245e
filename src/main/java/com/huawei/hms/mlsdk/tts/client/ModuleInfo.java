/*
 * An immutable holder for the module name, creator class name and minimum APK version of one
 * loadable TTS module. TtsInitializer and ModuleClientRegistry read these values, and nothing
 * changes them after construction.
 */
package com.huawei.hms.mlsdk.tts.client;

import com.huawei.hms.mlsdk.tts.engine.annotation.KeepTTS;

/**
 * apk info
 *
 */
@KeepTTS
public class ModuleInfo {

    private String moduleName;

    private String creatorName;

    private int minApkVersion;

    public ModuleInfo(String moduleName, String creatorName, int apkVersion) {
        this.moduleName = moduleName;
        this.creatorName = creatorName;
        this.minApkVersion = apkVersion;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public int getMinApkVersion() {
        return minApkVersion;
    }

    public String getModuleName() {
        return moduleName;
    }

}
