package com.brineria.czyydct.utilitis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

// 单元单词熟悉程度的横条：没背过、有印象、会读写、很熟悉四段，各段的矩形由页面按比例设定
public class ColumnView extends View {
    public float level1Ratio, level2Ratio, level3Ratio;
    public float barWidth, barHeight;
    public final RectF blankRect = new RectF(), level1Rect = new RectF(), level2Rect = new RectF(), level3Rect = new RectF();
    public final Paint paint = new Paint();

    public ColumnView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        barWidth = w;
        barHeight = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF[] rects = {blankRect, level1Rect, level2Rect, level3Rect};
        int[] colors = {Color.LTGRAY, Color.YELLOW, Color.CYAN, Color.GREEN};
        for (int i = 0; i < rects.length; i++) {
            paint.setColor(colors[i]);
            canvas.drawRect(rects[i], paint);
        }
    }
}
