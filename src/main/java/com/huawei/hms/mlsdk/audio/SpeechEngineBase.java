/*
 * Empty interface that SynthesisEngine implements; it declares no methods.
 */
package com.huawei.hms.mlsdk.audio;

public interface SpeechEngineBase {
}
