package com.brineria.czyydct.userdata;

// 音标的一行发音示例（文字、说明与音频）
public class PhoneticLine {
    public String word;
    public String hint;
    public String audioFileName = "";
    public String audioUrl = "";
    public boolean playing;
}
