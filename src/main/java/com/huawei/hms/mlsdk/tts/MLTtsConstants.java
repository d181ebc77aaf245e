package com.huawei.hms.mlsdk.tts;

/**
 * <p>Class for constants in TTS (Text to Speech).</p>
 * <p>Example usage is as follows:</p>
 * <pre>
 *      MLTtsConfig config = new MLTtsConfig().setLanguage(MLTtsConstants.TTS_ZH_HANS)
 *              .setPerson(MLTtsConstants.TTS_SPEAKER_FEMALE_ZH)
 *              .setSynthesizeMode(MLTtsConstants.TTS_ONLINE_MODE);
 *      MLTtsEngine mlTtsEngine = new MLTtsEngine(config);
 * </pre>
 */
public class MLTtsConstants {
    /**
     * Offline mode.
     */
    public static final String TTS_OFFLINE_MODE = "offline";

    /**
     * Online mode.
     */
    public static final String TTS_ONLINE_MODE = "online";

    /**
     * Event flag for starting playback.
     * For details, see the callback <code>{@link MLTtsCallback#onEvent(String, int, android.os.Bundle)}</code>.
     */
    public static final int EVENT_PLAY_START = 1;
    /**
     * Event flag for resuming playback.
     * For details, see the callback <code>{@link MLTtsCallback#onEvent(String, int, android.os.Bundle)}</code>.
     */
    public static final int EVENT_PLAY_RESUME = 2;
    /**
     * Event flag for pausing playback.
     * For details, see the callback <code>{@link MLTtsCallback#onEvent(String, int, android.os.Bundle)}</code>.
     */
    public static final int EVENT_PLAY_PAUSE = 3;
    /**
     * Event flag for stopping playback.
     * For details, see the callback <code>{@link MLTtsCallback#onEvent(String, int, android.os.Bundle)}</code>.
     */
    public static final int EVENT_PLAY_STOP = 4;
    /**
     * Event flag for the start of synthesis.
     */
    public static final int EVENT_SYNTHESIS_START = 5;
    /**
     * Event flag for the end of synthesis.
     */
    public static final int EVENT_SYNTHESIS_END = 6;
    /**
     * Event flag indicating that all text content is processed.
     * For details, see the callback <code>{@link MLTtsCallback#onEvent(String, int, android.os.Bundle)}</code>.
     */
    public static final int EVENT_SYNTHESIS_COMPLETE = 7;
    /**
     * Bundle key indicating whether playback was interrupted.
     * See {@link #EVENT_PLAY_STOP}.
     */
    public static final String EVENT_PLAY_STOP_INTERRUPTED = "interrupted";
    /**
     * Bundle key indicating whether synthesis was interrupted.
     * See {@link #EVENT_SYNTHESIS_COMPLETE}.
     */
    public static final String EVENT_SYNTHESIS_INTERRUPTED = "interrupted";
    /**
     * The queried pronunciation language is supported.
     */
    public static final int LANGUAGE_AVAILABLE = 0;
    /**
     * The queried pronunciation language is not supported.
     */
    public static final int LANGUAGE_NOT_SUPPORT = 1;
    /**
     * The queried pronunciation language is currently being updated.
     */
    public static final int LANGUAGE_UPDATING = 2;
    /**
     * Chinese Mandarin, used for Chinese text.
     */
    public static final String TTS_ZH_HANS = "zh-Hans";
    /**
     * English-United States, used for English text.
     */
    public static final String TTS_EN_US = "en-US";
    /**
     * French-France, used for French text.
     */
    public static final String TTS_LAN_FR_FR = "fr-FR";
    /**
     * German-Germany, used for German text.
     */
    public static final String TTS_LAN_DE_DE = "de-DE";
    /**
     * Spanish-Spain, used for Spanish text.
     */
    public static final String TTS_LAN_ES_ES = "es-ES";
    /**
     * Italian-Italy, used for Italian text.
     */
    public static final String TTS_LAN_IT_IT = "it-IT";
    /**
     * Female voice speaker, used for Chinese text.
     */
    public static final String TTS_SPEAKER_FEMALE_ZH = "Female-zh";
    /**
     * Female voice speaker, used for English text.
     */
    public static final String TTS_SPEAKER_FEMALE_EN = "Female-en";
    /**
     * Male voice speaker, used for Chinese text.
     */
    public static final String TTS_SPEAKER_MALE_ZH = "Male-zh";
    /**
     * Male voice speaker, used for English text.
     */
    public static final String TTS_SPEAKER_MALE_EN = "Male-en";

    /**
     * French female speaker, used for French text.
     * For details, see <code>{@link MLTtsEngine#getSpeaker(String)} or {@link MLTtsEngine#getSpeakers()}</code>.
     */
    public static final String TTS_SPEAKER_FEMALE_FR = "fr-FR-st-1";

    /**
     * German female speaker, used for German text.
     * For details, see <code>{@link MLTtsEngine#getSpeaker(String)} or {@link MLTtsEngine#getSpeakers()}</code>.
     */
    public static final String TTS_SPEAKER_FEMALE_DE = "de-DE-st-1";

    /**
     * Spanish female speaker, used for Spanish text.
     * For details, see <code>{@link MLTtsEngine#getSpeaker(String)} or {@link MLTtsEngine#getSpeakers()}</code>.
     */
    public static final String TTS_SPEAKER_FEMALE_ES = "es-ES-st-1";

    /**
     * Italian female speaker, used for Italian text.
     * For details, see <code>{@link MLTtsEngine#getSpeaker(String)} or {@link MLTtsEngine#getSpeakers()}</code>.
     */
    public static final String TTS_SPEAKER_FEMALE_IT = "it-IT-st-1";

    /**
     * Chinese female eagle speaker.
     * Note! It is only valid in MODE <code>{@link #TTS_OFFLINE_MODE}</code>.
     */
    public static final String TTS_SPEAKER_OFFLINE_ZH_HANS_FEMALE_EAGLE = "zh-Hans-st-eagle-1";

    /**
     * Chinese female bolt speaker.
     * Note! It is only valid in MODE <code>{@link #TTS_OFFLINE_MODE}</code>.
     */
    public static final String TTS_SPEAKER_OFFLINE_ZH_HANS_FEMALE_BOLT = "zh-Hans-st-bolt-1";

    /**
     * Chinese male eagle speaker.
     * Note! It is only valid in MODE <code>{@link #TTS_OFFLINE_MODE}</code>.
     */
    public static final String TTS_SPEAKER_OFFLINE_ZH_HANS_MALE_EAGLE = "zh-Hans-st-eagle-2";

    /**
     * Chinese male bolt speaker.
     * Note! It is only valid in MODE <code>{@link #TTS_OFFLINE_MODE}</code>.
     */
    public static final String TTS_SPEAKER_OFFLINE_ZH_HANS_MALE_BOLT = "zh-Hans-st-bolt-2";

    /**
     * US English female eagle speaker.
     * Note! It is only valid in MODE <code>{@link #TTS_OFFLINE_MODE}</code>.
     */
    public static final String TTS_SPEAKER_OFFLINE_EN_US_FEMALE_EAGLE = "en-US-st-eagle-1";

    /**
     * US English female bolt speaker.
     * Note! It is only valid in MODE <code>{@link #TTS_OFFLINE_MODE}</code>.
     */
    public static final String TTS_SPEAKER_OFFLINE_EN_US_FEMALE_BOLT = "en-US-st-bolt-1";

    /**
     * US English male eagle speaker.
     * Note! It is only valid in MODE <code>{@link #TTS_OFFLINE_MODE}</code>.
     */
    public static final String TTS_SPEAKER_OFFLINE_EN_US_MALE_EAGLE = "en-US-st-eagle-2";

    /**
     * US English male bolt speaker.
     * Note! It is only valid in MODE <code>{@link #TTS_OFFLINE_MODE}</code>.
     */
    public static final String TTS_SPEAKER_OFFLINE_EN_US_MALE_BOLT = "en-US-st-bolt-2";

    /**
     * German female bee speaker.
     * Note! It is only valid in MODE <code>{@link #TTS_OFFLINE_MODE}</code>.
     */
    public static final String TTS_SPEAKER_OFFLINE_DE_DE_FEMALE_BEE = "de-DE-st-bee-1";

    /**
     * US English female bee speaker.
     * Note! It is only valid in MODE <code>{@link #TTS_OFFLINE_MODE}</code>.
     */
    public static final String TTS_SPEAKER_OFFLINE_EN_US_FEMALE_BEE = "en-US-st-bee-1";

    /**
     * Spanish female bee speaker.
     * Note! It is only valid in MODE <code>{@link #TTS_OFFLINE_MODE}</code>.
     */
    public static final String TTS_SPEAKER_OFFLINE_ES_ES_FEMALE_BEE = "es-ES-st-bee-1";

    /**
     * Italian female bee speaker.
     * Note! It is only valid in MODE <code>{@link #TTS_OFFLINE_MODE}</code>.
     */
    public static final String TTS_SPEAKER_OFFLINE_IT_IT_FEMALE_BEE = "it-IT-st-bee-1";

    /**
     * French female bee speaker.
     * Note! It is only valid in MODE <code>{@link #TTS_OFFLINE_MODE}</code>.
     */
    public static final String TTS_SPEAKER_OFFLINE_FR_FR_FEMALE_BEE = "fr-FR-st-bee-1";
}
