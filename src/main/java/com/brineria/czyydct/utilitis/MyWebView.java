package com.brineria.czyydct.utilitis;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

// 笔记内容的网页视图（布局里直接使用）
public class MyWebView extends WebView {
    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
