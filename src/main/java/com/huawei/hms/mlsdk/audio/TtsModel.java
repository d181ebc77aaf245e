package com.huawei.hms.mlsdk.audio;

/**
 * Tts模型，方便转化对象为JSON。
 */
public interface TtsModel {
}
