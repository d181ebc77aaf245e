package com.brineria.czyydct.userdata;

// 练习的一题（音标：跟读 type 1、看谁说得快 type 3、选择题 type 4；课程视频中的练习）
public class ExerciseInfo {
    public int id;
    public int type;
    public int time;
    public String text;
    public String hint;
    public String answer;
    public String media;
    public String options;
    public String answerIndex;
    public String audioName;
    public String audioUrl;
    public String translations;
    public String recordPath;
    public int score = -1;
    public boolean recording;
    public boolean answered;
}
