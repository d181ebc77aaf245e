package com.huawei.hms.mlsdk.audio;

/**
 * Marker type only; the HttpUtils constructor ignores its argument.
 */
public class EmptyParam {
}
