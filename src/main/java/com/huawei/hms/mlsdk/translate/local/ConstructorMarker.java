/*
 * Empty class with no fields or methods; nothing in it carries state or behavior.
 */
package com.huawei.hms.mlsdk.translate.local;

public class ConstructorMarker {
}
