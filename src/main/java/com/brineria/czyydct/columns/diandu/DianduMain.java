/*
 * Shows one section of a lesson as a list of dialogue lines, fetches the section's dialogue from a
 * JSON service, and plays each line's time range out of locally stored audio files. The response
 * handler fills dialogItems, queues downloads for any audio, prompt and role image files not yet
 * on disk, and closes the loading popup once every download has finished, then starts playback at
 * the first line. playItem moves a line from dialogItems into section.dialogdatalist when playback
 * first reaches it, so rows appear in the list as playback advances. Each playItem call seeks or
 * continues the shared MediaPlayer and starts a PlayTimer sized to the line's duration. When the
 * timer finishes it picks the next line from playMode, while stopPlayback and onDestroy cancel the
 * timer to end that chain.
 */
package com.brineria.czyydct.columns.diandu;

import app.dialog.textsettings.TextSettingsDialog;
import app.feature.shared.widget.dialog.DismissListener;
import app.feature.shared.widget.dialog.ItemDialog;
import app.feature.shared.widget.dialog.RoleDialog;
import app.feature.shared.widget.dialog.RoleSelectListener;
import app.media.AppUtils;
import app.media.ContentFragment;
import app.media.FileDownloadTask;
import app.media.ImageLoadTask;
import app.media.JsonRequestTask;
import app.text.StringUtils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.brineria.czyydct.R;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.userdata.BookInfo;
import com.brineria.czyydct.userdata.DialogData;
import com.brineria.czyydct.userdata.SectionData;
import com.brineria.czyydct.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Fragment that owns the media player, the playback timer, the downloaded file lists and the list
 * adapter; every field is read and written on the UI callbacks of this one fragment.
 */
public class DianduMain extends ContentFragment {
    /**
     * Captured when the fragment is constructed, so the unit and section are whatever the
     * application-wide current book held at that moment; onViewCreated stops early when either is
     * null.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;      //当前单元信息
    public final SectionData section = unitInfo.m_cursection;		    //当前小节信息
    public MediaPlayer mediaPlayer = null;     //媒体播放器

    public ImageView faceImage = null;   //小节配图
    public ImageView toggleImage = null;
    public TextView roleText = null;
    public Button playButton = null;
    public Button recordButton = null;     //录音按钮

    /**
     * Compared with each line's role name when playItem builds the line: "All" or "ALL" matches
     * every role, and the initial empty string only matches lines whose role name is also empty.
     */
    public String roleFilter;          //人物筛选
    /**
     * Distinct "roleName/role2" pairs in the order they first appear in the response; the record
     * button only opens the role picker when this holds at least one entry.
     */
    public ArrayList<String> roleKeys;   //人物列表
    /**
     * 1 = stop after the last line, 2 = repeat the current line, 3 = loop the whole dialogue, 0 =
     * stop after every line; set by the radio group and read by playItem and PlayTimer.onFinish.
     */
    public int playMode;               //播放方式
    /**
     * Playback rate in tenths, so 10 is normal speed and 15 plays at 1.5x; it also divides the
     * timer length, and must not be zero because both uses divide by it.
     */
    public int speed;                  //播放语速
    /**
     * 0 and 2 show the translation line under each row; any other value hides it.
     */
    public int showCn;

    /**
     * totalCount counts the downloads queued by downloadAudio and loadedCount counts those
     * completed; the loading popup closes once loadedCount reaches totalCount.
     */
    public int totalCount;
    public int loadedCount;
    public ProgressBar loadingBar;

    /**
     * Each directory string ends with a slash, so a file name can be appended directly; the
     * matching list holds names already on disk plus names queued for download, which keeps a file
     * shared by several lines from being fetched twice.
     */
    public String mp3Dir;
    public List<String> mp3Loaded;
    public String analysisDir;
    public List<String> analysisLoaded;
    public String roleDir;
    public List<String> roleLoaded;

    public ListView listView;

    /**
     * Full parsed dialogue from the server, in response order; positions passed to playItem index
     * into this list.
     */
    public ArrayList<DialogData> dialogItems;
    /**
     * When true, user lines play the original audio even if a recording exists.
     */
    public boolean originalSound;

    /**
     * Line that is loaded in the player and highlighted; null until the first playItem call.
     */
    public DialogItem currentItem;
    public static final int zero = 0;

    public DianduMain() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        cachePath = "DianduMain";
        return inflater.inflate(R.layout.fragment_diandumain, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a unit and section there is nothing to load, so the fragment shows only the
        // empty layout.
        if (unitInfo == null || section == null)
            return;

        activity.setTitles(unitInfo.unitname, section.sectionname);

        //累计学习记录
        SharedPreferences preferences = activity.getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE);
        // Stores a text describing the unit and section that were just opened, under a key built
        // from the activity's pending action, so each action keeps only its latest entry.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(StringUtils.startBuilder("ItemStudied").append(activity.pendingAction).toString(), StringUtils.startBuilder("您点读了").append(unitInfo.unitname).append("的").append(section.sectionname).toString());
        editor.apply();

        //准备mp3列表
        mp3Dir = StringUtils.appendIntAndText(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.lessonState.selectedId, "/mp3/");
        mp3Loaded = AppUtils.listFileNames(mp3Dir);
        //准备提示音列表
        analysisDir = StringUtils.appendIntAndText(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.lessonState.selectedId, "/analysis/");
        analysisLoaded = AppUtils.listFileNames(analysisDir);
        //准备人物头像列表
        roleDir = StringUtils.appendIntAndText(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.lessonState.selectedId, "/role/");
        roleLoaded = AppUtils.listFileNames(roleDir);
        //准备小节图片
        String sectionDir = StringUtils.appendIntAndText(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.lessonState.selectedId, "/section/");
        File sectionfolder = new File(sectionDir);
        // If the section image folder cannot be created, the method returns before reading
        // settings, showing the loading popup, sending the request or wiring any control.
        if (!sectionfolder.exists()) {
            boolean mkResult = sectionfolder.mkdirs();
            if (!mkResult)
                return;
        }

        SharedPreferences settings = activity.getApplicationContext().getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE);
        // Defaults: normal speed (10), recordings preferred over original sound, translation shown
        // (0).
        speed = settings.getInt("Diandu2Speed", 10);
        originalSound = settings.getBoolean("Diandu2OriginalSound", false);
        showCn = settings.getInt("Diandu2ShowCN", 0);

        //正在加载
        popupWindow = new PopupWindow();
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        View loadingView = View.inflate(getContext(), R.layout.popwindow_loading, null);
        loadingBar = loadingView.findViewById(R.id.pbLoading);
        loadingBar.setProgress(0);
        popupWindow.setContentView(loadingView);
        popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        //获取对话数据
        new JsonRequestTask("https://service.example/v3/diandu2/getdialog", 113, StringUtils.singletonMap("sectionid", String.valueOf(section._id)), activity).executeOnExecutor(cachedThreadPool);

        // Views are looked up after the request has been sent; the response is expected to arrive
        // on a later callback, once these fields are set.
        listView = rootView.findViewById(R.id.lvContent);
        final RadioGroup rgOnComplete = rootView.findViewById(R.id.rgOnComplete);
        faceImage = rootView.findViewById(R.id.ivSectionface);
        toggleImage = rootView.findViewById(R.id.ivHidden);
        final LinearLayout sectioninfo = this.rootView.findViewById(R.id.llSectioninfo);
        TextView sectionText = this.rootView.findViewById(R.id.tvTitle);
        TextView sectionCnText = this.rootView.findViewById(R.id.tvSectionCn);
        roleText = this.rootView.findViewById(R.id.tvSectionRole);
        playButton = this.rootView.findViewById(R.id.btPalyAudio);
        Button setPlayButton = this.rootView.findViewById(R.id.btSetting);
        Button analysisButton = this.rootView.findViewById(R.id.btAnalysis);
        Space spAnalysis = this.rootView.findViewById(R.id.spAnalysis);
        RadioButton rbStopAll = rootView.findViewById(R.id.rbStopAll);
        recordButton = this.rootView.findViewById(R.id.btRecord);

        sectionText.setText(section.sectionname);
        String pagesinfo = "";
        // Page range is shown only when both pages are positive and is printed low to high, so
        // start 12 and end 10 gives "10-12", and equal pages show a single number.
        if (section.page_start > 0 && section.page_end > 0) {
            pagesinfo = StringUtils.startBuilder("（第").append(section.page_start == section.page_end ? section.page_start: (section.page_start < section.page_end ? section.page_start + "-" + section.page_end: section.page_end + "-" + section.page_start)).append("页）").toString();
        }
        sectionCnText.setText(section.sectioncn + pagesinfo);

        // Falls back to the app icon when the image name or URL is missing or when the name would
        // resolve outside the section folder.
        if (TextUtils.isEmpty(section.photo) ||
                TextUtils.isEmpty(section.photourl) ||
                !isInsideDir(sectionDir, section.photo)) {
            faceImage.setImageResource(R.drawable.ic_launcher_playstore);
        } else {
            String picpath = StringUtils.startBuilder(sectionDir).append(section.photo).toString();
            File decodeFile = new File(picpath);
            // A missing, non-regular or zero-length file is downloaded from the photo URL into
            // picpath; otherwise the cached file is decoded on the UI thread.
            boolean needLoad = !(decodeFile.exists() && decodeFile.isFile() && decodeFile.length() > 0);
            if (needLoad) {
                ImageLoadTask task = new ImageLoadTask(new ImageLoadTask.ImageCallback() {
                    @Override
                    public void onImageLoaded(Bitmap bitmap) {
                        DianduMain.this.faceImage.setImageBitmap(bitmap);
                    }
                }, true);
                task.executeOnExecutor(cachedThreadPool, section.photourl, picpath);
            } else {
                faceImage.setImageBitmap(BitmapFactory.decodeFile(picpath));
            }
        }

        // Starts with no role selected and the "stop after last line" mode, matching the radio
        // button checked here.
        roleFilter = "";
        rbStopAll.setChecked(true);
        playMode = 1;

        // Toggles the section info panel and swaps the arrow icon to match its new state.
        toggleImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (sectioninfo.getVisibility() == View.VISIBLE) {
                    sectioninfo.setVisibility(View.GONE);
                    toggleImage.setImageResource(R.drawable.ic_more);
                } else {
                    sectioninfo.setVisibility(View.VISIBLE);
                    toggleImage.setImageResource(R.drawable.ic_less);
                }
            }
        });

        mediaPlayer = new MediaPlayer();
        // On natural end of the audio file the speaking animation stops, unless the fragment is
        // already destroyed.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mplayer) {
                // stopped is set in onDestroy, so late callbacks do nothing once the fragment is
                // gone.
                if (stopped)
                    return;

                if (currentItem != null) {
                    setSpeakingAnimation(false);
                }
            }
        });
        // Returning false lets MediaPlayer also call the completion listener after an error.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mplayer, int what, int extra) {
                if (currentItem != null) {
                    setSpeakingAnimation(false);
                }
                return false;
            }
        });

        // Maps each radio button to the playMode value that PlayTimer.onFinish uses to pick what
        // plays next.
        rgOnComplete.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rbStopAll) {
                    playMode = 1;
                } else if (checkedId == R.id.rbRecycleOne) {
                    playMode = 2;
                } else if (checkedId == R.id.rbRecycleAll) {
                    playMode = 3;
                } else if (checkedId == R.id.rbStopOne) {
                    playMode = 0;
                }
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's label is the play state: "暂停" means something is playing and a tap
                // stops it, "播放" means idle and a tap resumes from the current line or from the
                // first one.
                if (playButton.getText().toString().equals("暂停")) {
                    stopPlayback(DianduMain.this);
                }
                else if (playButton.getText().toString().equals("播放")) {
                    playItem(currentItem == null ? 0:currentItem.index, true);
                }
            }
        });

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 9 is the one RecordPermissionCallback checks for; the role picker
                // opens only after the microphone permission is granted.
                activity.requestAppPermissions(9, new RecordPermissionCallback(), Manifest.permission.RECORD_AUDIO);
            }
        });

        setPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextSettingsDialog settingsDialog = new TextSettingsDialog(activity, new TextSettingsDialog.TextSettingsListener() {
                    @Override
                    public void applySettings(int resultCode, int speedInt, int showCNInt, boolean originalSound) {
                        // A result code of 0 leaves every setting as it was.
                        if (resultCode == 0)
                            return;

                        DianduMain.this.originalSound = originalSound;

                        // Playback speed can only be changed through PlaybackParams on API 23 and
                        // later, so older devices are reset to normal speed with a notice.
                        if (speedInt != speed) {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                speed = speedInt;
                            } else {
                                speed = 10;

                                Toast.makeText(activity, "您的安卓版本过低，无法设置语速。", Toast.LENGTH_SHORT).show();
                            }
                        }

                        if (showCNInt != showCn)
                            showCn = showCNInt;

                        // Redraws the rows so a changed translation setting takes effect at once;
                        // a new speed is applied on the next playItem call.
                        adapter.notifyDataSetChanged();
                    }
                }, speed, showCn, originalSound);
                Dialog dialog = settingsDialog.dialog;
                if (dialog != null && dialog.getWindow() != null) {
                    settingsDialog.dialog.getWindow().setContentView(settingsDialog.view);
                    settingsDialog.dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
                    settingsDialog.dialog.setCancelable(false);
                    settingsDialog.dialog.show();
                }
            }
        });

        analysisButton.setVisibility(View.GONE);
        spAnalysis.setVisibility(View.GONE);
        currentItem = null;

        // The adapter keeps a reference to this exact list, so playItem must add to it rather than
        // replace it.
        if (section.dialogdatalist == null)
            section.dialogdatalist = new ArrayList<>();

        // Rows come from section.dialogdatalist, not from dialogItems, so the list only shows
        // lines that playback has already reached.
        adapter = new DialogAdapter(activity, section.dialogdatalist);
        listView.setAdapter(adapter);

        ItemClickListener itemClickListener = new ItemClickListener();
        listView.setOnItemClickListener(itemClickListener);
    }

    /**
     * A tap on a row plays that row and forces playback to start even in modes that would
     * otherwise let the player run on.
     */
    public class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            playItem(position, true);
        }
    }

    /**
     * Loads the line at position, picks its audio source and time range, moves the highlight,
     * starts or continues the player, and starts a PlayTimer that ends when the line should end.
     * forcePlay makes the player seek and start even when it would otherwise keep running from the
     * previous line.
     */
    public final void playItem(int position, boolean forcePlay) {
        if (dialogItems == null || dialogItems.size() <= 0)
            return;

        // Cancelling the previous timer first keeps an old onFinish from advancing playback over
        // the line being started.
        if (playTimer != null) {
            playTimer.cancel();
            playTimer = null;
        }

        DialogItem tmpItem;
        // A line not yet in the shown list is built from dialogItems and appended; positions past
        // the end of dialogItems are ignored.
        if (position > section.dialogdatalist.size() - 1) {
            DialogData itemData;

            if (position > dialogItems.size() - 1)
                return;

            itemData = dialogItems.get(position);

            tmpItem = new DialogItem();
            tmpItem.itemId = itemData.id;
            tmpItem.type = 1;

            tmpItem.index = position;
            tmpItem.text = itemData.text;
            tmpItem.cnText = itemData.cnText;
            tmpItem.audioId = itemData.audioId;
            // Times arrive as strings in seconds; a value that is not a number makes parseDouble
            // throw here.
            tmpItem.startTime = Double.parseDouble(itemData.startTime);
            tmpItem.endTime = Double.parseDouble(itemData.endTime);
            tmpItem.roleName = itemData.roleName;
            tmpItem.photoName = itemData.photoName;
            tmpItem.hasStars = itemData.stars > 0;

            // itemKind 1 marks a line of the selected role (record button shown), 0 any other
            // role.
            if ("All".equals(roleFilter) || "ALL".equals(roleFilter) || tmpItem.roleName.equals(roleFilter)) {
                tmpItem.itemKind = 1;
            } else {
                tmpItem.itemKind = zero;
            }

            // Appending and notifying makes the new row appear below the rows already shown.
            section.dialogdatalist.add(tmpItem);

            adapter.notifyDataSetChanged();
        } else {
            tmpItem = section.dialogdatalist.get(position);
        }

        if (mediaPlayer != null) {
            String audioSrc;
            // For user lines (type 0) a recording named "<bookId>_<itemId>.wav" in the mp3 folder
            // is preferred, e.g. book 7 and item 42 give "7_42.wav"; a recording plays whole, so
            // playStart and playEnd are 0, and without one the original time range is used.
            if (!originalSound && tmpItem.type == 0) {
                //有跟读录音时播放录音，否则播放原音
                audioSrc = StringUtils.appendIntAndText(new StringBuilder().append(mp3Dir).append(MainApp.lessonState.selectedId).append("_"), tmpItem.itemId, ".wav");
                File audioFile = new File(audioSrc);
                boolean isFileValid = audioFile.exists() && audioFile.isFile() && audioFile.length() > 0;
                if (!isFileValid) {
                    audioSrc = mp3Dir + tmpItem.audioId;
                    tmpItem.playStart = tmpItem.startTime;
                    tmpItem.playEnd = tmpItem.endTime;
                } else {
                    tmpItem.playStart = 0.000;
                    tmpItem.playEnd = 0.000;
                }
            } else {
                audioSrc = mp3Dir + tmpItem.audioId;
                tmpItem.playStart = tmpItem.startTime;
                tmpItem.playEnd = tmpItem.endTime;
            }

            boolean success = true;
            boolean isDiff = false;
            // The player is reset and prepared only when the source path changes, so lines cut
            // from the same file reuse the prepared player; isDiff tells the start test below that
            // the file changed.
            if (!audioSrc.equals(this.currentSource)) {
                success = false;
                isDiff = true;

                if (StringUtils.fileExists(audioSrc)) {
                    mediaPlayer.reset();
                    try {
                        currentSource = audioSrc;
                        mediaPlayer.setDataSource(currentSource);
                        mediaPlayer.prepare();
                        success = true;
                    } catch (IOException e) {
                        // Clearing the source on failure makes the next call try to prepare the
                        // file again.
                        currentSource = null;
                        e.printStackTrace();
                    }
                }
            }

            // The old row loses its highlight and animation before currentItem changes, since both
            // helpers act on currentItem.
            if (currentItem != null) {
                setSpeakingAnimation(false);
                setCardHighlight(false);
            }
            currentItem = tmpItem;
            setSpeakingAnimation(true);
            setCardHighlight(true);

            if (success) {
                // Adjusts the rate only when it differs by more than 0.01; speed 15 gives 1.5x.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    if (Math.abs(mediaPlayer.getPlaybackParams().getSpeed() - speed / 10.0f) > 0.01) {
                        mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed / 10.0f));
                    }
                }

                // In modes 1 and 3 the player is only repositioned for the first line or a new
                // file; for the next line in the same file it keeps playing from where the last
                // line ended, and the timer only measures time. Mode 2 always seeks back to the
                // line start.
                if ((playMode == 1 && (position == 0 || isDiff)) ||
                        playMode == 2 ||
                        (playMode == 3 && (position == 0 || isDiff)) ||
                        forcePlay) {
                    mediaPlayer.seekTo(((int) (tmpItem.playStart * 1000)));
                    mediaPlayer.start();
                }
            }
        }

        long duration;
        // A playEnd of 0 means play to the end of the file, so the remaining time is taken from
        // the file length.
        if (tmpItem.playEnd > 0.001) {
            duration = ((int) ((tmpItem.playEnd - tmpItem.playStart) * 1000));
        } else {
            duration = mediaPlayer.getDuration() - ((int) (tmpItem.playStart * 1000));
        }
        // Converts audio time into wall time at the current rate: a segment from 2.5 s to 4.0 s is
        // 1500 ms, and at speed 15 that becomes 1000 ms.
        duration = duration * 10 / speed;
        playTimer = new PlayTimer(duration, 17);
        playTimer.start();

        // Scrolls only when the current row is outside the visible range.
        if (currentItem.index < listView.getFirstVisiblePosition() || currentItem.index > listView.getLastVisiblePosition()) {
            listView.requestFocusFromTouch();
            listView.setSelection(currentItem.index);
        }

        Drawable drawable = getResources().getDrawable(R.drawable.ic_pausedd);

        // 这一步必须要做,否则不会显示.
        drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp32), getResources().getDimensionPixelSize(R.dimen.App_size_dp32));// 设置图片宽高
        playButton.setCompoundDrawables(null, drawable, null, null);
        playButton.setText("暂停");
    }

    /**
     * Handles the microphone permission result for request 9 and then opens the role picker at 88%
     * of screen width with a height of 90% of that width.
     */
    public class RecordPermissionCallback implements BaseActivity.PermissionResultCallback {
        @Override
        public void onPermissionResult(int code, int[] grantResults) {
            if (code == 9) {
                // An empty result array counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (roleKeys != null && roleKeys.size() > 0) {
                        RoleDialog selectionDialog = new RoleDialog(activity, roleFilter, roleKeys, new RoleSelectListener(DianduMain.this));
                        Dialog dialog = selectionDialog.dialog;
                        if (dialog != null && dialog.getWindow() != null) {
                            selectionDialog.dialog.getWindow().setContentView(selectionDialog.contentView);
                            Window window = selectionDialog.dialog.getWindow();
                            double width = MainApp.screenWidth * 0.88;
                            window.setLayout((int) width, (int) (width * 0.9));
                            selectionDialog.dialog.setCancelable(false);
                            selectionDialog.dialog.show();
                        }
                    }
                } else {
                    Toast.makeText(activity, "没有录音权限，无法跟读。", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Queues one file download into the given path and counts it in totalCount; used for audio,
     * prompt sounds and role images alike.
     */
    public final void downloadAudio(String fileUrl, String audioFile) {
        totalCount++;

        FileDownloadTask audioLoadTask = new FileDownloadTask(new FileDownloadTask.DownloadCallback() {
            @Override
            public void onProgress(Integer... values) {

            }

            @Override
            public void onComplete(String filePath) {
                // Each finished download advances the loading bar by one.
                loadingBar.setProgress(++loadedCount);

                if (loadedCount >= totalCount) {
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                        popupWindow = null;

                        // The popup is set to null when it closes, so playback of the first line
                        // starts only once even if more downloads finish afterwards.
                        if (dialogItems.size() > 0)
                            playItem(0, true);
                    }
                }
            }
        });
        audioLoadTask.executeOnExecutor(cachedThreadPool, fileUrl, audioFile);
    }

    /**
     * Times a single line; onTick does nothing, and onFinish decides what plays next.
     */
    public class PlayTimer extends CountDownTimer {
        public PlayTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // A timer cancelled through stopPlayback has playTimer set to null, and a destroyed
            // fragment has stopped set, so neither can advance playback here.
            if (activity.isFinishing() || stopped)
                return;
            if (mediaPlayer == null || playTimer == null)
                return;

            if (currentItem != null) {
                setSpeakingAnimation(false);
            }

            // Mode 2 replays the same line; mode 3 moves on and wraps from the last line back to
            // the first, forcing a seek there.
            if (currentItem != null && playMode == 2) {
                playItem(currentItem.index, true);
            } else if (currentItem != null && playMode == 3) {
                if (currentItem.index >= dialogItems.size() - 1) {
                    playItem(0, true);
                    return;
                }
                playItem(currentItem.index + 1, false);
            } else if (currentItem == null || playMode != 1 || currentItem.index >= dialogItems.size() - 1) {
                // Reached in mode 0 after every line, or in mode 1 after the last line, and puts
                // the button back to the play state.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }

                Drawable drawable = getResources().getDrawable(R.drawable.ic_playdd);
                drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp32), getResources().getDimensionPixelSize(R.dimen.App_size_dp32));// 设置图片宽高
                playButton.setCompoundDrawables(null, drawable, null, null);
                playButton.setText("播放");
            } else {
                // Mode 1 with lines remaining: moves on without forcing, so a shared audio file
                // keeps playing.
                playItem(currentItem.index + 1, false);
            }
        }
    }

    /**
     * Stops playback and opens a dialog for the line at the given position of the shown list,
     * passing the current speed.
     */
    public class ReplayClickListener implements View.OnClickListener {
        public final int position;

        public ReplayClickListener(int pos) {
            position = pos;
        }

        @Override
        public void onClick(View v) {
            // Playback stops first so the dialog's audio does not overlap the main player.
            stopPlayback(DianduMain.this);

            final DialogItem item = DianduMain.this.section.dialogdatalist.get(position);

            ItemDialog playItemDialog = new ItemDialog(activity, item, speed, new ItemDialog.Callback() {
            });
            Dialog dialog = playItemDialog.dialog;
            if (dialog != null && dialog.getWindow() != null) {
                Window window = playItemDialog.dialog.getWindow();
                window.setContentView(playItemDialog.contentView);
                window.setLayout((int) (MainApp.screenWidth * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setBackgroundDrawableResource(android.R.color.transparent);
                window.setDimAmount(0.6f);
                playItemDialog.dialog.setCancelable(true);
                playItemDialog.dialog.setCanceledOnTouchOutside(true);
                playItemDialog.dialog.show();
                playItemDialog.dialog.setOnDismissListener(new DismissListener(playItemDialog));
            }
        }
    }

    /**
     * Lays out each shown line as a chat bubble: type 0 lines sit on the right in the user card,
     * other lines on the left in the system card.
     */
    public class DialogAdapter extends BaseAdapter {
        public final ArrayList<DialogItem> items;
        public LayoutInflater inflater;

        /**
         * items is the same list object as section.dialogdatalist, so additions made by playItem
         * appear after notifyDataSetChanged.
         */
        public DialogAdapter(Context context, ArrayList<DialogItem> items) {
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are read from items directly, so this always returns null.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Remembers the ListView passed to getView, which getViewForPosition needs; it stays null
         * until the first row is drawn.
         */
        public ListView listView = null;
        @SuppressLint("RtlHardcoded")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            listView = (ListView) parent;

            ViewHolder holder;
            DialogItem item = this.items.get(position);

            /* Sets up a visaul item */
            if (convertView == null) {
                /* Inflates new Layout */
                convertView = this.inflater.inflate(R.layout.item_diandu, parent, false);
                // The holder keeps the view lookups so a recycled row skips findViewById.
                holder = new ViewHolder();

                holder.systemCard = convertView.findViewById(R.id.cvSystem);
                holder.systemImage = convertView.findViewById(R.id.ivSystem);
                holder.systemSpeakImage = convertView.findViewById(R.id.ivSpeakLeft);
                Space spSystem = convertView.findViewById(R.id.spSystem);

                holder.roleNameText = convertView.findViewById(R.id.tvItemRolename);

                holder.replayLayout = convertView.findViewById(R.id.llRecordAgain);
                holder.userStarLayout = convertView.findViewById(R.id.llUserStar);
                ImageView replayImage = convertView.findViewById(R.id.ivRecordAgain);
                holder.userStarOne = convertView.findViewById(R.id.ivStarA_1);
                holder.userStarTwo = convertView.findViewById(R.id.ivStarA_2);
                holder.userStarThree = convertView.findViewById(R.id.ivStarA_3);

                holder.itemBase = convertView.findViewById(R.id.llItemBase);
                holder.inputLayout = convertView.findViewById(R.id.llInput);
                holder.inputText = convertView.findViewById(R.id.tvInput);
                holder.cnText = convertView.findViewById(R.id.tvCn);

                holder.userRecordLayout = convertView.findViewById(R.id.llUserRecord);
                ImageView userRecordImage = convertView.findViewById(R.id.ivUserRecord);
                ImageView recordStarOne = convertView.findViewById(R.id.ivStar_1);
                ImageView recordStarTwo = convertView.findViewById(R.id.ivStar_2);
                ImageView recordStarThree = convertView.findViewById(R.id.ivStar_3);

                holder. userCard = convertView.findViewById(R.id.cvUser);
                holder.userSpeakImage = convertView.findViewById(R.id.ivSpeakRight);
                holder.userImage = convertView.findViewById(R.id.ivUser);
                Space spUser = convertView.findViewById(R.id.spUser);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            // Every visibility is set in both branches because recycled rows may hold the other
            // layout.
            if (item.type == 0) {
                holder.systemImage.setVisibility(View.INVISIBLE);
                holder.systemCard.setVisibility(View.INVISIBLE);

                holder.userCard.setVisibility(View.VISIBLE);
                holder.userImage.setVisibility(View.VISIBLE);
                holder.systemSpeakImage.setVisibility(View.GONE);
                holder.userSpeakImage.setVisibility(View.VISIBLE);

                holder.replayLayout.setVisibility(View.VISIBLE);
                holder.userRecordLayout.setVisibility(View.GONE);

                holder.itemBase.setGravity(Gravity.RIGHT);
                holder.inputLayout.setBackgroundResource(R.drawable.shape_useritem);

                // Role images are decoded from the role folder on each bind.
                holder.userImage.setImageBitmap(BitmapFactory.decodeFile(roleDir + item.photoName));

                // The animation follows item.playing, which setSpeakingAnimation keeps in step, so
                // a recycled row shows the right state when it scrolls back in.
                AnimationDrawable animationDrawable = (AnimationDrawable) holder.userSpeakImage.getDrawable();
                if (animationDrawable != null) {
                    if (item.playing)
                        animationDrawable.start();
                    else {
                        animationDrawable.selectDrawable(0);
                        animationDrawable.stop();
                    }
                }

                // The highlight is decided by index against currentItem, matching what
                // setCardHighlight does for visible rows.
                if (currentItem != null && item.index == currentItem.index) {
                    holder.userCard.setCardBackgroundColor(getResources().getColor(R.color.colorAccentBK));
                } else {
                    holder.userCard.setCardBackgroundColor(Color.WHITE);
                }

                // A new listener is attached each bind so the recycled view points at its current
                // position.
                holder.replayLayout.setOnClickListener(new ReplayClickListener(position));

                // With stars shown, the count lights that many of the three icons, so 2 stars
                // gives two on and one off.
                if (item.hasStars) {
                    holder.userStarLayout.setVisibility(View.VISIBLE);

                    if (item.stars > 0)
                        holder.userStarOne.setImageResource(R.drawable.ic_star_on);
                    else
                        holder.userStarOne.setImageResource(R.drawable.ic_star_off);

                    if (item.stars > 1)
                        holder.userStarTwo.setImageResource(R.drawable.ic_star_on);
                    else
                        holder.userStarTwo.setImageResource(R.drawable.ic_star_off);

                    if (item.stars > 2)
                        holder.userStarThree.setImageResource(R.drawable.ic_star_on);
                    else
                        holder.userStarThree.setImageResource(R.drawable.ic_star_off);
                } else {
                    holder.userStarLayout.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.systemImage.setVisibility(View.VISIBLE);
                holder.systemCard.setVisibility(View.VISIBLE);

                holder.userImage.setVisibility(View.INVISIBLE);
                holder. userCard.setVisibility(View.INVISIBLE);
                holder.systemSpeakImage.setVisibility(View.VISIBLE);
                holder.userSpeakImage.setVisibility(View.GONE);

                holder.replayLayout.setVisibility(View.GONE);
                holder.userRecordLayout.setVisibility(View.VISIBLE);

                holder.itemBase.setGravity(Gravity.LEFT);
                holder.inputLayout.setBackgroundResource(R.drawable.shape_systemitem);

                holder.systemImage.setImageBitmap(BitmapFactory.decodeFile(roleDir + item.photoName));

                AnimationDrawable animationDrawable = (AnimationDrawable) holder.systemSpeakImage.getDrawable();
                if (animationDrawable != null) {
                    if (item.playing)
                        animationDrawable.start();
                    else {
                        animationDrawable.selectDrawable(0);
                        animationDrawable.stop();
                    }
                }

                if (currentItem != null && item.index == currentItem.index) {
                    holder.systemCard.setCardBackgroundColor(getResources().getColor(R.color.colorAccentBK));
                } else {
                    holder.systemCard.setCardBackgroundColor(Color.WHITE);
                }

                holder.userRecordLayout.setOnClickListener(new ReplayClickListener(position));
            }

            holder.roleNameText.setText(item.roleName);

            switch (item.itemKind) {
                //其它角色
                case 0:
                    // itemKind is applied after the type branch and so overrides the record and
                    // replay layouts it set.
                    holder.userRecordLayout.setVisibility(View.GONE);
                    holder.replayLayout.setVisibility(View.GONE);
                    break;
                //我方角色且未跟读
                case 1:
                    holder.userRecordLayout.setVisibility(View.VISIBLE);
                    holder.replayLayout.setVisibility(View.GONE);
                    break;
                //我方角色且已跟读
                case 2:
                    holder.userRecordLayout.setVisibility(View.GONE);
                    holder.replayLayout.setVisibility(View.VISIBLE);
                    break;
            }

            holder.inputText.setTextColor(getResources().getColor(R.color.colorLightBlack));
            holder.inputText.setText(item.text);

            TextPaint textPaint = holder.inputText.getPaint();
            float textWidth = textPaint.measureText(item.text);
            // Bubbles narrower than the screen width minus 168 dp wrap their content; wider text
            // gets width 0 with weight 1 so it fills the free space and wraps.
            float maxWidth = MainApp.screenWidth - AppUtils.dpToPx(activity, 168.0f);

            LinearLayout.LayoutParams params = null;
            if (textWidth < maxWidth)
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            else if (textWidth >= maxWidth) {
                params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            }

            holder.inputLayout.setLayoutParams(params);
            holder.inputText.setLayoutParams(params);

            // showCn 0 and 2 show the translation line; other values hide it.
            if (showCn == 0 || showCn == 2) {
                holder.cnText.setVisibility(View.VISIBLE);
                holder.cnText.setText(item.cnText);
            } else {
                holder.cnText.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * 获取某个position对应的View，不在可视范围时新建一个
         */
        public View getViewForPosition(int position) {
            // Returns null until a row has been drawn, which makes both highlight helpers do
            // nothing.
            if (listView == null)
                return null;
            final int firstPosition = listView.getFirstVisiblePosition();
            final int lastPosition = listView.getLastVisiblePosition();
            // For a visible position the on-screen child is returned, found by its offset from the
            // first visible position.
            if (position >= firstPosition && position <= lastPosition) {
                return listView.getChildAt(position - firstPosition);
            } else {
                // An off-screen position gets a freshly built view that is not attached to the
                // list, so changes made to it are not shown; the row picks up the state from the
                // item when it is next drawn.
                return getView(position, null, listView);
            }
        }

        /**
         * Cached views of one row, filled once when the row is inflated.
         */
        public class ViewHolder {
            public CardView systemCard;
            public ImageView systemImage;
            public ImageView systemSpeakImage;
            public TextView roleNameText;
            public LinearLayout replayLayout;
            public LinearLayout userStarLayout;
            public ImageView userStarOne;
            public ImageView userStarTwo;
            public ImageView userStarThree;
            public LinearLayout itemBase;
            public LinearLayout inputLayout;
            public TextView inputText;
            public TextView cnText;
            public LinearLayout userRecordLayout;
            public ImageView userSpeakImage;
            public CardView userCard;
            public ImageView userImage;
        }
    }

    /**
     * One shown line with its audio range and display state, built by playItem from a DialogData
     * entry.
     */
    public static class DialogItem {
        /**
         * Line bounds within the audio file, in seconds.
         */
        public double startTime = 0.000;
        public double endTime = 0.000;
        /**
         * Range actually played, in seconds; playEnd 0 means to the end of the file, as for a
         * whole recording.
         */
        public double playStart = 0.000;
        public double playEnd = 0.000;
        public int itemId = 0;
        /**
         * Position in dialogItems and in the shown list; -1 until playItem sets it.
         */
        public int index = -1;
        /**
         * 0 places the line on the user side and allows its recording to be played; other values
         * place it on the system side.
         */
        public int type = 1;
        public String audioUrl = "";
        public String text = "";
        public String cnText = "";
        public String audioId = "";
        public boolean playing = false;
        /**
         * 0 other role, 1 selected role not yet recorded, 2 selected role recorded.
         */
        public int itemKind = 0;
        public String roleName = "";
        public String photoName;
        public boolean hasStars = true;
        public int stars = 0;
    }

    /**
     * Path currently prepared in the player; playItem compares against it to avoid preparing the
     * same file again.
     */
    public String currentSource;
    public DialogAdapter adapter;

    /**
     * Running line timer, or null when nothing is being timed; stopPlayback and playItem cancel it
     * and set it to null.
     */
    public PlayTimer playTimer;

    /**
     * Colours the current row's card, on the side given by its type, when the row view is found.
     */
    public final void setCardHighlight(boolean highlight) {
        if (currentItem != null && listView != null) {
            View currentView = adapter.getViewForPosition(currentItem.index);
            if (currentView == null) return;
            CardView systemCard = currentView.findViewById(R.id.cvSystem);
            CardView userCard = currentView.findViewById(R.id.cvUser);

            if (currentItem.type == 0) {
                if (userCard != null)
                    userCard.setCardBackgroundColor(highlight ? getResources().getColor(R.color.colorAccentBK) : Color.WHITE);
            } else {
                if (systemCard != null)
                    systemCard.setCardBackgroundColor(highlight ? getResources().getColor(R.color.colorAccentBK) : Color.WHITE);
            }
        }
    }

    /**
     * Sets currentItem.playing before touching the view, so a row that is off screen still shows
     * the right animation when it is drawn later.
     */
    public final void setSpeakingAnimation(boolean highlight) {
        if (currentItem != null && listView != null) {
            // The adapter reads this flag on every bind.
            currentItem.playing = highlight;
            View currentView = adapter.getViewForPosition(currentItem.index);
            if (currentView == null) return;
            ImageView speakImage = currentView.findViewById(currentItem.type == 0 ? R.id.ivSpeakRight : R.id.ivSpeakLeft);
            if (speakImage != null) {
                AnimationDrawable animationDrawable = (AnimationDrawable) speakImage.getDrawable();
                if (animationDrawable != null) {
                    if (highlight)
                        animationDrawable.start();
                    else {
                        animationDrawable.selectDrawable(0);
                        animationDrawable.stop();
                    }
                }
            }
        }
    }

    @Override
    public void onDataReceived(int apiFunction, String url, JSONArray result, String errmsg, byte[] bytes) {
        //获取对话数据的返回
        if (apiFunction == 113) {
            // Counters restart for this response; downloadAudio raises totalCount for every file
            // queued below.
            totalCount = 0;
            loadedCount = 0;
            loadingBar.setProgress(0);

            // With a null result no lists are built, and the popup still closes below without
            // starting playback.
            if (result != null) {
                dialogItems = new ArrayList<>();
                roleKeys = new ArrayList<>();

                // Each entry is an array read by fixed position; missing positions fall back to 0
                // or an empty string.
                for (int i = 0; i < result.length(); i++) {
                    JSONArray diag = result.optJSONArray(i);
                    int id = diag.optInt(0, 0);
                    String text = diag.optString(1, "");
                    String textSubmit = diag.optString(2, "");
                    String cnText = diag.optString(3, "");
                    String audioId = diag.optString(4, "");
                    String audioUrl = diag.optString(5, "");
                    String startTime = diag.optString(6, "");
                    String endTime = diag.optString(7, "");
                    int isRoleImage =  diag.optInt(8, 0);
                    int isObject =  diag.optInt(9, 0);
                    int orderNumber =  diag.optInt(10, 0);
                    String created = diag.optString(11, "");
                    String updated = diag.optString(12, "");
                    String status = diag.optString(13, "");
                    String analysisId1 = diag.optString(14, "");
                    String analysisUrl1 = diag.optString(15, "");
                    String analysisId2 = diag.optString(16, "");
                    String analysisUrl2 = diag.optString(17, "");
                    int stars =  diag.optInt(18, 0);
                    String roleName = diag.optString(19, "");
                    String role2 = diag.optString(20, "");
                    String photoName = diag.optString(21, "");
                    String photoUrl = diag.optString(22, "");

                    // Only the fields used for display and playback are copied into the
                    // DialogData.
                    DialogData dialogItem = new DialogData();
                    dialogItem.id = id;
                    dialogItem.text = text;
                    dialogItem.cnText = cnText;
                    dialogItem.audioId = audioId;
                    dialogItem.startTime = startTime;
                    dialogItem.endTime = endTime;
                    dialogItem.stars = stars;
                    dialogItem.roleName = roleName;
                    dialogItem.photoName = photoName;

                    dialogItems.add(dialogItem);

                    // Role keys are de-duplicated, keeping first-seen order.
                    if (!roleKeys.contains(roleName + "/" + role2)) {
                        roleKeys.add(roleName + "/" + role2);
                    }

                    // A file is downloaded only when its URL is longer than two characters, its
                    // name is not already listed, and its name resolves inside the target folder;
                    // the name is then listed so later lines sharing it are not queued again.
                    if (audioUrl.length() > 2 && !mp3Loaded.contains(audioId) && isInsideDir(mp3Dir, audioId)) {
                        downloadAudio(audioUrl, mp3Dir + audioId);
                        mp3Loaded.add(audioId);
                    }

                    if (analysisUrl1.length() > 2 && !analysisLoaded.contains(analysisId1) && isInsideDir(analysisDir, analysisId1)) {
                        downloadAudio(analysisUrl1, analysisDir + analysisId1);
                        analysisLoaded.add(analysisId1);
                    }

                    if (analysisUrl2.length() > 2 && !analysisLoaded.contains(analysisId2) && isInsideDir(analysisDir, analysisId2)) {
                        downloadAudio(analysisUrl2, analysisDir + analysisId2);
                        analysisLoaded.add(analysisId2);
                    }

                    // Role images go through the same download counter, so the popup also waits
                    // for them.
                    if (photoUrl.length() > 2 && !roleLoaded.contains(photoName) && isInsideDir(roleDir, photoName)) {
                        downloadAudio(photoUrl, roleDir + photoName);
                        roleLoaded.add(photoName);
                    }
                }

                // Builds the role caption from the part before the first slash of each key,
                // skipping the narration and student keys, so "Tom/汤姆" adds "Tom; ".
                StringBuilder roleList = new StringBuilder("角色：");
                for (int i = 0; i < roleKeys.size(); i++) {
                    String roleKey = roleKeys.get(i);
                    if (roleKey.equals("narration/旁白") || roleKey.equals("Narration/旁白")
                            || roleKey.equals("student/学生") || roleKey.equals("Student/学生"))
                        continue;

                    roleList.append(roleKey.substring(0, roleKey.indexOf("/"))).append("; ");
                }
                roleText.setText(roleList.toString());


            }
            // The bar's maximum is set once every download has been queued; when nothing was
            // queued, the popup closes here and playback starts immediately.
            loadingBar.setMax(totalCount);
            if (loadedCount >= totalCount) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;

                    if (dialogItems != null && dialogItems.size() > 0)
                        playItem(0, true);
                }
            }
        }
    }

    /**
     * Checks that name stays within dir once both paths are made canonical, so a name such as
     * "../x.mp3" is refused; an I/O error also counts as outside.
     */
    private static boolean isInsideDir(String dir, String name) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(dir, name).getCanonicalPath();
            // Adding the separator keeps a sibling folder whose name merely starts with the same
            // text from passing.
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Static helper that stops playback for the given fragment and shows the play state; it does
     * nothing once the activity is finishing or the fragment is destroyed.
     */
    public static void stopPlayback(DianduMain mainView) {
        if (mainView.activity.isFinishing() || mainView.stopped)
            return;

        if (mainView.mediaPlayer == null)
            return;

        // Cancelling and clearing the timer means no onFinish will start the next line.
        if (mainView.playTimer != null) {
            mainView.playTimer.cancel();
            mainView.playTimer = null;
        }

        if (mainView.currentItem != null) {
            mainView.setSpeakingAnimation(false);
        }

        // Pausing rather than stopping keeps the prepared source, so the play button can resume
        // without preparing it again.
        if (mainView.mediaPlayer.isPlaying()) {
            mainView.mediaPlayer.pause();
        }
        Drawable drawable = mainView.getResources().getDrawable(R.drawable.ic_playdd);
        drawable.setBounds(0, 0, mainView.getResources().getDimensionPixelSize(R.dimen.App_size_dp32), mainView.getResources().getDimensionPixelSize(R.dimen.App_size_dp32));// 设置图片宽高
        mainView.playButton.setCompoundDrawables(null, drawable, null, null);
        mainView.playButton.setText("播放");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stopped is set first so player and timer callbacks arriving during teardown return at
        // once.
        stopped = true;

        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }

        if (playTimer != null) {
            playTimer.cancel();
            playTimer = null;
        }

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            // The player is released and set to null, which also makes PlayTimer.onFinish and
            // stopPlayback return early.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
