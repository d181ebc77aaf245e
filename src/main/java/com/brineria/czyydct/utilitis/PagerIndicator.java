package com.brineria.czyydct.utilitis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

// 翻页指示器：每页一个圆点，当前页（含滑动偏移）的圆点高亮
public class PagerIndicator extends View {
    public int pageCount;
    public int dotSize = 20;
    public int currentPage;
    public float pageOffset;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PagerIndicator(Context context) {
        super(context);
    }

    public PagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageCount <= 1) return;
        float radius = dotSize / 4f;
        float left = (getWidth() - dotSize * (pageCount - 1)) / 2f;
        float y = getHeight() / 2f;
        paint.setColor(Color.LTGRAY);
        for (int i = 0; i < pageCount; i++) {
            canvas.drawCircle(left + i * dotSize, y, radius, paint);
        }
        paint.setColor(Color.WHITE);
        canvas.drawCircle(left + (currentPage + pageOffset) * dotSize, y, radius, paint);
    }
}
