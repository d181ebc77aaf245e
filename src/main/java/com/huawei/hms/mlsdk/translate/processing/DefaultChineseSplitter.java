/*
 * Chinese splitter that adds nothing; all behaviour comes from ChineseSplitter.
 */
package com.huawei.hms.mlsdk.translate.processing;

public class DefaultChineseSplitter extends ChineseSplitter {

    public DefaultChineseSplitter() {
        super();
    }

}
