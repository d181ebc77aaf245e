package com.brineria.czyydct.userdata;

// 栏目（拼读、字母、爱背单词等）的单元
public class UnitItem {
    public int id;
    public String name;
    public String code;
    public String extra;
    public String fileName;
    public String imageUrl;
    public int level;
    public int lockState; // 小于等于0为锁定
}
