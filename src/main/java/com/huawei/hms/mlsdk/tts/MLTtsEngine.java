package com.huawei.hms.mlsdk.tts;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.huawei.hms.mlsdk.audio.AudioLog;
import com.huawei.hms.mlsdk.audio.EventReporter;
import com.huawei.hms.mlsdk.audio.SynthesisController;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Engine class for text-to-speech synthesis.
 *
 * Example usage:
 * <pre>
 * MLTtsConfig config = new MLTtsConfig().setLanguage(MLTtsConstants.TTS_ZH_HANS)
 *      .setPerson(MLTtsConstants.TTS_SPEAKER_FEMALE_ZH)
 *      .setSynthesizeMode(MLTtsConstants.TTS_ONLINE_MODE);
 * MLTtsEngine mlTtsEngine = new MLTtsEngine(config);
 * mlTtsEngine.setTtsCallback(callback);
 * String id = mlTtsEngine.speak(text, MLTtsEngine.QUEUE_APPEND);
 * </pre>
 *
 * Note: Instances created via {@link #MLTtsEngine(MLTtsConfig)} should be released with {@link #shutdown()}.
 */
public class MLTtsEngine {
    /**
     * Queue add flag, adding new tasks to the queue's end.
     * Used with {@link #speak(String, int)}.
     */
    public static final int QUEUE_APPEND = 0;
    /**
     * Clear queue flag, clearing the current task queue.
     * Used with {@link #speak(String, int)}.
     */
    public static final int QUEUE_FLUSH = 1;
    /**
     * External playback mode flag. Audio data is delivered via callback onAudioAvailable.
     * Used with {@link MLTtsEngine#speak(String, int)}.
     */
    public static final int EXTERNAL_PLAYBACK = 2;
    /**
     * Open stream mode flag.
     * Used with {@link MLTtsEngine#speak(String, int)}.
     */
    public static final int OPEN_STREAM = 4;
    private static final String TAG = "MLTtsEngine";
    private MLTtsCallback mOnProgressListener;
    /**
     * Every dispatch method drops the event when no listener is set or the id is null. Events that
     * arrive before setTtsCallback are lost, not queued. The listener field is read on each event,
     * so a replaced listener takes effect from the next event.
     */
    private SynthesisController.Callback callback = new SynthesisController.Callback() {
        @Override
        public void onDispatchAudioAvailable(final String id, final MLTtsAudioFragment audioFragment,
            final int offset, final Pair<Integer, Integer> range, final Bundle bundle) {
            if (mOnProgressListener == null || id == null) {
                return;
            }
            AudioLog.log(TAG, "CALLBACK:[" + id + "] onAudioAvailable, data["
                + audioFragment.getAudioData().length + "], offset[" + offset
                + "], textStart[" + range.first + "], textEnd[" + range.second + "]");
            mOnProgressListener.onAudioAvailable(id, audioFragment, offset, range, bundle);
        }

        @Override
        public void onDispatchError(final String id, final MLTtsError mlTtsError) {
            if (mOnProgressListener == null || id == null) {
                return;
            }
            AudioLog.log(TAG, "CALLBACK:[" + id + "] onDispatchError["
                + mlTtsError.getErrorId() + "] ;");
            // The listener is notified first, and only then is the error message reported under
            // the same id.
            mOnProgressListener.onError(id, mlTtsError);
            Bundle bundle = new Bundle();
            bundle.putString("errMsg", mlTtsError.toString());
            EventReporter.getInstance().report(id, 6, bundle);
        }

        @Override
        public void onDispatchPause(final String id) {
            if (mOnProgressListener == null || id == null) {
                return;
            }
            AudioLog.log(TAG, "CALLBACK:[" + id + "] onDispatchPause;");
            mOnProgressListener.onEvent(id, MLTtsConstants.EVENT_PLAY_PAUSE, null);
        }

        @Override
        public void onDispatchRangeStart(final String id, final int start, final int end) {
            if (mOnProgressListener == null || id == null) {
                return;
            }
            AudioLog.log(TAG, "CALLBACK:[" + id + "] " + "onDispatchRangestart["
                + start + "," + end + "];");
            mOnProgressListener.onRangeStart(id, start, end);
        }

        @Override
        public void onDispatchResume(final String id) {
            if (mOnProgressListener == null || id == null) {
                return;
            }
            AudioLog.log(TAG, "CALLBACK:[" + id + "] onDispatchResume;");
            mOnProgressListener.onEvent(id, MLTtsConstants.EVENT_PLAY_RESUME, null);
        }

        @Override
        public void onDispatchStart(final String id) {
            if (mOnProgressListener == null || id == null) {
                return;
            }
            AudioLog.log(TAG, "CALLBACK:[" + id + "] onDispatchStart;");
            mOnProgressListener.onEvent(id, MLTtsConstants.EVENT_PLAY_START, null);

            Bundle extra = new Bundle();
            EventReporter.getInstance().report(id, 3, extra);
        }

        @Override
        public void onDispatchStop(final String id, final boolean isInterrupt) {
            if (mOnProgressListener == null || id == null) {
                return;
            }
            // Only stop and synthesis-complete carry a bundle. Pause, resume, start and
            // synthesis-end pass null to the listener.
            Bundle bundle = new Bundle();
            bundle.putBoolean(MLTtsConstants.EVENT_PLAY_STOP_INTERRUPTED, isInterrupt);
            AudioLog.log(TAG, "CALLBACK:[" + id + "] onDispatchStop; interrupted[" + isInterrupt + "]");
            mOnProgressListener.onEvent(id, MLTtsConstants.EVENT_PLAY_STOP, bundle);
        }

        @Override
        public void onDispatchSynthesisComplete(final String id, final boolean isInterrupt) {
            if (mOnProgressListener == null || id == null) {
                return;
            }
            Bundle bundle = new Bundle();
            // EVENT_SYNTHESIS_INTERRUPTED and EVENT_PLAY_STOP_INTERRUPTED are the same string
            // "interrupted", so listeners read the flag the same way for both events.
            bundle.putBoolean(MLTtsConstants.EVENT_SYNTHESIS_INTERRUPTED, isInterrupt);
            AudioLog.log(TAG, "CALLBACK:[" + id + "] onDispatchSynthesisComplete; "
                + "interrupted[" + isInterrupt + "]");
            mOnProgressListener.onEvent(id, MLTtsConstants.EVENT_SYNTHESIS_COMPLETE, bundle);

            Bundle extra = new Bundle();
            // "result" is true only when synthesis finished without interruption.
            extra.putBoolean("result", !isInterrupt);
            EventReporter.getInstance().report(id, 5, extra);

            // This clears the reporter's entry for this id, and it runs only after the final
            // report for the id. Any report after this point would refer to an id that was already
            // cleared.
            EventReporter.getInstance().clear(id);
        }

        @Override
        public void onDispatchSynthesisEnd(final String id) {
            if (mOnProgressListener == null || id == null) {
                return;
            }
            AudioLog.log(TAG, "CALLBACK:[" + id + "] onDispatchSynthesisEnd");
            mOnProgressListener.onEvent(id, MLTtsConstants.EVENT_SYNTHESIS_END, null);

            Bundle extra = new Bundle();
            EventReporter.getInstance().report(id, 2, extra);
        }

        @Override
        public void onDispatchSynthesisStart(final String id) {
            if (mOnProgressListener == null || id == null) {
                return;
            }
            AudioLog.log(TAG, "CALLBACK:[" + id + "] onDispatchSynthesisStart");
            mOnProgressListener.onEvent(id, MLTtsConstants.EVENT_SYNTHESIS_START, null);

            Bundle extra = new Bundle();
            EventReporter.getInstance().report(id, 1, extra);
        }

        @Override
        public void onDispatchWarn(final String id, final MLTtsWarn mlTtsWarn) {
            if (mOnProgressListener == null || id == null) {
                return;
            }
            AudioLog.log(TAG, "CALLBACK:[" + id + "] onDispatchWarn[" + mlTtsWarn + "];");
            mOnProgressListener.onWarn(id, mlTtsWarn);
        }
    };
    private String ttsMode;
    private SynthesisController synthesisController;

    /**
     * The mode is read once, here. updateConfig never changes ttsMode, so isOfflineMode keeps the
     * mode chosen at construction. The controller is started before the constructor returns, so
     * every instance must be released with shutdown.
     */
    public MLTtsEngine(final MLTtsConfig config) {
        AudioLog.log(TAG, "API:create instance [" + this + "] Version:[2.2.0.300]");
        ttsMode = config.getSynthesizeMode();
        // In the offline branch isOfflineMode() is always true, so the flag passed to the
        // controller is always true.
        synthesisController = (isOfflineMode())
            ? new SynthesisController(callback, config, isOfflineMode())
            : new SynthesisController(callback, config);
        startup();
    }

    private boolean isOfflineMode() {
        return TextUtils.equals(ttsMode, MLTtsConstants.TTS_OFFLINE_MODE);
    }

    /**
     * Start the synthesis controller.
     */
    private void startup() {
        synthesisController.start();
    }

    /**
     * Get the synthesized pronunciation languages supported by the engine.
     * In offline mode, language names are returned in lower case.
     *
     * @return Language list.
     */
    public List<String> getLanguages() {
        // Languages are derived from the speaker list, deduplicated, and kept in first-seen order.
        // The list is empty when there are no speakers. Offline keys are lowercased with
        // Locale.ENGLISH so the result does not depend on the device locale.
        List<MLTtsSpeaker> speakerList = getSpeakers();
        Set<String> set = new LinkedHashSet<>();
        if (speakerList.size() > 0) {
            for (MLTtsSpeaker speaker : speakerList) {
                boolean isOffline = isOfflineMode();
                String key = speaker.getLanguage();
                if (isOffline) {
                    key = key.toLowerCase(Locale.ENGLISH);
                }
                set.add(key);
            }
        }

        return new ArrayList<>(set);
    }

    /**
     * Query the voice person list for a specified language, e.g., Chinese-Mandarin (language=<code>MLTtsConstants.TTS_ZH_HANS</code>).
     *
     * @param language Language.
     * @return Voice person list.
     */
    public List<MLTtsSpeaker> getSpeaker(String language) {
        // Offline, the query is lowercased to match the keys from getLanguages; for example,
        // "zh-Hans" becomes "zh-hans". Online, the comparison is case-sensitive.
        if (isOfflineMode()) {
            language = language.toLowerCase(Locale.ENGLISH);
        }
        List<MLTtsSpeaker> speakerList = getSpeakers();
        List<MLTtsSpeaker> ret = new ArrayList<>();
        // Returns an empty list for empty input, when there are no speakers, or when the language
        // is not in getLanguages().
        if (speakerList.isEmpty() || TextUtils.isEmpty(language)) {
            return ret;
        }
        List<String> languageList = getLanguages();
        if (languageList.isEmpty() || !languageList.contains(language)) {
            return ret;
        }
        for (MLTtsSpeaker speaker : speakerList) {
            String key = speaker.getLanguage();
            if (isOfflineMode()) {
                key = key.toLowerCase(Locale.ENGLISH);
            }
            if (TextUtils.equals(language, key)) {
                ret.add(speaker);
            }
        }
        return ret;
    }

    /**
     * Get a list of all voice persons.
     *
     * @return Voice person list.
     */
    public List<MLTtsSpeaker> getSpeakers() {
        // A new list is built on every call, so callers can change it without touching the
        // controller's list.
        return new ArrayList<MLTtsSpeaker>(synthesisController.getSpeakerList());
    }

    /**
     * Query whether the engine supports a specified language.
     *
     * @param language Pronunciation language.
     * @return Language support status.
     */
    public int isLanguageAvailable(String language) {
        return synthesisController.getLanguageAvailability(language);
    }

    /**
     * Pause the current playback.
     */
    public void pause() {
        AudioLog.log(TAG, "[" + this + "] API:pause");
        synthesisController.pause();

    }

    /**
     * Resume playback from the state prior to the last pause.
     */
    public void resume() {
        AudioLog.log(TAG, "[" + this + "] API:resume");
        synthesisController.resume();
    }

    /**
     * Set the playback volume, range 0 to 100.
     *
     * @param volume Volume.
     */
    public void setPlayerVolume(final int volume) {
        // Maps 0..100 linearly onto -10000..10000, with 50 giving 0. For example, 75 gives
        // (75-50)*200 = 5000 and 1 gives -9800. Inputs at or below 0 clamp to -10000, and inputs
        // at or above 100 clamp to 10000.
        int validate;
        if (volume <= 0) {
            validate = -10000;
        } else if (volume >= 100) {
            validate = 10000;
        } else {
            validate = (volume - 50) * 200;
        }
        AudioLog.log(TAG, "AudioTrack Volume:" + volume + "".concat("\u5206\u8d1d(mB)"));

        if (synthesisController != null) {
            synthesisController.setVolume(validate);
        }
    }

    /**
     * Set the callback for TTS (Text-To-Speech).
     * The callback is defined in {@link MLTtsCallback}.
     *
     * @param listener Callback function.
     */
    public void setTtsCallback(final MLTtsCallback listener) {
        // May be called at any time. Passing null silences every callback, including the error
        // from speak.
        mOnProgressListener = listener;
    }

    /**
     * Release and close the engine.
     */
    public void shutdown() {
        AudioLog.log(TAG, "[" + this + "] API:shutdown");
        synthesisController.shutdown();
    }

    /**
     * Submit text for synthesis. Empty text is reported as an error and yields an empty ID.
     *
     * @param text text
     * @param queueMode queueMode
     * @return task ID
     */
    public String speak(String text, int queueMode) {
        // Null or empty text never reaches the controller. The listener, if set, gets
        // ERR_ILLEGAL_PARAMETER with an empty id, and "" is returned instead of a task id.
        if (TextUtils.isEmpty(text)) {
            MLTtsError error = new MLTtsError.Builder().setErrorId(MLTtsError.ERR_ILLEGAL_PARAMETER)
                .setErrorMsg("please input correct text").build();
            if (mOnProgressListener != null) {
                mOnProgressListener.onError("",error);
            }
            return "";
        }
        AudioLog.log(TAG,"[" + this + "] API:speak text[" +
            text.length() + "] | Mode[" + queueMode + "]");
        final String id = synthesisController.speak(text, queueMode);
        AudioLog.log(TAG,"[" + this + "] API:speak return ID [" + id + "]");
        return id;
    }

    /**
     * Stop the current playback.
     */
    public void stop() {
        AudioLog.log(TAG, "[" + this + "] API:stop");
        synthesisController.stop();
    }

    /**
     * Set all parameter values for synthesis.
     *
     * @param config Parameter values for synthesis.
     */
    public void updateConfig(final MLTtsConfig config) {
        AudioLog.log(TAG, "[" + this + "] API:updateConfig " + config);
        synthesisController.updateConfig(config);
    }
}
