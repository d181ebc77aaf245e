package com.huawei.hms.mlsdk.audio;

/**
 * No-op token class.
 */
public class NoOpToken {
}
