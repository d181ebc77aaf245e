// Stand-in for Huawei ML Kit's cloud translator (HMS, not served here): Huawei's cloud can't be
// reached, so every translation fails as it does without a connection, and the callers' fallbacks run.
package com.huawei.hms.mlsdk.translate.cloud;

import com.huawei.hmf.tasks.Task;

public class MLRemoteTranslator {
    public final MLRemoteTranslateSetting setting;

    public MLRemoteTranslator(MLRemoteTranslateSetting setting) {
        this.setting = setting;
    }

    public Task<String> asyncTranslate(String text) {
        return new Task<>(null, new Exception("HMS cloud translation not available: "
                + setting.sourceLangCode + "->" + setting.targetLangCode));
    }

    public void stop() {
    }
}
