package com.brineria.czyydct.userdata;

import java.io.Serializable;

// 课程音频的幻灯片：从 time（毫秒）起显示的图片
public class SlideItem implements Serializable {
    public int time;
    public String fileName;
    public String url;
}
