package com.huawei.hms.mlsdk.tts.client;

import java.util.HashMap;
import java.util.Map;

/**
 * One TTS client per module name, shared process-wide; access it only through these synchronized
 * methods.
 */
public class ModuleClientRegistry {
    /**
     * client map
     */
    private static HashMap<String, RemoteOnDeviceTts> clientCache = new HashMap<String, RemoteOnDeviceTts>();

    /**
     * Obtains the on-device TTS client based on the module information.
     *
     * @param moduleInfo Indicates the apk information, including the apk name,
     *                   creator name, and minimum apk version.
     * @return Returns the TTS client instance.
     */
    public static synchronized RemoteOnDeviceTts getOrCreateClient(ModuleInfo moduleInfo) {
        if (moduleInfo == null || moduleInfo.getModuleName() == null || moduleInfo.getCreatorName() == null) {
            throw new IllegalArgumentException("module info is invalid");
        }
        // Keyed by module name alone: the same name with another creator or version returns the
        // cached client.
        if (clientCache.containsKey(moduleInfo.getModuleName())) {
            return clientCache.get(moduleInfo.getModuleName());
        }
        RemoteOnDeviceTts remoteOnDeviceTts = new RemoteOnDeviceTts(moduleInfo);
        clientCache.put(moduleInfo.getModuleName(), remoteOnDeviceTts);
        return remoteOnDeviceTts;
    }

    public static synchronized void destroyAll() {
        for (Map.Entry<String, RemoteOnDeviceTts> entry : clientCache.entrySet()) {
            RemoteOnDeviceTts remoteOnDeviceTtsTemp = entry.getValue();
            if (remoteOnDeviceTtsTemp != null) {
                remoteOnDeviceTtsTemp.destroy2();
            }
        }
        // Cleared so the next lookup builds a fresh client.
        clientCache.clear();
    }
}
