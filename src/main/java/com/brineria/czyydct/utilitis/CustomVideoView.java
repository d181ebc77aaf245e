package com.brineria.czyydct.utilitis;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.VideoView;

// 视频视图：按页面给定的画框尺寸（videoWidth×videoHeight）铺满显示，不按视频原始比例缩小
public class CustomVideoView extends VideoView {
    public int videoWidth;
    public int videoHeight;

    // 播放状态：准备好后的时长与播放器，播完/出错/画面释放标记，加载进度条，最近一次的视频文件
    public int durationMs;
    public MediaPlayer mediaPlayer;
    public boolean completed, playError, surfaceReleased;
    public ProgressBar loadingBar;
    public String mTempPath;
    public MediaPlayer.OnPreparedListener myPreparedListener;

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnPreparedListener(mp -> {
            mediaPlayer = mp;
            durationMs = mp.getDuration();
            if (loadingBar != null) loadingBar.setVisibility(View.GONE);
            if (myPreparedListener != null) myPreparedListener.onPrepared(mp);
        });
        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceReleased = false;
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceReleased = true;
            }
        });
    }

    // 页面的准备监听在内部的准备处理之后调用
    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        myPreparedListener = listener;
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        super.setOnErrorListener((mp, what, extra) -> {
            playError = true;
            return listener != null && listener.onError(mp, what, extra);
        });
    }

    @Override
    public void setVideoPath(String path) {
        mTempPath = path;
        completed = false;
        playError = false;
        super.setVideoPath(path);
    }

    // 跳到某处并从那里播放
    @Override
    public void seekTo(int msec) {
        completed = false;
        super.seekTo(msec);
        start();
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
