/*
 * Translates text on the device for one configured language pair, running each leg either with a
 * downloaded model file or with a processor given no model file. For some pairs it splits the work
 * into two legs through "zh" or "en". syncTranslate goes through translateLocal,
 * translateWithPivot and then translateByModel or translateByAssetsModel; asyncTranslate mirrors
 * that routing with translateAsync, whose later steps run in separate continuation and callable
 * classes. Instances are cached per application key and setting, and pendingCount, shared with
 * those classes through static accessors, decides whether stop may release an instance.
 */
package com.huawei.hms.mlsdk.translate.local;

import android.text.TextUtils;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.ml.common.utils.KeepOriginal;
import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.ml.language.common.translate.TranslateOptionsParcel;
import com.huawei.hms.ml.language.common.utils.ExceptionUtils;
import com.huawei.hms.ml.language.common.utils.LanguageCodeUtil;
import com.huawei.hms.mlsdk.common.AppSettingHolder;
import com.huawei.hms.mlsdk.common.MLApplication;
import com.huawei.hms.mlsdk.common.MLException;
import com.huawei.hms.mlsdk.model.download.MLLocalModelManager;
import com.huawei.hms.mlsdk.model.download.MLModelDownloadListener;
import com.huawei.hms.mlsdk.model.download.MLModelDownloadStrategy;
import com.huawei.hms.mlsdk.model.download.MLRemoteModel;
import com.huawei.hms.mlsdk.translate.processing.SettingsResultHandler;
import com.huawei.hms.mlsdk.translate.processing.TranslationProcessor;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class MLLocalTranslator {
    private static final String TAG = "MLLocalTranslator";
    /**
     * Translator cache filled by getInstance and emptied by stop, keyed by the application's
     * unique key together with the setting.
     */
    private static final Map<AppSettingHolder<MLLocalTranslateSetting>, MLLocalTranslator> sTranslatorMap = new HashMap<>();
    private MLApplication application;
    /**
     * Default strategy used by the no-argument preparedModel.
     */
    private final MLModelDownloadStrategy downloadStrategy = new MLModelDownloadStrategy.Factory().create();
    private MLLocalModelManager modelManager;
    /**
     * Counts translation legs in flight. It is incremented in translateWithPivot and
     * translateAsync, and decremented once per finished or rejected leg in translateByModel,
     * translateByAssetsModel, ModelPathContinuation and ModelTranslateCallable.
     */
    private volatile AtomicInteger pendingCount = new AtomicInteger(0);
    private final MLLocalTranslateSetting setting;

    private MLLocalTranslator(MLApplication application, MLLocalTranslateSetting setting) {
        this.setting = setting;
        this.application = application;
        this.modelManager = MLLocalModelManager.getInstance(application);
        SmartLog.d(TAG, "MLLocalTranslator init ok, appName=" + application.getAppName());
    }

    /**
     * The model named "translate-en_en" skips the existence check and goes straight to a
     * background callable. Any other model is first checked with the model manager, and the result
     * is passed to CheckModelDownloadContinuation together with the strategy and listener.
     */
    private Task<Void> ensureModelDownloaded(MLRemoteModel model, MLModelDownloadStrategy strategy, MLModelDownloadListener listener) {
        if (model.getModelName().equals("translate-en_en")) {
            return Tasks.callInBackground(new ModelAlreadyDownloadedCallable(this, model));
        }
        return this.modelManager.isModelExist(model).continueWithTask(new CheckModelDownloadContinuation(this, model, strategy, listener));
    }

    /**
     * These static run/get helpers let the separate continuation and callable classes in this
     * package reach private methods and fields.
     */
    public static Task runEnsureModelDownloaded(MLLocalTranslator translator, MLRemoteModel model, MLModelDownloadStrategy strategy, MLModelDownloadListener listener) {
        return translator.ensureModelDownloaded(model, strategy, listener);
    }

    public static Task runTranslateAsync(MLLocalTranslator translator, String text, String sourceLangCode, String targetLangCode) {
        return translator.translateAsync(text, sourceLangCode, targetLangCode);
    }

    public static AtomicInteger getPendingCount(MLLocalTranslator translator) {
        return translator.pendingCount;
    }

    public static Task runTranslateFromRecentModel(MLLocalTranslator translator, String text, String sourceLangCode, String targetLangCode) {
        return translator.translateFromRecentModel(text, sourceLangCode, targetLangCode);
    }

    public static MLLocalModelManager getModelManager(MLLocalTranslator translator) {
        return translator.modelManager;
    }

    public static Task runTranslateInBackground(MLLocalTranslator translator, String text, String sourceLangCode, String targetLangCode) {
        return translator.translateInBackground(text, sourceLangCode, targetLangCode);
    }

    public static MLApplication getApplication(MLLocalTranslator translator) {
        return translator.application;
    }

    /**
     * Synchronized so two callers cannot both create and store a translator for one key. Even when
     * the translator is already cached, it re-initialises SettingsResultHandler and pushes a new
     * TranslateOptionsParcel with this setting's codes, so the latest call decides the handler's
     * options.
     */
    public static synchronized MLLocalTranslator getInstance(MLApplication application, MLLocalTranslateSetting setting) {
        AppSettingHolder holder = AppSettingHolder.create(application.getUniqueKey(), setting);
        Map<AppSettingHolder<MLLocalTranslateSetting>, MLLocalTranslator> map = sTranslatorMap;
        MLLocalTranslator translator = map.get(holder);
        if (translator == null) {
            translator = new MLLocalTranslator(application, setting);
            map.put(holder, translator);
        }
        SettingsResultHandler.getInstance().init(application.getAppContext());
        TranslateOptionsParcel translateOptionsParcel = new TranslateOptionsParcel(setting.getSourceLangCode(), setting.getTargetLangCode(), application.toBundle());
        SettingsResultHandler.getInstance().setTranslateOptions(application.getAppContext(), translateOptionsParcel);
        return translator;
    }

    /**
     * Runs one leg through a TranslationProcessor given an empty model path and name. Every
     * failure, checked or unchecked, becomes an MLException with code 2 and the cause's message,
     * and the finally block always takes back the leg's count.
     */
    private String translateByAssetsModel(String text, String sourceLangCode, String targetLangCode) throws MLException {
        try {
            TranslationProcessor translationProcessor = new TranslationProcessor(this.application, sourceLangCode, targetLangCode, "", "", text);
            return translationProcessor.translate();
        } catch (RuntimeException e) {
            SmartLog.e(TAG, "syncTranslateByAssetsModel translate failed (RuntimeException)");
            throw new MLException("translate failed :" + e.getMessage(), 2);
        } catch (Exception e) {
            SmartLog.e(TAG, "syncTranslateByAssetsModel translate failed");
            throw new MLException("translate failed :" + e.getMessage(), 2);
        } finally {
            this.pendingCount.decrementAndGet();
        }
    }

    /**
     * Loads the model for the non-English side: "fr"→"en" and "en"→"fr" both use the "fr" model,
     * named "translate-en_fr". A missing file, empty text or text over 5000 characters throws code
     * 5 and decrements the count directly, because those checks sit outside the try whose finally
     * decrements; each path therefore decrements exactly once.
     */
    private String translateByModel(String text, String sourceLangCode, String targetLangCode) throws MLException {
        // The model is named after the non-English side of the pair
        String modelLangCode = targetLangCode;
        if (targetLangCode.equalsIgnoreCase("en")) {
            modelLangCode = sourceLangCode;
        }
        MLLocalTranslatorModel model = new MLLocalTranslatorModel.Factory(modelLangCode).create();
        File syncRecentModelFile = this.modelManager.getSyncRecentModelFile(model);
        if (syncRecentModelFile == null) {
            this.pendingCount.decrementAndGet();
            throw new MLException("Translate modelFile is null", 5);
        } else if (TextUtils.isEmpty(text)) {
            this.pendingCount.decrementAndGet();
            throw new MLException("Translate text is empty", 5);
        } else if (text.length() > 5000) {
            this.pendingCount.decrementAndGet();
            throw new MLException("Translate source text is too long", 5);
        } else {
            try {
                // A failure here, even one inside translate(), is reported as a model-path failure
                // with code 2.
                String canonicalPath = syncRecentModelFile.getCanonicalPath();
                TranslationProcessor translationProcessor = new TranslationProcessor(this.application, sourceLangCode, targetLangCode, canonicalPath, model.getModelName(), text);
                return translationProcessor.translate();
            } catch (Exception e) {
                SmartLog.e(TAG, "syncTranslateByModel get model path failed");
                throw new MLException("get model path failed", 2);
            } finally {
                this.pendingCount.decrementAndGet();
            }
        }
    }

    /**
     * Async form of translateByModel: it picks the model the same way, asks for its most recent
     * file, and lets ModelPathContinuation check the text and translate with that file, where the
     * count added by translateAsync is taken back.
     */
    private Task<String> translateFromRecentModel(String text, String sourceLangCode, String targetLangCode) {
        // The model is named after the non-English side of the pair
        String modelLangCode = targetLangCode;
        if (targetLangCode.equalsIgnoreCase("en")) {
            modelLangCode = sourceLangCode;
        }
        MLLocalTranslatorModel model = new MLLocalTranslatorModel.Factory(modelLangCode).create();
        return this.modelManager.getRecentModelFile(model).continueWithTask(new ModelPathContinuation(this, text, sourceLangCode, targetLangCode, model));
    }

    /**
     * Schedules AssetsModelTranslateCallable for this pair in the background; the caller has
     * already counted the leg.
     */
    private Task<String> translateInBackground(String text, String sourceLangCode, String targetLangCode) {
        return Tasks.callInBackground(new AssetsModelTranslateCallable(this, sourceLangCode, targetLangCode, text));
    }

    /**
     * Splits the configured pair into legs for syncTranslate, and identical codes return the text
     * without counting anything. For example, "fr"→"de" has no Chinese-set side and no "en", so it
     * runs "fr"→"en" and then "en"→"de"; "fr"→"en" runs one leg; a pair with a Chinese-set side
     * and "zh" on either side also runs one leg.
     */
    private String translateLocal(String text) throws MLException {
        Boolean isSourceChinese;
        Boolean isTargetChinese;
        Boolean isChinesePair;
        String sourceLangCode = this.setting.getSourceLangCode();
        String targetLangCode = this.setting.getTargetLangCode();
        SmartLog.i(TAG, "translate sourceLanguage: " + sourceLangCode + " targetLanguage: " + targetLangCode);
        if (sourceLangCode.equalsIgnoreCase(targetLangCode)) {
            SmartLog.d(TAG, "translate sourceLanguage equals targetLanguage");
            return text;
        }
        if (LanguageCodeUtil.getZHSet().contains(sourceLangCode)) {
            isSourceChinese = Boolean.TRUE;
        } else {
            isSourceChinese = Boolean.FALSE;
        }
        if (LanguageCodeUtil.getZHSet().contains(targetLangCode)) {
            isTargetChinese = Boolean.TRUE;
        } else {
            isTargetChinese = Boolean.FALSE;
        }
        if ("zh".equalsIgnoreCase(sourceLangCode) || "zh".equalsIgnoreCase(targetLangCode)) {
            isChinesePair = Boolean.TRUE;
        } else {
            isChinesePair = Boolean.FALSE;
        }
        // Two Chinese variants go through "zh"; other pairs without English go through "en"
        if (isSourceChinese.booleanValue() && isTargetChinese.booleanValue()) {
            // The instance lock keeps both legs of one request together so other requests on this
            // translator cannot run in between; translateWithPivot takes the same lock again,
            // which Java monitors allow.
            synchronized (this) {
                String intermediate = translateWithPivot(text, sourceLangCode, "zh");
                SmartLog.i(TAG, "translate to targetLanguage: " + targetLangCode);
                text = translateWithPivot(intermediate, "zh", targetLangCode);
            }
            return text;
        }
        // Entered when neither side is in the Chinese set or neither side is exactly "zh"; it
        // pivots through "en" only when neither side is "en".
        if ((!isSourceChinese.booleanValue() && !isTargetChinese.booleanValue()) || !isChinesePair.booleanValue()) {
            if (!"en".equalsIgnoreCase(sourceLangCode) && !"en".equalsIgnoreCase(targetLangCode)) {
                synchronized (this) {
                    String intermediate = translateWithPivot(text, sourceLangCode, "en");
                    SmartLog.i(TAG, "translate to targetLanguage: " + targetLangCode);
                    text = translateWithPivot(intermediate, "en", targetLangCode);
                }
                return text;
            }
            return translateWithPivot(text, sourceLangCode, targetLangCode);
        }
        return translateWithPivot(text, sourceLangCode, targetLangCode);
    }

    /**
     * Chooses the engine for one leg. With no Chinese-set side it uses translateByModel. With a
     * Chinese-set side and "zh" on one side it uses translateByAssetsModel. With a Chinese-set
     * side but no "zh", it chains both engines through "zh". All of this runs under the instance
     * lock.
     */
    private String translateWithPivot(String text, String sourceLangCode, String targetLangCode) throws MLException {
        String result;
        Boolean isSourceChinese;
        Boolean isTargetChinese;
        Boolean isChinesePair;
        synchronized (this) {
            // This counts the first leg; two-leg branches add a second count before their second
            // call, because each by-method call decrements once.
            this.pendingCount.incrementAndGet();
            if (LanguageCodeUtil.getZHSet().contains(sourceLangCode)) {
                isSourceChinese = Boolean.TRUE;
            } else {
                isSourceChinese = Boolean.FALSE;
            }
            if (LanguageCodeUtil.getZHSet().contains(targetLangCode)) {
                isTargetChinese = Boolean.TRUE;
            } else {
                isTargetChinese = Boolean.FALSE;
            }
            if ("zh".equalsIgnoreCase(sourceLangCode) || "zh".equalsIgnoreCase(targetLangCode)) {
                isChinesePair = Boolean.TRUE;
            } else {
                isChinesePair = Boolean.FALSE;
            }
            if ((!isSourceChinese.booleanValue() && !isTargetChinese.booleanValue()) || isChinesePair.booleanValue()) {
                if ((!isSourceChinese.booleanValue() && !isTargetChinese.booleanValue()) || !isChinesePair.booleanValue()) {
                    return translateByModel(text, sourceLangCode, targetLangCode);
                }
                return translateByAssetsModel(text, sourceLangCode, targetLangCode);
            }
            if (!isSourceChinese.booleanValue()) {
                if (isTargetChinese.booleanValue()) {
                    // A non-Chinese source goes to "zh" with the model, then "zh" goes to the
                    // target on the no-file path.
                    String intermediate = translateByModel(text, sourceLangCode, "zh");
                    this.pendingCount.incrementAndGet();
                    return translateByAssetsModel(intermediate, "zh", targetLangCode);
                }
                return text;
            }
            // A Chinese-set source goes to "zh" on the no-file path first, then the model
            // translates from "zh" to the target.
            String intermediate = translateByAssetsModel(text, sourceLangCode, "zh");
            this.pendingCount.incrementAndGet();
            result = translateByModel(intermediate, "zh", targetLangCode);
        }
        return result;
    }

    /**
     * Same three-way choice as translateWithPivot, but it returns a task, counts once, and for
     * two-leg pairs chains the second leg through continueWithTask to a continuation given the
     * final target code. The lock covers only building the chain, not running it.
     */
    private Task<String> translateAsync(String text, String sourceLangCode, String targetLangCode) {
        Task<String> task;
        Boolean isSourceChinese;
        Boolean isTargetChinese;
        Boolean isChinesePair;
        synchronized (this) {
            this.pendingCount.incrementAndGet();
            if (LanguageCodeUtil.getZHSet().contains(sourceLangCode)) {
                isSourceChinese = Boolean.TRUE;
            } else {
                isSourceChinese = Boolean.FALSE;
            }
            if (LanguageCodeUtil.getZHSet().contains(targetLangCode)) {
                isTargetChinese = Boolean.TRUE;
            } else {
                isTargetChinese = Boolean.FALSE;
            }
            if ("zh".equalsIgnoreCase(sourceLangCode) || "zh".equalsIgnoreCase(targetLangCode)) {
                isChinesePair = Boolean.TRUE;
            } else {
                isChinesePair = Boolean.FALSE;
            }
            if ((!isSourceChinese.booleanValue() && !isTargetChinese.booleanValue()) || isChinesePair.booleanValue()) {
                if ((!isSourceChinese.booleanValue() && !isTargetChinese.booleanValue()) || !isChinesePair.booleanValue()) {
                    return translateFromRecentModel(text, sourceLangCode, targetLangCode);
                }
                return translateInBackground(text, sourceLangCode, targetLangCode);
            }
            if (!isSourceChinese.booleanValue()) {
                if (isTargetChinese.booleanValue()) {
                    return translateFromRecentModel(text, sourceLangCode, "zh").continueWithTask(new TranslateToChineseAssetsContinuation(this, targetLangCode));
                }
                return translateFromRecentModel(text, sourceLangCode, targetLangCode);
            }
            task = translateInBackground(text, sourceLangCode, "zh").continueWithTask(new TranslateToChineseRemoteContinuation(this, targetLangCode));
        }
        return task;
    }

    /**
     * Same pair splitting as translateLocal, but asynchronous. Identical codes give a background
     * task from SameLanguageCallable, and pivot pairs run their second leg in a continuation once
     * the first task completes.
     */
    @KeepOriginal
    public Task<String> asyncTranslate(String text) {
        Boolean isSourceChinese;
        Boolean isTargetChinese;
        Boolean isChinesePair;
        String sourceLangCode = this.setting.getSourceLangCode();
        String targetLangCode = this.setting.getTargetLangCode();
        SmartLog.i(TAG, "translate sourceLanguage: " + sourceLangCode + " targetLanguage: " + targetLangCode);
        if (sourceLangCode.equalsIgnoreCase(targetLangCode)) {
            return Tasks.callInBackground(new SameLanguageCallable(this, text));
        }
        if (LanguageCodeUtil.getZHSet().contains(sourceLangCode)) {
            isSourceChinese = Boolean.TRUE;
        } else {
            isSourceChinese = Boolean.FALSE;
        }
        if (LanguageCodeUtil.getZHSet().contains(targetLangCode)) {
            isTargetChinese = Boolean.TRUE;
        } else {
            isTargetChinese = Boolean.FALSE;
        }
        if ("zh".equalsIgnoreCase(sourceLangCode) || "zh".equalsIgnoreCase(targetLangCode)) {
            isChinesePair = Boolean.TRUE;
        } else {
            isChinesePair = Boolean.FALSE;
        }
        if (isSourceChinese.booleanValue() && isTargetChinese.booleanValue()) {
            // Holding the lock here does not keep the two legs of this request together, because
            // the tasks run after the lock is released.
            synchronized (this) {
                return translateAsync(text, sourceLangCode, "zh").continueWithTask(new TranslateToChineseContinuation(this, targetLangCode));
            }
        }
        if ((!isSourceChinese.booleanValue() && !isTargetChinese.booleanValue()) || !isChinesePair.booleanValue()) {
            if (!"en".equalsIgnoreCase(sourceLangCode) && !"en".equalsIgnoreCase(targetLangCode)) {
                synchronized (this) {
                    return translateAsync(text, sourceLangCode, "en").continueWithTask(new TranslateToEnglishContinuation(this, targetLangCode));
                }
            }
            return translateAsync(text, sourceLangCode, targetLangCode);
        }
        return translateAsync(text, sourceLangCode, targetLangCode);
    }

    @KeepOriginal
    public int getModelLevel(String langCode) {
        return SettingsResultHandler.getInstance().getModelLevel(this.application.getAppContext(), langCode);
    }

    /**
     * The overloads fill in the default strategy and then a null listener.
     */
    @KeepOriginal
    public Task<Void> preparedModel() {
        return preparedModel(this.downloadStrategy);
    }

    @KeepOriginal
    public Task<Void> preparedModel(MLModelDownloadStrategy strategy) {
        return preparedModel(strategy, null);
    }

    /**
     * Prepares the source-language model first, then chains DownloadModelContinuation for the
     * target-language model with the same strategy and listener. For a "fr"→"en" setting, the two
     * model names are "translate-en_fr" and "translate-en_en".
     */
    @KeepOriginal
    public Task<Void> preparedModel(MLModelDownloadStrategy strategy, MLModelDownloadListener listener) {
        return ensureModelDownloaded(new MLLocalTranslatorModel.Factory(this.setting.getSourceLangCode()).create(), strategy, listener).continueWithTask(new DownloadModelContinuation(this, new MLLocalTranslatorModel.Factory(this.setting.getTargetLangCode()).create(), strategy, listener));
    }

    /**
     * Removes this translator from the cache and releases SettingsResultHandler only when no legs
     * are pending. Otherwise the call does nothing and is not retried. After removal, the next
     * getInstance for the same key builds a new translator.
     */
    @KeepOriginal
    public void stop() {
        if (this.pendingCount.get() <= 0) {
            sTranslatorMap.remove(AppSettingHolder.create(this.application.getUniqueKey(), this.setting));
            SettingsResultHandler.getInstance().release(this.application.getAppContext());
        }
    }

    /**
     * Blocking translation; any exception from translateLocal is converted by
     * ExceptionUtils.getMlException and rethrown.
     */
    @KeepOriginal
    public String syncTranslate(String text) throws MLException {
        try {
            return translateLocal(text);
        } catch (Exception e) {
            throw ExceptionUtils.getMlException(e);
        }
    }
}
