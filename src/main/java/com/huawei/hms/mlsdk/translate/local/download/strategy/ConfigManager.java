package com.huawei.hms.mlsdk.translate.local.download.strategy;

import com.google.gson.Gson;
import com.huawei.hms.ml.common.utils.KeepOriginal;
import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.mlsdk.model.download.MLRemoteModel;
import com.huawei.hms.mlsdk.model.download.impl.ModelResponse;
import com.huawei.hms.mlsdk.model.download.strategy.ModelConfigManagerStrategy;
import com.huawei.hms.mlsdk.translate.local.download.data.ModelDownloadResp;
import com.huawei.hms.mlsdk.translate.local.download.data.ModelUrlQueryResponse;
import com.huawei.hms.mlsdk.translate.processing.ModelLevelResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides strategies for config manager.
 *
 */
@KeepOriginal
public class ConfigManager extends ModelConfigManagerStrategy {
    /**
     * Log tag shared by every message from this class.
     */
    private static final String TAG = "ConfigManager";

    /**
     * Every model uses this one configuration file name; getConfigFileName returns it regardless
     * of the model.
     */
    private static final String CONFIG_SUFFIX = "translate";

    /**
     * Separator for stored keys and values. String.split treats it as a regex, where "-" is
     * literal.
     */
    private static final String CONFIG_MINUS = "-";

    /**
     * Determine whether the outer package model has been updated.
     *
     * @param mlRemoteModel the model
     * @param modelResponse response of model query
     * @param configItem model file information in local configuration file
     * @return boolean
     */
    @Override
    public boolean isModelVersionNeedUpdated(MLRemoteModel mlRemoteModel,
        ModelResponse modelResponse, Map<String, String> configItem) {
        // No local record at all counts as out of date, so a missing or empty config always asks
        // for an update.
        if (configItem == null || configItem.isEmpty()) {
            SmartLog.i(TAG, "isModelVersionNeedUpdated configItem invalid");
            return true;
        }

        Gson gson = new Gson();
        ModelUrlQueryResponse modelUrlQueryResponse
            = gson.fromJson(modelResponse.getResponseBody(), ModelUrlQueryResponse.class);
        // A response with no data entries also forces an update; only the first entry is ever
        // used.
        if (null == modelUrlQueryResponse.getData() || modelUrlQueryResponse.getData().isEmpty()) {
            SmartLog.e(TAG, "isModelVersionNeedUpdated getAddConfigItem failed");
            return true;
        }
        ModelDownloadResp modelDownloadResp = modelUrlQueryResponse.getData().get(0);

        // The stored value has the form "<name>-<version>", written by getAddConfigItem. For
        // example, "tr-en-1.2.3" yields "1.2.3".
        String currentVersion
            = getModelVersion(configItem.get(mlRemoteModel.getModelName()));
        // This is plain string equality, not an ordering, so any difference from the server
        // version triggers an update, including an older one.
        return !modelDownloadResp.getModelVersion().equals(currentVersion);
    }

    /**
     * Determine whether the content of the model has been updated.
     *
     * @param mlRemoteModel the model
     * @param configItem local configuration file information
     * @return boolean
     */
    @Override
    public boolean isModelFileNeedUpdate(MLRemoteModel mlRemoteModel, Map<String, String> configItem) {
        if (configItem == null || configItem.isEmpty()) {
            SmartLog.i(TAG, "isModelFileNeedUpdate configItem invalid");
            return true;
        }

        // Both hashes must be present and equal. A missing one counts as changed.
        String modelHash = configItem.get("currentHash");
        if (modelHash == null || modelHash.isEmpty()) {
            SmartLog.i(TAG, "isModelFileNeedUpdate currentHash invalid");
            return true;
        }
        String originHash = configItem.get(mlRemoteModel.getModelName() + CONFIG_MINUS
            + "hash");
        if (originHash == null || originHash.isEmpty()) {
            SmartLog.i(TAG, "isModelFileNeedUpdate originHash invalid");
            return true;
        }
        if (!originHash.equals(modelHash)) {
            return true;
        }

        String modelInfo
            = configItem.get(mlRemoteModel.getModelName());
        if (modelInfo == null || modelInfo.isEmpty()) {
            return true;
        }
        // The major version of the stored file must equal the level resolved for this model name.
        // For example, "tr-en-3.0.1" gives 3, and a resolved level other than 3 forces a new
        // download.
        if (getModelLevel(modelInfo) != ModelLevelResolver.resolveLevel(mlRemoteModel.getModelName())) {
            return true;
        }
        return false;
    }

    /**
     * Configuration file item for adding outer package model.
     *
     * @param mlRemoteModel model information
     * @param hash hash value of the file
     * @param modelResponse response of model query
     * @return Map<String, String>
     */
    @Override
    public Map<String, String> getAddConfigItem(MLRemoteModel mlRemoteModel,
        String hash, ModelResponse modelResponse) {
        Gson gson = new Gson();
        ModelUrlQueryResponse modelUrlQueryResponse
            = gson.fromJson(modelResponse.getResponseBody(), ModelUrlQueryResponse.class);
        if (null == modelUrlQueryResponse.getData() || modelUrlQueryResponse.getData().isEmpty()) {
            SmartLog.e(TAG, "getAddConfigItem failed");
            return Collections.emptyMap();
        }
        ModelDownloadResp modelDownloadResp = modelUrlQueryResponse.getData().get(0);

        // The two keys written here are exactly the ones getDeleteConfigItem removes, so keep the
        // two methods in sync.
        Map<String, String> map = new HashMap<>();
        map.put(mlRemoteModel.getModelName() + CONFIG_MINUS + "hash", hash);
        map.put(mlRemoteModel.getModelName(), modelDownloadResp.getModelName() + CONFIG_MINUS
            + modelDownloadResp.getModelVersion());
        return map;
    }

    /**
     * The item to be deleted in the configuration file of the external package model.
     *
     * @param mlRemoteModel model information
     * @return List<String>
     */
    @Override
    public List<String> getDeleteConfigItem(MLRemoteModel mlRemoteModel) {
        // These are the same keys that getAddConfigItem writes: the model name and "<name>-hash".
        List<String> result = new ArrayList<>();
        String modelName = mlRemoteModel.getModelName();
        result.add(modelName);
        result.add(modelName + CONFIG_MINUS + "hash");
        return result;
    }

    /**
     *  Obtain the hash value of the output package model file in the configuration file.
     *
     * @param mlRemoteModel model information
     * @param modelResponse response of model query
     * @return String
     */
    @Override
    public String getOriginHash(MLRemoteModel mlRemoteModel, ModelResponse modelResponse) {
        Gson gson = new Gson();
        ModelUrlQueryResponse modelUrlQueryResponse
            = gson.fromJson(modelResponse.getResponseBody(), ModelUrlQueryResponse.class);
        if (null == modelUrlQueryResponse.getData() || modelUrlQueryResponse.getData().isEmpty()) {
            SmartLog.e(TAG, "getOriginHash failed");
            // An empty string is returned when the response holds no data entries.
            return "";
        }
        ModelDownloadResp modelDownloadResp = modelUrlQueryResponse.getData().get(0);
        return modelDownloadResp.getContentSha256();
    }

    /**
     * Obtain the name of the configuration file for the outer package model.
     *
     * @param mlRemoteModel model information
     * @return String
     */
    @Override
    public String getConfigFileName(MLRemoteModel mlRemoteModel) {
        return CONFIG_SUFFIX;
    }

    /**
     * Returns the third "-"-separated field. Any other field count, or a null value, gives "",
     * which differs from any non-empty server version.
     */
    private String getModelVersion(String name) {
        if (name == null) {
            return "";
        }
        String[] params = name.split(CONFIG_MINUS);
        if (params.length != 3) {
            return "";
        }
        return params[2];
    }

    /**
     * Returns the first dot field of the version as an int, e.g. "tr-en-3.0.1" gives 3. The value
     * must have exactly three "-" fields and at least three dot fields; otherwise it returns -1.
     */
    private int getModelLevel(String name) {
        String[] params = name.split(CONFIG_MINUS);
        if (params.length != 3) {
            return -1;
        }
        String[] versionParams = params[2].split("\\.");
        if (versionParams.length < 3) {
            return -1;
        }
        SmartLog.i(TAG, "getLocalModelVersion: " + versionParams[0]);
        return Integer.parseInt(versionParams[0]);
    }
}
