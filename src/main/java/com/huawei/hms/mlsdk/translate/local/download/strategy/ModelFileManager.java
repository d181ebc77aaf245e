package com.huawei.hms.mlsdk.translate.local.download.strategy;

import com.huawei.hms.mlsdk.model.download.MLRemoteModel;
import com.huawei.hms.mlsdk.model.download.strategy.ModelFileManagerStrategy;

import java.io.File;
import java.util.Map;

/**
 * Provide management strategies for model files.
 *
 */
public class ModelFileManager extends ModelFileManagerStrategy {
    /**
     * Obtaining the file Directory of a Model.
     *
     * @param mlRemoteModel model
     * @return String
     */
    @Override
    public String getModelFolderPath(MLRemoteModel mlRemoteModel) {
        // Uses only the second "-" field. "tr-en-x" maps to "translate" + separator + "en". Names
        // without "-" all share the bare "translate" folder.
        String modelName = mlRemoteModel.getModelName();
        String[] params = modelName.split("-");
        if (params.length < 2) {
            return "translate";
        } else {
            return new StringBuilder()
                .append("translate")
                .append(File.separator)
                .append(params[1])
                .toString();
        }
    }

    /**
     * Obtaining the Directory for Saving Model Files.
     *
     * @param mlRemoteModel model
     * @param hash model hash value
     * @return String
     */
    @Override
    public String getModelFilePath(MLRemoteModel mlRemoteModel, String hash) {
        return "";
    }

    /**
     * Obtaining the Directory for Saving Model Files.
     *
     * @param mlRemoteModel model
     * @param config configuration file information
     * @return String
     */
    @Override
    public String getModelFilePath(MLRemoteModel mlRemoteModel, Map<String, String> config) {
        return "";
    }

    /**
     * Whether decompression is required.
     *
     * @return boolean
     */
    @Override
    public boolean isNeedUnCompress() {
        // Downloads are always unpacked, consistent with the ".zip" file name built by
        // DownloadManager.
        return true;
    }
}
