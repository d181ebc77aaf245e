/*
 * English splitter that adds nothing; all behaviour comes from EnglishSplitter.
 */
package com.huawei.hms.mlsdk.translate.processing;

public class DefaultEnglishSplitter extends EnglishSplitter {
    public DefaultEnglishSplitter(){
        super();
    }

}
