// Stand-in for Huawei ML Kit's keep-annotation (HMS, not served here).
package com.huawei.hms.mlsdk.tts.engine.annotation;

public @interface KeepTTS {
}
