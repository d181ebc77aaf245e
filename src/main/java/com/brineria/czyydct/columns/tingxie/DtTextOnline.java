/*
 * Plays recorded text clips for dictation and lets the learner spell each one by tapping shuffled
 * letter buttons, then checks the spelling. onViewCreated restores saved settings, binds the
 * controls, and either shows the unit's cached text list or requests it (call 114) behind a
 * loading popup. onDataReceived turns the reply into TextItems and queues downloads of mp3 files
 * not yet on disk. playItem prepares and starts the clip and runs a RepeatTimer, whose onFinish
 * repeats the item, moves on, or stops, posting the next playItem through handler after the
 * interval. currentItem, timer, handler, repeatIndex and mediaPlayer are shared by all of these,
 * and each entry point cancels timer and handler before changing currentItem, so one countdown
 * drives playback at a time.
 */
package com.brineria.czyydct.columns.tingxie;

import app.media.AppUtils;
import app.media.ContentFragment;
import app.media.FileDownloadTask;
import app.media.JsonRequestTask;
import app.text.StringUtils;

import app.dictation.listener.DictationProgressListener;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.brineria.czyydct.R;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.userdata.BookInfo;
import com.brineria.czyydct.userdata.TextItem;
import com.brineria.czyydct.userdata.WordItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * 在线听写的功能类。
 */

public class DtTextOnline extends ContentFragment {

    /**
     * Captured when the fragment is constructed; when it is null, onViewCreated returns before
     * calling super, so no view is bound and no listener is set.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    public ProgressBar progressBar; //进度条
    public TextView intervalText;   //间隔时间显示
    public SeekBar  intervalSeekBar; //间隔时间进度条
    public TextView repeatText;     //重复次数显示
    public SeekBar repeatSeekBar;   //重复次数进度条
    public Switch  orderSwitch, loopSwitch; //乱序和循环开关
    public SeekBar speedSeekBar;    //语速进度条
    public TextView speedText;      //语速文字显示
    public ListView listView;       //课文列表
    public TextItem currentItem;       //当前播放项
    public TextAdapter adapter;        //课文列表的适配器
    public Button  actionButton;       //播放/暂停按钮
    public TextView wordText;          //听写输入的显示
    public LinearLayout lettersLayout; //乱序字母的排版区
    /**
     * One underscore per character of the current item's text; the clear action restores it, and
     * letter taps fill it from the left.
     */
    public String maskedText;      //蒙板的字符串

    /**
     * intervalSeconds runs from 2 to 12 because the seek bar max is 10 plus an offset of 2, and
     * repeatCount runs from 1 to 5. speedTenths is the speed in tenths, so 10 means 1.0x.
     * onDataReceived compares loadedCount with pendingLoads to decide whether to close the loading
     * popup.
     */
    public int  intervalSeconds, //间隔时间设置
                repeatCount,     //重复次数设置
                repeatIndex,     //重复播放的计数
                loadedCount, pendingLoads, // 音频文件的当前加载件数和总数
                speedTenths;     //语速
    /**
     * showOriginal is read by TextAdapter.getView to show or hide each item's full text under its
     * placeholder.
     */
    public boolean shuffleEnabled, loopEnabled, showOriginal = false; //乱序、循环播放和显示原文

    /**
     * Holds names already in mp3Dir plus names already handed to a download task; onDataReceived
     * checks it so the same file is not fetched twice while this fragment lives.
     */
    public List<String>queuedFiles;    //已经加入下载队列的音频文件
    public MediaPlayer mediaPlayer;    //课文的音频播放器
    /**
     * mp3Dir ends with a separator so file names are appended directly. currentAudioPath is the
     * file last prepared into mediaPlayer, and playItem skips reset and prepare while it matches.
     */
    public String mp3Dir,              //mp3的文件目录
                   currentAudioPath;    //记录当前的音频文件路径
    /**
     * Recreated in RepeatTimer.onFinish for each delayed play; removeCallbacksAndMessages(null)
     * drops a pending next play.
     */
    public Handler handler;            //播放音频后处理间隔延时的Handler
    /**
     * Non-null only while a clip's countdown runs; RepeatTimer.onFinish clears it and ignores a
     * callback that arrives when it is already null.
     */
    public RepeatTimer timer;          //播放音频的计时器

    @SuppressLint("ClickableViewAccessibility")
    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        // Without a current unit there is nothing to list or play, so the rest of the setup is
        // skipped.
        if(unitInfo == null) return;
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("听写助手", "课文在线听写");
        // Saves a study note whose key is "ItemStudied" plus the activity's pendingAction, so each
        // pending action keeps its own note.
        SharedPreferences.Editor edit_sp = activity.getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE).edit();
        String stds = StringUtils.startBuilder("ItemStudied").append(activity.pendingAction).toString();
        String sv = StringUtils.startBuilder("您听写了 ").append(unitInfo.unitname).append("的课文。").toString();
        edit_sp.putString(stds, sv);
        edit_sp.apply();
        // The mp3 folder is built from the app files directory, a "book" prefix, the selected
        // lesson id and an mp3 subfolder.
        mp3Dir = StringUtils.appendIntAndText(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.lessonState.selectedId, "/mp3/");
        // Seeding the queue with files already on disk is what stops onDataReceived from
        // downloading them again.
        queuedFiles = AppUtils.listFileNames(mp3Dir);//将当前已下载的mp3文件名加载到队列

        //绑定视图
        TextView titleText = rootView.findViewById(R.id.tvTitle);
        intervalText = rootView.findViewById(R.id.tvInterval);
        intervalSeekBar = rootView.findViewById(R.id.sbInterval);
        repeatText = rootView.findViewById(R.id.tvRepeat);
        repeatSeekBar = rootView.findViewById(R.id.sbRepeat);
        orderSwitch = rootView.findViewById(R.id.swOrder);
        loopSwitch = rootView.findViewById(R.id.swLoop);
        speedSeekBar = rootView.findViewById(R.id.sbSpeed);
        speedText = rootView.findViewById(R.id.tvSpeed);
        listView = rootView.findViewById(R.id.lvTextlist);
        actionButton = rootView.findViewById(R.id.btAction);
        final Button spyButton = rootView.findViewById(R.id.btSpy); //原文按钮
        wordText = rootView.findViewById(R.id.tvWorden);
        lettersLayout = rootView.findViewById(R.id.llLetters);
        Button clearButton = rootView.findViewById(R.id.btClear), delButton = rootView.findViewById(R.id.btDel), okButton = rootView.findViewById(R.id.btOK);
        //设置按钮上的文字
        clearButton.setText("清空");
        okButton.setText("确定");
        delButton.setText("删除");
        //加载配置和初始化
        SharedPreferences sp = activity.getApplicationContext().getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE);
        // Defaults apply on first use: 8 s interval, 3 repeats, shuffle and loop off, speed 1.0.
        intervalSeconds = sp.getInt("DTTextOnlineInterval", 8); //默认间隔8秒
        repeatCount = sp.getInt("DTTextOnlineRepeat", 3);       //默认重复3次
        shuffleEnabled = sp.getBoolean("DTTextOnlineDisturb", false); //默认乱序关闭
        loopEnabled = sp.getBoolean("DTTextOnlineLoop", false); //默认循环关闭
        speedTenths = sp.getInt("DTTextOnlineSpeed", 10);       //默认1.0倍速
        // The bar counts from 0, so progress is the interval minus 2; the default 8 s sits at
        // progress 6.
        intervalSeekBar.setMax(10);
        intervalSeekBar.setProgress(intervalSeconds - 2);
        intervalText.setText(String.format(Locale.getDefault(), "读音间隔：%d秒", intervalSeconds));
        // Progress is the repeat count minus 1, so the default 3 repeats sits at progress 2.
        repeatSeekBar.setMax(4);
        repeatSeekBar.setProgress(repeatCount - 1);
        repeatText.setText(String.format(Locale.getDefault(), "重复次数：%d次", repeatCount));
        orderSwitch.setChecked(shuffleEnabled);
        loopSwitch.setChecked(loopEnabled);
        // Progress 0 means speed 0.3, so the default 10 sits at progress 7.
        speedSeekBar.setProgress(speedTenths - 3);
        String ss = String.format(Locale.CHINESE, "语速：%.1f", speedTenths / 10.0);
        // Speed labels by tenths: below 6 very slow, 6–7 rather slow, 8–9 slightly slow, exactly
        // 10 normal, 11–12 slightly fast, 13–15 rather fast, 16 and up very fast; for example 12
        // shows "语速：1.2 稍快".
        if (speedTenths < 6) ss = StringUtils.startBuilder(ss).append(" 很慢").toString();
        else if (speedTenths < 8) ss = StringUtils.startBuilder(ss).append(" 较慢").toString();
        else if (speedTenths < 10) ss = StringUtils.startBuilder(ss).append(" 稍慢").toString();
        else if (speedTenths == 10) ss = StringUtils.startBuilder(ss).append(" 正常").toString();
        else if (speedTenths < 13) ss = StringUtils.startBuilder(ss).append(" 稍快").toString();
        else if (speedTenths < 16) ss = StringUtils.startBuilder(ss).append(" 较快").toString();
        else ss = StringUtils.startBuilder(ss).append(" 很快").toString();
        speedText.setText(ss);

        //如果课文列表为空，显示加载对话框，加载课文列表。
        if (unitInfo.m_dttextlist != null && unitInfo.m_dttextlist.size() > 0) {
            // A list loaded on an earlier visit to the unit is reused without a request, and in
            // that case no popup or progressBar is created.
            refreshList();
        } else {
            // The popup carries the progress bar whose max becomes the number of queued downloads
            // in onDataReceived; onDataReceived uses progressBar, so the request below must only
            // be sent from this branch.
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            View loading_view = View.inflate(requireContext(), R.layout.popwindow_loading, null);
            progressBar = loading_view.findViewById(R.id.pbLoading);
            progressBar.setProgress(0);

            popupWindow.setContentView(loading_view);//设置窗口显示的内容

            //设置窗口在父布局中的显示位置
            popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            // The reply arrives in onDataReceived with call 114, the number that method checks
            // before parsing.
            new JsonRequestTask("https://app.service.example/v3/diandu2/dictationtext", 114, StringUtils.singletonMap("unitid", String.valueOf(unitInfo._id)), activity).executeOnExecutor(cachedThreadPool);//加载课文列表的Api号为 114
        } repeatIndex = 0;
        //初始化标题、按钮和语速显示
        titleText.setText(String.format(Locale.getDefault(), "听写 %s", unitInfo.unitname));
        actionButton.setText("播放");
        // The speed seek bar and label are set again by the same rule as above, this time building
        // the suffix with builderOfTwo.
        speedSeekBar.setProgress(speedTenths - 3);
        ss = String.format(Locale.CHINESE, "语速：%.1f", speedTenths / 10.0);
        if (speedTenths < 6) ss = StringUtils.builderOfTwo(ss, " 很慢").toString();
        else if (speedTenths < 8) ss = StringUtils.builderOfTwo(ss, " 较慢").toString();
        else if (speedTenths < 10) ss = StringUtils.builderOfTwo(ss, " 稍慢").toString();
        else if (speedTenths == 10) ss = StringUtils.builderOfTwo(ss, " 正常").toString();
        else if (speedTenths < 13) ss = StringUtils.builderOfTwo(ss, " 稍快").toString();
        else if (speedTenths < 16) ss = StringUtils.builderOfTwo(ss, " 较快").toString();
        else ss = StringUtils.builderOfTwo(ss, " 很快").toString();
        speedText.setText(ss);
        // One player serves the whole fragment; onDestroy stops and releases it.
        mediaPlayer = new MediaPlayer();
        // Completion only clears the row's playing flag. Moving on is left to RepeatTimer, because
        // an item may be a start–end segment of a longer file that the timer measures.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (stopped) return; // 防止切换时破坏其他Fragment
                if (currentItem != null) {
                    currentItem.playing = false;
                    adapter.notifyDataSetChanged();
                }
            }
        });
        // Clearing currentItem on error means the next press of the play button starts again from
        // index 0.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // 在错误事件处理中，取消当前播放，并重置UI状态
                if (currentItem != null) {
                    currentItem.playing = false;
                    currentItem = null;
                    adapter.notifyDataSetChanged(); // 刷新列表，清除播放状态显示
                }
                return false; // false表示未处理错误，系统将触发OnCompletionListener
            }
        });
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button label doubles as the playing state: the play label means idle and the
                // pause label means a clip is running.
                if (actionButton.getText().toString().equals("播放")) {
                    repeatIndex = 0; //初始化重复的计数器
                    // Resumes at the item that was playing or last stopped, which stopPlayback
                    // leaves in currentItem, and falls back to the first row.
                    playItem(DtTextOnline.this, currentItem != null ? currentItem.index : 0, true ); //播放按钮的默认值为首条课文。
                } else {
                    stopPlayback(DtTextOnline.this);
                }
            }
        });
        intervalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The equality check skips the click sound and the preference write when the
                // progress maps to the interval already held.
                if (intervalSeconds != (progress + 2)) {
                    activity.playClickSound();
                    intervalSeconds = progress + 2;
                    String ss = String.format(Locale.CHINESE, "读音间隔：%d秒", intervalSeconds);
                    intervalText.setText(ss);
                    SharedPreferences.Editor edit_sp = activity.getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE).edit();
                    edit_sp.putInt("DTTextOnlineInterval", intervalSeconds);
                    edit_sp.apply();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        repeatSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0–4 maps to 1–5 repeats; for example, progress 2 gives 3 plays of each
                // item before moving on.
                int tmp = progress + 1;
                if (tmp != repeatCount) {
                    activity.playClickSound();
                    repeatCount = tmp;
                    String ss = String.format(Locale.CHINESE, "重复次数：%d次", repeatCount);
                    repeatText.setText(ss);
                    SharedPreferences.Editor edit_sp = activity.getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE).edit();
                    edit_sp.putInt("DTTextOnlineRepeat", repeatCount);
                    edit_sp.apply();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        loopSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //修改开关状态前增加微震动
                if (loopEnabled != isChecked) {
                    // Only the flag changes here; RepeatTimer.onFinish reads it when the last item
                    // finishes to decide whether to wrap to index 0.
                    activity.playClickSound();
                    loopEnabled = isChecked;
                    SharedPreferences.Editor edit_sp = activity.getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE).edit();
                    edit_sp.putBoolean("DTTextOnlineLoop", loopEnabled);
                    edit_sp.apply();
                }
            }
        });
        orderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //修改开关状态前增加微震动
                if (shuffleEnabled != isChecked) {
                    activity.playClickSound();
                    // Stops first because refreshList reorders the items and rewrites their
                    // indices; a pending timer or delayed play would otherwise play whatever now
                    // sits at the old index.
                    stopPlayback(DtTextOnline.this);
                    shuffleEnabled = isChecked;
                    SharedPreferences.Editor edit_sp = activity.getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE).edit();
                    edit_sp.putBoolean("DTTextOnlineDisturb", shuffleEnabled);
                    edit_sp.apply();
                    refreshList();
                }
            }
        });
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The new speed is saved at once but reaches the player only at the next playItem,
                // which compares it with the player's current speed.
                speedTenths = progress + 3; //进度0对应语速0.3
                String spd = String.format(Locale.CHINESE, "语速：%.1f", speedTenths / 10.0);
                if (speedTenths < 6) spd = StringUtils.startBuilder(spd).append(" 很慢").toString();
                else if (speedTenths < 8) spd = StringUtils.startBuilder(spd).append(" 较慢").toString();
                else if (speedTenths < 10) spd = StringUtils.startBuilder(spd).append(" 稍慢").toString();
                else if (speedTenths == 10) spd = StringUtils.startBuilder(spd).append(" 正常").toString();
                else if (speedTenths < 13) spd = StringUtils.startBuilder(spd).append(" 稍快").toString();
                else if (speedTenths < 16) spd = StringUtils.startBuilder(spd).append(" 较快").toString();
                else spd = StringUtils.startBuilder(spd).append(" 很快").toString();
                speedText.setText(spd);
                SharedPreferences.Editor edit_sp = activity.getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE).edit();
                edit_sp.putInt("DTTextOnlineSpeed", speedTenths);
                edit_sp.apply();
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}});
        //“原文”显示的切换
        spyButton.setOnClickListener(new ViewOriginalToggleListener(this, spyButton));
        // One listener serves all three buttons and dispatches on button text, so the labels set
        // above must match its switch cases exactly.
        ActionTouchListener actionTouch = new ActionTouchListener();//操作按钮组的触摸事件
        clearButton.setOnTouchListener(actionTouch);
        delButton.setOnTouchListener(actionTouch);
        okButton.setOnTouchListener(actionTouch);
    } @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        cachePath = "DTTextOnline";
        return inflater.inflate(R.layout.fragment_dttextonline, container, false);
    } @Override public void onDestroy() {
        // Cancels the countdown and removes pending delayed plays before releasing the player, so
        // nothing can restart playback after the fragment is gone.
        super.onDestroy();
        if (popupWindow != null) {
            popupWindow.dismiss();//如果对话框存在，释放对话框。
            popupWindow = null;
        } if (timer != null) {
            timer.cancel();
            timer = null;
        } if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        } if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
    /**
     * Resets both counters before parsing, so the download count reflects only this reply.
     */
    @Override public void onDataReceived(int call, String result, JSONArray data, String savePath, byte[] bytes) {
        // 课文列表返回后，建立列表并下载尚未下载的音频文件
        if (call == 114) {//确保请求和返回的api号是：114
            pendingLoads = 0;
            loadedCount = 0;
            progressBar.setProgress(0);
            if (data != null) {
                unitInfo.m_dttextlist = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    // Each row is an array: order number, text, placeholder, mp3 name, mp3
                    // address, and start and end times; missing cells fall back to empty strings
                    // or "0".
                    JSONArray tt = data.optJSONArray(i);
                    int textindex = tt.optInt(0, 0);//顺序号
                    String ttext = tt.optString(1, "");//课文文本
                    String ttext2 = tt.optString(2, "");//占位语
                    String tmp3 = tt.optString(3, "");//MP3文件名
                    String tmp3url = tt.optString(4, "");//MP3文件网址
                    String tmp3start = tt.optString(5, "0");//文件起始点
                    String tmp3end = tt.optString(6, "0");//文件结束点
                    TextItem _item = new TextItem();
                    // Turns line breaks into spaces and shrinks runs of spaces; for example "a\n
                    // b" becomes "a   b" and then "a b".
                    ttext = ttext.trim().replace("\r\n", " ").replace("\n", " ").replace("   ", " ").replace("   ", " ").replace("  ", " ");
                    _item.text = ttext;
                    _item.showText = ttext2;//占位语
                    _item.fileName = tmp3;
                    // Times are in seconds; playItem multiplies them by 1000 for seekTo and the
                    // countdown.
                    _item.startTime = Double.parseDouble(tmp3start);
                    _item.endTime = Double.parseDouble(tmp3end);
                    unitInfo.m_dttextlist.add(_item);
                    // A download is started only when the address is longer than two characters,
                    // the name is neither on disk nor already queued, and the name resolves inside
                    // mp3Dir.
                    if (tmp3url.length() > 2 && !queuedFiles.contains(tmp3) && isInsideDir(mp3Dir, tmp3)) {
                        String savename = StringUtils.appendTwo(new StringBuilder(), mp3Dir, tmp3);
                        pendingLoads++;//记录下载mp3的数量
                        FileDownloadTask alt = new FileDownloadTask(new DictationProgressListener(this));
                        alt.executeOnExecutor(cachedThreadPool, tmp3url, savename);
                        queuedFiles.add(tmp3);//记录已经放入队列的文件名。
                    }
                }
                // The list is shown as soon as it is parsed; downloads continue in the background.
                refreshList();//显示课文列表
            }
            // With nothing to download, 0 >= 0 holds and the popup closes at once; otherwise it
            // stays open here.
            progressBar.setMax(pendingLoads);
            if (loadedCount >= pendingLoads) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
            }
        }
    }
    //判断文件名解析后是否位于指定目录内
    private static boolean isInsideDir(String dir, String name) {
        // Compares canonical paths, which resolve ".." and links. A name like "../x.mp3" lands
        // outside the base and fails, and the added separator stops a sibling folder such as
        // "mp3x" from passing as a prefix match.
        if (name == null || name.isEmpty()) return false;
        try {
            // getCanonicalFile may throw IOException, and that case is treated as outside.
            File base = new File(dir).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    } public View findItemView(ListView listView, int itemIndex) {
        // Converts an adapter position to a child index: with first visible 5, item 7 is child 2.
        // Off-screen rows return null, and callers then rely on getView reading the playing flag
        // when the row is bound.
        if (listView == null) return null;
        int firstVisible = listView.getFirstVisiblePosition();
        int lastVisible = listView.getLastVisiblePosition();
        if (itemIndex >= firstVisible && itemIndex <= lastVisible) {
            int childIndex = itemIndex - firstVisible;
            return listView.getChildAt(childIndex);
        } else {
            //该项不在可见范围内
            return null;
        }
    } public static void stopPlayback(DtTextOnline mActivity) {
        // Pauses rather than stops, so the prepared file and currentAudioPath stay valid and the
        // next playItem on the same file can skip preparing. currentItem is kept so the play
        // button resumes from the same row.
        if (mActivity.activity.isFinishing() || mActivity.stopped) return;
        if (mActivity.mediaPlayer == null) return;
        if (mActivity.timer != null) {
            mActivity.timer.cancel();
            mActivity.timer = null;
        }if (mActivity.handler != null) {
            mActivity.handler.removeCallbacksAndMessages(null);
        }if (mActivity.currentItem != null) {
            mActivity.currentItem.playing = false;
            View playingView = mActivity.findItemView(mActivity.listView, mActivity.currentItem.index);
            if (playingView != null) playingView.findViewById(R.id.ivclickplay).setVisibility(View.GONE);
        }if (mActivity.mediaPlayer.isPlaying()) mActivity.mediaPlayer.pause();
        mActivity.actionButton.setText("播放");
    }
    /**
     * index is a display position in adapter.items, which may be shuffled. randomCharBtnsGen true
     * builds new letter buttons and resets the input; repeats pass false, which keeps the
     * learner's partial answer.
     */
    public static void playItem(DtTextOnline mActivity, int index, boolean randomCharBtnsGen) {
        // An index outside the list returns without touching the state, and that includes an empty
        // list.
        if (index < 0 || mActivity.adapter == null || mActivity.adapter.items == null || index > mActivity.adapter.items.size() - 1) return;
        TextItem item = mActivity.adapter.items.get(index);
        if (item == null || mActivity.mediaPlayer == null) return;
        // Cancelling the old countdown and delayed play before switching items keeps a stale
        // onFinish from advancing from the new item.
        if (mActivity.timer != null) {
            mActivity.timer.cancel();//取消正在进行的播放计时
            mActivity.timer = null;
        } if (mActivity.handler != null) {
            mActivity.handler.removeCallbacksAndMessages(null);
        } if (mActivity.currentItem != null) {
            // Restores the previous row's normal background and hides its icon before the new row
            // is marked.
            View playingView = mActivity.findItemView(mActivity.listView, mActivity.currentItem.index);
            if (playingView != null) {//不在可见范围内时为null
                AppUtils.setBackgroundAndChildVisibility(playingView, R.drawable.shape_textview, R.id.ivclickplay, View.GONE);
            } mActivity.currentItem.playing = false;
        } //设置当前播放项为当前点击项
        mActivity.currentItem = item;
        if (randomCharBtnsGen) {
            mActivity.lettersLayout.removeAllViews(); //先清空，避免重复添加
            mActivity.maskedText = "";
            // The pool holds each distinct character of the text once, including spaces or
            // punctuation if present, so every needed character has a button.
            int len = mActivity.currentItem.text.length();
            if (len > 0) {
                // 生成蒙板的文本
                StringBuilder sb = new StringBuilder();
                List<String> letters = new ArrayList<>();//用作临时数据池
                for (int i = 0; i < len; i++){
                    sb.append("_");
                    String letter = mActivity.currentItem.text.substring(i, i + 1);
                    if (!letters.contains(letter)) letters.add(letter);
                } // 蒙板文本
                mActivity.maskedText = sb.toString();
                // 补充字母池至设置的数量
                int cnt = letters.size() + MainApp.currentBook.scoreLimit;
                if (cnt < 26 - MainApp.currentBook.scoreLimit) {
                    while (letters.size() < cnt) {
                        String newLetter = String.valueOf((char) ('a' + (int) (26 * Math.random())));
                        if (!letters.contains(newLetter)) letters.add(newLetter);
                    }
                } else {
                    for (int i = 0; i < 26; i++){
                        String newLetter = String.valueOf((char) ('a' + i));
                        if (!letters.contains(newLetter)) letters.add(newLetter);
                    }
                } Collections.shuffle(letters); // 打乱字母池
                // 字母按钮的宽度
                int width = mActivity.getResources().getDimensionPixelSize(R.dimen.App_size_dp44);
                //然后均匀分布到多行
                int jeejlh = mActivity.getResources().getDimensionPixelSize(R.dimen.App_size_dp1) * 2 + width;//相邻两按钮中心相距的像素。
                // Buttons per row is the screen width minus 12 dp on each side, divided by the
                // button pitch. For example, at 3 px per dp: (1080 − 72) / 138 = 7.
                int psize = (MainApp.screenWidth - mActivity.getResources().getDimensionPixelSize(R.dimen.App_size_dp12) * 2) / jeejlh;//计算横向上可排列的按钮数，窗口横向左右各留12dp。
                // Balances the rows instead of filling greedily: 15 letters with 7 per row gives 3
                // rows of 5, not 7, 7 and 1.
                int rowcount = (int) Math.ceil(letters.size() / (double) psize);
                int perRow = (int) Math.ceil(letters.size() / (double) rowcount);
                // 生成字母按钮，批量添加 OnTouchListener
                LetterTouchListener listener = mActivity.new LetterTouchListener();
                LinearLayout rowLp = null;
                for (int i = 0; i < letters.size(); i++) {
                    // Starts a new centred row every perRow buttons, so rowLp is always set before
                    // the first addView.
                    if (i % perRow == 0) {
                        rowLp = new LinearLayout(mActivity.activity);
                        // 设置新排的行居中
                        LinearLayout.LayoutParams rowParams = AppUtils.initRowLayout(rowLp, LinearLayout.HORIZONTAL, Gravity.CENTER, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        rowParams.gravity = Gravity.CENTER;
                        rowLp.setLayoutParams(rowParams);
                        mActivity.lettersLayout.addView(rowLp);
                    } // 按钮参数调整
                    TextView btn = new TextView(mActivity.activity);
                    btn.setGravity(Gravity.CENTER);//设置文字在按钮中居中
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            width,   // 按钮宽度
                            mActivity.getResources().getDimensionPixelSize(R.dimen.App_size_dp44)//按钮高度
                    );
                    lp.gravity = Gravity.CENTER;
                    lp.setMargins(mActivity.getResources().getDimensionPixelSize(R.dimen.App_size_dp1), mActivity.getResources().getDimensionPixelSize(R.dimen.App_size_dp1), mActivity.getResources().getDimensionPixelSize(R.dimen.App_size_dp1), mActivity.getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                    btn.setLayoutParams(lp);
                    btn.setTextSize(18);
                    btn.setTypeface(Typeface.DEFAULT, Typeface.BOLD);//设置粗体
                    btn.setText(letters.get(i));
                    btn.setTextColor(mActivity.getResources().getColor(R.color.colorLightBlack));
                    btn.setBackgroundResource(R.drawable.gradual_blue);
                    btn.setOnTouchListener(listener);
                    rowLp.addView(btn);
                }
            }
            // The answer display is reset to the fresh mask only when new buttons were generated.
            mActivity.wordText.setText(mActivity.maskedText);
        } //设置当前播放项视图
        View playingView = mActivity.findItemView(mActivity.listView, mActivity.currentItem.index);
        if (playingView != null) {
            AppUtils.setBackgroundAndChildVisibility(playingView, R.drawable.shape_textview_p, R.id.ivclickplay, View.VISIBLE);
        }
        // Setting the flag lets getView show the play icon if the row is bound later, for example
        // after scrolling.
        mActivity.currentItem.playing = true;
        //播放mp3文件
        String audioPath = mActivity.mp3Dir + item.fileName;
        //音频文件与当前相同时不重新加载
        boolean shouldPrepare = true;
        // Items that share a file skip reset and prepare and only seek to their own start time.
        if (!audioPath.equals(mActivity.currentAudioPath)) {
            // When the file is missing, outside the folder, or fails to prepare, no audio starts,
            // but the countdown below still runs and the sequence moves on silently.
            shouldPrepare = isInsideDir(mActivity.mp3Dir, item.fileName) && StringUtils.fileExists(audioPath);//检查音频文件是否存在
            if (shouldPrepare) {
                mActivity.mediaPlayer.reset();
                try {
                    // The path is recorded before prepare and cleared on failure, so the next call
                    // tries to load the file again.
                    mActivity.currentAudioPath = audioPath;
                    mActivity.mediaPlayer.setDataSource(audioPath);
                    mActivity.mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    mActivity.currentAudioPath = null;
                    shouldPrepare = false;
                }
            }
        } if (shouldPrepare) {
            // Playback speed needs API 23; it is changed only when it differs from the wanted
            // speed by more than 0.01.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Math.abs(mActivity.mediaPlayer.getPlaybackParams().getSpeed() - mActivity.speedTenths / 10.0f) > 0.01) {
                mActivity.mediaPlayer.setPlaybackParams(mActivity.mediaPlayer.getPlaybackParams().setSpeed(mActivity.speedTenths / 10.0f));
            }
            mActivity.mediaPlayer.seekTo((int) (item.startTime * 1000));
            mActivity.mediaPlayer.start();
        }
        // With an end time, the length is end minus start; otherwise it runs to the end of the
        // file. For example, start 2.5 and end 6.0 give 3500 ms, and at speed 14 that becomes 3500
        // × 10 / 14 = 2500 ms.
        long durationMs = item.endTime > 0.001 ? (int) ((item.endTime - item.startTime) * 1000) : mActivity.mediaPlayer.getDuration() - (int) (item.startTime * 1000);
        //按语速换算播放时长
        durationMs = durationMs * 10L / mActivity.speedTenths;
        // The 17 ms tick does nothing; only onFinish matters.
        mActivity.timer = mActivity.new RepeatTimer(durationMs, 17);
        mActivity.timer.start();
        // Scrolls an off-screen current row into view so the learner sees which item is playing.
        if (mActivity.currentItem.index < mActivity.listView.getFirstVisiblePosition() || mActivity.currentItem.index > mActivity.listView.getLastVisiblePosition()) {
            mActivity.listView.requestFocusFromTouch();
            mActivity.listView.setSelection(mActivity.currentItem.index);
        }
        mActivity.actionButton.setText("暂停");
    }
    //清空现有列表，重新加载数据
    public final void refreshList() {
        // Works on a copy, so shuffling never reorders the list stored in unitInfo. The TextItem
        // objects are shared, so each one's index is rewritten to its display position, which
        // playItem and findItemView rely on.
        if (unitInfo.m_dttextlist != null && unitInfo.m_dttextlist.size() > 0) {
            // currentItem is cleared because its index is about to change.
            if (currentItem != null) {
                currentItem.playing = false;
                currentItem = null;
            } ArrayList<TextItem> items = new ArrayList<>(unitInfo.m_dttextlist);
            if (shuffleEnabled) Collections.shuffle(items);
            for (int i = 0; i < items.size(); i++) {
                items.get(i).index = i;
                items.get(i).playing = false;
            } adapter = new TextAdapter(requireContext(), items);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new ItemClickListener());
        } else Toast.makeText(requireContext(), "没有课文信息。", Toast.LENGTH_LONG).show();
    }
    //列表项点击播放事件
    public class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The list position equals the item's index after refreshList, so the tapped row is
            // the one played, counted from its first repeat.
            repeatIndex = 0;     //初始化重复的计数器
            playItem(DtTextOnline.this, position, true);
        }
    }
    // 播放计时结束后决定重复当前课文、播放下一课文或停止
    public class RepeatTimer extends CountDownTimer {
        /**
         * d is the total countdown in ms and i the tick interval in ms.
         */
        public RepeatTimer(long d, long i) {super(d, i);}
        @Override public void onTick(long millisUntilFinished) {}
        /**
         * Clearing timer marks that no countdown is running, and the handler is emptied so only
         * the play posted below can follow.
         */
        @Override public void onFinish() {
            if (stopped) return; // 防止Fragment销毁时跳转课文
            if (timer == null) return;
            timer = null;
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            if (activity.isFinishing() || stopped) return;
            if (mediaPlayer == null) return;
            if (mediaPlayer.isPlaying()) mediaPlayer.pause();
            if (currentItem == null) return;
            int nextIndex = -1;
            boolean randomCharBtnsGen = true;
            // With repeatCount 3, repeatIndex goes 0→1→2 through two replays; on the third finish
            // 2 + 1 >= 3 holds, so the counter resets and the item advances, giving 3 plays per
            // item.
            if (repeatIndex + 1 >= repeatCount) {
                repeatIndex = 0; //重复次数满时初始化重复的计数器
                currentItem.playing = false;
                View view = findItemView(listView, currentItem.index);
                if (view != null) view.findViewById(R.id.ivclickplay).setVisibility(View.GONE);
                // 最后一条课文时，只有开启循环才从第一条重新开始
                if (currentItem.index >= adapter.items.size() - 1) {
                    if (loopEnabled) {
                        nextIndex = 0;
                    }
                } else {
                    nextIndex = currentItem.index + 1; //播放下一课文
                }
            } else {
                //重复播放当前的课文
                repeatIndex++;
                nextIndex = currentItem.index;
                // Repeats keep the current letter buttons and the learner's partial input.
                randomCharBtnsGen = false;
            }
            if (nextIndex >= 0) {
                // A fresh Handler on this callback's thread delays the next play by the interval;
                // stopPlayback and playItem clear it by removing its callbacks.
                handler = new Handler();
                final int indexToPlay =  nextIndex;
                final boolean randomCharBtnsDo = randomCharBtnsGen;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playItem(DtTextOnline.this, indexToPlay, randomCharBtnsDo);
                    }
                }, intervalSeconds * 1000); // 间隔时间
            } else {
                // End of the sequence: the row is reset and currentItem cleared, so the next play
                // button press starts at index 0.
                View _view = findItemView(listView, currentItem.index);
                if (_view != null) AppUtils.setBackgroundAndChildVisibility(_view, R.drawable.shape_textview, R.id.ivclickplay, View.GONE);
                currentItem.playing = false;
                currentItem = null; //当前播放指针为空
                actionButton.setText("播放");
            }
        }
    }


    // 字母按钮的触摸事件监听器
    @SuppressLint("ClickableViewAccessibility") public class LetterTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Down shows the pressed background, and up or cancel restores it. Only up writes the
            // letter; returning true consumes the whole gesture, so no click listener is needed.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_blue);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setBackgroundResource(R.drawable.gradual_blue);
                TextView view = (TextView) v;
                String text = view.getText().toString();
                String currentText = wordText.getText().toString();
                int insindex = currentText.indexOf("_");
                // Fills the first blank: "c__" tapped with "a" becomes "ca_". With no blank left,
                // the wrong sound plays and the text stays.
                if (insindex > -1) {//用字母替换第一个下划线
                    activity.playClickSound();
                    currentText = currentText.substring(0, insindex) + text + currentText.substring(insindex + 1);
                    wordText.setText(currentText);
                } else {//已经没有下划线
                    activity.playWrongSound();
                }
            }
            return true;
        }
    }


    // 操作按钮的触摸事件监听器（即“清空”、“删除”、“确定”的触发）
    @SuppressLint("ClickableViewAccessibility") public class ActionTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_yellow_d);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_yellow);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setBackgroundResource(R.drawable.gradual_yellow);
                Button btn = (Button) v;
                String action = btn.getText().toString();
                // Dispatches on button text, which must match the labels set in onViewCreated.
                switch (action) {
                    case "清空":
                        activity.playClickSound();// 清空输入，恢复蒙板
                        wordText.setText(maskedText);
                        break;
                    case "删除":
                        activity.playClickSound(); //删除第一个“_”左侧的那个字母
                        String currentText = wordText.getText().toString();
                        if (currentText.length() == 0) break;
                        int insindex = currentText.indexOf("_");
                        // Clears the letter just before the first blank: "ca_" becomes "c__". With
                        // no blank, as in "cat", or a blank at position 0, the last character
                        // becomes a blank, so "cat" becomes "ca_".
                        if (insindex < 1) {//下划线是第0个，或者找不到（全铺满的情况）。
                            int cp2 = currentText.length() - 1;
                            currentText = currentText.substring(0, cp2) + "_";
                        } else {
                            currentText = currentText.substring(0, insindex - 1) + "_" + currentText.substring(insindex);
                        }
                        wordText.setText(currentText);
                        break;
                    case "确定":
                        activity.playClickSound(); //对比输入的字符串和原始字符串，输出匹对结果
                        if (currentItem == null) break;
                        String answer = currentItem.text;
                        String input = wordText.getText().toString();
                        SpannableString spannableString = new SpannableString(input);
                        // Compares case-insensitively, character by character, green for a match
                        // and red otherwise, so a blank left unfilled shows red. Taps and deletes
                        // only swap single characters in the mask, so the input stays as long as
                        // the answer.
                        for (int i = 0; i < input.length(); i++) {
                            String r1 = answer.substring(i, i + 1);
                            String r2 = input.substring(i, i + 1);
                            // 设置字符颜色
                            if (r1.toLowerCase().equals(r2.toLowerCase()))
                                spannableString.setSpan(new ForegroundColorSpan(Color.GREEN), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); else
                                spannableString.setSpan(new ForegroundColorSpan(Color.RED), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        wordText.setText(spannableString);
                    default:
                        break;
                }
            }
            return true;
        }
    }

    // 复用自定义适配器类，提升性能
    public class TextAdapter extends BaseAdapter {
        public LayoutInflater inflater;
        /**
         * Items in display order; after refreshList each item's index equals its position.
         */
        public ArrayList<TextItem> items;
        /**
         * Caches a row's three child views in the row's tag, so recycled rows skip findViewById.
         */
        public class ViewHolder {
            public ImageView playIcon;
            public TextView showView;
            public TextView originalView;
        }
        public TextAdapter(Context context, ArrayList<TextItem> items) {
            this.items = items;
            inflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return items.size();
        }
        @Override
        public Object getItem(int position) {
            return items.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates only when no recycled row is offered; otherwise reuses the holder stored in
            // the row's tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_dtonline, parent, false);
                holder = new ViewHolder();
                holder.playIcon = convertView.findViewById(R.id.ivclickplay);
                holder.showView = convertView.findViewById(R.id.tvShowen);
                holder.originalView = convertView.findViewById(R.id.tvTxtcn);//原文
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            TextItem item = items.get(position);
            TextItem currItem = DtTextOnline.this.currentItem;
            // The background follows currentItem while the icon follows each item's playing flag,
            // so after a clip completes, the row can stay highlighted with its icon hidden.
            boolean isPlaying = currItem != null && item.index == currItem.index;//正在播放的项目换底图
            convertView.setBackgroundResource(isPlaying ? R.drawable.shape_textview_p : R.drawable.shape_textview);
            holder.showView.setText(item.showText);
            //选看原文
            if (showOriginal) {
                holder.originalView.setText(item.text);
                holder.originalView.setVisibility(View.VISIBLE);
            } else holder.originalView.setVisibility(View.GONE);
            // 播放图标根据 playing 状态显示/隐藏
            if (item.playing) {
                holder.playIcon.setVisibility(View.VISIBLE);
            } else {
                holder.playIcon.setVisibility(View.GONE);
            }
            return convertView;
        }
    }
}
