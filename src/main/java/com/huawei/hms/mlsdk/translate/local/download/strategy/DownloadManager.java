package com.huawei.hms.mlsdk.translate.local.download.strategy;

import com.google.gson.Gson;
import com.huawei.hms.ml.common.utils.KeepOriginal;
import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.mlsdk.common.MLException;
import com.huawei.hms.mlsdk.model.download.MLRemoteModel;
import com.huawei.hms.mlsdk.model.download.impl.ModelResponse;
import com.huawei.hms.mlsdk.model.download.strategy.ModelDownloadStrategy;
import com.huawei.hms.mlsdk.translate.local.download.data.ModelDownloadResp;
import com.huawei.hms.mlsdk.translate.local.download.data.ModelQueryRequest;
import com.huawei.hms.mlsdk.translate.local.download.data.ModelUrlQueryResponse;
import com.huawei.hms.mlsdk.translate.processing.CpuTypeDetector;
import com.huawei.hms.mlsdk.translate.processing.ModelLevelResolver;

/**
 * Provides download strategies for model file.
 */
@KeepOriginal
public class DownloadManager extends ModelDownloadStrategy{
    private static final String TAG = "DownloadManager";

    /**
     * This is a path only and is returned unchanged by getRequestUrl.
     */
    private static final String MODEL_URL_QUERY_URL = "/v1/translation/resources/queryTranslateModel";

    /**
     * Obtain the request url of model query.
     *
     * @return the path of request url
     */
    @Override
    public String getRequestUrl() {
        return MODEL_URL_QUERY_URL;
    }

    /**
     * Obtain request body for model query.
     *
     * @param mlRemoteModel Information about model files
     * @return request body for model query
     */
    @Override
    public String getRequestBody(MLRemoteModel mlRemoteModel) {
        String modelName = mlRemoteModel.getModelName();
        String cpuType = CpuTypeDetector.getPhoneType();
        // This uses the same ModelLevelResolver as ConfigManager.isModelFileNeedUpdate. Otherwise
        // a freshly downloaded file would fail the level check.
        int modelLevel = ModelLevelResolver.resolveLevel(modelName);
        SmartLog.i(TAG, "modelName:" + modelName + " phoneType:" + cpuType + " modelLevel:" + modelLevel);
        ModelQueryRequest modelQueryRequest = new ModelQueryRequest(modelName, cpuType, modelLevel, true);
        Gson gson = new Gson();
        return gson.toJson(modelQueryRequest);
    }

    /**
     * Processing fails for model query.
     *
     * @param modelResponse response of model query
     * @throws MLException MLException
     */
    @Override
    public void handleRequestFail(ModelResponse modelResponse) throws MLException {
        Gson gson = new Gson();
        ModelUrlQueryResponse modelUrlQueryResponse
            = gson.fromJson(modelResponse.getResponseBody(), ModelUrlQueryResponse.class);
        // Putting the constant first tolerates a null retCode. Only this code maps to MLException
        // code 19; every other failure throws code 2.
        if ("001001".equals(modelUrlQueryResponse.getRetCode())) {
            SmartLog.e(TAG, "Token is invalid or expired");
            throw new MLException("Token is invalid or expired", 19);
        }
        throw new MLException("Download model failed", 2);
    }

    /**
     * Parse the model download address returned by the service request.
     *
     * @param modelResponse model query response
     * @return String model download address
     */
    @Override
    public String getDownloadUrl(ModelResponse modelResponse) {
        // This logs the entire response body.
        SmartLog.i(TAG, "getDownloadUrl: " + modelResponse.getResponseBody());
        Gson gson = new Gson();
        ModelUrlQueryResponse modelUrlQueryResponse
            = gson.fromJson(modelResponse.getResponseBody(), ModelUrlQueryResponse.class);
        SmartLog.i(TAG, "Query response: " + modelUrlQueryResponse.toString());

        // An empty string is returned when the response holds no data entries.
        if (null == modelUrlQueryResponse.getData() || modelUrlQueryResponse.getData().isEmpty()) {
            SmartLog.e(TAG, "getDownloadUrl failed");
            return "";
        }
        ModelDownloadResp modelDownloadResp = modelUrlQueryResponse.getData().get(0);
        SmartLog.i(TAG, "Resp: " + modelDownloadResp.toString());
        return modelDownloadResp.getDownloadInfo();
    }

    /**
     * Generate modelHaField for model download.
     *
     * @param modelResponse response of model query
     * @return String
     */
    @Override
    public String getHaField(ModelResponse modelResponse) {
        Gson gson = new Gson();
        ModelUrlQueryResponse modelUrlQueryResponse
            = gson.fromJson(modelResponse.getResponseBody(), ModelUrlQueryResponse.class);

        if (null == modelUrlQueryResponse.getData() || modelUrlQueryResponse.getData().isEmpty()) {
            SmartLog.e(TAG, "getHaField failed");
            return "";
        }
        ModelDownloadResp modelDownloadResp = modelUrlQueryResponse.getData().get(0);
        // Yields "MLKitTranslate-ModuleDownload-<name>-<version>" from the first data entry.
        return new StringBuilder()
            .append("MLKitTranslate-ModuleDownload-")
            .append(modelDownloadResp.getModelName())
            .append("-")
            .append(modelDownloadResp.getModelVersion()).toString();    }

    /**
     * Get the name of the file.
     *
     * @param modelResponse response of model query
     * @return String
     */
    @Override
    public String getModelFileName(ModelResponse modelResponse) {
        Gson gson = new Gson();
        ModelUrlQueryResponse modelUrlQueryResponse
            = gson.fromJson(modelResponse.getResponseBody(), ModelUrlQueryResponse.class);

        if (null == modelUrlQueryResponse.getData() || modelUrlQueryResponse.getData().isEmpty()) {
            SmartLog.e(TAG, "getModelFileName failed");
            return "";
        }
        ModelDownloadResp modelDownloadResp = modelUrlQueryResponse.getData().get(0);

        // For example, name "tr-en" and version "1.0.2" give "tr-en-1.0.2.zip". This matches
        // ModelFileManager unpacking every download.
        return modelDownloadResp.getModelName()
            + "-" + modelDownloadResp.getModelVersion()
            + ".zip";
    }
}
