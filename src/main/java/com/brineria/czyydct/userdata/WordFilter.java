package com.brineria.czyydct.userdata;

// 爱背单词所选的单元与单词熟悉程度，如 units "(12,13)"、levels "(0,1,3)"
public class WordFilter {
    public static String units;
    public static String levels;
}
