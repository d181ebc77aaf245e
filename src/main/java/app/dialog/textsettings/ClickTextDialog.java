/*
 * Shows a read-along dialog for a range of sentences from a page's data array, playing each
 * sentence's time slice of an audio file and, in full-auto mode, letting the user record, replay
 * and have the recording scored. The constructor builds the views and calls prepare(), which loads
 * the current sentence's text and audio. It then either starts playback at once or shows the
 * record area. The field state gates the click listeners so that recording, replay of the
 * recording and range playback do not overlap. CountDownTimer subclasses end playback or recording
 * when the slice's time runs out, and in non-auto loop mode PlaybackTimer moves index through
 * minIndex..maxIndex and calls prepare() again.
 */
package app.dialog.textsettings;

import app.media.AudioConstants;
import app.media.AudioRecorder;
import app.media.AudioScoreUploader;
import app.text.StringUtils;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brineria.czyydct.MainActivity;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;
import com.brineria.czyydct.columns.diandu.trackFragment;
import com.brineria.czyydct.utilitis.GifView;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 点读对话框
 */
public class ClickTextDialog {
    /** 状态：0-适合任何操作；1-录音中；3-播放录音中；4-播放范围内音频中 */
    public int state;
    /** 范围最小索引号 */
    public final int minIndex;
    /** 范围最大索引号 */
    public final int maxIndex;
    /** 播放与录音回放图标 */
    public final ImageView playIcon, recordPlayIcon;
    /**
     * Starts a recording through RecordClickListener; it is greyed while recording and restored by
     * StopClickListener or ScoreCallback.
     */
    public final ImageView recordIcon;
    /** 停止按钮与打分进度条 */
    public final ImageView stopIcon;
    /**
     * Hidden in the constructor and again when ScoreCallback delivers a result.
     */
    public final ProgressBar scoreProgress;
    /** 当前打开对话框的Activity */
    public final MainActivity activity;
    /** 当前活动的TrackFragment */
    public final trackFragment fragment;
    /** 当前要朗读或录音的句子数据 */
    public final Object[] data;
    /** 句子的索引号 */
    public int index;
    /** 是否循环播放区间文本和音频，为false则播放一次结束对话框 */
    public final boolean loopEnabled;
    /** 是否全自动模式 */
    public final boolean autoMode;
    /** 全自动模式下是否打分 */
    public final boolean scoring, cached;
    /** 显示模式：仅原文为1；仅译文为2；其他值两者都显示 */
    public final int displayMode;
    /** 播放速度的十倍值，10为原速 */
    public final int speedTenths;
    /**
     * When true, the player keeps whatever speed it already has instead of being set to
     * speedTenths / 10.
     */
    public boolean noSpeedAdjust;
    /** trackFragment回调监听 */
    public final trackFragment.PageActionListener listener;
    /** 音频基础路径：数据目录/book + 书目录 + /mp3/ */
    public final String basePath;
    /** 当前播放音频的路径 */
    public String currentPath;
    /** 对话框 */
    public Dialog dialog;
    /**
     * Inflated once in the constructor and set as the window content in show().
     */
    public final View contentView;
    /**
     * Clicking it plays the slice through PlayClickListener; it is capped at half the screen
     * height after the first layout.
     */
    public final TextView textView;
    /**
     * Slice bounds in seconds, set by prepare(); when the user's own recording is played whole,
     * both start at 0 and endSeconds is then replaced by the file duration.
     */
    public double startSeconds, endSeconds;
    /**
     * Set by prepare() from sentence element 15, or from text_cn when that element is null.
     */
    public String label;
    /**
     * scoreView shows the countdown or the score, and recordText shows the recording prompt;
     * clicking recordText starts recording just as recordIcon does.
     */
    public final TextView scoreView, recordText;
    /**
     * Plays the slice; prepare() reloads it only when the audio path differs from currentPath.
     */
    public MediaPlayer audioPlayer = new MediaPlayer();
    /**
     * Plays the user's recording for the current sentence; it is reset before each use.
     */
    public MediaPlayer recordPlayer = new MediaPlayer();
    /**
     * Null while no recording runs; filled from the AudioRecorder singleton on demand and cleared
     * after stop.
     */
    public AudioRecorder recorder;
    /**
     * Counts down the recording time and stops the recorder when it ends.
     */
    public RecordTimer recordTimer;
    /**
     * Recording length in whole seconds; it is computed only in auto mode, from the slice length
     * plus one, with a cap of 59.
     */
    public int recordSeconds;
    /**
     * Holds the praise animation; it stays invisible until three high scores in a row.
     */
    public final LinearLayout animateLayout;
    /**
     * Shows one GIF resource, picked at random from AudioConstants.iconIdsB.
     */
    public final GifView animateView;
    /**
     * Replaced by a new timer each time range playback starts; StopClickListener cancels it.
     */
    public PlaybackTimer playbackTimer;

    /**
     * Returns the name up to its last dot: "a.b.mp3" gives "a.b". Null, an empty name or a name
     * with no dot gives "".
     */
    public static String stripExtension(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return "";
        }
        int pos = fileName.lastIndexOf('.');
        return (pos > -1 && pos < fileName.length()) ? fileName.substring(0, pos) : "";
    }

    /**
     * 准备工作
     *
     * @return boolean 是否准备成功
     */
    public final boolean prepare() {
        // Each sentence is an Object[]: 0 and 1 are start and end seconds as Double, 2 is text_mn,
        // 7 is text_cn, 8 is the audio file name, 13 is an Integer done flag, and 15 is an
        // optional label.
        Object[] temArr = (Object[]) data[index];
        final String text_mn = temArr[2] != null ? (String) temArr[2] : "";
        final String text_cn = temArr[7] != null ? (String) temArr[7] : "";
        label = temArr[15] != null ? (String) temArr[15] : text_cn;
        String audioPath;
        File recordFile;
        // Outside auto mode and when cached is false, an existing non-empty recording for this
        // sentence (buildPath(3)) is played instead of the book audio, from 0 to its full
        // duration.
        if (!autoMode && !cached
                && (recordFile = new File(audioPath = buildPath(3))).exists()
                && recordFile.isFile() && recordFile.length() > 0) {
            startSeconds = endSeconds = 0;
        } else { // 无本句录音文件，或当前为全自动模式
            // Otherwise the slice of the shared book audio named in element 8 is used; both bounds
            // must be Double or the casts throw.
            startSeconds = (double) temArr[0];
            endSeconds = (double) temArr[1];
            temArr = (Object[]) data[index];
            audioPath = basePath + temArr[8];
        }
        // 设置显示句子
        if (displayMode == 1) {
            // Mode 1 shows only text_cn in bold, mode 2 only text_mn in bold, and any other value
            // shows text_cn in bold above text_mn.
            textView.setText(Html.fromHtml(
                    "<b>" + text_cn + "</b>"
            ));
        } else if (displayMode == 2) {
            textView.setText(Html.fromHtml(
                    "<b>" + text_mn + "</b>"
            ));
        } else {
            textView.setText(Html.fromHtml(
                    "<b>" + text_cn + "</b><br>"
                            + text_mn
            ));
        }
        // Marks this sentence as visited before the completion check, so the current sentence
        // always counts as done.
        temArr[13] = 1;
        boolean allFinished = true;
        Object[] sentence;
        // Scans every sentence in data, not only the minIndex..maxIndex range, and stops at the
        // first one whose flag is 0.
        for (Object o : data) {
            sentence = (Object[]) o;
            if ((int) sentence[13] == 0) {
                allFinished = false;
                break;
            }
        }
        if (allFinished) {
            // Runs on every prepare() call once all flags are 1, and before the audio file is
            // checked, so it also runs when prepare() returns false.
            listener.onComplete(); // 通知本页全部结束
        }
        // 设置播放路径，媒体资源，用于点击播放按钮
        if (!audioPath.equals(currentPath)) {
            // A missing, non-file or empty audio file makes prepare() return false and leaves
            // currentPath and the player unchanged.
            File tempFile = new File(audioPath);
            if (!tempFile.exists() || !tempFile.isFile() || tempFile.length() <= 0) {
                return false;
            }
            currentPath = audioPath;
            try {
                // Resetting first lets the same player take a new data source, whatever state it
                // was in.
                audioPlayer.reset();
                audioPlayer.setDataSource(currentPath);
                audioPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        // An end of 0 (the whole-recording case) becomes the player's duration in seconds, for
        // example 4200 ms gives 4.2.
        if (endSeconds < 0.001) {
            endSeconds = audioPlayer.getDuration() / 1000d;
        }
        // Enables the stop button; the constructor set it to the greyed icon just before.
        stopIcon.setImageResource(R.drawable.ic_stop);
        return true;
    }

    @SuppressLint({"ClickableViewAccessibility", "InflateParams"})
    public ClickTextDialog(
            Context context, Object[] data,
            int minIndex, int maxIndex, boolean loopEnabled,
            boolean autoMode, boolean scoring, boolean cached,
            int displayMode, int speedTenths, boolean noSpeedAdjust,
            trackFragment.PageActionListener listener
    ) {
        // The context must be a MainActivity whose uiState is a trackFragment, or these casts
        // throw.
        this.activity = (MainActivity) context;
        this.fragment = (trackFragment) this.activity.uiState;
        this.data = data;
        // The bounds are swapped if passed in reverse, so minIndex <= maxIndex always holds; for
        // example 7 and 3 become 3..7.
        if (maxIndex >= minIndex) {
            this.minIndex = minIndex;
            this.maxIndex = maxIndex;
        } else {
            this.minIndex = maxIndex;
            this.maxIndex = minIndex;
        }
        this.loopEnabled = loopEnabled;
        this.autoMode = autoMode;
        this.scoring = scoring;
        this.cached = cached;
        this.displayMode = displayMode;
        this.speedTenths = speedTenths;
        this.noSpeedAdjust = noSpeedAdjust;
        this.listener = listener;
        // Builds filesDir + "/book" + the selected lesson id + "/mp3/", the folder that holds both
        // book audio and recordings.
        this.basePath = StringUtils.appendIntAndText(
                new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.lessonState.selectedId,
                "/mp3/"
        );
        contentView = LayoutInflater.from(context)
                .inflate(R.layout.dialog_clicktext, null);
        dialog = new Dialog(context, R.style.DialogTools);
        textView = contentView.findViewById(R.id.tvText);
        playIcon = contentView.findViewById(R.id.ivPlay);
        recordPlayIcon = contentView.findViewById(R.id.ivPlayrecord);
        scoreView = contentView.findViewById(R.id.tvScore);
        recordText = contentView.findViewById(R.id.tvRecordText);
        recordIcon = contentView.findViewById(R.id.ivRecord);
        scoreProgress = contentView.findViewById(R.id.pbGetscore);
        stopIcon = contentView.findViewById(R.id.ivStop);
        animateLayout = contentView.findViewById(R.id.llAnimate);
        animateView = contentView.findViewById(R.id.ivAnimate);

        animateLayout.setVisibility(View.INVISIBLE);
        textView.setMovementMethod(ScrollingMovementMethod.getInstance());

        final int[] animIds = AudioConstants.iconIdsB;
        // Picks the praise animation ahead of time; AnimateTimer picks a fresh one after each
        // showing.
        animateView.setMovieResource(animIds[new Random().nextInt(animIds.length)]);

        final RelativeLayout layoutTouch = contentView.findViewById(R.id.rlMain);
        final LinearLayout layoutRecord = contentView.findViewById(R.id.llRecord); // 录音区
        final LinearLayout layoutBase = contentView.findViewById(R.id.llBase);
        // Dismissal by touch is handled by TouchDismissListener, which receives this dialog and
        // the main and record layouts.
        layoutBase.setOnTouchListener(new TouchDismissListener(this, layoutTouch, layoutRecord));

        // An empty currentPath forces the first prepare() to load the audio file.
        currentPath = "";
        index = this.minIndex;
        state = 0; // 状态重置
        scoreProgress.setVisibility(View.GONE); // 隐藏进度提示组件
        stopIcon.setImageResource(R.drawable.ic_stop_u); // 停止按钮变灰
        stopIcon.setOnClickListener(new StopClickListener());

        if (this.autoMode) {
            // In auto mode nothing plays yet and the return value of prepare() is ignored; the
            // user starts playback, recording or replay by hand.
            prepare();
            layoutRecord.setVisibility(View.VISIBLE); // 显示录音区
            // The slice length plus one second, rounded: for start 2.3 and end 6.8 that is 4.5 + 1
            // = 5.5, which rounds to 6 seconds.
            recordSeconds = (int) Math.round(endSeconds - startSeconds + 1);
            if (recordSeconds > 59) {
                recordSeconds = 59; // 录音时长最多59秒
            }
            recordText.setText(String.format(Locale.CHINESE,"\u70b9\u51fb\u5f55\u97f3\uff0c%d\u79d2\u540e\u81ea\u52a8\u7ed3\u675f", recordSeconds));
            if (!this.scoring) {
                scoreView.setText("\u672c\u53e5\u4e0d\u6253\u5206\u3002");
            }
        } else {
            layoutRecord.setVisibility(View.GONE); // 隐藏录音区
            // Playback starts only when prepare() found and loaded the audio; otherwise the dialog
            // opens silent and no timer runs.
            if (prepare() && audioPlayer != null && !audioPlayer.isPlaying()) {
                // 设置序列播放和点读播放的速度比率
                if (!this.noSpeedAdjust && Build.VERSION.SDK_INT >= 23) {
                    // Playback speed can be set only from API 23, and it is changed only when it
                    // differs from speedTenths / 10 by more than 0.01.
                    float ratio = audioPlayer.getPlaybackParams().getSpeed();
                    final float playbackFactor = this.speedTenths / 10.0f;
                    if (Math.abs(ratio - playbackFactor) > 0.01) {
                        audioPlayer.setPlaybackParams(audioPlayer.getPlaybackParams().setSpeed(playbackFactor));
                    }
                }
                // Jumps to the slice start; the timer below, not the audio, decides where the
                // slice ends.
                audioPlayer.seekTo((int) (startSeconds * 1000));
                audioPlayer.start();
                // 创建播放计时器
                playbackTimer = new PlaybackTimer(
                        (int) (10000 * (endSeconds - startSeconds) / this.speedTenths),
                        150
                );
                // The timer lasts the slice length scaled by speed, 10000 * span / speedTenths ms:
                // a 3 s slice at speedTenths 15 runs 2000 ms. It ticks every 150 ms.
                playbackTimer.start();
                // 灰色圆环作为进度指示
                scoreView.setBackgroundResource(R.drawable.shape_oval_gray);
                // Shows the slice length in whole seconds, truncated (3.9 s shows 3), until the
                // first tick replaces it with the remaining time.
                scoreView.setText(String.valueOf((int) (endSeconds - startSeconds)));
            }
        }

        // 主动录音
        RecordClickListener recordClickListener = new RecordClickListener();
        // Both the prompt text and the icon start recording through one listener.
        recordText.setOnClickListener(recordClickListener);
        recordIcon.setOnClickListener(recordClickListener);

        // 手动播放
        PlayClickListener playClickListener = new PlayClickListener();
        // Tapping the sentence text plays it just as the play icon does.
        textView.setOnClickListener(playClickListener);
        playIcon.setOnClickListener(playClickListener);

        // 有否录音结果，播放录音
        recordPlayIcon.setImageResource(
                StringUtils.fileExists(buildPath(3)) ?
                        R.drawable.ic_playrecord : R.drawable.ic_playrecord_u
        );
        // The icon above is bright only when buildPath(3) exists for the sentence loaded at
        // construction.
        recordPlayIcon.setOnClickListener(new PlayRecordClickListener());
        // Resetting the icons after the user's recording finishes is left to
        // PlaybackCompletionListener.
        recordPlayer.setOnCompletionListener(new PlaybackCompletionListener(this));

        textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removes itself first, so the height check runs once, after the first layout that
                // measures the text.
                textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int textViewHeight = textView.getMeasuredHeight();//textview真实的高度
                // Text taller than half the screen is fixed at that height and gets
                // LinkMovementMethod, which keeps it scrollable.
                int desiredHeight = (int) (MainApp.screenHeight * 0.5);
                if (textViewHeight > desiredHeight) {
                    textView.setHeight(desiredHeight);
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }
        });
    }

    /**
     * 创建并显示
     */
    public void show() {
        // Does nothing when the dialog or its window is missing.
        if (dialog != null && dialog.getWindow() != null) {
            final Window window = dialog.getWindow();
            // Sets the width to 88% of the screen and the height to wrap the content, over a
            // transparent background with 60% dim.
            window.setContentView(contentView);
            // 宽度占屏宽88%，高度自适应
            window.setLayout((int) (MainApp.screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setDimAmount(.6F);

            // Both the back key and a touch outside dismiss the dialog.
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();

            // DismissCleanupListener runs whenever the dialog closes, whatever the cause.
            dialog.setOnDismissListener(new DismissCleanupListener(this));
        }
    }

    /** 返回当前句子要寻址的路径 */
    public String buildPath(int type) {
        // Builds names from sentence element 8 and index: for "u1.mp3" at index 4, type 0 gives
        // "u14", type 1 "u14.wav", type 2 basePath + "u14" and type 3 basePath + "u14.wav".
        final Object[] temArr = (Object[]) data[index];
        switch (type) {
            case 0:	 // 正在录制的文件
                return stripExtension((String) temArr[8]) + index;
            case 1:	 // 完整录音文件名
                return stripExtension((String) temArr[8]) + index + ".wav";
            case 2:	 // 句间隔录音文件路径
                return basePath + stripExtension((String) temArr[8]) + index;
            case 3:	 // 本句录音文件路径
                return basePath + stripExtension((String) temArr[8]) + index + ".wav";
            default: // 其他类型返回空串
                // Any type other than 0 to 3 gives an empty string.
                return "";
        }
    }

    public class StopClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Stop acts only in auto mode while the activity is alive, and chooses its action by
            // state.
            if (!activity.isFinishing()) {
                if (autoMode) {
                    // Range playback: the timer is cancelled so its onFinish cannot act later, and
                    // the player is stopped; PlayClickListener resets and prepares it again before
                    // the next start.
                    if (state == 4 && audioPlayer != null) {
                        playbackTimer.cancel(); // 取消播放计时
                        audioPlayer.stop(); // 停止播放
                        state = 0; // 可以操作下一个
                        stopIcon.setImageResource(R.drawable.ic_stop_u);
                        playIcon.setImageResource(R.drawable.ic_icon_audio1);
                    } else if (state == 3 && recordPlayer != null) { // 直接停止，不用监听
                        state = 0; // 可以操作下一个
                        // stop() then reset() leaves recordPlayer ready for
                        // PlayRecordClickListener to set a new data source.
                        recordPlayer.stop();
                        recordPlayer.reset();
                        recordIcon.setImageResource(R.drawable.ic_record);
                        playIcon.setImageResource(R.drawable.ic_icon_audio1);
                        recordPlayIcon.setImageResource(R.drawable.ic_playrecord);
                        stopIcon.setImageResource(R.drawable.ic_stop_u);
                        recordText.setText(
                            String.format(Locale.CHINESE,"\u70b9\u51fb\u5f55\u97f3\uff0c%d\u79d2\u540e\u81ea\u52a8\u7ed3\u675f", recordSeconds)
                        );
                    } else if (state == 1 && recorder != null) {
                        try {
                            // A recorder stopped in the wrong state throws IllegalStateException,
                            // which is only logged.
                            recorder.stop();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        // state is not changed in this branch; only the recorder and its timer are
                        // stopped.
                        recorder = null;
                        if (recordTimer != null) {
                            recordTimer.cancel(); // 取消录音计时
                        }
                        stopIcon.setImageResource(R.drawable.ic_stop_u);
                    }
                }
            }
        }
    }

    public class AnimateTimer extends CountDownTimer {
        public AnimateTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Nothing happens after the activity is finishing or once the dialog window is gone.
            if (activity.isFinishing()) {
                return;
            }
            if (dialog == null || dialog.getWindow() == null || audioPlayer == null) {
                return;
            }
            if (autoMode) {
                // Hides the praise animation after its 2 s and picks another random GIF for the
                // next time.
                animateLayout.setVisibility(View.INVISIBLE);
                final int[] animIds = AudioConstants.iconIdsB;
                animateView.setMovieResource(animIds[new Random().nextInt(animIds.length)]);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

    /** 播放区间内音频计时器 */
    public class PlaybackTimer extends CountDownTimer {
        // 播放区间目标时长
        public PlaybackTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /** 自动停止播放 */
        @Override
        public void onFinish() {
            // These guards keep timers that outlive the dialog from touching its views or the
            // player.
            if (activity.isFinishing()) {
                return;
            }
            if (dialog == null
                    || dialog.getWindow() == null
                    || audioPlayer == null) {
                return;
            }
            if (autoMode) { // 全自动模式
                // Only range playback (state 4) is paused; a timer that runs out during another
                // state leaves that state alone.
                if (state == 4) { // 只有当前参与计时的音频文件才会停止并恢复操作
                    audioPlayer.pause(); // 自动停止播放
                    state = 0; // 可以进行其他操作
                    stopIcon.setImageResource(R.drawable.ic_stop_u);
                    playIcon.setImageResource(R.drawable.ic_icon_audio1);
                }
            } else {
                // Outside auto mode each timer end pauses the slice, then either moves on or
                // closes the dialog.
                audioPlayer.pause();
                // index wraps within the range: with minIndex 3 and maxIndex 5 it goes 3, 4, 5, 3.
                if (loopEnabled) {
                    // 切换下一句，到末尾后回到第一句
                    index = index < maxIndex ? index + 1 : minIndex; // 实现循环播放
                    // If the next sentence's audio cannot be loaded, playback stops here and no
                    // new timer starts.
                    if (prepare()) {
                        // 设置序列播放和单句播放的速度比率
                        if (!noSpeedAdjust && Build.VERSION.SDK_INT >= 23) {
                            float ratio = audioPlayer.getPlaybackParams().getSpeed();
                            final float targetRatio = speedTenths / 10.0f;
                            if (Math.abs(ratio - targetRatio) > 0.01) {
                                audioPlayer.setPlaybackParams(audioPlayer.getPlaybackParams().setSpeed(targetRatio));
                            }
                        }
                        // Repeats the constructor's start sequence for the next sentence: seek,
                        // start, new timer with the speed-scaled length, and the slice length
                        // shown.
                        audioPlayer.seekTo((int) (startSeconds * 1000));
                        audioPlayer.start();
                        // 创建播放计时器
                        playbackTimer = new PlaybackTimer(
                                (int) (10000 * (endSeconds - startSeconds) / speedTenths),
                                150
                        );
                        playbackTimer.start();
                        scoreView.setText(String.valueOf(
                                (int) (endSeconds - startSeconds)
                        ));
                    }
                } else {
                    // With looping off, one slice is played and the dialog then closes.
                    dialog.dismiss();
                }
            }
        }

        /**
         * 实现倒数计数显示
         *
         * @param millisUntilFinished 毫秒为单位的余数
         */
        @Override
        public void onTick(long millisUntilFinished) {
            // Skips updates once the activity is finishing or the window is gone.
            if (activity.isFinishing()) {
                return;
            }
            if (dialog == null || dialog.getWindow() == null) {
                return;
            }
            if (autoMode) { // 全自动模式
                // In auto mode a tick updates the recording prompt only while state is 1, with
                // whole seconds left; 5800 ms shows 5.
                if (state == 1) { // 录音中
                    long timeout = millisUntilFinished / 1000; // 换算单位为秒
                    recordText.setText(String.format(
                            Locale.CHINESE,
                            "\u5f55\u97f3\u4e2d\uff0c\u70b9\u51fb\u505c\u6b62\u6216%d\u79d2\u540e\u7ed3\u675f",
                            timeout
                    ));
                    recordPlayIcon.setImageResource(R.drawable.ic_playrecord_u);
                }
            } else {
                // Outside auto mode the remaining time counts down in whole seconds: 2900 ms shows
                // 2.
                scoreView.setText(String.valueOf(
                    (int) (millisUntilFinished / 1000)
                ));
            }
        }
    }

    public class RecordTimer extends CountDownTimer {
        // 录音目标时长
        public final int seconds;
        public RecordTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // Whole seconds of the target length, for example 6000 ms gives 6; onTick uses it as
            // the upper bound of the countdown shown.
            seconds = (int) (millisInFuture / 1000);
        }
        @Override
        public void onFinish() {
            if (activity.isFinishing()) {
                return;
            }
            if (dialog == null || dialog.getWindow() == null) {
                return;
            }
            // When the timer ends, the recorder is stopped and cleared just as the stop button
            // does it, unless a stop already cleared it.
            if (recorder != null) {
                try {
                    recorder.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                recorder = null;
            }
        }

        /**
         * 实现倒数计数显示
         *
         * @param millisUntilFinished 毫秒为单位的余数
         */
        @Override
        public void onTick(long millisUntilFinished) {
            if (activity.isFinishing()) {
                return;
            }
            if (dialog == null || dialog.getWindow() == null || recorder == null) {
                return;
            }
            if (state == 1) { // 录音中
                int timeout = (int) (millisUntilFinished / 1000); // 换算单位为秒
                // The count is shown only within 0..seconds.
                if (timeout >= 0 && timeout <= seconds) {
                    recordText.setText(String.format(
                            Locale.CHINESE,
                            "\u5f55\u97f3\u4e2d\uff0c\u70b9\u51fb\u505c\u6b62\u6216%d\u79d2\u540e\u7ed3\u675f",
                            timeout
                    ));
                }
            }
        }
    }

    public class RecordClickListener implements View.OnClickListener {
        /**
         * Holds the outer dialog for code that receives this listener, such as PcmConvertCallback.
         */
        public final ClickTextDialog clickDialog = ClickTextDialog.this;

        @Override
        public void onClick(View v) {
            // Recording starts only from the idle state 0, so it cannot overlap playback or
            // replay.
            if (state != 0) {
                return;
            }
            // Set before the recorder starts, so timer ticks already see the recording state.
            state = 1;
            recordIcon.setImageResource(R.drawable.ic_record_u);
            stopIcon.setImageResource(R.drawable.ic_stop);
            recordPlayIcon.setImageResource(R.drawable.ic_playrecord_u);
            // Type 0 has no ".wav" ending; with basePath added it is the path handed to the
            // recorder and, with the bare name, to PcmConvertCallback.
            final String recordingName = buildPath(0);
            final String recordingPath = StringUtils.appendTwo(new StringBuilder(), basePath, recordingName);
            if (recorder == null) { // 获取录音实例
                // Every dialog uses the same singleton recorder.
                recorder = AudioRecorder.SingletonHolder.INSTANCE;
            }
            recorder.setup(recordingPath, new PcmConvertCallback(this, recordingPath, recordingName));
            // The timer runs recordSeconds in 1 s ticks and is started before the recorder, so the
            // countdown begins at once.
            recordTimer = new RecordTimer(recordSeconds * 1000, 1000);
            recordTimer.start();
            recorder.start2(null);
        }
    }

    public class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Playback starts only from the idle state 0.
            if (state != 0) {
                return;
            }
            // Outside auto mode the constructor and PlaybackTimer already drive playback, and
            // clicks do nothing.
            if (autoMode) {
                playIcon.setImageResource(R.drawable.ic_icon_audio1_u);
                stopIcon.setImageResource(R.drawable.ic_stop);
                state = 4; // 进入播放模式
                // Pause, reset and prepare reload currentPath each time, so playing works even
                // after StopClickListener stopped the player.
                audioPlayer.pause();
                try {
                    // Uses the speed-scaled timer as the constructor does, so the slice ends after
                    // 10000 * span / speedTenths ms.
                    audioPlayer.reset();
                    audioPlayer.setDataSource(currentPath);
                    audioPlayer.prepare();
                    // 设置序列播放和单句播放的速度比率
                    if (!noSpeedAdjust && Build.VERSION.SDK_INT >= 23) {
                        float ratio = audioPlayer.getPlaybackParams().getSpeed();
                        final float targetRatio = speedTenths / 10.0f;
                        if (Math.abs(ratio - targetRatio) > 0.01) {
                            audioPlayer.setPlaybackParams(audioPlayer.getPlaybackParams().setSpeed(targetRatio));
                        }
                    }
                    audioPlayer.seekTo((int) (startSeconds * 1000));
                    audioPlayer.start();
                    // 创建播放计时器
                    playbackTimer = new PlaybackTimer(
                            (int) (10000 * (endSeconds - startSeconds) / speedTenths),
                            150
                    );
                    playbackTimer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed load returns to state 0 and restores the play and stop icons.
                    state = 0; // 播放失败，恢复可操作状态
                    stopIcon.setImageResource(R.drawable.ic_stop_u);
                    playIcon.setImageResource(R.drawable.ic_icon_audio1);
                }
            }
        }
    }

    public class PlayRecordClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Replay runs only in auto mode, while idle, and only when the sentence's .wav
            // recording exists.
            if (autoMode && state == 0) {
                final String recordPath = buildPath(3);
                if (!StringUtils.fileExists(recordPath)) {
                    return;
                }
                recordPlayIcon.setImageResource(R.drawable.ic_playrecord_u);
                stopIcon.setImageResource(R.drawable.ic_stop);
                try {
                    // state 3 tells StopClickListener to stop recordPlayer.
                    state = 3; // 播放录音
                    recordPlayer.reset();
                    recordPlayer.setDataSource(recordPath);
                    recordPlayer.prepare();
                    recordPlayer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                    // On a load failure state returns to 0, and the icons keep the values set
                    // above.
                    state = 0;
                }
            }
        }
    }

    public class ScoreCallback implements AudioScoreUploader.ScoreCallback {

        @Override
        public void onScore(int errorCode, String score, int credits, String msg) {
            // Results that arrive after the dialog window is gone are ignored.
            if (dialog == null || dialog.getWindow() == null) {
                return;
            }
            // Restores the record icon and shows the score in blue bold, followed by the message,
            // whatever errorCode is.
            scoreProgress.setVisibility(View.GONE);
            recordIcon.setImageResource(R.drawable.ic_record);
            scoreView.setText(Html.fromHtml(
                    "\u5f97\u5206\uff1a<font color=\"blue\"><b>" +
                        score + "</b></font>"
                    + "\u2014\u2014" + msg
            ));
            // The praise streak is updated only for a result with errorCode 0.
            if (errorCode == 0) {
                double finalScore = 0;
                // The score counts as numeric only if it is an optional sign followed by digits
                // and dots.
                Pattern pattern = Pattern.compile("^[-+]?[.\\d]*$");
                Matcher matcher = pattern.matcher(score);
                final boolean matched = matcher.matches();
                if (matched) {
                    finalScore = Double.parseDouble(score);
                }
                // fragment.currentPage serves as a streak of scores above 95: a numeric score over
                // 95 adds one, and anything else resets it to 0.
                if (matched && finalScore > 95) { // 获得了表扬
                    fragment.currentPage++; // 累加表扬计数值
                } else {
                    fragment.currentPage = 0; // 重新累计表扬次数
                }
                // After three high scores in a row (96, 98, 97 gives 1, 2, 3) the streak resets
                // and the animation shows for 2 s.
                if (fragment.currentPage >= 3) {
                    fragment.currentPage = 0; // 重新累计表扬次数
                    animateLayout.setVisibility(View.VISIBLE);
                    new AnimateTimer(2000, 1000).start();
                } else {
                    animateLayout.setVisibility(View.INVISIBLE);
                }
            } else {
                // Any other error code hides the animation and leaves the streak unchanged.
                animateLayout.setVisibility(View.INVISIBLE);
            }
        }
    }
}
