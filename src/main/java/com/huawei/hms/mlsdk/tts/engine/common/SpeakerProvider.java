/*
 * Keeps the text-to-speech voice lists for the app and refreshes them from the network. Each list
 * is stored as a JSON string in private SharedPreferences, one key for online voices and one for
 * offline models, and read back on every query. Online voices are fetched with one request.
 * Offline models are fetched one language at a time, each response callback queuing the next
 * language, and every model response is merged into the shared modelUrls set. A volatile
 * initialized flag, set by those callbacks, lets later refresh calls answer at once. Package-level
 * static wrappers give the callback classes access to the private state.
 */
package com.huawei.hms.mlsdk.tts.engine.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.huawei.hms.mlsdk.audio.AudioLog;
import com.huawei.hms.mlsdk.audio.HttpUtils;
import com.huawei.hms.mlsdk.audio.IdProvider;
import com.huawei.hms.mlsdk.audio.JsonUtils;
import com.huawei.hms.mlsdk.common.MLApplication;
import com.huawei.hms.mlsdk.tts.MLTtsSpeaker;
import com.huawei.hms.mlsdk.tts.client.RemoteOnDeviceUtil;
import com.huawei.hms.mlsdk.tts.engine.offline.SpeakerModelInfo;
import com.huawei.hms.mlsdk.tts.model.SpeakerInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Language provider for the network.
 *
 */
public class SpeakerProvider {

    private static final String TAG = "SpeakerProvider";

    /**
     * Preference key for the offline model list, which VoiceListCallback writes as Gson JSON of
     * the merged model URL set.
     */
    private static final String TTS_SPEAKER_JSON = "tts_speaker_json";

    private static final String TTS_OFFLINE_SPEAKER_JSON = "tts_offline_speaker_json";

    private static final String TTS_SPEAKERS_INFO = "tts_speakers_info";

    /**
     * Time of the last accepted refreshTtsList call; used only by its 300 ms throttle.
     */
    private long lastQueryTime = 0;

    private long lastOfflineQueryTime = 0;

    /**
     * Volatile so that a value written by a network callback is seen by threads calling the check
     * and refresh methods.
     */
    private volatile boolean initialized;

    private SharedPreferences preferences;

    /**
     * Filled as a side effect of parseOfflineSpeakers, which clears and refills it on each
     * non-empty parse; callers get this live set, not a copy.
     */
    private Set<String> codec4SpeakerNames = new HashSet<>();

    /**
     * Grows across model-query responses, because each VoiceListCallback adds to it and nothing
     * here clears it.
     */
    private Set<ModelUrl> modelUrls = new HashSet<>();

    private List<String> supportedLanguages = new ArrayList<>();

    /**
     * Needs MLApplication to already hold an app context, because the singleton is built on first
     * getInstance call.
     */
    private SpeakerProvider() {
        // Prevent outside instantiation
        preferences = MLApplication.getInstance().getAppContext()
            .getSharedPreferences(TTS_SPEAKERS_INFO, Context.MODE_PRIVATE);
        // Get the languages supported by default
        supportedLanguages = RemoteOnDeviceUtil.getModelNames();
    }

    public static SpeakerProvider getInstance() {
        // The holder class is loaded on first use, so the instance is created once, lazily, under
        // the JVM's class-initialization lock.
        return InstanceHolder.INSTANCE;
    }

    /**
     * Lazily created singleton instance holder.
     */
    private static final class InstanceHolder {
        private static final SpeakerProvider INSTANCE = new SpeakerProvider();
    }

    /**
     * A callback that initial speaker list is ready.
     *
     */
    public interface InitCallback {
        /**
         * Init callback.
         *
         * @param errCode errcode
         */
        void onInit(int errCode);
    }

    /**
     * Check the language of the specified speaker.
     *
     * @param language Voice language
     * @param isOnline Whether online speakers are checked
     * @return Language error code
     */
    public int checkLanguageAvailability(String language, boolean isOnline) {
        // The online path compares case-insensitively, so language must not be null there; the
        // offline path compares exactly.
        if (isOnline) {
            language = language.toLowerCase(Locale.ENGLISH);
        }
        String json = getSpeakerJson();
        JSONArray jsonData = JsonUtils.toJsonArray(json);
        // Both branches read the same stored online-voice JSON; online mode reads top-level
        // "language" entries, offline mode reads languages that have named speakers.
        Set<MLTtsSpeaker> speakers = isOnline ? parseOnlineSpeakers(jsonData) : parseOfflineSpeakers(jsonData);
        // With nothing stored, no match is tried and the result depends only on the initialized
        // flag.
        if (!TextUtils.isEmpty(json)) {
            for (MLTtsSpeaker speaker : speakers) {
                String scope = speaker.getLanguage();
                if (isOnline) {
                    scope = scope.toLowerCase(Locale.ENGLISH);
                }
                if (TextUtils.equals(language, scope)) {
                    return 0;
                }
            }
        }
        // 1 means the list is loaded but the language is absent; 2 means no refresh has completed
        // yet, so the answer is unknown.
        if (initialized) {
            return 1;
        }
        return 2;
    }

    /**
     * Refresh the offline model list, starting with the zh-Hans models, unless it was already loaded.
     */
    public void refreshOfflineTtsList(InitCallback callback) {
        // High frequency protection (300 ms restriction)
        long milliseconds = System.currentTimeMillis();
        // Calls at t=1000 and t=1250 ms: the second returns without calling its callback, and
        // lastOfflineQueryTime stays 1000.
        if (milliseconds - lastOfflineQueryTime <= 300) {
            return;
        }
        lastOfflineQueryTime = milliseconds;
        // With a null callback the network query still runs even when already initialized.
        if (initialized && callback != null) {
            callback.onInit(0);
            return;
        }
        // The same client is passed down the chain of language queries, which starts with zh-Hans
        // here.
        OkHttpClient httpClient = HttpUtils.getInstance().createClient();
        HttpUtils.getInstance()
            .enqueueModelQuery("zh-Hans", httpClient, "/v1/model/queryModel",
                new ZhHansListCallback(this, callback, httpClient));
    }

    /**
     * Refresh the voice list unless it was already loaded.
     */
    public void refreshTtsList(InitCallback callback) {
        // High frequency protection (300 ms restriction)
        long milliseconds = System.currentTimeMillis();
        if (milliseconds - lastQueryTime <= 300) {
            return;
        }
        lastQueryTime = milliseconds;
        if (initialized && callback != null) {
            callback.onInit(0);
            return;
        }
        OkHttpClient httpClient = HttpUtils.getInstance().createClient();
        // Passes the accepted call time to the response callback.
        HttpUtils.getInstance().requestSpeaker(httpClient, "/v1/tts/list",
            new TtsListCallback(this, callback, milliseconds));
    }

    /**
     * Get offline voices.
     *
     * @return Voice list
     */
    public Set<MLTtsSpeaker> getOfflineSpeakers() {
        String offlineSpkJson = preferences.getString(TTS_OFFLINE_SPEAKER_JSON, "");
        if (TextUtils.isEmpty(offlineSpkJson)) {
            // Without a stored offline list, the on-device speakers for this id are serialized
            // with Gson so that one parser handles both sources.
            List<SpeakerInfo> speakerList = RemoteOnDeviceUtil.getSpeakersByAccuracy(IdProvider.getId());
            offlineSpkJson = new Gson().toJson(speakerList);
            AudioLog.d(TAG, "default speakerJson==" + offlineSpkJson);
        }
        JSONArray jsonData = JsonUtils.toJsonArray(offlineSpkJson);
        // Reads each entry's "language", "modelName" and "modelSize" fields.
        return parseOnlineSpeakers(jsonData);
    }

    /**
     * Get Voice list, falling back to the built-in list when none is stored.
     *
     * @return Voice list
     */
    public Set<MLTtsSpeaker> getSpeakers() {
        String json = getSpeakerJson();
        // Built-in fallback of six languages with speaker names and codec lists; the entries with
        // codec "4" fill codec4SpeakerNames when this is parsed.
        String defaultJson = "[{\"speakers\":[{\"codec\":\"4\",\"name\":\"it-IT-st-1\",\"desc\":\"意大利语标准女声\"}],\"language\":\"it-IT\"},{\"speakers\":[{\"codec\":\"1,3\",\"name\":\"zh-Hans-st-1\",\"desc\":\"中文标准女声\"},{\"codec\":\"1,3\",\"name\":\"zh-Hans-st-2\",\"desc\":\"中文标准男声\"}],\"language\":\"zh-Hans\"},{\"speakers\":[{\"codec\":\"4\",\"name\":\"de-DE-st-1\",\"desc\":\"德语标准女声\"}],\"language\":\"de-DE\"},{\"speakers\":[{\"codec\":\"1,3\",\"name\":\"en-US-st-1\",\"desc\":\"美英标准女声\"},{\"codec\":\"1,3\",\"name\":\"en-US-st-2\",\"desc\":\"美英标准男声\"}],\"language\":\"en-US\"},{\"speakers\":[{\"codec\":\"4\",\"name\":\"es-ES-st-1\",\"desc\":\"西班牙标准女声\"}],\"language\":\"es-ES\"},{\"speakers\":[{\"codec\":\"4\",\"name\":\"fr-FR-st-1\",\"desc\":\"法语标准女声\"}],\"language\":\"fr-FR\"}]";
        String newJson = TextUtils.isEmpty(json) ? defaultJson : json;
        JSONArray jsonData = JsonUtils.toJsonArray(newJson);
        return parseOfflineSpeakers(jsonData);
    }

    /**
     * Current only after a parseOfflineSpeakers call, for example from getSpeakers or
     * checkLanguageAvailability.
     */
    public Set<String> getCodec4SpeakerNames() {
        return codec4SpeakerNames;
    }

    private void queryFrFrVoices(InitCallback callback, OkHttpClient httpClient) {
        HttpUtils.getInstance()
            .enqueueModelQuery("fr-FR", httpClient, "/v1/model/queryModel",
                new FrFrListCallback(this, callback, httpClient));
    }

    private void queryDeDeVoices(InitCallback callback, OkHttpClient httpClient) {
        HttpUtils.getInstance()
            .enqueueModelQuery("de-DE", httpClient, "/v1/model/queryModel",
                new DeDeListCallback(this, callback, httpClient));
    }

    /**
     * Unlike the other language queries, this one uses VoiceListCallback, which ends the chain by
     * calling onInit.
     */
    private void queryItItVoices(InitCallback callback, OkHttpClient httpClient) {
        HttpUtils.getInstance()
            .enqueueModelQuery("it-IT", httpClient, "/v1/model/queryModel",
                new VoiceListCallback(this, callback));
    }

    private void queryEsEsVoices(InitCallback callback, OkHttpClient httpClient) {
        HttpUtils.getInstance()
            .enqueueModelQuery("es-ES", httpClient, "/v1/model/queryModel",
                new EsEsListCallback(this, callback, httpClient));
    }

    private void queryEnUsVoices(InitCallback callback, OkHttpClient httpClient) {
        HttpUtils.getInstance()
            .enqueueModelQuery("en-US", httpClient, "/v1/model/queryModel",
                new EnUsListCallback(this, callback, httpClient));
    }

    /**
     * apply writes to disk in the background; the in-memory value is readable at once by
     * getSpeakerJson.
     */
    private synchronized void saveSpeakerJson(String strJson) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(TTS_SPEAKER_JSON, strJson);
        edit.apply();
    }

    private synchronized void saveOfflineSpeakerJson(String strJson) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(TTS_OFFLINE_SPEAKER_JSON, strJson);
        edit.apply();
    }

    /**
     * A missing or empty "data" array counts as empty.
     */
    private boolean isOfflineDataEmpty(String json) {
        JSONObject jsonObject = JsonUtils.toJsonObject(json);
        JSONArray data = JsonUtils.getJsonArray(jsonObject, "data");
        return data == null || data.length() == 0;
    }

    /**
     * Returns true only when retCode is "0" and, for "online", "languages" is non-empty or, for
     * "offline", "data" is non-empty; any other flag needs just retCode "0". Every false result
     * logs its reason.
     */
    private boolean validateResponse(String flag, String response) {
        String errMsg = "";
        if (!TextUtils.isEmpty(response)) {
            JSONObject jsonData = JsonUtils.toJsonObject(response);
            if (jsonData == null) {
                errMsg = "Response json incorrect format.";
            } else {
                // Whether the error code satisfies the condition
                String errorCode = JsonUtils.getString(jsonData, "retCode");
                if ("0".equals(errorCode)) {
                    if ("online".equals(flag)) {
                        JSONArray jsonArray = JsonUtils.getJsonArray(jsonData, "languages");
                        if (jsonArray == null || jsonArray.length() == 0) {
                            errMsg = "Response json not contain languages";
                        } else {
                            return true;
                        }
                    } else if ("offline".equals(flag)) {
                        JSONArray jsonArray = JsonUtils.getJsonArray(jsonData, "data");
                        if (jsonArray == null || jsonArray.length() == 0) {
                            errMsg = "Response json not contain data";
                        } else {
                            return true;
                        }
                    } else {
                        return true;
                    }
                } else {
                    errMsg = "Response error! errcode=[" + JsonUtils.getString(jsonData, "retCode") + "] retMsg=["
                        + JsonUtils.getString(jsonData, "retMsg") + "]";
                }
            }
        } else {
            errMsg = "Voice list isEmpty.";
        }
        AudioLog.e(TAG, errMsg);
        return false;
    }

    /**
     * An empty string means no list has been stored yet; callers test for it with
     * TextUtils.isEmpty.
     */
    private String getSpeakerJson() {
        return preferences.getString(TTS_SPEAKER_JSON, "");
    }

    public static String getOfflineSpeakerJson(SpeakerProvider provider) {
        return provider.preferences.getString(TTS_OFFLINE_SPEAKER_JSON, "");
    }

    /**
     * Entries that are not JSON objects are logged and skipped, and the rest still parse; a null
     * or empty array gives an empty set.
     */
    private Set<MLTtsSpeaker> parseOnlineSpeakers(JSONArray jsonData) {
        Set<MLTtsSpeaker> languages = new HashSet<>();
        if (jsonData != null && jsonData.length() != 0) {
            for (int i = 0; i < jsonData.length(); i++) {
                // language name size
                try {
                    JSONObject jsonObject = (JSONObject) jsonData.get(i);
                    String language = JsonUtils.getString(jsonObject, "language");
                    String modelName = JsonUtils.getString(jsonObject, "modelName");
                    String modelSize = JsonUtils.getString(jsonObject, "modelSize");
                    MLTtsSpeaker speaker = new MLTtsSpeaker(language, modelName, modelSize, "");
                    languages.add(speaker);
                } catch (JSONException e) {
                    AudioLog.e(TAG, "JSONObject parsing failed. in  " + i);
                }
            }
        } else {
            AudioLog.e(TAG, "Response json not contain data");
        }
        return languages;
    }

    /**
     * Reads an array of {language, speakers:[{name, codec, desc}]}; a language without speakers,
     * or a speaker without name or codec, is skipped with a log.
     */
    private Set<MLTtsSpeaker> parseOfflineSpeakers(JSONArray jsonArray) {
        Set<MLTtsSpeaker> languages = new HashSet<>();
        if (jsonArray != null && jsonArray.length() != 0) {
            // Cleared only when there is data, so an empty input leaves the previous codec-4 names
            // in place.
            codec4SpeakerNames.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jo = (JSONObject) jsonArray.get(i);
                    String language = JsonUtils.getString(jo, "language");
                    JSONArray jsonSpks = JsonUtils.getJsonArray(jo, "speakers");
                    if (jsonSpks == null || jsonSpks.length() == 0) {
                        AudioLog.e(TAG, "language[" + language + "] has no speaker");
                        continue;
                    }
                    for (int j = 0; j < jsonSpks.length(); j++) {
                        try {
                            JSONObject jsonSpeakerObj = (JSONObject) jsonSpks.get(j);
                            String name = JsonUtils.getString(jsonSpeakerObj, "name");
                            // Parse and discard illegal objects
                            if (TextUtils.isEmpty(name)) {
                                AudioLog.e(TAG,
                                    "language[" + language + "] [" + j + "] parsing name failed.");
                                continue;
                            }
                            String codecs = JsonUtils.getString(jsonSpeakerObj, "codec");
                            if (TextUtils.isEmpty(codecs)) {
                                AudioLog.e(TAG,
                                    "language[" + language + "] [" + j + "] parsing codec failed.");
                                continue;
                            }
                            // "1,3" splits to 1 and 3, so the name is not added; "4" adds it.
                            String[] codec4 = codecs.split(",");
                            if (codec4.length > 0) {
                                for (String aCodec4 : codec4) {
                                    int codec = Integer.parseInt(aCodec4);
                                    if (codec == 4) {
                                        codec4SpeakerNames.add(name);
                                    }
                                }
                            }
                            String speakerDesc = JsonUtils.getString(jsonSpeakerObj, "desc");
                            MLTtsSpeaker speaker = new MLTtsSpeaker(language, name, speakerDesc);
                            languages.add(speaker);
                        } catch (NumberFormatException e) {
                            AudioLog.e(TAG, "JSONArray parsing codec failed. in  " + i);
                        } catch (JSONException jsonEx) {
                            AudioLog.e(TAG, "JSONArray parsing failed. in  " + i);
                        }
                    }
                } catch (JSONException jsonEx) {
                    AudioLog.e(TAG, "JSONArray parsing failed. in  " + i);
                }
            }
        } else {
            AudioLog.e(TAG, "Response json not contain languages");
        }
        return languages;
    }

    /**
     * Error code 1 means the refresh failed and callers fall back to the stored or built-in list.
     */
    private void reportFailure(IOException failure, InitCallback callback) {
        AudioLog.e(TAG, "Use default List; Voice list unavailable:" + failure.getMessage());
        if (callback != null) {
            callback.onInit(1);
        }
    }

    /**
     * Picks the newest URL per model name, then keeps only the models the device can run. If
     * frameworks are available, a model is kept when its name contains any framework name;
     * otherwise its name must exactly match one of supportedLanguages.
     */
    private Set<ModelUrl> parseModelUrls(String json) {
        Set<ModelUrl> urls = new HashSet<>();
        AudioLog.i("SpeakerProvider", "handleQueryUrlResult result: " + json);

        Gson gson = new Gson();
        ModelUrlQueryResponse response = gson.fromJson(json, ModelUrlQueryResponse.class);
        Set<SpeakerModelInfo> modelInfos = null;
        // With no data, modelInfos stays null.
        if (response.getData() != null && response.getData().size() != 0) {
            // get all model name
            Set<String> setModelName = new LinkedHashSet<>();
            for (ModelUrl modelUrl : response.getData()) {
                setModelName.add(modelUrl.getModelName());
            }
            Set<SpeakerModelInfo> listModelName = new HashSet<>();
            for (String modeName : setModelName) {
                SpeakerModelInfo speakerModelInfo = new SpeakerModelInfo();
                speakerModelInfo.setModelName(modeName);
                listModelName.add(speakerModelInfo);
            }
            // get latest model url
            for (SpeakerModelInfo speakerModelInfo : listModelName) {
                for (ModelUrl modelUrl : response.getData()) {
                    if (modelUrl.getModelName().equals(speakerModelInfo.getModelName())) {
                        if (speakerModelInfo.getModelUrl() != null) {
                            String latest = speakerModelInfo.getModelUrl().getModelVersion();
                            String compared = modelUrl.getModelVersion();
                            String newest = latest;
                            if (latest != null && compared != null) {
                                AudioLog.i("SpeakerProvider",
                                    "getLatestVersion latest: " + latest + " compared: " + compared);
                                try {
                                    String[] latests = latest.split("\\.");
                                    String[] compareds = compared.split("\\.");
                                    // The first differing version part decides which version is newer
                                    for (int j = 0; j < latests.length && j < compareds.length; j++) {
                                        int latestPart = Integer.parseInt(latests[j]);
                                        int comparedPart = Integer.parseInt(compareds[j]);
                                        if (latestPart > comparedPart) {
                                            break;
                                        }
                                        if (latestPart < comparedPart) {
                                            newest = compared;
                                            break;
                                        }
                                    }
                                } catch (NumberFormatException ne) {
                                    AudioLog.e("SpeakerProvider", "get version catch an exception");
                                }
                            }
                            // The pick is replaced only when the candidate was judged newer.
                            if (!latest.equals(newest)) {
                                speakerModelInfo.setModelUrl(modelUrl);
                            }
                        } else {
                            speakerModelInfo.setModelUrl(modelUrl);
                        }
                    }
                }
            }
            modelInfos = listModelName;
        }
        List<String> availableFrameworks = RemoteOnDeviceUtil.getAvailableFrameworks();
        // Framework matching is a substring test, so one model can match several frameworks; the
        // Set keeps its URL once.
        if (availableFrameworks.size() > 0) {
            if (modelInfos != null && modelInfos.size() > 0) {
                for (SpeakerModelInfo modelInfo: modelInfos) {
                    for (String engine : availableFrameworks) {
                        if (modelInfo.getModelName().contains(engine)) {
                            urls.add(modelInfo.getModelUrl());
                        }
                    }
                }
            }
        } else {
            assert modelInfos != null;
            for (SpeakerModelInfo modelInfo : modelInfos) {
                if (supportedLanguages.contains(modelInfo.getModelName())) {
                    urls.add(modelInfo.getModelUrl());
                }
            }
        }
        return urls;
    }

    /**
     * The static wrappers below give the response callbacks in this package access to private
     * members; each takes the instance explicitly.
     */
    public static Set<ModelUrl> getModelUrls(SpeakerProvider inst) {
        return inst.modelUrls;
    }

    /**
     * Returns the value passed in, not a value re-read from the field.
     */
    public static boolean setInitialized(SpeakerProvider inst, boolean initialized) {
        inst.initialized = initialized;
        return initialized;
    }

    public static boolean isResponseValid(SpeakerProvider inst, String key, String result) {
        return inst.validateResponse(key, result);
    }

    public static void reportFailure(SpeakerProvider inst, IOException failure, InitCallback callback) {
        inst.reportFailure(failure, callback);
    }

    public static String getSpeakerJson(SpeakerProvider inst) {
        return inst.getSpeakerJson();
    }

    public static void saveSpeakerJson(SpeakerProvider inst, String listInfo) {
        inst.saveSpeakerJson(listInfo);
    }

    public static void saveOfflineSpeakerJson(SpeakerProvider inst, String listInfo) {
        inst.saveOfflineSpeakerJson(listInfo);
    }

    public static boolean isOfflineDataEmpty(SpeakerProvider inst, String json) {
        return inst.isOfflineDataEmpty(json);
    }

    public static Set<ModelUrl> parseModelUrls(SpeakerProvider inst, String json) {
        return inst.parseModelUrls(json);
    }

    public static void queryFrFrVoices(SpeakerProvider inst, InitCallback callback, OkHttpClient httpClient) {
        inst.queryFrFrVoices(callback, httpClient);
    }

    public static void queryEsEsVoices(SpeakerProvider inst, InitCallback callback, OkHttpClient httpClient) {
        inst.queryEsEsVoices(callback, httpClient);
    }

    public static void queryDeDeVoices(SpeakerProvider inst, InitCallback callback, OkHttpClient httpClient) {
        inst.queryDeDeVoices(callback, httpClient);
    }

    public static void queryItItVoices(SpeakerProvider inst, InitCallback callback, OkHttpClient httpClient) {
        inst.queryItItVoices(callback, httpClient);
    }

    public static void queryEnUsVoices(SpeakerProvider inst, InitCallback callback, OkHttpClient httpClient) {
        inst.queryEnUsVoices(callback, httpClient);
    }
}
