/*
 * Draws a vertically scrolling column of TextRecord titles, centred horizontally, with the
 * selected row boxed and drawn in a darker paint, and lets the user drag the column or tap a row
 * to select it. Callers fill items and then call layoutForUnit, which picks the text size, row
 * height and starting offset; it reads getWidth and the centre set by onSizeChanged, so it must
 * run after the view has been sized. Every row's baseline is offsetY plus itemHeight times its
 * index. onTouchEvent moves offsetY by drag deltas or re-centres on a tapped row through
 * snapToCurrent, and onDraw paints from that same offset, so the tap bands and the highlight box
 * use the same arithmetic.
 */
package com.brineria.czyydct.columns.tingxie;

import app.model.TextRecord;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.brineria.czyydct.R;

import java.util.ArrayList;

public class DictationView extends View { // 自定义滚动条
    /**
     * Rows to show; onDraw reads items.get(currentIndex) whenever the list is non-empty, so
     * currentIndex must stay below its size.
     */
    public ArrayList<TextRecord> items;
    public Paint neighborPaint, currentPaint, highlightFillPaint, highlightStrokePaint; // 邻项、当前项、高亮填充、高亮边框画笔
    /**
     * Distance from a row's baseline to the middle of its text box, set in layoutForUnit as half
     * the font height minus the descent below the baseline; subtracting it from a baseline gives
     * the row's vertical centre, used for tap bands and the highlight box.
     */
    public float textBaseline; // 绘制文本基线
    public int textSize; // 字号
    public int currentIndex = 0;

    public float centerX, centerY;                              // 控件中点坐标
    /**
     * offsetY is the baseline of row 0 in view coordinates; lastY is rewritten at the end of every
     * touch event, so each ACTION_MOVE delta is measured from the previous event.
     */
    public float lastY, offsetY;                             // 上次触摸的 Y 坐标；纵向偏移
    public int itemHeight;                                      // 上下项目行距；
    public float downX, downY;                                 // 落点坐标；
    public long downTime;                                      // 落点时间

    public MediaPlayer mediaPlayer;                            // 媒体播放器
    public int unitId;
    public boolean isIdle;                                     // UI 空闲状态
    public int slideIndex, slideY;                                            // 滑动序号、滑动 Y 值
    public boolean ifRepeat;                                   // 是否重复
    public int repeatTimes;
    public int interval;                                       // 间隔（毫秒）

    // 构造函数族
    public DictationView(Context context) {
        super(context);
        initView();
    }

    public DictationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Sets up the paints once per instance; their text sizes are only applied later, in
     * layoutForUnit.
     */
    public void initView() {

        mediaPlayer = new MediaPlayer();
        items = new ArrayList<TextRecord>();

        ifRepeat = false;
        repeatTimes = 2;
        interval = 1000;

        neighborPaint = new Paint();                          // 绘制邻居字符
        neighborPaint.setTextAlign(Paint.Align.CENTER);
        neighborPaint.setColor(Color.GRAY);
        neighborPaint.setAntiAlias(true);
        neighborPaint.setDither(true);
        neighborPaint.setAlpha(180);

        currentPaint = new Paint();                           // 绘制当前项
        currentPaint.setTextAlign(Paint.Align.CENTER);
        currentPaint.setColor(getResources().getColor(R.color.colorLightBlack));
        currentPaint.setAntiAlias(true);
        currentPaint.setDither(true);
        currentPaint.setAlpha(255);

        highlightFillPaint = new Paint();
        highlightFillPaint.setStrokeWidth(5);
        highlightFillPaint.setColor(getResources().getColor(R.color.colorAccentHalf));
        highlightFillPaint.setStyle(Paint.Style.FILL);

        highlightStrokePaint = new Paint();
        highlightStrokePaint.setStrokeWidth(5);
        highlightStrokePaint.setColor(getResources().getColor(R.color.colorAccent));
        highlightStrokePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Resets selection to row 0 and rebuilds text size, baseline offset and row pitch from the
     * current items and the view's padded width.
     */
    public void layoutForUnit(int id) {
        unitId = id;
        currentIndex = 0;
        resetScroll();

        // 1. 查找最长的文本（略过首行）以确定字号缩放比例。
        float longestWidth = 0;
        String longString = "";
        // Starts at index 1, so the first record's title never affects the text size; with fewer
        // than two items longString stays empty, and it fits at 40 for any non-negative width.
        for (int i = 1; i < items.size(); i++) {
            TextRecord rec = items.get(i);
            if (longestWidth < currentPaint.measureText(rec.title)) {
                longString = rec.title;
                longestWidth = currentPaint.measureText(longString);
            }
        }

        int w = getWidth() - getPaddingLeft() - getPaddingRight(); // 控件实际宽度

        // 第一步，求出最长字符串对应的字号大小，字号上限为 40px.
        float fontSize;
        // Tries sizes downward from 40 one pixel at a time and stops at the first size where the
        // longest title fits the padded width, or at 1. Example: a title too wide at 40 and 39 but
        // fitting at 38 goes 40 fail, 39 fail, 38 fit, giving 38.
        for (fontSize = 40; fontSize > 1; ) {
            currentPaint.setTextSize(fontSize);
            if (currentPaint.measureText(longString) <= w)
                break;
            fontSize = fontSize - 1;
            // 比例按缩小前的字号测得
            float ratio = currentPaint.measureText(longString) / w;
            if (ratio < 1) break;
            if (fontSize > 1)
                continue;
            else
                fontSize = 1;
            break;
        }

        textSize = (int) fontSize;

        if (textSize > 40)
            textSize = 40;

        // 以备修饰时修正必要系数使用。
        fontSize = textSize;

        currentPaint.setTextSize(textSize);
        neighborPaint.setTextSize(textSize);

        // 修正基线，与绘图逻辑对应
        Paint.FontMetrics fontMetrics = currentPaint.getFontMetrics();
        float textHeight = fontMetrics.bottom - fontMetrics.top;
        textBaseline = (textHeight / 2) - fontMetrics.bottom;

        // fontSize equals textSize here, so the row pitch is twice the text size, e.g. 60 for size
        // 30.
        itemHeight = (int) (fontSize * 1.0f) + textSize;

        // Puts row 0's baseline one row below the vertical centre, the same spot snapToCurrent
        // gives the selected row.
        offsetY = centerY + itemHeight;
    }

    public void resetScroll() {
        slideIndex = 0;
        slideY = 0;
        isIdle = true; // 标记为空闲状态
    }

    /**
     * Returns true for every event so the view keeps getting the MOVE and UP events of a gesture
     * it started.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int eventWhat = event.getAction();
        float eventX = event.getX();
        float eventY = event.getY();
        float rawX = event.getRawX();
        float rawY = event.getRawY();

        switch (eventWhat) {

            case MotionEvent.ACTION_DOWN:
                downX = rawX;
                downY = rawY;
                downTime = System.currentTimeMillis();
                break;

            case MotionEvent.ACTION_MOVE:
                // A drag is kept only if row 0's baseline stays above the bottom edge and the last
                // row's baseline stays more than textSize below the top. E.g. 5 rows, itemHeight
                // 60, textSize 30: maxOffset is 210, so offsetY must stay above -210, keeping the
                // last baseline (offsetY + 240) below y 30. A rejected move leaves offsetY as it
                // was.
                float deltaY = eventY - lastY;
                float shownOffsetY = offsetY + deltaY;
                float maxOffset = (items.size() - 1) * itemHeight - textSize;
                if ((maxOffset + shownOffsetY > 0) && (shownOffsetY < centerY * 2)) {
                    offsetY = shownOffsetY;
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_UP:
                // 检查点选过程
                if ((eventX + getLeft() < getRight()) && (eventY + getTop() < getBottom())) { // 只有在控件内才允许点击
                    // Raw screen coordinates are compared with those saved on ACTION_DOWN; a shift
                    // of 2 px or more on either axis counts as a drag, not a tap.
                    if ((Math.abs(rawX - downX) < 2) && (Math.abs(rawY - downY) < 2)) // 落点不可以移动
                    {
                        // 允许 1 秒内响应
                        if (System.currentTimeMillis() < downTime + 1000) {
                            // 开始位置：所有为基线位置，因为后面的坐标为基线坐标。
                            float firstTop = (offsetY - textBaseline) - itemHeight / 2;
                            float lastBottom = (offsetY - textBaseline) + itemHeight / 2;

                            // 修饰边距
                            firstTop += 4;
                            lastBottom -= 4;

                            // 逐个判定
                            for (int i = 0; i < items.size(); i++) {
                                float top = firstTop + (itemHeight * i);
                                float bottom = lastBottom + (itemHeight * i);

                                if ((eventY > top) && (eventY < bottom)) {
                                    resetScroll();
                                    currentIndex = i;
                                    // Moves the tapped row to the fixed selected position, one row
                                    // below the centre.
                                    snapToCurrent();
                                    invalidate();
                                    break;
                                }
                            }
                        }
                    }
                }
                break;
        }

        lastY = eventY;

        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {

        if (items.size() > 0) {
            TextRecord textRec = items.get(currentIndex);

            // 重点绘制
            // 绘制当前项之前，先填充一个方块，作为背景。
            float firstTop = (offsetY - textBaseline - itemHeight / 2) + 4;
            float lastBottom = (offsetY - textBaseline + itemHeight / 2) - 4;

            canvas.drawRect(1.0f,
                    firstTop + itemHeight * currentIndex,
                    centerX * 2,
                    lastBottom + itemHeight * currentIndex,
                    highlightFillPaint);

            canvas.drawRect(1.0f,
                    firstTop + itemHeight * currentIndex,
                    centerX * 2,
                    lastBottom + itemHeight * currentIndex,
                    highlightStrokePaint);

            // 绘当前项
            canvas.drawText(
                    textRec.title,
                    centerX,
                    offsetY + itemHeight * currentIndex,
                    currentPaint);

            // 以当前序数为中心进行绘制：
            // 1、先向后绘制，绘完后面的项目；
            for (int i = currentIndex + 1; i < items.size(); i++) {

                textRec = items.get(i);

                // 待绘制项的起始位置超过屏幕底部，停止绘制后面的项目。
                if ((offsetY + itemHeight * (i - 1)) > (centerY * 2))
                    break;

                canvas.drawText(
                        textRec.title,
                        centerX,
                        offsetY + itemHeight * i,
                        neighborPaint);
            }
            // 2、再向前绘制。
            for (int i = currentIndex - 1; i >= 0; i--) {
                textRec = items.get(i);

                // 待绘制项的起始位置小于 0，停止绘制后面的项目。
                if ((offsetY + itemHeight * i) < 0) // 待绘制项的起始位置小于 0
                    break;

                canvas.drawText(textRec.title,
                        centerX,
                        offsetY + itemHeight * i,
                        neighborPaint);
            }
        }
        super.onDraw(canvas);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // These are half the full size, padding included; centerX * 2 and centerY * 2 stand for
        // width and height in drawing and in the drag limits.
        centerX = w * 0.5f;
        centerY = h * 0.5f;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void snapToCurrent() {
        // Puts the current row's baseline at centerY + itemHeight. E.g. centerY 300, itemHeight
        // 60, currentIndex 3: offsetY is 300 - 2 * 60 = 180, and the row lands at 180 + 3 * 60 =
        // 360.
        this.offsetY = centerY - (currentIndex - 1) * itemHeight;
    }

    public void setInterval(int beats) {
        // Takes seconds and stores milliseconds, e.g. 3 becomes 3000.
        interval = beats * 1000;
    }

    public void setOffsetY(float offset) {
        this.offsetY = offset;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public void setRepeatTimes(int times) {
        repeatTimes = times;
    }

    public void setifRepeat(boolean repeat) {
        ifRepeat = repeat;
    }
}
