package com.huawei.hms.mlsdk.tts.engine.offline;

/**
 * Receives audio data with the start and end indexes reported as its range.
 */
public interface AudioSink {
    /**
     * Audio transmission.
     *
     * @param code audio data
     */
    void write(byte[] code, int start, int end);
}
