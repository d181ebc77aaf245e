package com.brineria.czyydct.utilitis;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

// 视频视图：按页面给定的画框尺寸（videoWidth×videoHeight）铺满显示，不按视频原始比例缩小
public class CustomVideoView extends VideoView {
    public int videoWidth;
    public int videoHeight;

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initPlayer() {
        videoWidth = 0;
        videoHeight = 0;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = videoWidth > 0 ? videoWidth : getDefaultSize(0, widthMeasureSpec);
        int height = videoHeight > 0 ? videoHeight : getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
}
