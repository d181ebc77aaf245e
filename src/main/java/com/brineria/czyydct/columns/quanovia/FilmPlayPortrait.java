/*
 * Plays a video whose path and title arrive as intent extras, and lays top and bottom control bars
 * over it. Touch gestures on the video change brightness, volume or position. onCreate binds the
 * views and listeners. The touch listener sorts each move by an 18dp slop: vertical moves on the
 * left half change window brightness, vertical moves on the right half change music-stream volume,
 * and horizontal moves seek. toggleControls shows or hides both bars and arms a 5-second auto-hide
 * on uiHandler, which seek-bar dragging pauses. onPause puts back the brightness read at start.
 */
package com.brineria.czyydct.columns.quanovia;

import app.media.AppUtils;
import app.quanovia.listener.PortraitVideoCompletionListener;
import app.ui.player.portrait.listener.LayoutHideListener;
import app.ui.player.portrait.listener.VideoPreparedListener;
import app.ui.player.portrait.widget.VolumeIndicator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.brineria.czyydct.R;
import com.brineria.czyydct.utilitis.BaseActivity;


public class FilmPlayPortrait extends BaseActivity implements View.OnClickListener {

    /**
     * Set from the "time" extra when positive and overwritten in onPause with the current
     * position; no line here seeks to it.
     */
    public int resumePosition;

    public VideoView videoView;
    public TextView playTimeView;// 更新播放时间
    public TextView totalTimeView;
    public ImageView playButton;
    public SeekBar seekBar;
    public View topLayout, bottomLayout;
    /** 系统亮度*/
    public int originalBrightness;
    public AudioManager audioManager;
    public VolumeIndicator volumeIndicator;
    /**
     * Truncated to int at ACTION_DOWN; ACTION_UP compares against it to tell a tap from a drag.
     */
    public int downX;
    public int downY;
    /**
     * Minimum movement in pixels, on either axis, before a move counts as a gesture.
     */
    public int touchSlop;
    public float screenWidth;
    public float screenHeight;

    /**
     * Last point actually acted on; it is not updated while a move stays under the slop, so small
     * moves add up until one axis passes it.
     */
    public float lastTouchX, lastTouchY;


    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenHeight = this.getResources().getDisplayMetrics().widthPixels;
            screenWidth = this.getResources().getDisplayMetrics().heightPixels;
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            screenWidth = this.getResources().getDisplayMetrics().widthPixels;
            screenHeight = this.getResources().getDisplayMetrics().heightPixels;
        }

        super.onConfigurationChanged(newConfig);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vedio_portrait);

        volumeIndicator = new VolumeIndicator(this);
        videoView = (VideoView) findViewById(R.id.videoview);

        playTimeView = (TextView) findViewById(R.id.play_time);
        totalTimeView = (TextView) findViewById(R.id.total_time);
        playButton = (ImageView) findViewById(R.id.play_btn);
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        topLayout = findViewById(R.id.top_layout);
        bottomLayout = findViewById(R.id.bottom_layout);

        TextView top_title_tv = (TextView) findViewById(R.id.video_title);
        TextView left_tv = (TextView) findViewById(R.id.left_tv);
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        screenWidth = this.getResources().getDisplayMetrics().widthPixels;
        screenHeight = this.getResources().getDisplayMetrics().heightPixels;
        /** 判定为滑动操作的最小距离*/
        touchSlop = AppUtils.dpToPx(FilmPlayPortrait.this,18F);
        // -1 is the fallback when the setting can't be read.
        originalBrightness = Settings.System.getInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);



        playButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(seekBarListener);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String url = bundle.getString("url");
                String title = bundle.getString("title");
                int time = bundle.getInt("time", 0);
                // A zero or missing "time" leaves resumePosition at its default of 0.
                if (time > 0) {
                    resumePosition = time;
                }
                // With no url, or an empty one, the player gets no prepared, completion or touch
                // listeners, so gestures on the video do nothing.
                if (url != null && !url.equals("")) {
                    top_title_tv.setText(title);
                    videoView.setVideoPath(url);
                    videoView.requestFocus();
                    videoView.setOnPreparedListener(new VideoPreparedListener(this));
                    videoView.setOnCompletionListener(new PortraitVideoCompletionListener(this));
                    videoView.setOnTouchListener(videoTouchListener);
                }
            }
        }

        left_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Hands the current playback position back to the caller as "result", with result
                // code 11.
                Intent intent = new Intent();
                intent.putExtra("result", videoView.getCurrentPosition());
                setResult(11, intent);
                finish();
            }
        });

    }

    @Override
    public void onClick(View v) {
        // Only play_btn is handled; the icon is switched to match the new state right after start
        // or pause.
        switch (v.getId()) {
            case R.id.play_btn:
                if (videoView.isPlaying()) {
                    videoView.pause();
                    playButton.setImageResource(R.drawable.video_btn_down);
                } else {
                    videoView.start();
                    playButton.setImageResource(R.drawable.video_btn_on);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // removeCallbacksAndMessages(null) clears every pending message and runnable, including a
        // queued hideControlsRunnable, so toggleControls can't run on a destroyed activity.
        uiHandler.removeMessages(0);
        uiHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Animation listener whose callbacks all do nothing.
     */
    public static class NoOpAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    // 调节本窗口的亮度（0～255，小于0时跟随系统）
    public final void setBrightness(int brightness) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = brightness < 0 ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : Math.min(brightness, 255) / 255F;
        getWindow().setAttributes(lp);
    }

    // 读取本窗口当前亮度（0～255），未设置时取系统亮度
    private int currentBrightness() {
        float b = getWindow().getAttributes().screenBrightness;
        return b < 0 ? Settings.System.getInt(getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, -1) : (int) (b * 255);
    }

    /**
     * Minutes are not wrapped into hours: 125000 ms gives "02:05", and 3725000 ms gives "62:05".
     */
    public final String formatTime(long mss) {
        String showTime = String.format("%02d:%02d", mss / 60000, (mss / 1000) % 60);
        return showTime;
    }

    public final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        // Re-arms the 5-second auto-hide once the user lets go of the bar.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            uiHandler.postDelayed(hideControlsRunnable, 5000);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Cancels any pending auto-hide so the bars stay up while the user drags.
            uiHandler.removeCallbacks(hideControlsRunnable);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // Treats progress as a percentage of the duration, so with a 200000 ms video, progress
            // 25 seeks to 50000 ms; changes made in code are skipped.
            if (fromUser) {
                int seekPosition = videoView.getDuration() * progress / 100;
                videoView.seekTo(seekPosition);
            }
        }

    };

    @SuppressLint("HandlerLeak")
    public final Handler uiHandler = new Handler(Looper.getMainLooper()) {// 实现handler线程之间的通讯。
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Moves the seek bar and time label to the playback position, e.g. 30000 of 120000
                // ms gives 25 and "00:30". Within 100 ms of the end, both reset to zero. The
                // secondary progress shows the buffered percentage.
                case 1:
                    if (videoView.getCurrentPosition() > 0) {
                        playTimeView.setText(formatTime(videoView.getCurrentPosition()));

                        int progress = videoView.getCurrentPosition() * 100 / videoView.getDuration();
                        seekBar.setProgress(progress);

                        if (videoView.getCurrentPosition() > videoView.getDuration() - 100) {
                            playTimeView.setText("00:00");
                            seekBar.setProgress(0);
                        }

                        seekBar.setSecondaryProgress(videoView.getBufferPercentage());
                    } else {
                        playTimeView.setText("00:00");
                        seekBar.setProgress(0);
                    }
                    break;
                case 2:
                    // Shows or hides the bars through the same path as a tap.
                    FilmPlayPortrait.toggleControls(FilmPlayPortrait.this);
                    break;
                default:
                    break;
            }

        }

    };

    public final Runnable hideControlsRunnable = new Runnable() {

        @Override
        public void run() {
            FilmPlayPortrait.toggleControls(FilmPlayPortrait.this);// 当计时器到5秒时就隐藏上、下的布局。
        }

    };

    /**
     * Whether the bars are shown is judged from topLayout alone. Hiding hands each bar to a
     * LayoutHideListener when it starts its leave animation. Showing makes both visible first, so
     * the entry animation is seen, then replaces any pending auto-hide with a fresh 5-second one.
     */
    public static void toggleControls(FilmPlayPortrait ins) {
        if (ins.topLayout.getVisibility() == View.VISIBLE) {
            ins.topLayout.clearAnimation();
            Animation animation = AnimationUtils.loadAnimation(ins,
                    R.anim.option_leave_from_top);

            animation.setAnimationListener(new LayoutHideListener(ins.topLayout));
            ins.topLayout.startAnimation(animation);

            ins.bottomLayout.clearAnimation();
            animation = AnimationUtils.loadAnimation(ins,
                    R.anim.option_leave_from_bottom);
            animation.setAnimationListener(new LayoutHideListener(ins.bottomLayout));
            ins.bottomLayout.startAnimation(animation);
        } else {

            ins.topLayout.setVisibility(View.VISIBLE);
            ins.topLayout.clearAnimation();
            Animation animation = AnimationUtils.loadAnimation(ins,
                    R.anim.option_entry_from_top);
            ins.topLayout.startAnimation(animation);

            ins.bottomLayout.setVisibility(View.VISIBLE);
            ins.bottomLayout.clearAnimation();
            animation = AnimationUtils.loadAnimation(ins,
                    R.anim.option_entry_from_bottom);

            ins.bottomLayout.startAnimation(animation);

            // Removing before posting keeps a single auto-hide pending, so repeated taps don't
            // stack timers.
            ins.uiHandler.removeCallbacks(ins.hideControlsRunnable);
            ins.uiHandler.postDelayed(ins.hideControlsRunnable, 5000);
        }
    }


    /**
     * Set to false at ACTION_UP when the finger ended more than touchSlop from the down point, and
     * reset to true after each gesture.
     */
    public boolean isTap = true;

    public final View.OnTouchListener videoTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float currentX = event.getX();
            float currentY = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastTouchX = currentX;
                    lastTouchY = currentY;
                    downX = (int)currentX;
                    downY = (int)currentY;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float deltaX = currentX - lastTouchX;
                    float deltaY = currentY - lastTouchY;
                    float absDeltaX = Math.abs(deltaX);
                    float absDeltaY = Math.abs(deltaY);

                    boolean isHorizontalTouched = false;

                    // When both axes pass the slop, the larger one wins, and the flag set true
                    // means vertical. A move exactly equal to the slop on one axis falls through
                    // to the last branch and is ignored.
                    if (absDeltaX > touchSlop && absDeltaY > touchSlop) {
                        if (absDeltaX < absDeltaY) {
                            isHorizontalTouched = true;
                        }

                    } else if (absDeltaX < touchSlop && absDeltaY > touchSlop) {      //纵向滑动了
                        isHorizontalTouched = true;
                    } else if (absDeltaX > touchSlop && absDeltaY < touchSlop) {     //横向滑动了
                        isHorizontalTouched = false;
                    } else {
                        // Consumes the event without moving lastTouchX/Y, so the next move is
                        // measured from the last point acted on.
                        return true;
                    }

                    if (isHorizontalTouched) {      // 纵向滑动了
                        if (currentX < screenWidth / 2.0F) {  //调节屏幕亮度
                            if (deltaY > 0) {

                                // Brightness changes by three full ranges over a screen-height
                                // swipe: 64 px on a 1920 px screen gives (int)(64/1920*255*3) = 25
                                // steps. Moving down lowers brightness and moving up raises it.
                                int addBrightness = (int)((absDeltaY / screenHeight) * 255 * 3.0F);
                                setBrightness(currentBrightness() - addBrightness);
                            } else if (deltaY < 0) {
                                int addBrightness = (int)((absDeltaY / screenHeight) * 255 * 3.0F);
                                setBrightness(currentBrightness() + addBrightness);
                            }

                        } else {    //调节音量
                            if (deltaY > 0) {   //调小音量
                                int maxVoice = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                int currentVoice = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                // Volume steps scale the same way: with 15 steps and a 1920 px
                                // screen, 64 px gives (int)1.5 = 1 step. The result is clamped to
                                // 0 so it never goes below silent.
                                currentVoice = Math.max(currentVoice - (int) (((absDeltaY / screenHeight) * maxVoice) * 3F),0);
                                // 当滑动超过1/3时，就不变化了
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVoice, 0);

                                // Integer percentage for the indicator, e.g. 7 of 15 gives 46.
                                int currentProgress = currentVoice * 100 / maxVoice;
                                volumeIndicator.setVolumeProgress(currentProgress);
                            } else if (deltaY < 0) {   //调大音量
                                int maxVoice = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                int currentVoice = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                // Clamped to the stream maximum, so further upward moves leave it
                                // there.
                                currentVoice = Math.min(currentVoice + (int) (((absDeltaY / screenHeight) * maxVoice) * 3F),maxVoice);
                                // 当滑动超过1/3时，就不变化了
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVoice, 0);
                                int currentProgress = currentVoice * 100 / maxVoice;
                                volumeIndicator.setVolumeProgress(currentProgress);
                            }
                        }
                    } else {
                        if (deltaX > 0) {     //快进
                            // A full screen-width swipe moves by the whole duration: 54 px of 1080
                            // px on a 200000 ms video seeks 10000 ms ahead. The seek bar and time
                            // label are updated here without waiting for uiHandler.
                            int forwardTime = videoView.getCurrentPosition() + (int) (videoView.getDuration() * (absDeltaX / screenWidth));
                            videoView.seekTo(forwardTime);
                            seekBar.setProgress(forwardTime * 100 / videoView.getDuration());
                            playTimeView.setText(formatTime(forwardTime));
                        } else if (deltaX < 0) { //快退
                            // The same mapping in the other direction; the target isn't clamped at
                            // zero before seeking.
                            int backTime = videoView.getCurrentPosition() - (int) (videoView.getDuration() * (absDeltaX / screenWidth));
                            videoView.seekTo(backTime);
                            seekBar.setProgress(backTime * 100 / videoView.getDuration());
                            playTimeView.setText(formatTime(backTime));
                        }

                    }

                    // Only now, after acting on the move, does the next delta start from this
                    // point.
                    lastTouchX = currentX;
                    lastTouchY = currentY;
                    break;
                case MotionEvent.ACTION_UP:
                    // A release counts as a tap only if the finger stayed within touchSlop of the
                    // down point on both axes; a tap then toggles the bars.
                    if (Math.abs(currentX - downX) > touchSlop
                            || Math.abs(currentY - downY) > touchSlop) {
                        isTap = false;
                    }
                    lastTouchX = 0F;
                    lastTouchY = 0F;
                    downX = 0;
                    if(isTap){
                        FilmPlayPortrait.toggleControls(FilmPlayPortrait.this);
                    }
                    isTap = true;
                    break;
            }
            return true;
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Undoes any gesture change to this window's brightness when leaving the screen.
        setBrightness(originalBrightness);
        resumePosition = videoView.getCurrentPosition();
    }
}
