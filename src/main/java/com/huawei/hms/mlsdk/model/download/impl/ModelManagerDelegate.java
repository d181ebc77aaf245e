/*
 * Runs download, delete, listing and status checks for remote models by joining the download
 * conditions, cloud client, file manager and config manager. All four are built from one weak
 * context reference and one shared strategy accessor. A download queries the cloud, decides
 * whether it is needed, fetches a temp file, checks its hash, saves it and then writes the config.
 * Each failure after the fetch is reported and thrown as an MLException with a numeric code. A
 * read-write lock keeps downloads and deletes exclusive, while the lookups can run together.
 */
package com.huawei.hms.mlsdk.model.download.impl;

import android.content.Context;

import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.mlsdk.common.MLException;
import com.huawei.hms.mlsdk.model.download.MLModelDownloadListener;
import com.huawei.hms.mlsdk.model.download.MLModelDownloadStrategy;
import com.huawei.hms.mlsdk.model.download.MLRemoteModel;
import com.huawei.hms.mlsdk.model.download.strategy.ModelStrategyAccessor;
import com.huawei.hms.mlsdk.model.download.util.DownloadReporter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ModelManagerDelegate {
    private DownloadConditions conditions;

    private ModelFileManager fileManager;

    private ModelConfigManager configManager;

    private CloudModelClient cloudClient;

    /**
     * Reentrant, so shouldDownload, running under the write lock, can call isModelDownloaded and
     * getRecentModelFile, which take the read lock, without blocking itself.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    public ModelManagerDelegate(Context context) {
        // The components get only a weak reference, so each must handle a context that has been
        // collected.
        WeakReference<Context> applicationContext = new WeakReference<>(context);

        ModelStrategyAccessor strategyAccessor = new ModelStrategyAccessor();

        conditions = new DownloadConditions(applicationContext);

        fileManager = new ModelFileManager(applicationContext, strategyAccessor);

        configManager = new ModelConfigManager(applicationContext, strategyAccessor);

        cloudClient = new CloudModelClient(applicationContext, strategyAccessor);
    }

    /**
     * Always returns null when it doesn't throw. Codes: 8 already downloading, 3 conditions not
     * met, 2 no file or save/config failure, 18 hash mismatch. Returning early because no download
     * is needed sends no report.
     */
    public Void downloadModel(MLRemoteModel model, MLModelDownloadStrategy strategy, MLModelDownloadListener listener)
            throws MLException {
        SmartLog.i("MLSDK_MODEL_ModelManagerDelegate", "start download: "
                + model.getModelName());

        // These two checks run before the lock is taken, so they are not serialized with other
        // downloads.
        boolean ret = cloudClient.isDownloading(model);
        if(ret){
            SmartLog.w("MLSDK_MODEL_ModelManagerDelegate", "The Model: " + model.getModelName()
                    + " already in the download progress");
            throw new MLException("The model is already in the download process", 8);
        }

        ret = conditions.isSatisfied(strategy);
        if(!ret){
            SmartLog.e("MLSDK_MODEL_ModelManagerDelegate", "The download conditions are not met");
            throw new MLException("The download conditions are not met", 3);
        }

        try
        {
            // The lock is taken inside the try, and the finally below releases it on every exit,
            // including the early return and each throw.
            lock.writeLock().lock();

            //Get model info
            ModelResponse modelResponse = cloudClient.queryModelInfo(model, strategy.getQueryParam());
            // A null response skips this check. If handleQueryFailure returns without throwing,
            // the flow goes on with the same response.
            if(modelResponse != null && !modelResponse.isSuccessful()){
                SmartLog.e("MLSDK_MODEL_ModelManagerDelegate", "Failed to query model information from the cloud");
                cloudClient.handleQueryFailure(model, modelResponse);
            }

            // Tags the success or failure report. It falls back to "ModelDownload" when the cloud
            // client gives nothing.
            String haField = cloudClient.getHaField(model, modelResponse);
            if(haField == null || haField.isEmpty()){
                SmartLog.w("MLSDK_MODEL_ModelManagerDelegate", "download getHaField failed, use default value");
                haField = "ModelDownload";
            }

            if(!shouldDownload(model, modelResponse)){
                SmartLog.i("MLSDK_MODEL_ModelManagerDelegate", "download model: " + model.getModelName() + " no need download");
                return null;
            }

            DownloadReporter reporter = new DownloadReporter();

            ModelDownloadTask downloadTask = new ModelDownloadTask(listener);
            //Download the model file.
            cloudClient.downloadModel(model, downloadTask, modelResponse);

            //Obtain the downloaded temporary file
            File tmpFile = downloadTask.getDownloadedFile();
            // A null temp file means the task produced nothing, and this is reported and thrown
            // with code 2.
            if (tmpFile == null) {
                SmartLog.e("MLSDK_MODEL_ModelManagerDelegate", "Download model file failed");
                reporter.reportFailure(haField, String.valueOf(2));
                throw new MLException("Download model file failed", 2);
            }

            //Verify the downloaded file against the expected hash
            String hashCode = configManager.getModelHash(model, modelResponse);
            boolean result = fileManager.checkIntegrity(tmpFile, hashCode);
            if(!result){
                //Delete cache file
                fileManager.deleteTempFile(tmpFile);
                reporter.reportFailure(haField, String.valueOf(18));
                SmartLog.e("MLSDK_MODEL_ModelManagerDelegate",
                        "The model downloaded from the cloud side, integrity check failed");
                throw new MLException("The model downloaded from the cloud side, integrity check failed",
                        18);
            }
            // This hash is of the stored form, which may be the unzipped folder, so it can differ
            // from the downloaded file's hash. It is what goes into the config.
            hashCode = fileManager.saveModelFile(model, tmpFile);
            if(hashCode == null || hashCode.isEmpty()){
                reporter.reportFailure(haField, String.valueOf(2));
                SmartLog.e("MLSDK_MODEL_ModelManagerDelegate", "Failed to save the model file");
                throw new MLException("Failed to save the model file", 2);
            }

            //Update model information to the config file
            result = configManager.updateModelConfig(model, hashCode, modelResponse);
            if(!result){
                reporter.reportFailure(haField, String.valueOf(2));
                SmartLog.e("MLSDK_MODEL_ModelManagerDelegate", "Failed to update the model config");
                throw new MLException("Failed to update the model config", 2);
            }
            reporter.reportSuccess(haField);
        }
        finally
        {
            lock.writeLock().unlock();
        }

        SmartLog.i("MLSDK_MODEL_ModelManagerDelegate", "finish download: "
            + model.getModelName());
        return null;
    }

    /**
     * Throws code 7 when no config exists, and code 2 when the file or config delete fails. The
     * file is deleted before the config, so a config failure leaves an entry whose file is already
     * gone.
     */
    public Void deleteModel(MLRemoteModel model) throws MLException{
        SmartLog.i("MLSDK_MODEL_ModelManagerDelegate", "start deleteModel: " + model.getModelName());

        try {
            lock.writeLock().lock();

            //Fetch the information about the local model.
            Map<String, String> parameters = configManager.getModelConfig(model);
            if (parameters == null || parameters.isEmpty()) {
                SmartLog.i("MLSDK_MODEL_ModelManagerDelegate", "The model: " + model.getModelName() + " not download already");
                throw new MLException("The model not download already", 7);
            }
            //Delete the model file.
            boolean result = fileManager.deleteModelFile(model, parameters);
            if (!result) {
                SmartLog.e("MLSDK_MODEL_ModelManagerDelegate", "Delete model file failed");
                throw new MLException("Delete model file failed", 2);
            }
            //Delete model information from the config file.
            result = configManager.deleteModelConfig(model);
            if (!result) {
                SmartLog.e("MLSDK_MODEL_ModelManagerDelegate", "Delete config failed");
                throw new MLException("Delete model file failed", 2);
            }
        } finally
        {
            lock.writeLock().unlock();
        }

        SmartLog.i("MLSDK_MODEL_ModelManagerDelegate", "finish deleteModel: " + model.getModelName());

        return null;
    }

    /**
     * Builds a throwaway instance of modelClass only to look up its type config. It then loads a
     * class named "ModelManager" from the same package and asks it for the downloaded set. Codes:
     * 7 for reflection failures or an unknown type, 5 for a class name with no dot.
     */
    public <T extends MLRemoteModel> Set<T> getModels(Class<T> modelClass) throws MLException {
        SmartLog.i("MLSDK_MODEL_ModelManagerDelegate", "start getModels: " + modelClass.getName());

        try
        {
            lock.readLock().lock();

            MLRemoteModel model;
            String className = modelClass.getName();
            try{
                Class clazz = Class.forName(className); //Convert classes based on strings

                // Needs a constructor taking one String. Making it accessible lets a non-public
                // one be used, and access is turned off again after the call.
                Constructor con = clazz.getDeclaredConstructor(String.class); //Get the constructor with string parameter
                con.setAccessible(true); //Allow access to a non-public constructor
                // The empty name is not used for anything but the type config lookup that follows.
                model = (MLRemoteModel)con.newInstance(""); //Create an instance of an object corresponding to the constructor
                con.setAccessible(false); //Restore the original access check
            } catch (ClassNotFoundException | IllegalAccessException
                    | InstantiationException | NoSuchMethodException | InvocationTargetException e) {
                SmartLog.e("MLSDK_MODEL_ModelManagerDelegate", "getModels failed: " + e.getMessage());
                throw new MLException("getModels failed: " + e.getMessage(), 7);
            }

            Map<String, String> parameters = configManager.getModelTypeConfig(model);
            // Only null counts as an unknown type; an empty map is passed on to the model manager.
            if(parameters == null)
            {
                throw new MLException("The specificed model type not found", 7);
            }

            int index = className.lastIndexOf(".");
            if(index == -1)
            {
                SmartLog.e("MLSDK_MODEL_ModelManagerDelegate", "Invalid className: " + className);
                throw new MLException("GetModels invalid className", 5);
            }
            // index+1 keeps the trailing dot, so "a.b.FooModel" becomes "a.b.ModelManager". That
            // class needs a public no-arg constructor.
            String helperName = className.substring(0, index+1) + "ModelManager";
            RemoteModelManagerInterface modelManager;
            try{
                Class clazz = Class.forName(helperName);
                modelManager = (RemoteModelManagerInterface)clazz.newInstance();
            } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
                SmartLog.e("MLSDK_MODEL_ModelManagerDelegate", "getModels failed: " + e.getMessage());
                throw new MLException("getModels failed: " + e.getMessage(), 7);
            }
            SmartLog.i("MLSDK_MODEL_ModelManagerDelegate", "finish getModels: "
                    + modelClass.getName());
            Set<T> ret = modelManager.getDownloadedModels(parameters);
            return ret;
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns a File for the configured path without checking that it exists. Code 7 when there is
     * no config or the built path is empty.
     */
    public File getRecentModelFile(MLRemoteModel model) throws MLException{
        SmartLog.i("MLSDK_MODEL_ModelManagerDelegate", "start getRecentModelFile: "
            + model.getModelName());

        try
        {
            lock.readLock().lock();

            //Fetch the information about the local model.
            Map<String, String> parameters = configManager.getModelConfig(model);
            String fullPath = "";
            if(parameters != null && !parameters.isEmpty())
            {
                fullPath = fileManager.getModelFullPath(model, parameters);
            }
            // fullPath stays "" when there is no config, so this one test covers both the missing
            // config and the empty path.
            if(parameters == null || parameters.isEmpty() || fullPath.isEmpty())
            {
                SmartLog.e("MLSDK_MODEL_ModelManagerDelegate", "The model: "
                    + model.getModelName() + " not download already");
                throw new MLException("The model not download already", 7);
            }
            File ret = new File(fullPath);
            SmartLog.i("MLSDK_MODEL_ModelManagerDelegate", "finish getRecentModelFile: "
            + model.getModelName());
            return ret;
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    /**
     * False when there is no config or the current hash is empty. Otherwise true only when the
     * config manager finds no change against the freshly computed hash.
     */
    public Boolean isModelDownloaded(MLRemoteModel model) throws MLException {
        SmartLog.i("MLSDK_MODEL_ModelManagerDelegate", "start isModelDownloaded: "
                + model.getModelName());
        Boolean ret = false;
        try
        {
            lock.readLock().lock();
            //obtain the model file information
            Map<String, String> parameters = configManager.getModelConfig(model);
            if(parameters == null || parameters.isEmpty())
            {
                SmartLog.e("MLSDK_MODEL_ModelManagerDelegate", "The model: " + model.getModelName() + " not download already");
                return ret;
            }
            // Takes the read lock again while it is already held; the reentrant lock allows this.
            File file = getRecentModelFile(model);
            String currentHash = fileManager.getFileHash(file);
            if(currentHash == null || currentHash.isEmpty())
            {
                SmartLog.e("MLSDK_MODEL_ModelManagerDelegate", "The model: " + model.getModelName() + " not download already");
                return ret;
            }
            // Adds the current hash to the parameters map that isModelChanged reads next.
            parameters.put("currentHash", currentHash);

            SmartLog.i("MLSDK_MODEL_ModelManagerDelegate", "finish isModelDownloaded: " + model.getModelName());
            //Compare the local hash against the model config.
            ret = !configManager.isModelChanged(model, parameters);
        }
        finally
        {
            lock.readLock().unlock();
        }
        return ret;
    }

    /**
     * Called only from downloadModel while the write lock is held. Returns false only when the
     * local copy passes the hash check and needUpdate says the cloud response needs no update;
     * every other case downloads.
     */
    private boolean shouldDownload(MLRemoteModel model, ModelResponse modelResponse) throws MLException {
        // Check whether to download the model.
        if(!isModelDownloaded(model)){
            SmartLog.w("MLSDK_MODEL_ModelManagerDelegate", "the model: "
                    + model.getModelName() + " not download already");
            return true;
        }
        // The config is read again here because isModelDownloaded does not return it.
        Map<String, String> parameters = configManager.getModelConfig(model);
        if(parameters != null && !parameters.isEmpty()
                && !configManager.needUpdate(model, modelResponse, parameters)){
            return false;
        }
        SmartLog.w("MLSDK_MODEL_ModelManagerDelegate", "The model: "
                + model.getModelName() + " not download already");
        return true;
    }
}
