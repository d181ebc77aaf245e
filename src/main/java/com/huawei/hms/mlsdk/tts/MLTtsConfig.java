package com.huawei.hms.mlsdk.tts;

/**
 * Configuration class for text-to-speech synthesis parameters.
 *
 * Setters return the instance itself so that calls can be chained.
 */
public class MLTtsConfig {
    /**
     * Defaults to online mode. Person and language stay null and speed and volume stay 0 until
     * set. attach treats null and 0 as "not set".
     */
    private String synthesizeMode = MLTtsConstants.TTS_ONLINE_MODE;
    private String person = null;
    private float speed = 0;
    private float volume = 0;
    private String language = null;

    /**
     * Apply configuration from another MLTtsConfig instance.
     *
     * This method updates the current configuration with non-null and non-zero values
     * from the provided config instance.
     *
     * @param config The configuration instance containing values to apply.
     * @return The updated configuration instance.
     */
    public MLTtsConfig attach(MLTtsConfig config) {
        // A null source leaves this config unchanged.
        if (config == null) {
            return this;
        }
        // A source made with the default constructor always has a non-null mode ("online"). So
        // attach overwrites this mode unless the source's mode was explicitly set to null.
        if (config.getSynthesizeMode() != null) {
            synthesizeMode = config.getSynthesizeMode();
        }
        if (config.getPerson() != null) {
            person = config.getPerson();
        }
        // Because 0 means "not set", attach can never reset volume or speed back to 0. Only the
        // setters can do that. Negative values are copied like any other non-zero value.
        if (config.getVolume() != 0) {
            volume = config.getVolume();
        }
        if (config.getSpeed() != 0) {
            speed = config.getSpeed();
        }
        if (config.getLanguage() != null) {
            language = config.getLanguage();
        }
        return this;
    }

    public String getLanguage() {
        return language;
    }

    public String getPerson() {
        return person;
    }

    /**
     * Get the pronunciation speed.
     *
     * @return Speech rate parameter.
     */
    public float getSpeed() {
        return speed;
    }

    public String getSynthesizeMode() {
        return synthesizeMode;
    }

    /**
     * Get the pronunciation volume.
     */
    public float getVolume() {
        return volume;
    }

    /**
     * Set the pronunciation language.
     *
     * Supported languages include "zh-Hans" (Chinese), "en-US" (English - US), "fr-FR" (French - France),
     * "de-DE" (German - Germany), "es-ES" (Spanish - Spain), "it-IT" (Italian - Italy).
     *
     * @param language Pronunciation language.
     */
    public MLTtsConfig setLanguage(String language) {
        this.language = language;
        return this;
    }

    /**
     * Set the pronunciation voice.
     *
     * Supported voices include:<br>
     * 1. Chinese voices: "Female-zh" (Chinese female voice), "Male-zh" (Chinese male voice)<br>
     * 2. English voices: "Female-en" (English female voice), "Male-en" (English male voice)<br>
     * 3. French voice: "fr-FR-st-1" (French female voice)<br>
     * 4. German voice: "de-DE-st-1" (German female voice)<br>
     * 5. Spanish voice: "es-ES-st-1" (Spanish female voice)<br>
     * 6. Italian voice: "it-IT-st-1" (Italian female voice).
     *
     * @param person Pronunciation voice.
     */
    public MLTtsConfig setPerson(String person) {
        this.person = person;
        return this;
    }

    /**
     * Set the pronunciation speed.
     *
     * @param speed Pronunciation speed.
     */
    public MLTtsConfig setSpeed(float speed) {
        this.speed = speed;
        return this;
    }

    /**
     * Set the synthesis mode.
     *
     * Supported modes include: <code>MLTtsConstants.TTS_OFFLINE_MODE</code>, <code>MLTtsConstants.TTS_ONLINE_MODE</code>.
     *
     * @param synthesizeMode Synthesis mode.
     */
    public MLTtsConfig setSynthesizeMode(String synthesizeMode) {
        this.synthesizeMode = synthesizeMode;
        return this;
    }

    /**
     * Set the pronunciation volume.
     *
     * @param volume Pronunciation volume.
     */
    public MLTtsConfig setVolume(float volume) {
        this.volume = volume;
        return this;
    }

    /**
     * Return the string representation of the object.
     *
     * This representation will contain synthesis mode, pronunciation voice, pronunciation speed,
     * pronunciation volume, and pronunciation language.
     *
     * @return The string representation of the object.
     */
    @Override
    public String toString() {
        return new StringBuilder()
            .append("MLTtsConfig{").append("synthesizeMode=").append(synthesizeMode).append(",")
            .append("person='").append(person).append('\'')
            .append(", speed=").append(speed)
            .append(", volume=").append(volume)
            .append(", language='").append(language).append('\'')
            .append('}').toString();
    }
}
