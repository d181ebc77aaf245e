package com.brineria.czyydct.userdata;

import java.util.ArrayList;

// 单词表页面交给单词学习页面的单词与开始的位置
public class WordHolder {
    public static ArrayList<WordItem2> wordList;
    public static int selectedIndex;
    public static String videoPath;
}
