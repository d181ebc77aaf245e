package com.brineria.czyydct.userdata;

// 课文对话的一句（服务器返回的对话数据）
public class DialogData {
    public int id;
    public String text;
    public String cnText;
    public String audioId;
    public String startTime;
    public String endTime;
    public int stars;
    public String roleName;
    public String photoName;
}
