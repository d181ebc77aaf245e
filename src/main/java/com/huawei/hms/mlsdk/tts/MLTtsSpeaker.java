/*
 * Holds one speaker's language, name, optional model size and description. Two speakers are equal
 * when their language and name match, so entries that differ only in model size or description
 * collapse in hash-based sets. MLTtsEngine groups speakers by getLanguage to list languages and
 * filter speakers.
 */
package com.huawei.hms.mlsdk.tts;

import com.huawei.hms.mlsdk.tts.engine.annotation.KeepTTS;

import java.util.Arrays;

/**
 * Store the speaker's information.
 */
@KeepTTS
public class MLTtsSpeaker {
    private String mLanguage;
    private String mName;
    private String mModelSize;
    private String mSpeakerDesc;

    /**
     * This constructor leaves mModelSize null, and toString then prints it as "null".
     */
    public MLTtsSpeaker(String language, String speakerName, String desc) {
        mLanguage = language;
        mName = speakerName;
        mSpeakerDesc = desc;
    }

    public MLTtsSpeaker(String language, String speakerName, String modelSize, String desc) {
        mLanguage = language;
        mName = speakerName;
        mModelSize = modelSize;
        mSpeakerDesc = desc;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof MLTtsSpeaker)) {
            return false;
        }
        MLTtsSpeaker ins = ((MLTtsSpeaker) obj);
        // The comparison calls equals on this instance's own language and name, so those two must
        // be non-null here; the other speaker's values may be null.
        return this.mLanguage.equals(ins.getLanguage()) && this.mName.equals(ins.getName());
    }

    public String getLanguage() {
        return mLanguage;
    }

    public String getModelSize() {
        return mModelSize;
    }

    public String getName() {
        return mName;
    }

    public String getSpeakerDesc() {
        return mSpeakerDesc;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so speakers that are equal get equal
        // hash codes; Arrays.hashCode accepts null elements.
        return Arrays.hashCode(new Object[] {mLanguage, mName});
    }

    @Override
    public String toString() {
        return new StringBuilder()
            .append("MLTtsSpeaker{").append("language='").append(mLanguage).append('\'')
            .append(", ").append("mName='").append(mName).append('\'')
            .append(", ").append("speakerDesc='").append(mSpeakerDesc).append('\'')
            .append(", modelSize='").append(mModelSize).append('\'')
            .append('}').toString();
    }
}
