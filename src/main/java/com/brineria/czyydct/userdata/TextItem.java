package com.brineria.czyydct.userdata;

// 听写的课文句子（单元的听写课文表）
public class TextItem {
    public int index;
    public String text;
    public String showText;
    public String fileName;
    public double startTime;
    public double endTime;
    public boolean playing;
}
