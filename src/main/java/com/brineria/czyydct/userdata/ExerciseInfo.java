package com.brineria.czyydct.userdata;

// 音标练习的一题：跟读（type 1）、看谁说得快（type 3）、选择题（type 4）
public class ExerciseInfo {
    public int id;
    public int type;
    public String text;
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
