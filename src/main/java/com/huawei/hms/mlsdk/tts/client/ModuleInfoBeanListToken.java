/*
 * Captures the List<ModuleInfoBean> type so Gson can parse a JSON array into it.
 */
package com.huawei.hms.mlsdk.tts.client;

import com.google.gson.reflect.TypeToken;
import com.huawei.hms.mlsdk.tts.model.ModuleInfoBean;

import java.util.List;

public final class ModuleInfoBeanListToken extends TypeToken<List<ModuleInfoBean>> {}
