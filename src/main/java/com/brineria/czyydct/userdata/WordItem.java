package com.brineria.czyydct.userdata;

// 听写的单词（单元的听写单词表）
public class WordItem {
    public int position;
    public int wordType;
    public String word;
    public String meaning;
    public String phonetic;
    public String audioFile;
    public String audioUrl;
    public String sentenceAudioFile;
    public String sentenceAudioUrl;
    public boolean playing;
}
