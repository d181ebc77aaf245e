package com.brineria.czyydct.userdata;

// 选择题的一个选项
public class OptionItem {
    public String text;
    public String translation;
    public boolean correct;
    public boolean answered;
}
