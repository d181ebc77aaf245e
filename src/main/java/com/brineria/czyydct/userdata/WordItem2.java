package com.brineria.czyydct.userdata;

import java.util.ArrayList;

// 字母、音标、爱背单词等栏目的单词
public class WordItem2 {
    public int id;
    public int unitId;
    public int level;
    public int index;
    public int type;
    public String word;
    public String translation;
    public String meaningPrefix;
    public String phonetic;
    public String soundFile;
    public String soundFile2;
    public String example;
    public String exampleTranslation;
    public String imageName;
    public String imageUrl;
    public String audioName;
    public String audioUrl;
    public String videoName;
    public String videoUrl;
    public String note;
    public String remark;
    // 音标
    public String name;
    public String title;
    public String audioFile;
    public String pinyin;
    public String audioPath;
    public String phoneticAudio;
    public String description;
    public String videoFileName;
    public String meaningHtml;
    public String enAudioFileName;
    public String enAudioUrl;
    public String empAudioFileName;
    public String empAudioUrl;
    public ArrayList<PhoneticLine> phoneticLines;
    public ArrayList<ExerciseInfo> exercises;
}
