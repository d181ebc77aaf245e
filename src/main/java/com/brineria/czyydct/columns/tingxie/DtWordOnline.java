/*
 * Runs an online word dictation screen for the current unit. It reads the unit's cached dictation
 * words, or asks the server for them and downloads any missing word and sentence audio behind a
 * progress popup. The filtered, optionally shuffled words fill a list. Playing a word chains
 * playWordAt, a PlaybackTimer sized to the clip and a delayed Handler post back into playWordAt,
 * so each word repeats and then the next begins. Letter tiles and edit buttons fill a blank
 * pattern for the current word and check it. currentWord, repeatIndex, playbackTimer, handler and
 * stopped are shared across these callbacks.
 */
package com.brineria.czyydct.columns.tingxie;

import app.media.AppUtils;
import app.media.ContentFragment;
import app.media.FileDownloadTask;
import app.media.JsonRequestTask;
import app.text.StringUtils;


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
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.brineria.czyydct.userdata.WordItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * @explain  单词在线听写
 */
public class DtWordOnline extends ContentFragment {
    /**
     * Rows in this list line up with WordItem.position, which buildWordList sets to each word's
     * index in the adapter's list.
     */
    public ListView wordListView;
    public Button actionButton;
    /**
     * Folder path that ends in a separator, so a bare audio file name from a word row can be
     * appended directly.
     */
    public String audioBasePath;
    public TextView intervalLabel,repeatLabel,speedLabel,answerView;
    public SeekBar intervalBar,repeatBar,speedBar;
    public Switch orderSwitch,loopSwitch;
    public ProgressBar progressBar;
    /**
     * Names already in the audio folder plus names queued for download, so each file is fetched at
     * most once.
     */
    public List<String> loadedAudioFiles;
    public MediaPlayer mediaPlayer;
    public WordListAdapter wordAdapter;
    /**
     * intervalSeconds is 0..8 and repeatCount is 1..5, matching the bar ranges set below. speed is
     * the playback rate in tenths (progress + 3; 10 is normal). repeatIndex counts plays of the
     * current word. totalToLoad and loadedCount track downloads.
     */
    public int intervalSeconds,repeatCount,speed,repeatIndex,totalToLoad,loadedCount;
    /**
     * Stays null until the first PlaybackTimer finishes. It then holds the delayed call that plays
     * the next clip.
     */
    public Handler handler;
    /**
     * Counts down one clip's playing time. Cancelling it is how the word sequence is broken off.
     */
    public PlaybackTimer playbackTimer;
    /**
     * One "_ " cell per letter of the current word, e.g. "cat" gives "_ _ _ ". It is the reset
     * value for the answer view.
     */
    public String blankPattern;
    public LinearLayout letterContainer;
    /**
     * The word being played or last selected. The adapter highlights it, and the action button
     * resumes from its position.
     */
    public WordItem currentWord; 
    /**
     * Read once when the fragment is constructed. If it is null, onViewCreated stops before wiring
     * anything.
     */
    public final BookInfo.UnitInfo unit = MainApp.currentBook.currentUnit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        cachePath = "DTWordOnline";
        View view = inflater.inflate(R.layout.fragment_dtwordonline, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Returning before super.onViewCreated leaves every view, listener and the MediaPlayer
        // unset. onDestroyView null-checks what it releases.
        if (unit == null) return;
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("听写助手","单词在线听写");
        // Stores a study-history message under a key built from "ItemStudied" plus the activity's
        // pendingAction.
        SharedPreferences.Editor editorFlags = activity.getSharedPreferences("XLBCZDCTShareFiles",
                android.content.Context.MODE_PRIVATE).edit();
        editorFlags.putString(StringUtils.startBuilder("ItemStudied").append(activity.pendingAction).toString(), 
                StringUtils.startBuilder("您听写了 ").append(unit.unitname).append("的单词。").toString());
        editorFlags.apply();
        //检测音频文件
        audioBasePath = StringUtils.appendIntAndText(new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.lessonState.selectedId, "/mp3/");
        // Taking a snapshot of existing files here lets onDataReceived skip downloads for audio
        // already on disk.
        loadedAudioFiles = AppUtils.listFileNames(audioBasePath); 

        TextView tvTitle = (TextView) rootView.findViewById(R.id.tvTitle);
        intervalLabel = (TextView) rootView.findViewById(R.id.tvInterval);
        intervalBar = (SeekBar) rootView.findViewById(R.id.sbInterval);
        repeatLabel = (TextView) rootView.findViewById(R.id.tvRepeat);
        repeatBar = (SeekBar) rootView.findViewById(R.id.sbRepeat);
        orderSwitch = (Switch) rootView.findViewById(R.id.swOrder);
        loopSwitch = (Switch) rootView.findViewById(R.id.swLoop);
        speedBar = (SeekBar) rootView.findViewById(R.id.sbSpeed);
        speedLabel = (TextView) rootView.findViewById(R.id.tvSpeed);
        wordListView = (ListView) rootView.findViewById(R.id.lvWordlist);
        actionButton = (Button) rootView.findViewById(R.id.btAction);
        Button spyButton = (Button) rootView.findViewById(R.id.btSpy);
        answerView = (TextView) rootView.findViewById(R.id.tvWorden);
        letterContainer = (LinearLayout) rootView.findViewById(R.id.llLetters);
        Button btClear = (Button) rootView.findViewById(R.id.btClear);
        Button btDel = (Button) rootView.findViewById(R.id.btDel);
        Button btOK = (Button) rootView.findViewById(R.id.btOK);
        btClear.setText("清空");
        btOK.setText("确定");
        btDel.setText("删除");
        
        //获取参数
        SharedPreferences sharedPreferences = activity.getApplicationContext().getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE);
        // Defaults when nothing is saved: 6 second interval, 3 repeats, list order unshuffled, no
        // looping, speed 10 (rate 1.0).
        intervalSeconds = sharedPreferences.getInt("DTWordOnlineInterval", 6);
        repeatCount = sharedPreferences.getInt("DTWordOnlineRepeat", 3);
        shuffleEnabled = sharedPreferences.getBoolean("DTWordOnlineDisturb", false);
        loopEnabled = sharedPreferences.getBoolean("DTWordOnlineLoop", false);
        speed = sharedPreferences.getInt("DTWordOnlineSpeed", 10);
        
        //初始化界面元素
        intervalBar.setMax(8);
        intervalBar.setProgress(intervalSeconds);
        intervalLabel.setText(String.format(Locale.getDefault(), "读音间隔：%d秒", intervalSeconds));
        repeatBar.setMax(4);
        // The repeat bar stores count minus one: a max of 4 gives 1 to 5 repeats, and the default
        // 3 shows as progress 2.
        repeatBar.setProgress(repeatCount - 1);
        repeatLabel.setText(String.format(Locale.getDefault(), "重复次数：%d次", repeatCount));
        orderSwitch.setChecked(shuffleEnabled);
        loopSwitch.setChecked(loopEnabled);
        // The speed bar is offset by 3, so speed 10 sits at progress 7.
        speedBar.setProgress(speed - 3);
        // Speed is shown as speed/10 with a tier word: below 6, 6–7, 8–9, exactly 10, 11–12,
        // 13–15, then 16 and up. For example, speed 7 shows "0.7" with the second-slowest tier.
        String msg = String.format(Locale.CHINESE, "语速：%.1f", ((double) speed) / 10);
        if (speed < 6) msg = StringUtils.startBuilder(msg).append(" 很慢").toString();
        else if (speed < 8) msg = StringUtils.startBuilder(msg).append(" 较慢").toString();
        else if (speed < 10) msg = StringUtils.startBuilder(msg).append(" 稍慢").toString();
        else if (speed == 10) msg = StringUtils.startBuilder(msg).append(" 正常").toString();
        else if (speed < 13) msg = StringUtils.startBuilder(msg).append(" 稍快").toString();
        else if (speed < 16) msg = StringUtils.startBuilder(msg).append(" 较快").toString();
        else msg = StringUtils.startBuilder(msg).append(" 很快").toString();
        speedLabel.setText(msg);
        
        //获取听写词汇信息
        ArrayList<WordItem> wordlist = unit.m_dtwordlist;
        // A unit that already holds dictation words, from an earlier load, is listed at once.
        // Otherwise a blocking loading popup is shown and the words are requested.
        if (wordlist != null && wordlist.size() > 0) {
            buildWordList();
        } else {	//显示等待信息框
            // This popup is closed either by onDataReceived, when no downloads were queued, or by
            // the download callback that completes the last file.
            popupWindow = new PopupWindow();
            popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true); // 设置PopupWindow可获得焦点
            View popView = View.inflate(getActivity(), R.layout.popwindow_loading, null);
            progressBar = (ProgressBar) popView.findViewById(R.id.pbLoading);
            progressBar.setProgress(0);
            popupWindow.setContentView(popView); // 设置PopupWindow的内容视图
            popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
// Request code 33 is what onDataReceived checks to recognise this response.
HashMap<String, String> params = new HashMap<>();
            params.put("bookid", String.valueOf(MainApp.lessonState.selectedId));
            params.put("unitid", String.valueOf(MainApp.currentBook.currentUnit._id));
            new JsonRequestTask("https://app.example/v3/bookdata/dictationword", 33, params, activity).executeOnExecutor(cachedThreadPool);
        }

        //初始化其它
        repeatIndex = 0;
        tvTitle.setText(String.format(Locale.getDefault(), "听写 %s", unit.unitname));
        actionButton.setText("开始");
        // Sets the speed bar and label again, using the same tier thresholds as above.
        speedBar.setProgress(speed - 3);
        msg = String.format(Locale.CHINESE, "语速：%.1f", ((double) speed) / 10);
        if (speed < 6) msg = StringUtils.builderOfTwo(msg, " 很慢").toString();
        else if (speed < 8) msg =StringUtils.builderOfTwo(msg, " 较慢").toString();
        else if (speed < 10) msg =StringUtils.builderOfTwo(msg, " 稍慢").toString();
        else if (speed == 10) msg = StringUtils.builderOfTwo(msg, " 正常").toString();
        else if (speed < 13) msg =StringUtils.builderOfTwo(msg, " 稍快").toString();
        else if (speed < 16) msg =StringUtils.builderOfTwo(msg, " 较快").toString();
        else msg =StringUtils.builderOfTwo(msg, " 很快").toString();
        speedLabel.setText(msg);

        // One player is reused for every clip. playWordAt resets it before each new source, and
        // onDestroyView releases it.
        mediaPlayer = new MediaPlayer();
        // Completion only hides the play icon. currentWord is kept because PlaybackTimer, not
        // completion, drives the move to the next play.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // After onDestroyView sets stopped, a late completion must not touch the adapter.
                if (stopped) return;
                WordItem currentWord = DtWordOnline.this.currentWord;
                if (currentWord != null) {
                    currentWord.playing = false;
                    wordAdapter.notifyDataSetChanged();
                }
            }
        });
        // Returning false from onError makes MediaPlayer go on to call the completion listener.
        // This one also drops currentWord, so the next start begins at position 0.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                WordItem currentWord = DtWordOnline.this.currentWord;
                if (currentWord != null) {
                    currentWord.playing = false;
                    DtWordOnline.this.currentWord = null;
                    wordAdapter.notifyDataSetChanged();
                }
                return false;
            }
        });

        //设置事件
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String btText = actionButton.getText().toString();
                if (btText.equals("开始")) {
                    repeatIndex = 0;
                    WordItem currentWord = DtWordOnline.this.currentWord;
                    // Resumes at the remembered word, or at the first word if none. beginPlay true
                    // rebuilds its letter tiles and blank answer.
                    playWordAt(DtWordOnline.this, currentWord != null ? currentWord.position : 0, true);
                } else {
                    stopPlayback(DtWordOnline.this);
                }
            }
        });
        intervalBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Saves only on a real change, so programmatic setProgress with the same value
                // plays no click. The new gap applies the next time PlaybackTimer schedules a
                // play.
                if (intervalSeconds != progress) {
                    activity.playClickSound();
                    String msg = String.format(Locale.CHINESE, "读音间隔：%d秒", progress);
                    intervalLabel.setText(msg);
                    intervalSeconds = progress;
                    SharedPreferences.Editor editorFlags = activity.getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE).edit();
                    editorFlags.putInt("DTWordOnlineInterval", intervalSeconds);
                    editorFlags.apply();
                }
            }
        });
        repeatBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0..4 maps to 1..5 repeats. onFinish compares repeatIndex against
                // repeatCount on the next clip end.
                int newRepeat = progress + 1;
                if (newRepeat != repeatCount) {
                    activity.playClickSound();
                    String msg = String.format(Locale.CHINESE, "重复次数：%d次", newRepeat);
                    repeatLabel.setText(msg);
                    repeatCount = newRepeat;
                    SharedPreferences.Editor editorFlags = activity.getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE).edit();
                    editorFlags.putInt("DTWordOnlineRepeat", repeatCount);
                    editorFlags.apply();
                }
            }
        });
        loopSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // loopEnabled is read only when the last word in the list finishes its repeats.
                if (loopEnabled != isChecked) {
                    activity.playClickSound();
                    loopEnabled = isChecked;
                    SharedPreferences.Editor editorFlags = activity.getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE).edit();
                    editorFlags.putBoolean("DTWordOnlineLoop", loopEnabled);
                    editorFlags.apply();
                }
            }
        });
        orderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Playback is stopped before the list is rebuilt, because buildWordList renumbers
                // positions and clears currentWord, which the running timer relies on.
                if (shuffleEnabled != isChecked) {
                    activity.playClickSound();
                    stopPlayback(DtWordOnline.this);
                    shuffleEnabled = isChecked;
                    SharedPreferences.Editor editorFlags = activity.getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE).edit();
                    editorFlags.putBoolean("DTWordOnlineDisturb", shuffleEnabled);
                    editorFlags.apply();
                    buildWordList();
                }
            }
        });
        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Unlike the other bars, speed is saved on every progress event without a change
                // check. It takes effect on the next playWordAt.
                speed = progress + 3;
                String msg = String.format(Locale.CHINESE, "语速：%.1f", ((double) speed) / 10);
                if (speed < 6) msg =StringUtils.startBuilder(msg).append(" 很慢").toString();
                else if (speed < 8) msg =StringUtils.startBuilder(msg).append(" 较慢").toString();
                else if (speed < 10) msg =StringUtils.startBuilder(msg).append(" 稍慢").toString();
                else if (speed == 10) msg =StringUtils.startBuilder(msg).append(" 正常").toString();
                else if (speed < 13) msg =StringUtils.startBuilder(msg).append(" 稍快").toString();
                else if (speed < 16) msg =StringUtils.startBuilder(msg).append(" 较快").toString();
                else msg =StringUtils.startBuilder(msg).append(" 很快").toString();
                speedLabel.setText(msg);
                SharedPreferences.Editor editorFlags = activity.getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE).edit();
                editorFlags.putInt("DTWordOnlineSpeed", speed);
                editorFlags.apply();
            }
        });
        spyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button text is the toggle state. Refreshing the adapter shows or hides the
                // English word under each meaning.
                String text = spyButton.getText().toString();
                if (text.equals("看原文")) {
                    spyButton.setText("关原文");
                    showOriginal = true;
                } else {
                    spyButton.setText("看原文");
                    showOriginal = false;
                }
                if (wordAdapter != null) {
                    wordAdapter.notifyDataSetChanged();
                }
            }
        });
        // One listener serves all three edit buttons and dispatches on each button's text.
        ControlTouchListener controlTouchListener = new ControlTouchListener();
        btClear.setOnTouchListener(controlTouchListener);
        btDel.setOnTouchListener(controlTouchListener);
        btOK.setOnTouchListener(controlTouchListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Setting stopped first makes any completion, timer finish or stopPlayback that arrives
        // afterwards return without touching views.
        stopped = true;
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        if (playbackTimer != null) {
            playbackTimer.cancel();
            playbackTimer = null;
        }
        if (handler != null) {
            // Removes a pending next-play post so it cannot call playWordAt on a torn-down
            // fragment.
            handler.removeCallbacksAndMessages(null);
        }
        if (mediaPlayer != null) {
        	// The player is stopped only while playing, then always released and nulled.
        	// playWordAt and stopPlayback check for null.
        	if (mediaPlayer.isPlaying()) {
            	mediaPlayer.stop();
            }
            mediaPlayer.release();  //释放资源
            mediaPlayer = null;
        }
    }

    @Override
    public void onDataReceived(int requestCode, String code, JSONArray wordsList, String location, byte[] baMP3model) {
        // Parses the word rows into a new unit word list, queues downloads for missing audio,
        // rebuilds the list, and closes the popup if nothing needs downloading.
        if (requestCode == 33) {
            // Counters restart at zero here because downloadAudio increments totalToLoad for each
            // file it queues below.
            totalToLoad = 0;
            loadedCount = 0;
            progressBar.setProgress(0);
            if (wordsList != null) {
                unit.m_dtwordlist = new ArrayList<WordItem>();
                JSONArray wordInfo;
                String strWorden,
                strWordcn,
                strShown,
                strAudioUrl,
                strAudioFile,
                strSentenceUrl,
                strSentenceAudioFile;
                int wordtype;
                for (int i = 0; i < wordsList.length(); i++) {
                    // Row layout: word, meaning, phonetic text, word audio name, word audio URL,
                    // sentence audio name, sentence URL, word type. Missing cells become "" or 0.
                    wordInfo = wordsList.optJSONArray(i);
                    strWorden = wordInfo.optString(0, "");
                    strWordcn = wordInfo.optString(1, ""); 
                    strShown = wordInfo.optString(2, "");
                    strAudioFile = wordInfo.optString(3, "");
                    strAudioUrl = wordInfo.optString(4, "");
                    strSentenceAudioFile = wordInfo.optString(5, "");
                    strSentenceUrl = wordInfo.optString(6, "");
                    wordtype = wordInfo.optInt(7, 0);
                    WordItem wordItem = new WordItem();
                    wordItem.word = strWorden;
                    wordItem.meaning = strWordcn;
                    wordItem.phonetic = strShown;
                    wordItem.audioFile = strAudioFile;
                    wordItem.audioUrl = strAudioUrl;
                    wordItem.sentenceAudioFile = strSentenceAudioFile;
                    wordItem.sentenceAudioUrl = strSentenceUrl;
                    wordItem.wordType = wordtype;
                    unit.m_dtwordlist.add(wordItem);
                    // A download is queued only when the URL is longer than 2 characters, the name
                    // is not already present or queued, and the name stays inside the audio
                    // folder. The name is recorded immediately so a later row repeating it is
                    // skipped.
                    if (strAudioUrl.length() > 2 && !loadedAudioFiles.contains(strAudioFile)
                            && isInAudioFolder(strAudioFile)) {
                        downloadAudio(strAudioUrl, audioBasePath + strAudioFile);
                        loadedAudioFiles.add(strAudioFile);
                    }
                    if (strSentenceUrl.length() > 2 && !loadedAudioFiles.contains(strSentenceAudioFile)
                            && isInAudioFolder(strSentenceAudioFile)) {
                        downloadAudio(strSentenceUrl, audioBasePath + strSentenceAudioFile);
                        loadedAudioFiles.add(strSentenceAudioFile);
                    }
                }
                // Skipped when wordsList is null, in which case the unit keeps whatever list it
                // had.
                buildWordList();
            }
            // The max is set only after every download is queued. With no downloads, totalToLoad
            // is 0, loadedCount is 0, and the popup closes right away.
            progressBar.setMax(totalToLoad);
            if (loadedCount >= totalToLoad && popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }
    
    /**
     * 判断文件名拼接后是否仍位于音频目录内
     * @param fileName
     * @return
     */
    private boolean isInAudioFolder(String fileName) {
        try {
            String base = new File(audioBasePath).getCanonicalPath();
            String target = new File(audioBasePath + fileName).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 异步下载音频文件，全部完成后关闭等待框
     * @param urlString
     * @param fileName
     */
    public final void downloadAudio(String urlString, String fileName) {
        totalToLoad++;
        FileDownloadTask eAsyncTask = new FileDownloadTask(new FileDownloadTask.DownloadCallback() {
            @Override
            public void onComplete(String result) {
                loadedCount++;
                progressBar.setProgress(loadedCount);
                if (loadedCount >= totalToLoad && popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
            }
            @Override
            public void onProgress(Integer... values) {
            }
        });
        // The task receives the source URL and the full destination path as its two parameters.
        eAsyncTask.executeOnExecutor(cachedThreadPool, urlString, fileName);
    }

    /**
     * 构建单词列表
     */
    public final void buildWordList() {
        if (unit.m_dtwordlist != null && unit.m_dtwordlist.size() > 0) {
        	ArrayList<WordItem> listWords = new ArrayList<WordItem>();
        	for (WordItem wordItem : unit.m_dtwordlist) {
        		// Each line pairs a type with one mask bit, since && binds tighter than ||: type 0
        		// needs 0x01, type 1 needs 0x02, type 3 needs 0x04, type 5 needs 0x08. Other types
        		// are never kept. For example, mask 0x05 keeps types 0 and 3.
        		if (wordItem.wordType == 0 && (unit.m_wordtype & 0x01) > 0
        				|| wordItem.wordType == 1 && (unit.m_wordtype & 0x02) > 0
        				|| wordItem.wordType == 3 && (unit.m_wordtype & 0x04) > 0
        				|| wordItem.wordType == 5 && (unit.m_wordtype & 0x08) > 0) {
        			listWords.add(wordItem);
        		}
        	}
            if (listWords.size() > 0) {
            	// Dropping the current word makes the next start begin at position 0 of the new
            	// order.
            	if (currentWord != null) {
            		currentWord.playing = false;
                    currentWord = null;
            	}
                if (shuffleEnabled) {
                	Collections.shuffle(listWords);
                }
                // position must equal the index in listWords, because playWordAt, the adapter
                // highlight and getVisibleItemView all use it as a list index. It is assigned
                // after shuffling for that reason.
                for (int i = 0; i < listWords.size(); i++) {
                	listWords.get(i).position = i;
                	listWords.get(i).playing = false;
                }                
                // A new adapter replaces the old one whenever the filter or order changes.
                wordAdapter = new WordListAdapter(getActivity(), listWords);
                wordListView.setAdapter(wordAdapter);
                wordListView.setOnItemClickListener(new WordItemClickListener());
            } else {
                Toast.makeText(getActivity(), "没有符合的单词。", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getActivity(), "单元没有单词信息。", Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Shows each word's meaning as the prompt and, when showOriginal is set, its English word
     * beneath it. The current word gets a highlighted background, and the play icon shows while a
     * word's playing flag is set.
     */
    public class WordListAdapter extends BaseAdapter {
        public ArrayList<WordItem> words;
        public LayoutInflater inflater;

        public WordListAdapter(Context context, ArrayList<WordItem> listWords) {
            this.words = listWords;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return words.size();
        }

        @Override
        public Object getItem(int position) {
            return words.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse their cached child views through the tag, so only fresh rows pay
            // for the inflate and lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_dtonline, parent, false);
                holder = new ViewHolder();
                holder.playIcon = (ImageView) convertView.findViewById(R.id.ivclickplay);
                holder.wordText = (TextView) convertView.findViewById(R.id.tvShowen);
                holder.translationText = (TextView) convertView.findViewById(R.id.tvTxtcn);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            WordItem wordItem = words.get(position);
            // Matched by position rather than object, so the highlight follows the list slot that
            // holds the current word.
            if (currentWord != null && wordItem.position == currentWord.position) {
            	convertView.setBackgroundResource(R.drawable.shape_textview_p);
            } else {
            	convertView.setBackgroundResource(R.drawable.shape_textview);
            }
            holder.wordText.setText(wordItem.meaning);
            if (showOriginal) {
                holder.translationText.setText(wordItem.word);
                holder.translationText.setVisibility(View.VISIBLE);
            } else {
                holder.translationText.setVisibility(View.GONE);
            }
            if (wordItem.playing) {
            	holder.playIcon.setVisibility(View.VISIBLE);
            } else {
            	holder.playIcon.setVisibility(View.GONE);
            }
            return convertView;
        }

        public class ViewHolder {
            public ImageView playIcon;
            public TextView wordText;
            public TextView translationText;
        }
    }

    public class WordItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            repeatIndex = 0;
            playWordAt(DtWordOnline.this, position, true);
        }
    }

    /**
     * Static helper that takes the fragment explicitly. It validates the position, cancels any
     * scheduled step, and moves the highlight. With beginPlay it builds letter tiles, then picks
     * and starts the clip and starts a PlaybackTimer whose finish schedules the next call.
     */
    public static void playWordAt(final DtWordOnline that, int wordPosition, boolean beginPlay) {
        // Positions outside 0..size-1, or a missing adapter, are ignored silently.
        if (wordPosition < 0 || that.wordAdapter == null || that.wordAdapter.words == null || wordPosition > that.wordAdapter.words.size() - 1) {
            return;
        }
        WordItem currentWord = that.wordAdapter.words.get(wordPosition);
        if (currentWord == null || that.mediaPlayer == null) return;
        // Cancelling the old timer and posts first keeps the previous word's schedule from firing
        // after the switch to a new word.
        if (that.playbackTimer != null) {
        	that.playbackTimer.cancel();
        	that.playbackTimer = null;
        }
        if (that.handler != null) {
        	that.handler.removeCallbacksAndMessages(null);
        }
   		// The old row is reset directly because no notifyDataSetChanged follows. Rows scrolled off
   		// screen are fixed when they are next bound.
   		if (that.currentWord != null) {
            View convertView = that.getVisibleItemView(that.wordListView, that.currentWord.position);
            if (convertView != null) {
            	AppUtils.setBackgroundAndChildVisibility(convertView, R.drawable.shape_textview, R.id.ivclickplay, View.GONE);
			}
   			that.currentWord.playing = false;
    	}
    	that.currentWord = currentWord;
        // PlaybackTimer passes false when repeating the same word, so the tiles and the partly
        // typed answer survive between repeats.
        if (beginPlay) {
            that.letterContainer.removeAllViews();
            that.blankPattern = "";
            // Builds one "_ " cell per character and collects distinct characters, e.g. "apple"
            // gives "_ _ _ _ _ " and a, p, l, e.
            int wordLength = that.currentWord.word.length();
            if (wordLength > 0) {
                StringBuilder pattern = new StringBuilder();
                ArrayList<String> letters = new ArrayList<String>();
                for (int i = 0; i < wordLength; i++) {
                    pattern.append("_ ");
                    String letter = that.currentWord.word.substring(i, i + 1);
                    if (!letters.contains(letter)) {
                        letters.add(letter);
                    }
                }
                that.blankPattern = pattern.toString();
            	// Adds scoreLimit random distinct distractors from 'a'..'z'. For "apple" with
            	// scoreLimit 3, 4 + 3 = 7 is below 23, so random letters are drawn until there are
            	// 7 tiles. When the sum reaches 26 - scoreLimit, every missing lowercase letter is
            	// added instead.
            	int lettersNumber = letters.size() + MainApp.currentBook.scoreLimit; //设置干扰字母数
            	if (lettersNumber < 26 - MainApp.currentBook.scoreLimit) {
            		while (letters.size() < lettersNumber) {
            			String randomChar = String.valueOf((char) (97 + Math.random() * 26));
            			if (!letters.contains(randomChar)) {
            				letters.add(randomChar);
            			}
            		}
            	} else {
            		for (int i = 0; i < 26; i++) {
            			String ch = String.valueOf((char) (97 + i));
            			if (!letters.contains(ch)) {
            				letters.add(ch);
            			}
            		}
            	}
                Collections.shuffle(letters);
                // Each tile takes 44dp plus 1dp margins on both sides. The row width is the screen
                // minus 12dp on each side. At density 3 on a 1080px screen: (1080 - 72) / 138 = 7
                // tiles per row.
                int letterSize = that.getResources().getDimensionPixelSize(R.dimen.App_size_dp44);
                int letterWidth = letterSize + that.getResources().getDimensionPixelSize(R.dimen.App_size_dp1) * 2;
                int lettersPerView = (MainApp.screenWidth - that.getResources().getDimensionPixelSize(R.dimen.App_size_dp12) * 2) / letterWidth;
				
				// colCount spreads tiles evenly over the rows needed. For example, 9 tiles at 7
				// per row gives 2 rows, then ceil(9/2) = 5, so rows hold 5 and 4.
				int rowCount = (int)Math.ceil((double)letters.size() / (double)lettersPerView); //向上取整
				int colCount = (int)Math.ceil((double)letters.size() / (double)rowCount);
				LetterTouchListener letterTouchListener = that.new LetterTouchListener();
				LinearLayout linearLayout = null;
				for (int i = 0; i < letters.size(); i++) {
					// A new row starts every colCount tiles. Index 0 always starts one, so
					// linearLayout is set before the first tile is added.
					if (i % colCount == 0) {
                        linearLayout = new LinearLayout(that.activity);
                        LinearLayout.LayoutParams llayoutParams = AppUtils.initRowLayout(linearLayout, 0, Gravity.CENTER, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        llayoutParams.gravity = Gravity.CENTER;
                        linearLayout.setLayoutParams(llayoutParams);
                        that.letterContainer.addView(linearLayout);
					}
					TextView textView = new TextView(that.activity);
					textView.setGravity(Gravity.CENTER);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( //需使用LinearLayout的LayoutParams，margin为重点
							that.getResources().getDimensionPixelSize(R.dimen.App_size_dp44),
							that.getResources().getDimensionPixelSize(R.dimen.App_size_dp44)
					);
					params.gravity = Gravity.CENTER;
					params.setMargins(
							that.getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
							that.getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
							that.getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
							that.getResources().getDimensionPixelSize(R.dimen.App_size_dp1)
					);
					textView.setLayoutParams(params);
					textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
					textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
					textView.setText(letters.get(i));
					textView.setTextColor(that.getResources().getColor(R.color.colorLightBlack)); // 设置文字颜色
					textView.setBackgroundResource(R.drawable.gradual_blue);
					// One shared listener fills the answer from whichever tile is tapped.
					textView.setOnTouchListener(letterTouchListener);
					linearLayout.addView(textView);
				}
            }
            that.answerView.setText(that.blankPattern);
        }
        View convertView = that.getVisibleItemView(that.wordListView, that.currentWord.position);
        if (convertView != null) {
        	AppUtils.setBackgroundAndChildVisibility(convertView, R.drawable.shape_textview_p, R.id.ivclickplay, View.VISIBLE);
		}
        that.currentWord.playing = true;
        boolean fMarker = false;
        String audioFile;
        // Even repeat indexes play the word clip, and odd ones play the sentence clip when there
        // is one. With 3 repeats the order is word, sentence, word.
        if (that.repeatIndex % 2 == 0) { //重复次数两两一组
        	audioFile = new StringBuilder().append(that.audioBasePath).append(that.currentWord.audioFile).toString();
        } else {	
        	if (!TextUtils.isEmpty(that.currentWord.sentenceAudioFile)) {
        		audioFile = new StringBuilder().append(that.audioBasePath).append(that.currentWord.sentenceAudioFile).toString();
        	} else {
        		audioFile = new StringBuilder().append(that.audioBasePath).append(that.currentWord.audioFile).toString();
        	}
        }
        // If the file is missing or prepare throws, nothing starts, but the timer below still
        // runs, so the sequence keeps advancing.
        if (StringUtils.fileExists(audioFile)) {
        	// The reused player must be reset before it accepts a new data source.
        	that.mediaPlayer.reset();
        	try {
        		that.mediaPlayer.setDataSource(audioFile);
				that.mediaPlayer.prepare();
				fMarker = true;
        	} catch (IOException e) {
				fMarker = false;
				e.printStackTrace();
			} 
        }
        if (fMarker) {
        	// Rate control needs API 23 or later, and is set only when it differs from speed/10 by
        	// more than 0.01. Older devices play at normal rate.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && Math.abs(that.mediaPlayer.getPlaybackParams().getSpeed() - (float) that.speed / 10) > 0.01) {
                that.mediaPlayer.setPlaybackParams(that.mediaPlayer.getPlaybackParams().setSpeed((float) that.speed / 10));
            }
        	that.mediaPlayer.start();
        }
		// The wait equals the clip length scaled by the playback rate: a 2000 ms clip at speed 8
		// gives 2000 * 10 / 8 = 2500 ms. Ticks are ignored, so only onFinish matters.
		that.playbackTimer = that.new PlaybackTimer(that.mediaPlayer.getDuration() * 10 / that.speed, 17L);
		that.playbackTimer.start();
		//跳至指定段落的位置
        if (that.currentWord.position < that.wordListView.getFirstVisiblePosition() || that.currentWord.position > that.wordListView.getLastVisiblePosition()) {
            that.wordListView.requestFocusFromTouch();
            that.wordListView.setSelection(that.currentWord.position);
        }
        that.actionButton.setText("暂停");
    }

    // 停止播放
    public static void stopPlayback(final DtWordOnline that) {
    	if (that.activity.isFinishing() || that.stopped || that.mediaPlayer == null) return;
        if (that.playbackTimer != null) {
        	that.playbackTimer.cancel();
        	that.playbackTimer = null;
        }
        if (that.handler != null) {
        	that.handler.removeCallbacksAndMessages(null);
        }
        if (that.currentWord != null) {
            that.currentWord.playing = false;
            View itemView = that.getVisibleItemView(that.wordListView, that.currentWord.position);
            if (itemView != null) {
                itemView.findViewById(R.id.ivclickplay).setVisibility(View.GONE);
            }
        }
        if (that.mediaPlayer.isPlaying()) {
            that.mediaPlayer.pause();
        }
        that.actionButton.setText("开始");
    }

    /**
     * 返回列表中指定位置的可见项视图，不可见时返回 null
     * @param listView
     * @param position
     * @return
     */
    public View getVisibleItemView(ListView listView, int position) {
        View returnView = null;

        if (listView == null) {
            return returnView;
        }

        int visiblePosition = listView.getFirstVisiblePosition();
        int lastVisiblePosition = listView.getLastVisiblePosition();

        if (position >= visiblePosition && position <= lastVisiblePosition) {
            int childIndex = position - visiblePosition;
            returnView = listView.getChildAt(childIndex);
        }
        return returnView;
    }

    /**
     * Marks the end of one play of the current word. Its finish either repeats the word, moves to
     * the next word or ends the run, then waits intervalSeconds before the next playWordAt.
     */
    public class PlaybackTimer extends CountDownTimer {
        public PlaybackTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // Guards against a finish that arrives after destruction or after playback was
            // cleared.
            if (stopped || playbackTimer == null) return;
            playbackTimer = null;
            if (handler != null) {
            	handler.removeCallbacksAndMessages(null);
            }
            if (activity.isFinishing() || stopped || mediaPlayer == null) return;
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            WordItem currentWord = DtWordOnline.this.currentWord;
            if (currentWord == null) return;
            int nextPosition = -1;
            boolean amend = true;
            // repeatIndex counts finished plays. With repeatCount 3, the word plays at indexes 0,
            // 1 and 2, and the third finish reaches 3, which resets the index and advances.
            repeatIndex++;
            if (repeatIndex >= repeatCount) {
                repeatIndex = 0;
            	currentWord.playing = false;
    			View convertView = getVisibleItemView(wordListView, currentWord.position);
    			if (convertView != null) {
    				convertView.findViewById(R.id.ivclickplay).setVisibility(View.GONE);
    			}
                // After the last word, looping restarts at 0. Otherwise -1 ends the run.
                if (DtWordOnline.this.currentWord.position >= wordAdapter.words.size() - 1) {
                    nextPosition = loopEnabled ? 0 : -1;
                } else {
                    nextPosition = DtWordOnline.this.currentWord.position + 1;
                }
                amend = true;
            } else {
            	// A repeat of the same word keeps the typed answer, through amend false.
            	nextPosition = currentWord.position;
            	amend = false;
            }
            if (nextPosition >= 0) {
            	final int finalNextPosition = nextPosition;
            	final boolean finalAmend = amend;
                // A new Handler is created on each scheduling. An interval of 0 posts with no
                // delay.
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playWordAt(DtWordOnline.this, finalNextPosition, finalAmend);
                    }
                }, intervalSeconds * 1000);
            } else {
            	// The run has ended: the row is cleared and currentWord is dropped, so the next
            	// start begins at position 0.
            	View convertView = getVisibleItemView(wordListView, DtWordOnline.this.currentWord.position);
            	if (convertView != null) {
            		AppUtils.setBackgroundAndChildVisibility(convertView, R.drawable.shape_textview, R.id.ivclickplay, View.GONE);
				}
                DtWordOnline.this.currentWord.playing = false;
                DtWordOnline.this.currentWord = null;
                actionButton.setText("开始");
            }
        }
    }

    /**
     * Pressed and released looks for a tile. On release, the tile's letter replaces the underscore
     * of the first "_ " cell in the answer. For example, "_ _ _ " plus c gives "c _ _ ". When no
     * blank is left, the wrong sound plays instead.
     */
    public class LetterTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) { // 按下时的处理逻辑
                v.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_blue);
            } else if (event.getAction() == MotionEvent.ACTION_UP) { // 抬起时的处理逻辑
                v.setBackgroundResource(R.drawable.gradual_blue);
                String currentWord = answerView.getText().toString();
                int firstPosition = currentWord.indexOf("_ ");
                if (firstPosition > -1) {
                    activity.playClickSound();
                    String letter = ((TextView) v).getText().toString();
                    currentWord = currentWord.substring(0, firstPosition) 
                    		+ letter 
                    		+ currentWord.substring(firstPosition + 1);
                    answerView.setText(currentWord);
                } else {
                    activity.playWrongSound();
                }
            }
            // Always consumes the event, so the tile needs no click listener.
            return true;
        }
    }
    
    /**
     * showOriginal is toggled by the spy button. The other two are loaded from preferences in
     * onViewCreated.
     */
    public boolean showOriginal = false, shuffleEnabled, loopEnabled;
    
    /**
     * Gives the three edit buttons a pressed look and, on release, runs clear, delete or check on
     * the answer, chosen by the button's text. Nothing happens while no word is current.
     */
    public class ControlTouchListener implements View.OnTouchListener {
    	@SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_yellow_d);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_yellow);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setBackgroundResource(R.drawable.gradual_yellow);
                if (DtWordOnline.this.currentWord == null) return false;
                String action = ((Button) v).getText().toString();
                switch (action) {
                    case "清空":
                        activity.playClickSound();
                        // Clearing restores the blank pattern built for the current word.
                        answerView.setText(blankPattern);
                        break;
                    case "删除":
                        activity.playClickSound();
                        String currentSpell = answerView.getText().toString();
                        // firstPosition is -1 when the answer is full and 0 when it is empty. Both
                        // cases rewrite the last cell as a blank. Otherwise the cell just before
                        // the first blank is cleared: "c a _ " becomes "c _ _ ".
                        int firstPosition = currentSpell.indexOf("_ ");
                        if (firstPosition < 2) {
                            currentSpell = currentSpell.substring(0, currentSpell.length() - 2) + "_ ";
                        } else {
                            currentSpell = currentSpell.substring(0, firstPosition - 2) + "_ "
                                    + currentSpell.substring(firstPosition);
                        }
                        answerView.setText(currentSpell);
                        break;
                    case "确定":
                        activity.playClickSound();
                        // Letter i of the word sits at character 2i of the answer. Each cell is
                        // compared without regard to case and coloured green or red over its two
                        // characters. For "cat", the answer "c a b " marks c and a green and b
                        // red, and an unfilled "_" counts as red.
                        String correctWord = DtWordOnline.this.currentWord.word;
                        String currentWord = answerView.getText().toString();
                        SpannableString coloredText = new SpannableString(currentWord);
                        for (int i = 0; i < correctWord.length(); i++) {
                            String expected = correctWord.substring(i, i + 1);
                            String typed = currentWord.substring(i * 2, i * 2 + 1);
                            ForegroundColorSpan colorSpan;
                            if (expected.toLowerCase().equals(typed.toLowerCase())) {
                                colorSpan = new ForegroundColorSpan(Color.GREEN);
                            } else {
                                colorSpan = new ForegroundColorSpan(Color.RED);
                            }
                            coloredText.setSpan(colorSpan, i * 2, i * 2 + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        answerView.setText(coloredText);
                        break;
                    default:
                        break;
                }
            }
            return true;
        }
    }

}
