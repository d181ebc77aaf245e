/*
 * Turns a map of downloaded-model keys into translator models. Keys containing "-hash" are
 * skipped, and the text between the first and second "_" becomes the language code, so
 * "translate-en_fr" gives "fr". Keys without "_" are ignored, and map values are never read.
 */
package com.huawei.hms.mlsdk.translate.local;

import com.huawei.hms.ml.common.utils.KeepOriginal;
import com.huawei.hms.mlsdk.model.download.impl.RemoteModelManagerInterface;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@KeepOriginal
public class ModelManager implements RemoteModelManagerInterface<MLLocalTranslatorModel> {
    @Override
    public Set<MLLocalTranslatorModel> getDownloadedModels(Map<String, String> map) {
        HashSet<MLLocalTranslatorModel> hashSet = new HashSet<>();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey();
            if (!key.contains("-hash")) {
                String[] split = key.split("_");
                if (split.length > 1) {
                    hashSet.add(new MLLocalTranslatorModel.Factory(split[1]).create());
                }
            }
        }
        return hashSet;
    }
}
