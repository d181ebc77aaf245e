package com.brineria.czyydct.userdata;

// 字母、字母组合的视频
public class LetterItem {
    public String title;
    public String fileName;
    public String url;
    public int index;
    public boolean selected;
}
