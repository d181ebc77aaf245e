/*
 * Reads the bundled tts_sdk_model_config.json asset into ModuleInfoBean entries and checks them
 * against the app's manifest meta-data to see which model frameworks are declared. From this it
 * lists model names and lists speakers by accuracy level. createTtsClient picks a module for a
 * speaker, builds the creator class and module names from its framework, and returns the client
 * held by ModuleClientRegistry. Each query reloads and reparses the asset; nothing is cached here.
 */
package com.huawei.hms.mlsdk.tts.client;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.mlsdk.audio.AudioLog;
import com.huawei.hms.mlsdk.audio.MessageBuilder;
import com.huawei.hms.mlsdk.common.MLApplication;
import com.huawei.hms.mlsdk.tts.model.LanguageInfo;
import com.huawei.hms.mlsdk.tts.model.ModuleInfoBean;
import com.huawei.hms.mlsdk.tts.model.SpeakerInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteOnDeviceUtil {
    /**
     * Returns an empty string when the meta-data bundle or key is missing or the package lookup
     * fails, so callers test the result with TextUtils.isEmpty.
     */
    public static String readMetaDataString(Context context, String metaKey) {
        String value = "";
        try {
            Bundle metaData = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                value = metaData.getString(metaKey, "");
            } else {
                AudioLog.w("RemoteOnDeviceUtil", "appInfo is null or appInfo metaData is null");
            }
        } catch (PackageManager.NameNotFoundException e) {
            AudioLog.e("RemoteOnDeviceUtil",
                MessageBuilder.begin("PackageManager.NameNotFoundException = ").append(e.getMessage()).toString());
        }
        return value;
    }

    public static List<ModuleInfoBean> loadModuleInfoList() {
        String jsonPath = "tts_sdk_model_config.json";
        StringBuilder builder = new StringBuilder();
        Context appContext = MLApplication.getInstance().getAppContext();
        InputStreamReader streamReader = null;
        BufferedReader reader = null;
        try {
            // Line breaks are dropped when lines are appended; JSON treats them only as whitespace
            // between tokens.
            streamReader = new InputStreamReader(appContext.getAssets().open(jsonPath), StandardCharsets.UTF_8);
            reader = new BufferedReader(streamReader);
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException e) {
            // After a read error, parsing goes on with whatever text was gathered. An empty string
            // fails in JSONObject and gives the empty list.
            SmartLog.e("FileUtils", "file read failed:" + e.getMessage());
        } finally {
            if (streamReader != null) {
                try {
                    streamReader.close();
                } catch (IOException e) {
                    MessageBuilder.logException(e, MessageBuilder.begin("readFile close stream failed: "), "FileUtils");
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    MessageBuilder.logException(e, MessageBuilder.begin("readFile close stream failed: "), "FileUtils");
                }
            }
        }
        SmartLog.d("FileUtils", builder.toString());
        String jsonString = builder.toString().trim();
        // The default result when the text is not a JSON object or lacks the modelModules array.
        List<ModuleInfoBean> moduleList = new ArrayList<>();
        try {
            JSONObject dict = new JSONObject(jsonString);
            JSONArray modules = dict.getJSONArray("modelModules");
            // Gson maps each element of the array to a ModuleInfoBean through the token's captured
            // list type.
            moduleList = new Gson().fromJson(modules.toString(), new ModuleInfoBeanListToken().getType());
        } catch (JSONException e) {
            AudioLog.e("RemoteOnDeviceUtil", e.getMessage());
        }
        return moduleList;
    }

    /**
     * Walks the declared frameworks in config order, then the modules, languages and speakers. It
     * keeps speakers whose accuracy level equals the argument exactly. A framework that appears in
     * two modules adds speakers from both.
     */
    public static synchronized List<SpeakerInfo> getSpeakersByAccuracy(String accuracyLevel) {
        List<SpeakerInfo> speakerInfoList = new ArrayList<>();
        List<String> frameworkList = getAvailableFrameworks();
        List<ModuleInfoBean> moduleInfoBeanList = loadModuleInfoList();
        for (String framework : frameworkList) {
            for (ModuleInfoBean moduleInfoBean : moduleInfoBeanList) {
                if (framework.equals(moduleInfoBean.getFramework())) {
                    List<LanguageInfo> languages = moduleInfoBean.getLanguages();
                    if (languages != null && languages.size() > 0) {
                        for (LanguageInfo languageInfo : languages) {
                            List<SpeakerInfo> speakers = languageInfo.getSpeakers();
                            for (SpeakerInfo speakerInfo : speakers) {
                                if (speakerInfo.getModelAccuracyLevel().equals(accuracyLevel)) {
                                    speakerInfoList.add(speakerInfo);
                                }
                            }
                        }
                    }
                }
            }
        }
        return speakerInfoList;
    }

    /**
     * Flattens all modules into their speakers' model names in config order. Modules or languages
     * with null or empty lists are skipped, and duplicates are kept.
     */
    private static List<String> collectModelNames(List<ModuleInfoBean> modelInfoBeans) {
        List<String> speakerList = new ArrayList<>();
        for (ModuleInfoBean moduleInfoBean : modelInfoBeans) {
            List<LanguageInfo> languageInfoList = moduleInfoBean.getLanguages();
            if (languageInfoList != null && languageInfoList.size() > 0) {
                for (LanguageInfo languageInfo : languageInfoList) {
                    List<SpeakerInfo> speakerInfoList = languageInfo.getSpeakers();
                    if (speakerInfoList != null && speakerInfoList.size() > 0) {
                        for (SpeakerInfo speakerInfo : speakerInfoList) {
                            speakerList.add(speakerInfo.getModelName());
                        }
                    }
                }
            }
        }
        return speakerList;
    }

    /**
     * Returns null when no module's framework text occurs inside the speaker name.
     */
    public static synchronized RemoteOnDeviceTts createTtsClient(String speaker) {
        String creatorClassName;
        String moduleName;
        Context appContext = MLApplication.getInstance().getAppContext();
        List<ModuleInfoBean> moduleList = loadModuleInfoList();
        ModuleInfoBean hits = null;
        // Names come from the whole config, declared or not, so this only tells whether the
        // speaker is known at all.
        List<String> speakerList = collectModelNames(moduleList);
        AudioLog.i("RemoteOnDeviceUtil", "support speakers list==" + new Gson().toJson(speakerList));
        // A speaker that is not in the config skips the declared-APK search and goes straight to
        // the fallback.
        if (speakerList.contains(speaker)) {
            for (ModuleInfoBean moduleInfoBean : moduleList) {
                // Matching is by substring: a speaker name that contains the framework text
                // selects that module.
                if (speaker.contains(moduleInfoBean.getFramework())) {
                    // The key is the fixed prefix joined with the framework; a non-empty value
                    // means the app declares that model APK.
                    String apkInfo = readMetaDataString(appContext, "com.huawei.hms.client.service.name:"
                        .concat("ml-computer-voice-tts-model-").concat(moduleInfoBean.getFramework()));
                    if (!TextUtils.isEmpty(apkInfo)) {
                        hits = moduleInfoBean;
                        break;
                    }
                }
            }
        }
        // No declared model apk matched: take the first module whose framework the speaker name contains.
        if (hits == null) {
            // The asset is parsed again here instead of reusing moduleList.
            for (ModuleInfoBean moduleInfoBean : loadModuleInfoList()) {
                if (speaker.contains(moduleInfoBean.getFramework())) {
                    hits = moduleInfoBean;
                    break;
                }
            }
        }
        // An empty framework matches every speaker in the loops above, but it is refused here and
        // the method returns null.
        if (hits != null && !TextUtils.isEmpty(hits.getFramework())) {
            // Example: framework "xyz" gives creator com.huawei.hms.mlkit.tts.xyz.TtsCreator and
            // module huawei_module_mlkit_tts_xyz.
            creatorClassName = "com.huawei.hms.mlkit.tts."
                .concat(hits.getFramework()).concat(".TtsCreator");
            AudioLog.i("RemoteOnDeviceUtil", "creatorClassName==" + creatorClassName);
            moduleName = "huawei_module_mlkit_tts_".concat(hits.getFramework());
            AudioLog.i("RemoteOnDeviceUtil", "moduleName==" + moduleName);
            AudioLog.i("RemoteOnDeviceUtil", "minApkVersion==10002300");
            // The registry keys clients by module name, so every speaker of one framework gets the
            // same client.
            return ModuleClientRegistry.getOrCreateClient(new ModuleInfo(moduleName, creatorClassName, 10002300));
        }
        return null;
    }

    /**
     * Lists names from the whole config, whether or not the framework APK is declared.
     */
    public static List<String> getModelNames() {
        return collectModelNames(loadModuleInfoList());
    }

    /**
     * Keeps config order, and a framework listed by two declared modules appears twice.
     */
    public static List<String> getAvailableFrameworks() {
        List<String> frameworkList = new ArrayList<>();
        Context appContext = MLApplication.getInstance().getAppContext();
        List<ModuleInfoBean> moduleList = loadModuleInfoList();
        if (moduleList != null && moduleList.size() > 0) {
            for (ModuleInfoBean moduleInfoBean : moduleList) {
                String apkInfo = readMetaDataString(appContext, "com.huawei.hms.client.service.name:"
                    .concat("ml-computer-voice-tts-model-").concat(moduleInfoBean.getFramework()));
                if (!TextUtils.isEmpty(apkInfo)) {
                    frameworkList.add(moduleInfoBean.getFramework());
                    AudioLog.w("RemoteOnDeviceUtil",
                        "Invoke the algorithm APK of the " + moduleInfoBean.getFramework());
                }
            }
        }
        return frameworkList;
    }
}
