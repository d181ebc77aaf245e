/*
 * Keeps downloaded model files under the app's no-backup directory, and computes and checks their
 * SHA-256 hashes. Every location is built the same way: the root path, a separator, a fixed prefix
 * joined to the folder name that the model's strategy gives, and optionally a file name, also from
 * the strategy. saveModelFile moves a verified temporary download into that folder, unzips it when
 * the strategy asks, and returns the hash of what was stored. The other methods rebuild the same
 * path to delete the model or report where it lives. The root path is set once in the constructor
 * and shared by every method.
 */
package com.huawei.hms.mlsdk.model.download.impl;

import android.content.Context;

import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.mlsdk.common.MLException;
import com.huawei.hms.mlsdk.model.download.MLRemoteModel;
import com.huawei.hms.mlsdk.model.download.strategy.ModelFileManagerStrategy;
import com.huawei.hms.mlsdk.model.download.strategy.ModelStrategyAccessor;
import com.huawei.hms.mlsdk.model.download.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;

public class ModelFileManager {
    /**
     * Gives the per-model strategy that decides the folder name, the file name and whether the
     * download is unzipped.
     */
    private ModelStrategyAccessor strategyAccessor;

    /**
     * Canonical no-backup directory. It stays "" when the context is gone or the lookup fails, and
     * paths then start at the separator, such as "/com.huawei.hms.ml.model.download.abc".
     */
    private String modelRootPath;

    public ModelFileManager(WeakReference<Context> applicationContext, ModelStrategyAccessor strategyAccessor) {
        this.strategyAccessor = strategyAccessor;
        // The weak reference may already be cleared, and then the root stays empty.
        Context context = applicationContext.get();
        modelRootPath = "";
        if (context != null){
            try {
                modelRootPath = context.getNoBackupFilesDir().getCanonicalPath();
            }catch (IOException ioException){
                SmartLog.e("MLSDK_MODEL_FileFolderUtils", "getModelRootPath failed");
            }
        }
    }

    /**
     * Returns null when the folder can't be made, the copy throws or the temp file can't be
     * deleted, and "" when the canonical folder path fails. Otherwise it returns the hash from
     * FileUtils, which the caller writes to the config.
     */
    public String saveModelFile(MLRemoteModel model, File tmpFile) throws MLException
    {
        ModelFileManagerStrategy strategy = strategyAccessor.getFileStrategy(model);
        String modelFolderName = strategy.getModelFolderPath(model);
        // For example, root "/r" and folder name "abc" give
        // "/r/com.huawei.hms.ml.model.download.abc".
        String modelPath = modelRootPath
                + File.separator
            + "com.huawei.hms.ml.model.download."
                + modelFolderName;
        File modelFolder = new File(modelPath);

        String modelFileName = "";
        try
        {
            // The stored name is the last "/" segment of the temp path, so ".../cache/m.zip" gives
            // "m.zip". If the path lookup throws, the name stays "" and the target becomes the
            // folder path plus a separator.
            String[] tempPathList = tmpFile.getCanonicalPath().split("\\/");
            modelFileName = tempPathList[tempPathList.length-1];
        }
        catch (IOException e){
            SmartLog.e("MLSDK_MODEL_ModelFileManager", "processName failed: " + e.getMessage());
        }

        SmartLog.d("MLSDK_MODEL_ModelFileManager", "saveModelFile modelFileName: " + modelFileName);
        SmartLog.d("MLSDK_MODEL_ModelFileManager", "saveModelFile modelPath: " + modelPath);

        //Delete the previously saved model file.
        ModelFileManagerStrategy existedStrategy = strategyAccessor.getFileStrategy(model);
        String existedModelFolderName = existedStrategy.getModelFolderPath(model);
        String deleteModelPath = modelRootPath
            + File.separator
            + "com.huawei.hms.ml.model.download."
            + existedModelFolderName;
        String existedModelFileName = existedStrategy.getModelFilePath(model, modelFileName);
        if(existedModelFileName != null && !existedModelFileName.isEmpty())
        {
            deleteModelPath += File.separator + existedModelFileName;
        }
        SmartLog.d("MLSDK_MODEL_ModelFileManager", "deleteModelFile from path: " + deleteModelPath);
        // The delete runs before the folder check, so a removed folder is created again just
        // below.
        deleteFile(deleteModelPath);

        if(!modelFolder.exists()){
            if(!modelFolder.mkdirs()){
                return null;
            }
        }
        File destFile = new File(modelPath + File.separator + modelFileName);
        // A failed delete of an existing file is only logged; a failed copy stops saving.
        if(destFile.exists() && !destFile.delete()) {
            SmartLog.e("MLSDK_MODEL_FileFolderUtils", "copyFile delete failed");
        } else {
            FileInputStream inputStream = null;
            FileOutputStream outputStream = null;
            try {
                inputStream = new FileInputStream(tmpFile);
                outputStream = new FileOutputStream(destFile);
                // Copies in 1024-byte chunks. read returns -1 at end of stream, and only the bytes
                // actually read are written, because the last chunk may be partial.
                byte[] buffer = new byte[1024];
                int read;
                while((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
                outputStream.flush();
            } catch (IOException e) {
                SmartLog.e("MLSDK_MODEL_FileFolderUtils", "copyFile failed: " + e.getMessage());
                return null;
            } finally {
                // Both streams are closed even when the copy throws. Close failures are only
                // logged, so they don't change the return value.
                if(outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        SmartLog.e("MLSDK_MODEL_FileFolderUtils", "copyFile close failed: " + e.getMessage());
                    }
                }
                if(inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        SmartLog.e("MLSDK_MODEL_FileFolderUtils", "copyFile close failed: " + e.getMessage());
                    }
                }
            }
        }

        // The temp file is removed only after the copy. If that delete fails, the whole save fails
        // even though the copy exists.
        if(!tmpFile.delete()){
            SmartLog.w("MLSDK_MODEL_ModelFileManager", "saveModelFile delete failed");
            return null;
        }

        // The archive is extracted into the model folder and then deleted, so only the extracted
        // content is left.
        if(strategy.isNeedUnCompress()) {
            FileUtils.unzipFile(destFile, modelFolder);
            if (!destFile.delete()) {
                SmartLog.w("MLSDK_MODEL_ModelFileManager", "saveModelFile delete destFile file failed");
                return null;
            }
        }

        String hashCode;
        if(strategy.isNeedUnCompress()) {
            try
            {
                modelPath = modelFolder.getCanonicalPath();
            }
            catch (IOException e){
                SmartLog.e("MLSDK_MODEL_ModelFileManager", "saveModelFile faild");
                return "";
            }

            // The hash covers the strategy's file path inside the folder when it gives one. For
            // example, folder "/r/x" with "m.bin" hashes "/r/x/m.bin"; otherwise the whole folder
            // is hashed.
            String filePath = strategy.getModelFilePath(model, modelFileName);
            if(filePath != null && !filePath.isEmpty()){
                filePath = modelPath + File.separator + filePath;
            }else{
                filePath = modelPath;
            }
            hashCode = FileUtils.getFolderSha256(new File(filePath));
            SmartLog.d("MLSDK_MODEL_ModelFileManager", "FolderSha256: " + hashCode);
        }else{
            // Without unzipping, the hash is of the copied file itself.
            hashCode = FileUtils.getFileSha256(destFile);
            SmartLog.d("MLSDK_MODEL_ModelFileManager", "FolderSha256: " + hashCode);
        }

        SmartLog.d("MLSDK_MODEL_ModelFileManager", "saveModelFile hashCode: " + hashCode);

        return hashCode;
    }

    /**
     * Directories get the folder hash and anything else gets the file hash, matching the two forms
     * that saveModelFile can store.
     */
    public String getFileHash(File file)
    {
        String fileHash;
        if(file.isDirectory())
        {
            fileHash = FileUtils.getFolderSha256(file);
        }
        else
        {
            fileHash = FileUtils.getFileSha256(file);
        }
        return fileHash;
    }

    /**
     * Finds the file name from the stored config parameters instead of a temp file name, then
     * deletes the same path that getModelFullPath builds.
     */
    public boolean deleteModelFile(MLRemoteModel model, Map<String, String> parameters)
    {
        ModelFileManagerStrategy strategy = strategyAccessor.getFileStrategy(model);
        String modelFolderName = strategy.getModelFolderPath(model);
        String modelPath = modelRootPath
            + File.separator
            + "com.huawei.hms.ml.model.download."
            + modelFolderName;
        String modelFileName = strategy.getModelFilePath(model, parameters);
        if(modelFileName != null && !modelFileName.isEmpty())
        {
            modelPath += File.separator + modelFileName;
        }
        SmartLog.d("MLSDK_MODEL_ModelFileManager", "deleteModelFile from path : " + modelPath);
        return FileUtils.deleteFile(new File(modelPath));
    }

    /**
     * A null or empty expected hash fails before the file is read. The match is exact string
     * equality, so a difference in case counts as a mismatch.
     */
    public boolean checkIntegrity(File file, String originHash)
    {
        if(originHash == null|| originHash.isEmpty())
        {
            SmartLog.e("MLSDK_MODEL_ModelFileManager", "integrityCheck originHash invalid");
            return false;
        }

        String sha256 = FileUtils.getFileSha256(file);
        if(sha256 == null || sha256.isEmpty())
        {
            SmartLog.e("MLSDK_MODEL_ModelFileManager", "integrityCheck sha256 invalid");
            return false;
        }

        SmartLog.d("MLSDK_MODEL_ModelFileManager", "integrityCheck: "
                + originHash + " / " + sha256);

        return sha256.equals(originHash);
    }

    /**
     * Only builds the path; it does not check that anything exists there.
     */
    public String getModelFullPath(MLRemoteModel model, Map<String, String> parameters)
    {
        ModelFileManagerStrategy strategy = strategyAccessor.getFileStrategy(model);
        String modelFolderName = strategy.getModelFolderPath(model);
        String modelFileName = strategy.getModelFilePath(model, parameters);

        String modelPath = modelRootPath
            + File.separator
            + "com.huawei.hms.ml.model.download."
            + modelFolderName;
        if(modelFileName != null && !modelFileName.isEmpty())
        {
            modelPath += File.separator + modelFileName;
        }

        return modelPath;
    }

    private boolean deleteFile(String modelFileName)
    {
        return FileUtils.deleteFile(new File(modelFileName));
    }

    public void deleteTempFile(File tmpFile) {
        // A failed delete is only logged, so the caller's error path goes on.
        if(!tmpFile.delete()){
            SmartLog.e("MLSDK_MODEL_ModelFileManager", "handleIntegrityCheckFail delete temp file failed");
        }
    }
}
