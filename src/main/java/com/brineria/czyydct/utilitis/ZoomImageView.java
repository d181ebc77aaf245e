package com.brineria.czyydct.utilitis;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

// 可双指缩放的图片视图（1~4倍，以手指中心缩放），单击交给外层视图
public class ZoomImageView extends ImageView implements ScaleGestureDetector.OnScaleGestureListener {
    public final ScaleGestureDetector detector;
    public final Matrix zoomMatrix = new Matrix();
    public float scale = 1.0F;
    public boolean scaled;

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new ScaleGestureDetector(context, this);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            scaled = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && !scaled) {
            ((View) getParent()).performClick(); // 单击交给外层（查看器点击关闭）
        }
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float factor = Math.max(1.0F, Math.min(4.0F, scale * detector.getScaleFactor())) / scale;
        scale *= factor;
        scaled = true;
        if (getScaleType() != ScaleType.MATRIX) {
            zoomMatrix.set(getImageMatrix());
            setScaleType(ScaleType.MATRIX);
        }
        zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
        setImageMatrix(zoomMatrix);
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }
}
