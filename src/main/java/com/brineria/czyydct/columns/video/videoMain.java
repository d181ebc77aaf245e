/*
 * Runs the video lesson screen: it plays a lesson video, splits it into timed sentence tracks, and
 * lets the learner record each sentence and get a score. Video and track lists come from JSON
 * requests. onDataReceived stores the results and calls playCurrentTrack, which plays the video
 * from disk or downloads it first. While the video plays, a ProgressTask reposts itself on the
 * main handler every 27 ms. It moves the track selection forward as the position crosses track
 * start times, and it pauses at a track end when free reading is off. The inner listener classes
 * share the fragment's public flags: playState, currentIndex, waitingForSeek, userSeeking,
 * trackStarted and pausedAfterRecord. They also share the play button's integer tag, so each
 * change to one of these must match what the poller and the other listeners expect.
 */
package com.brineria.czyydct.columns.video;

import app.text.StringUtils;
import app.media.AppUtils;
import app.media.AudioRecorder;
import app.media.AudioScoreUploader;
import app.media.ContentFragment;
import app.media.FileDownloadTask;
import app.media.JsonRequestTask;
import app.video.listener.DownloadTaskListener;
import app.video.listener.RecordFinishCallback;
import app.video.listener.SeekBackListener;
import app.video.listener.SeekForwardListener;
import app.video.listener.SettingsButtonListener;
import app.video.listener.TouchLockListener;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;
import com.brineria.czyydct.utilitis.BaseActivity;
import com.brineria.czyydct.utilitis.CustomVideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

/**
 * The inner classes are non-static and read and write the fields below directly. The poller runs
 * on a main-looper Handler and the UI listeners run on the main thread, so this shared state is
 * changed from one thread in those paths.
 */
public class videoMain extends ContentFragment {

	 /**
	  * Stays -1 until onPause stores the current video position; onResume only seeks back when the
	  * stored value is above 0.
	  */
	 public int savedPosition;  //video position saved on pause

	    /**
	     * Set whenever a seek is issued. While it is true, the poller does not advance tracks; it
	     * waits until the reported position falls inside the track at currentIndex, because right
	     * after seekTo the player can still report the old position.
	     */
	    public boolean waitingForSeek;  //seeking track
	    /**
	     * True from the first touch on the seek bar until the touch is released; the poller skips
	     * all updates in between so it does not fight the user's drag.
	     */
	    public boolean userSeeking;    //seeking by user
	    /**
	     * Set by selectTrack. When readContinue is false, the poller pauses at the next track
	     * boundary and clears this flag, so playback stops after one sentence.
	     */
	    public boolean trackStarted;   //play(select) track
	    /**
	     * Set by the poller when it pauses at the end of a track. It keeps the poller idle until
	     * the play button or selectTrack clears it.
	     */
	    public boolean pausedAfterRecord;       //paused at the end of a track

	    /**
	     * Index into tracks of the selected sentence, or -1 when none is selected.
	     */
	    public int currentIndex;        //play(select) trackindex
	    /**
	     * 0 means idle, 1 means recording, and 3 means playing back a recording;
	     * RecordClickListener also treats 2 as busy. Most actions check for 0 before touching the
	     * video or the players.
	     */
	    public int playState;
	    public boolean practiceMode; /*follow reading (off the audio of screen) mode*/

	    /**
	     * Separate from the video's own player. It plays the learner's recordings, either on
	     * request or in place of the video's sound in selectTrack.
	     */
	    public MediaPlayer mediaPlayer;    /*audio player*/
	    public AudioRecorder recorder;   /*audio recorder*/
	    /**
	     * Non-null only while a recording countdown is running; each code path that ends a
	     * recording cancels it and sets it back to null.
	     */
	    public ScoreTimer scoreTimer;   /*recording countdown*/

	    public int trackCount;    //the tracks count
	    /**
	     * Filled in order from the funcId 81 response and shared by reference with TrackAdapter,
	     * so the list view reads the same ArrayList.
	     */
	    public ArrayList<TrackItem> tracks;

	    public LayoutInflater layoutInflater;
	    public ProgressBar progressBar;

	    public ListView trackList;  //follow reading list

	    public TextView progressText;
	    public TextView endTimeText;
	    public SeekBar videoSeekBar;
	    public TextView startTimeText;

	    public Handler handler;

	    public ProgressTask progressTask;
	    public ImageButton playButton;
	    public  PlayToggleListener playToggleListener;

	    public LinearLayout shieldLayout;
	    public TrackAdapter trackAdapter;
	    /**
	     * Per-book directory under the app files directory that holds the recordings; each track's
	     * audioPath points here, and onDestroyView passes it to deleteFilesIn.
	     */
	    public String tempAudioDir; //temp audio files
	    public String videoDir;     //save videos
	    /**
	     * Random id made for each recording. Clearing it to "" makes any pending
	     * PronunciationListener for an older recording drop its result.
	     */
	    public String sessionId;
	    public  CustomVideoView videoView;

	    public Button pronunButton; //follow reading setting button
	    public ImageView recordIcon;    //record button icon
	    public TextView recordText;     //record button text

	    public ImageView playRecordIcon;    //play record button icon
	    public TextView playRecordText; //play record buttontext

	    public LinearLayout pronunLayout;   //(off the audio) mode
	    public TextView pronunText;     //sentence text to read

	    public TextView scoreText;  // score and comment

	    public ImageView shieldIcon1;   //evaluation stars
	    public ImageView shieldIcon2;
	    public ImageView shieldIcon3;
	    public ImageView shieldIcon4;
	    public ImageView shieldIcon5;
	    public ProgressBar scoreProgress;   //display evaluation processing

	    public int showTextMode;    /*0:全部显示, 1;显示英文, 2:显示中文*/
	    public boolean originalSound;   /*是否使用原声;*/
	    public boolean readContinue;    /*是否自由跟读;*/
	    public int segmentDurationMs;   /*录音段落的时间;*/
	    public int onCompleteMode;  /*视频播放完毕的模式:0-停止播放;1-连续跟读;2-全部播放;*/

	    public static final int NO_OFFSET = 0;

	    /**
	     * Stores the inflater for TrackAdapter rows and sets cachePath and layoutResId, which are
	     * inherited from ContentFragment because they are not declared in this class.
	     */
	    @Override
	    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        layoutInflater = inflater;
	        cachePath = "VideoMain";
	        layoutResId = R.layout.fragment_videomain;
	        return inflater.inflate(R.layout.fragment_videomain, container, false);
	    }

	    @SuppressLint("ClickableViewAccessibility")
		@Override
	    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
	        super.onViewCreated(view, savedInstanceState);
	        trackList = (ListView) rootView.findViewById(R.id.lvTracklist);
	        shieldLayout = (LinearLayout) rootView.findViewById(R.id.llShield);
	        //follow reading (off the audio) mode settings
	        pronunLayout = (LinearLayout)rootView.findViewById(R.id.llPronun);
	        pronunButton = (Button)rootView.findViewById(R.id.btPronun);
	        pronunText = (TextView)rootView.findViewById(R.id.tvPronunText);
	        recordIcon = (ImageView)rootView.findViewById(R.id.ivRecord);
	        recordText = (TextView)rootView.findViewById(R.id.tvRecord);
	        playRecordIcon = (ImageView)rootView.findViewById(R.id.ivPlayrecord);
	        playRecordText = (TextView)rootView.findViewById(R.id.tvPlayrecord);
	        scoreText = (TextView)rootView.findViewById(R.id.tvScore);
	        shieldIcon1 = (ImageView)rootView.findViewById(R.id.ivShield1);
	        shieldIcon2 = (ImageView)rootView.findViewById(R.id.ivShield2);
	        shieldIcon3 = (ImageView)rootView.findViewById(R.id.ivShield3);
	        shieldIcon4 = (ImageView)rootView.findViewById(R.id.ivShield4);
	        shieldIcon5 = (ImageView)rootView.findViewById(R.id.ivShield5);
	        scoreProgress = (ProgressBar)rootView.findViewById(R.id.pbGetscore);
	        playButton = rootView.findViewById(R.id.ibtPalyAudio);
	        progressText = (TextView)rootView.findViewById(R.id.tvProgress);
	        endTimeText = (TextView)rootView.findViewById(R.id.tvEnd);
	        videoSeekBar = (SeekBar) rootView.findViewById(R.id.sbVideo);
	        startTimeText = (TextView)rootView.findViewById(R.id.tvStart);
	        ImageButton previousButton = (ImageButton) rootView.findViewById(R.id.ibtPrevious);
	        ImageButton nextButton = (ImageButton)rootView.findViewById(R.id.ibtNext);
	        LinearLayout recordLayout = (LinearLayout)rootView.findViewById(R.id.llRecord);
	        LinearLayout playRecordLayout = (LinearLayout)rootView.findViewById(R.id.llPlayrecord);
	        videoView = (CustomVideoView) rootView.findViewById(R.id.vvVideo);
	        // Builds the per-book paths from MainApp.filesDir, "/book", the selected book id and a
	        // subfolder name, so recordings and downloaded videos of different books stay apart.
	        tempAudioDir = StringUtils.appendIntAndText(new StringBuilder().append(MainApp.filesDir).append("/book"),
	                MainApp.lessonState.selectedId, "/audiotemp/");
	        File folderFile = new File(tempAudioDir);
	        if (!folderFile.exists()) {
	            // If either directory cannot be created, the method returns here, before the
	            // player, the listeners or any request is set up.
	            if (!folderFile.mkdirs()) {
	                return;
	            }

	        }
	         videoDir = StringUtils.appendIntAndText(new StringBuilder().append(MainApp.filesDir).append("/book"),
	                MainApp.lessonState.selectedId, "/video/");
	         folderFile = new File(videoDir);
	        if (!folderFile.exists()) {
	            if (!folderFile.mkdirs()) {
	                return;
	            }
	        }
	        // Resets the selection and seek flags so that a re-created view starts with no track
	        // selected and no pending seek or pause.
	        currentIndex = -1;
	        savedPosition = -1;
	        waitingForSeek = false;
	        userSeeking = false;
	        trackStarted = false;
	        pausedAfterRecord = false;
	        mediaPlayer = new MediaPlayer();
	        // The practice button keeps its on/off state as a Boolean tag, which
	        // PracticeToggleListener reads and flips.
	        pronunButton.setTag(false);
	        tracks = new ArrayList<>();
	        trackCount = 0;
	        // The play button tag drives PlayToggleListener: -1 starts from the beginning or from
	        // track 0, 0 means playing (a tap pauses), and 1 means paused (a tap resumes).
	        playButton.setTag(-1);
	        // Fires when a recording finishes playing. It returns playState to 0 and restores the
	        // play-recording and record labels and their level 1 icons.
	        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	            @Override
	            public void onCompletion(MediaPlayer mediaPlayer) {
	                playState = 0;
	                videoMain.this.playRecordText.setText("播放录音");
	                videoMain.this.playRecordIcon.setImageLevel(1);
	                videoMain.this.recordText.setText("点击录音");
	                videoMain.this.recordIcon.setImageLevel(1);
	            }
	        });

	        // On a player error it returns to idle and shows the no-recording label with icon
	        // level 0 on the play-recording button.
	        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
	            @Override
	            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
	                playState = 0;
	                videoMain.this.playRecordText.setText("无录音");
	                videoMain.this.playRecordIcon.setImageLevel(0);
	                videoMain.this.recordText.setText("点击录音");
	                videoMain.this.recordIcon.setImageLevel(1);
	                return false;
	            }
	        });

	        // hide follow reading (off the audio) mode setting
	        pronunLayout.setVisibility(View.GONE);
	        // hide evaluation progress
	        scoreProgress.setVisibility(View.INVISIBLE);
	        // settings button
	        Button settingsButton = rootView.findViewById(R.id.btSettings);
	        settingsButton.setOnClickListener(new SettingsButtonListener(this, settingsButton));
	        loadSettings();
	        //follow reading(off the audio) button evt
	        pronunButton.setOnClickListener(new PracticeToggleListener());
	        //the record button
	        recordLayout.setOnClickListener(new RecordButtonListener());
	        //the play record button
	        playRecordLayout.setOnClickListener(new RecordClickListener());
	        //the track list
	        trackList.setOnItemClickListener(new TrackClickListener());
	        playToggleListener = new PlayToggleListener();
	        playButton.setOnClickListener(playToggleListener);
	        videoSeekBar.setOnSeekBarChangeListener(new ProgressSeekListener());
	        // Touch and the previous/next buttons are handled by listener classes that receive
	        // this fragment and can reach its public fields.
	        videoSeekBar.setOnTouchListener(new TouchLockListener(this));
	        previousButton.setOnClickListener(new SeekBackListener(this));
	        nextButton.setOnClickListener(new SeekForwardListener(this));
	        ProgressBar loadingBar = (ProgressBar)rootView.findViewById(R.id.pbLoading);
	         progressBar = (ProgressBar)rootView.findViewById(R.id.pbProgress);
	            if(loadingBar != null)
	                videoView.loadingBar = loadingBar;
	            if (videoView.loadingBar != null)
	                videoView.loadingBar.setVisibility(View.VISIBLE);
	            // Sets the video to 45% of the screen height, for example 864 px on a 1920 px
	            // screen, and copies the size into the custom view's width and height fields.
	            FrameLayout.LayoutParams linParams =(FrameLayout.LayoutParams) videoView.getLayoutParams();
	            linParams.height = (int) (MainApp.screenHeight * 0.45);
	            videoView.setLayoutParams(linParams);
	            videoView.videoWidth = linParams.width;
	            videoView.videoHeight = linParams.height;
	            // Runs when the video reaches its end. It fills the progress bar to the full
	            // duration and resets the play tag to -1, so the next play tap restarts from the
	            // beginning. It then acts on onCompleteMode.
	            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	                @Override
	                public void onCompletion(MediaPlayer mediaPlayer) {
	                    boolean mStop;
	                    videoView.completed = true;
	                    int temp = videoView.durationMs;
	                    updateProgressLabels(temp, temp);
	                    // Only indexes above 0 are cleared here; the selected flag of the current
	                    // track is reset so its list indicator no longer shows it as active.
	                    if ((trackCount> 0)&&(currentIndex > 0 && currentIndex < trackCount)){
	                        TrackItem mTrack = tracks.get(currentIndex);
	                        if (mTrack == null || !mTrack.selected){
	                            mStop = false;
	                        }else{
	                            mTrack.selected = false;
	                            mStop =  true;
	                        }
	                        if (mStop){
	                            trackAdapter.notifyDataSetInvalidated();
	                        }

	                    }
	                    playButton.setImageResource(R.drawable.ic_bottom_play);
	                    playButton.setTag(-1);
	                    // Mode 1 simulates a play tap. Because the tag was just set to -1, this
	                    // restarts from track 0, or from position 0 when there are no tracks.
	                    if (onCompleteMode == 1){ //follow reading continues
	                        playToggleListener.onClick(playButton);
	                        //play all - , next lesson
	                    }else if(onCompleteMode == 2){
	                        // Mode 2 moves to the next video and wraps around at the end. With 3
	                        // videos and scorePosition 2, 3 is not below 3, so navi stays 0.
	                        // Navigating to the same destination then rebuilds this fragment with
	                        // the new scorePosition.
	                        int navi = 0;
	                        if ((activity.scorePosition + 1)< activity.videoList.size()){
	                            navi = activity.scorePosition + 1;
	                        }
	                        HashMap<String, Object> nextVideo = activity.videoList.get(navi);
	                        activity.playClickSound();
	                        activity.scorePosition = navi;
	                        activity.bookTitle = (String)nextVideo.get("VideoName");
	                        activity.navController.navigate(R.id.id_videomain);
	                    }
	                }
	            });

	            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
	                @Override
	                public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
	                    // Deletes the file at the custom view's mTempPath, if it exists, and
	                    // resets the player before returning.
	                    File fError = new File(videoView.mTempPath);
	                    if (fError.isFile() && fError.exists()){
	                        fError.delete();
	                    }
	                    mediaPlayer.reset();
	                    return false;
	                }
	            });
	            // Bound to the main looper, so the ProgressTask it posts can touch views directly.
	            handler = new Handler(Looper.getMainLooper());
	            trackAdapter = new TrackAdapter(tracks);
	            trackList.setAdapter(trackAdapter);
	            // A negative scorePosition means no video is chosen yet. The list is replaced and
	            // the videos of the current unit are requested with funcId 80; onDataReceived then
	            // picks the first one and calls playCurrentTrack.
	            if (activity.scorePosition < 0){
	                if(activity.videoList != null) {
	                    activity.videoList.clear();
	                    activity.videoList.trimToSize();
	                    activity.videoList = null;
	                }
	                activity.videoList = new ArrayList<>();
	                HashMap<String, String> getData = new HashMap<>();
	                getData.put("bookid", String.valueOf(MainApp.lessonState.selectedId));
	                getData.put("unitid", String.valueOf(activity.spokenIndex));
	                getData.put("videoonly", "0");
	                JsonRequestTask getRequest =
	                        new JsonRequestTask("https://api.lessons.example/v3/Lesson/videolist",80, getData, activity);
	                getRequest.executeOnExecutor(cachedThreadPool);
	            }else{
	                playCurrentTrack();
	            }


		}

	    /**
	     * Loads the video at activity.scorePosition. It requests that video's sentence tracks with
	     * funcId 81, records a studied entry in shared preferences, and then plays the local file
	     * or starts a download of it. When no valid position exists, it navigates back to the unit
	     * screen.
	     */
	    public final void playCurrentTrack(){
	        if (activity.videoList == null ||(activity.scorePosition < 0) ||
	                (activity.scorePosition >= activity.videoList.size())) {
	            activity.navController.navigate(R.id.id_videounit);
	            return;
	        }
	        HashMap<String, Object> temp =  activity.videoList.get(activity.scorePosition);
	        // The map is built in onDataReceived, where VideoID is stored as an Integer, so this
	        // unboxing cast matches.
	        int videoId = (int)temp.get("VideoID");
	        HashMap<String, String> getData = new HashMap<>();
	        getData.put("videoid", String.valueOf(videoId));
	        JsonRequestTask getRequest =
	                new JsonRequestTask("https://api.lessons.example/v3/Lesson/videotrack",81, getData, activity);
	        getRequest.executeOnExecutor(cachedThreadPool);
	        SharedPreferences shareData = activity.getApplicationContext()
	                .getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE);
	        SharedPreferences.Editor editorShare = shareData.edit();
	        // The key includes activity.pendingAction, so each pending action keeps its own
	        // last-studied message, and apply writes it asynchronously.
	        editorShare.putString("ItemStudied" + activity.pendingAction,
	                "您学习了视频 " + activity.bookTitle);
	        editorShare.apply();

	        String videoFileName = (String)temp.get("FileName");
	        // File names and URLs of 2 characters or fewer are treated as absent. If both are
	        // absent, nothing plays and the progress bar stays hidden.
	        if(videoFileName != null && videoFileName.length() > 2) {
	            String videoFilePath = StringUtils.appendTwo(new StringBuilder(), videoDir, videoFileName);
	            if (StringUtils.fileExists(videoFilePath)) {
	                playVideo(videoFilePath);
	            } else {
	                String videoUrl = (String)temp.get("FileURL");
	                if (videoUrl != null && videoUrl.length() > 2) {
	                    progressBar.setVisibility(View.VISIBLE);
	                    // The download listener gets the target path; the progress bar is shown
	                    // here while the download runs.
	                    FileDownloadTask downTask = new FileDownloadTask(new DownloadTaskListener(this, videoFilePath));
	                    downTask.executeOnExecutor(cachedThreadPool, videoUrl, videoFilePath);
	                }
	            }
	        }
	    }

	    @Override
	    public void onDataReceived(int funcId, String postUrl , JSONArray jsonArray, String paramName,
	                               byte[] bytesData) {
	        JSONArray messageList;
	        int startTime;
	        int trackId, level ;
	        double start, end;
	        String  english, extra, chinese;
	        TrackItem itemTemp = null;
	        if (funcId == 81) { /*-----------------get lesson data  --------------------*/
	            if (jsonArray != null) {
	                for(int i= 0; i<jsonArray.length(); i++){
	                    messageList = jsonArray.optJSONArray(i);
	                    // Columns in order are: track id, start seconds, end seconds, English
	                    // text, an extra text, Chinese text and scoring level. An end of 0 later
	                    // means the track runs to the end of the video.
	                    trackId = messageList.optInt(0, 0);
	                    start = messageList.optDouble(1, 0.0);
	                    end = messageList.optDouble(2, 0.0);
	                    english = messageList.optString(3, "");
	                    extra  = messageList.optString(4, "");
	                    chinese  = messageList.optString(5, "");
	                    level = messageList.optInt(6, 0);
	                    itemTemp = new TrackItem();
	                    itemTemp.trackId = trackId;
	                    itemTemp.englishText = english;
	                    itemTemp.extraText = extra;
	                    itemTemp.chineseText = chinese;
	                    itemTemp.startSeconds = start;
	                    itemTemp.endSeconds = end;
	                    itemTemp.scoringMode = level;
	                    // Each item copies showTextMode at load time, so a later settings change
	                    // does not alter rows that are already built.
	                    itemTemp.textMode = showTextMode;
	                    // The recording path is built by appendIntAndText from tempAudioDir, the
	                    // user id, "_", the track id and ".wav", which gives one recording per
	                    // user and track.
	                    itemTemp.audioPath = StringUtils.appendIntAndText(new StringBuilder().append(tempAudioDir).
	                            append(MainApp.lessonState.userId).append("_"), itemTemp.trackId, ".wav");
	                    tracks.add(itemTemp);
	                }
	            }
	            // Rows are appended to the existing list without clearing it first. trackCount is
	            // then taken from the list's total size.
	            trackCount = tracks.size();
	            if (trackCount > 0){
	                trackAdapter.notifyDataSetChanged();
	                pronunButton.setVisibility(View.VISIBLE);
	            }
	            else{
	                // A video without tracks gets 67% of the screen height, since the sentence
	                // list is empty, and the practice button is hidden.
	                FrameLayout.LayoutParams linParams =(FrameLayout.LayoutParams) videoView.getLayoutParams();
	                linParams.height = (int) (MainApp.screenHeight * 0.67);
	                videoView.setLayoutParams(linParams);
	                videoView.videoWidth = linParams.width;
	                videoView.videoHeight = linParams.height;
	                pronunButton.setVisibility(View.GONE);
	            }

	        }else if (funcId == 80) { /*----------------------get videos data-----------------------*/
	            // The response is dropped when the list was reset to null in the meantime or the
	            // request returned nothing.
	            if (activity.videoList == null) return;
	            if (jsonArray == null) return;
	            activity.videoList.clear();
	            activity.videoList.trimToSize();
	            if (jsonArray.length() > 0) {
	                // Only the first row is used. Its columns are video id, name, file name and
	                // URL; the local variable names are reused and do not match these columns.
	                messageList = jsonArray.optJSONArray(0);
	                startTime = messageList.optInt(0, 0);
	                english = messageList.optString(1, "");
	                extra = messageList.optString(2, "");
	                chinese = messageList.optString(3, "");
	                HashMap<String, Object> temp = new HashMap<String, Object>();
	                temp.put("VideoID", startTime);
	                temp.put("VideoName", english);
	                temp.put("FileName", extra);
	                temp.put("FileURL", chinese);
	                activity.videoList.add(temp);
	                // Choosing the unit's first video sets position 0 and the title before
	                // playCurrentTrack, which reads both.
	                activity.exerciseIndex = activity.spokenIndex;
	                activity.scorePosition = 0;
	                activity.bookTitle = english;
	                playCurrentTrack();
	            }else{
	                // An empty video list sends the user back to the unit screen.
	                activity.navController.navigate(R.id.id_videounit);
	            }
	        }
	    }

	    @SuppressLint("DefaultLocale")
	    public final void updateProgressLabels(int showTotalTime, int showPosition){
	        startTimeText.setText("0:00.000");
	        videoSeekBar.setMax(showTotalTime);
	        int temp = showTotalTime / 1000;
	        int all_min = temp / 60;
	        int all_sec = temp % 60;
	        int all_ms =  showTotalTime % 1000;
	        String totalTime = String.format(Locale.CHINESE, "%d:%02d.%03d", all_min, all_sec, all_ms);
	        endTimeText.setText(totalTime);
	        // setProgress calls ProgressSeekListener.onProgressChanged. That listener returns
	        // early unless playState is 0, so during a recording the countdown scale set here is
	        // not replaced by the video duration.
	        videoSeekBar.setProgress(showPosition);
	        all_min = (showPosition / 1000) / 60;
	        all_sec = (showPosition / 1000) % 60;
	        all_ms =  showPosition % 1000;
	        String currentPosition = String.format(Locale.CHINESE, "%d:%02d.%03d", all_min, all_sec, all_ms);
	        progressText.setText(currentPosition);
	    }

	    @SuppressLint({"SetTextI18n", "DefaultLocale"})
	    public class ProgressTask implements Runnable {
	        @Override
	        public void run() {
	         if ((playState == 0) && (!pausedAfterRecord)
	                    && !videoView.surfaceReleased && !videoView.completed
	                 && !videoView.playError
	                 && !userSeeking){
	                int pos = videoView.getCurrentPosition();
	                if (trackCount > 0 ){
	                    // After a seek, it finds the first track whose end is past the position.
	                    // Only when that track is currentIndex does it treat the seek as landed
	                    // and clear the flag.
	                    if (waitingForSeek){
	                        int found = -1;
	                        for(int i = 0; i< trackCount; i++){
	                            TrackItem temp = tracks.get(i);
	                            // An end below 0.001 s means the track runs to the end, so the
	                            // video duration is used as its end.
	                            int endAt = temp.endSeconds < 0.001?
	                                    videoView.durationMs: (int)(temp.endSeconds * 1000);
	                            if(pos < endAt){
	                                found = i;
	                                break;
	                            }
	                        }
	                        if (currentIndex == found){
	                            waitingForSeek = false;
	                            Log.i("Video", "Pos:" + pos + "Want:" +
	                                    currentIndex + "#####NOW:" + found+"#######");
	                        }
	                    }else{
	                        TrackItem found = null;
	                        int newIndex = -1;
	                        boolean canGo;
	                        // Scans forward from the next track and keeps the last one whose start
	                        // has been reached. With starts at 0 s, 2.5 s and 5 s, currentIndex 0
	                        // and position 5200 ms, it picks 1 and then 2, and stops at the end of
	                        // the list.
	                        for(int i = (currentIndex + 1); i< trackCount; i++){
	                            TrackItem temp = tracks.get(i);
	                            canGo = true; //GoTo newIndex;
	                            if(pos < temp.startSeconds * 1000.0){
	                                canGo = false;
	                            }
	                            if (canGo){
	                                newIndex = i;
	                                found = temp;
	                            }else{
	                                break;
	                            }
	                        }
	                        if ((found != null) && (newIndex != currentIndex)){
	                            // If a track was started and free reading is off, playback pauses
	                            // at the boundary instead of moving on. The tag 1 makes the next
	                            // play tap resume.
	                            if (trackStarted && !readContinue){
	                                //pause at the end of the selected track
	                                trackStarted = false;
	                                pausedAfterRecord = true; // pause playing
	                                playButton.setImageResource(R.drawable.ic_bottom_play);
	                                playButton.setTag(1);
	                                videoView.pause();
	                            }else{
	                                // track update
	                                Log.i("Video", "POS:" + pos  + "GO:" + newIndex + "###################");
	                                // Otherwise the found track becomes the new selection.
	                                // selectTrack seeks to that track's start, which sets
	                                // waitingForSeek again.
	                                selectTrack(newIndex);
	                            }
	                        }
	                    }
	                  updateProgressLabels(videoView.durationMs, pos);
	                }else{
	                    updateProgressLabels(videoView.durationMs, pos);
	                }
	          }
	            handler.postDelayed(this,27);
	        }
	    }

	    /**
	     * Makes index the current track. It seeks the video to the track start and updates the
	     * selection flags and the list. It then decides whether the video's sound or the learner's
	     * recording is heard. It does nothing unless the video player exists, the state is idle
	     * and there is no playback error; an index past the end only refreshes the list.
	     */
	    public final void selectTrack(int index) {
	        if (videoView.mediaPlayer == null) return; //not ready
	        if (playState != 0) return;  //recording or playing a recording
	        if (videoView.playError)return; //playback error
	        if (trackCount <= 0)return;
	        if (index < 0)return; //invalid
	        if (index >= trackCount){
	            trackAdapter.notifyDataSetInvalidated();
	            return;
	        }
	        TrackItem temp = tracks.get(index);
	        if (temp == null) return;
	        trackStarted = true;
	        pausedAfterRecord = false;
	        // In practice mode, clearing sessionId drops any pending score. stopPlayback ends
	        // recording, and showTrackState loads the sentence panel for the new track.
	        if (practiceMode){
	            sessionId = "";
	            stopPlayback();
	            showTrackState(temp);
	        }
	        playButton.setImageResource(R.drawable.ic_pause);
	        playButton.setTag(0);
	        //move the track to start position
	        waitingForSeek = true;
	        videoView.seekTo((int)(temp.startSeconds * 1000));
	        if (currentIndex >= 0 && currentIndex < trackCount){
	            TrackItem old = tracks.get(currentIndex);
	            // Only one item should carry selected=true, so the previous current track is
	            // cleared before the new one is marked.
	            if (old != null && old.selected) old.selected = false;
	        }
	        currentIndex = index;
	        temp.selected = true;
	        trackList.setSelectionFromTop(index, 0);
	        trackAdapter.selectedPosition = currentIndex;
	        trackAdapter.notifyDataSetInvalidated();
	        File audioFile = null;
	        // The learner's own recording replaces the video's sound only outside practice mode,
	        // when original sound is off, and when a non-empty recording exists for this track.
	        if (!practiceMode && !originalSound){
	            File test = new File(temp.audioPath);
	            if (test.exists() && test.isFile() && test.length() > 0){
	                audioFile = test;
	            }
	        }
	        MediaPlayer VoiceOfVideo = videoView.mediaPlayer;
	        if (audioFile != null) {
	            // Mutes the video's player and plays the recording on the separate mediaPlayer. If
	            // the file cannot be loaded, the video's volume is restored so the sentence is
	            // still heard.
	            VoiceOfVideo.setVolume(0.0f, 0.0f);
	            String filePath = audioFile.getAbsolutePath();
	            mediaPlayer.reset();
	            try {
	                mediaPlayer.setDataSource(filePath);
	                mediaPlayer.prepare();
	                mediaPlayer.start();
	            } catch (IOException e) {
	                e.printStackTrace();
	                VoiceOfVideo.setVolume(1.0F, 1.0F);
	            }
	        }else {
	            VoiceOfVideo.setVolume(1.0F, 1.0F);
	        }
	    }

	    /**
	     * Fills the practice panel for a track: its text, the record button, the recording length,
	     * the stored score and stars, and whether a recording exists to play back.
	     */
	    public final void showTrackState(TrackItem newTrack){
	        pronunText.setText(newTrack.englishText); //show text
	        recordText.setText("点击录音");  //show record button
	        recordIcon.setImageLevel(1);
	        int interval;
	        if (newTrack.endSeconds < 0.001) {
	            interval = (int) (videoView.durationMs - newTrack.startSeconds * 1000);
	        }   else {
	            interval = (int) ((newTrack.endSeconds  - newTrack.startSeconds) * 1000);
	        }
	        // The recording window is the track length plus 100 ms, with a minimum of 1000 ms.
	        // From 1.2 s to 3.5 s gives 2400 ms; from 4.0 s to 4.5 s gives 600 ms, which is raised
	        // to 1000.
	        segmentDurationMs = interval + 100;
	        if(segmentDurationMs < 1000) segmentDurationMs = 1000;
	        scoreProgress.setVisibility(View.INVISIBLE);
	        // scoringMode 0 means the sentence is not scored. Otherwise a starCount of 0 or more
	        // means a score is stored, and -1 means the sentence has not been scored yet.
	        if (newTrack.scoringMode == 0) { //----------no evaluation for this sentence
	            resetShieldIcons();
	            scoreText.setText("本句不打分。");
	        }else if (newTrack.starCount >= 0) {
	            String message = StringUtils.builderOfTwo(String.format(Locale.CHINESE, "得分：%s", newTrack.scoreValue), " ")
	                    .append(newTrack.scoreComment).toString();
	            scoreText.setText(message);
	            shieldLayout.setVisibility(View.VISIBLE);
	            if (newTrack.starCount >= 1) {  //star one showing
	                shieldIcon1.setImageResource(R.drawable.ic_shield_full);
	            } else {
	                shieldIcon1.setImageResource(R.drawable.ic_shield_full_u);
	            }
	            if (newTrack.starCount >= 2) {  //star two showing
	                shieldIcon2.setImageResource(R.drawable.ic_shield_full);
	            } else {
	                shieldIcon2.setImageResource(R.drawable.ic_shield_full_u);
	            }
	            if (newTrack.starCount >= 3) {  //star three showing
	                shieldIcon3.setImageResource(R.drawable.ic_shield_full);
	            } else {
	                shieldIcon3.setImageResource(R.drawable.ic_shield_full_u);
	            }
	            if (newTrack.starCount >= 4) {  //star four showing
	                shieldIcon4.setImageResource(R.drawable.ic_shield_full);
	            } else {
	                shieldIcon4.setImageResource(R.drawable.ic_shield_full_u);
	            }
	            if (newTrack.starCount >= 5) {  //star five showing
	                shieldIcon5.setImageResource(R.drawable.ic_shield_full);
	            } else {
	                shieldIcon5.setImageResource(R.drawable.ic_shield_full_u);
	            }
	        }else{
	            resetShieldIcons();
	            scoreText.setText("");
	        }
	        File existTest = new File(newTrack.audioPath);
	        // Recordings of zero length count as missing, the same test selectTrack uses.
	        if (existTest.exists() && existTest.isFile() && existTest.length() >0){
	            playRecordText.setText("播放录音");
	            playRecordIcon.setImageLevel(1);
	        }else{
	            playRecordText.setText("无录音");
	            playRecordIcon.setImageLevel(0);
	        }
	    }

	    /**
	     * Renders tracks as list rows. selectedPosition picks the highlighted background, and each
	     * item's selected flag picks the indicator icon. These are two separate markers that are
	     * updated in different places.
	     */
	    public class TrackAdapter extends BaseAdapter{
	        public final ArrayList<TrackItem> tracks;
	        public int selectedPosition = -1;

	        public TrackAdapter(ArrayList<TrackItem> list){
	            this.tracks = list;
	        }

	        @Override
	        public int getCount() {
	            return this.tracks.size();
	        }

	        @Override
	        public Object getItem(int i) {
	            // Returns null for every row; getView reads the list directly by index.
	            return null;
	        }

	        @Override
	        public long getItemId(int i) {
	            return i;
	        }

	        @SuppressLint("SetTextI18n")
	        @Override
	        public View getView(int index, View convertView, ViewGroup group) {
	            ViewHolder holder = null;
	            // Reuses recycled rows through a ViewHolder stored in the row tag, so findViewById
	            // only runs when a row is first inflated.
	            if (convertView == null){
	                convertView = layoutInflater.inflate(R.layout.item_video, group, false);
	                holder = new ViewHolder();
	                holder.scoreLayout = (LinearLayout)convertView.findViewById(R.id.llScore);
	                holder.englishTextView = (TextView)convertView.findViewById(R.id.tven);
	                holder.chineseTextView = (TextView)convertView.findViewById(R.id.tvcn);
	                holder.starIcon1 = (ImageView)convertView.findViewById(R.id.ivShield1);
	                holder.starIcon2 = (ImageView)convertView.findViewById(R.id.ivShield2);
	                holder.starIcon3 = (ImageView)convertView.findViewById(R.id.ivShield3);
	                holder.starIcon4 = (ImageView)convertView.findViewById(R.id.ivShield4);
	                holder.starIcon5 = (ImageView)convertView.findViewById(R.id.ivShield5);
	                holder.scoreTextView = (TextView)convertView.findViewById(R.id.tvScore);
	                convertView.setTag(holder);
	            }else{
	                holder = (ViewHolder)convertView.getTag();
	            }
	            // Recycled rows must always reset their background, or a highlight would stay on
	            // rows that are no longer selected.
	            if (selectedPosition ==  index){
	                convertView.setBackgroundResource(R.drawable.shape_wordquestion);
	            }else {
	                convertView.setBackgroundResource(0);
	            }
	            TrackItem item = tracks.get(index);
	            // Row text is parsed as HTML, so markup inside the server text is rendered instead
	            // of shown.
	            holder.englishTextView.setText(Html.fromHtml(item.englishText));
	            int nK = (item.selected) ? R.drawable.ic_icon_indicator_d : R.drawable.ic_icon_indicator;
	            Drawable indicatorIcon = ContextCompat.getDrawable(activity, nK);
	            if (indicatorIcon != null) {
	                // The indicator is sized to the 24dp dimension with a 2dp gap before the text.
	                indicatorIcon.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
	                        getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
	                holder.englishTextView.setCompoundDrawables(indicatorIcon, null, null, null);
	                holder.englishTextView.setCompoundDrawablePadding(getResources()
	                        .getDimensionPixelSize(R.dimen.App_size_dp2));
	            }
	            holder.chineseTextView.setText(Html.fromHtml(item.chineseText));
	            if (item.textMode == 1) { //show english only , hide chinese text
	                holder.englishTextView.setVisibility(View.VISIBLE);
	                holder.chineseTextView.setVisibility(View.GONE);
	            } else if (item.textMode == 2) { //show chinese only , hide english text
	                holder.englishTextView.setVisibility(View.GONE);
	                holder.chineseTextView.setVisibility(View.VISIBLE);
	            } else { //show all text
	                holder.englishTextView.setVisibility(View.VISIBLE);
	                holder.chineseTextView.setVisibility(View.VISIBLE);
	            }
	            //evaluation stars and score
	            if (item.starCount >= 0) {
	                if (item.starCount >= 1) {
	                    holder.starIcon1.setImageResource(R.drawable.ic_shield_full);
	                } else {
	                    holder.starIcon1.setImageResource(R.drawable.ic_shield_full_u);
	                }
	                if (item.starCount >= 2) {
	                    holder.starIcon2.setImageResource(R.drawable.ic_shield_full);
	                } else {
	                    holder.starIcon2.setImageResource(R.drawable.ic_shield_full_u);
	                }
	                if (item.starCount >= 3) {
	                    holder.starIcon3.setImageResource(R.drawable.ic_shield_full);
	                } else {
	                    holder.starIcon3.setImageResource(R.drawable.ic_shield_full_u);
	                }
	                if (item.starCount >= 4) {
	                    holder.starIcon4.setImageResource(R.drawable.ic_shield_full);
	                } else {
	                    holder.starIcon4.setImageResource(R.drawable.ic_shield_full_u);
	                }
	                if (item.starCount >= 5) {
	                    holder.starIcon5.setImageResource(R.drawable.ic_shield_full);
	                } else {
	                    holder.starIcon5.setImageResource(R.drawable.ic_shield_full_u);
	                }
	                String message = String.format(Locale.CHINESE, "得分：%s", item.scoreValue);
	                holder.scoreTextView.setText(message);
	                holder.scoreLayout.setVisibility(View.VISIBLE);
	            }else {
	                holder.scoreLayout.setVisibility(View.INVISIBLE);
	            }
	            return convertView;
	        }

	        public class ViewHolder{
	            public LinearLayout scoreLayout;
	            public TextView englishTextView;
	            public TextView chineseTextView;
	            public ImageView starIcon1;
	            public ImageView starIcon2;
	            public ImageView starIcon3;
	            public ImageView starIcon4;
	            public ImageView starIcon5;
	            public TextView scoreTextView;
	        }
	    }

	    /**
	     * One sentence of the video together with its score state. starCount stays -1 until a
	     * successful score arrives, and scoringMode 0 disables scoring.
	     */
	    public static class TrackItem{
	        public TrackItem(){
	            textMode = 0;
	            selected = false;
	            starCount = -1;
	            scoreValue= "";
	            scoreComment = "";
	            audioPath = "";
	            trackId = 0;
	            englishText= "";
	            chineseText= "";
	            extraText= "";
	            startSeconds = 0.0;
	            endSeconds = 0.0;
	            scoringMode = 0;
	        }
	        public int textMode;    /*0:显示英文 & 显示中文, 1;显示英文, 2:显示中文*/
	        public boolean selected;    /* tracks is selected*/
	        public int starCount;    /*number of stars, -1: not scored*/
	        public String scoreValue;   //evaluation
	        public String scoreComment; //score comment
	        public String audioPath;    //record path
	        public int trackId;
	        public String englishText;
	        public String chineseText;
	        public String extraText;
	        public double startSeconds;
	        public double endSeconds;
	        public int scoringMode;  /* 0:不打分 */
	    }

	    /**
	     * Record button. A tap during a recording stops it; a tap while idle asks for the
	     * microphone permission and then starts recording the current track.
	     */
	    public class RecordButtonListener implements View.OnClickListener{
	        public final videoMain player = videoMain.this;
	        @Override public void onClick(View view) {
	            if (playState == 1){
	                // Stopping by hand cancels the countdown first, so onFinish does not call stop
	                // a second time on the same recorder.
	                if (scoreTimer != null){
	                    scoreTimer.cancel();
	                    scoreTimer = null;
	                }
	                if ( recorder != null ) {
	                    try {
	                        recorder.stop();
	                    } catch (IllegalStateException ex) {
	                        ex.printStackTrace();
	                    }
	                    recorder = null;
	                }
	                return;
	            }
	            if (playState != 0) return;
	            // segmentDurationMs stays 0 until showTrackState has run, which only happens in
	            // practice mode or after a seek while practicing. Taps before that are ignored.
	            if(segmentDurationMs < 100) return;
	            // Request code 9 links this request to the check in PermissionCallback.
	            activity.requestAppPermissions(9, new PermissionCallback(), Manifest.permission.RECORD_AUDIO);
	        }

	        public class PermissionCallback implements BaseActivity.PermissionResultCallback{

	            @Override
	            public void onPermissionResult(int requestCode, @NonNull int[] grantResults) {
	                 if (requestCode == 9){
	                     if( grantResults.length > 0 &&  grantResults[0] == PackageManager.PERMISSION_GRANTED){
	                         if (trackCount > 0){
	                         if (( currentIndex >= 0 ) && ( currentIndex < trackCount)){
	                             TrackItem temp = tracks.get(currentIndex);
	                             if (temp != null){
	                                 // Setting playState to 1 first stops the poller and the seek
	                                 // listener from changing the progress bar while the countdown
	                                 // uses it.
	                                 playState = 1;
	                              videoView.pause();
	                                 playButton.setImageResource(R.drawable.ic_bottom_play);
	                                 playButton.setTag(1);
	                                 if (mediaPlayer != null && mediaPlayer.isPlaying()){
	                                     mediaPlayer.stop();
	                                 }
	                                 if (scoreTimer != null){
	                                     scoreTimer.cancel();
	                                     scoreTimer = null;
	                                 }
	                                 if ( recorder != null ) {
	                                     try {
	                                         recorder.stop();
	                                     } catch (IllegalStateException ex) {
	                                         ex.printStackTrace();
	                                     }
	                                     recorder = null;
	                                 }
	                                 recordText.setText("点击停止");
	                                 recordIcon.setImageLevel(0);
	                                 playRecordText.setText("正在录音");
	                                 playRecordIcon.setImageLevel(0);
	                                 resetShieldIcons();
	                                 scoreText.setText("");
	                                 // The progress bar is rescaled to the recording window, so
	                                 // the ScoreTimer ticks can show how much of it has passed.
	                                 updateProgressLabels(segmentDurationMs, 0);
	                                 String recordSaveName = MainApp.lessonState.userId + "_" + temp.trackId;
	                                 String savePath = StringUtils.appendTwo(new StringBuilder(), tempAudioDir, recordSaveName);
	                                 // The recorder is a shared singleton instance. It is set up
	                                 // with the save path and a finish callback that receives this
	                                 // listener, the track and the file name.
	                                 recorder = AudioRecorder.SingletonHolder.INSTANCE;
	                                 // A new session id is made for each recording so that a score
	                                 // result can be checked against the recording it belongs to.
	                                 sessionId = AppUtils.randomString(8); //session id to match the score result
	                                 RecordFinishCallback mUploadCallback =
	                                         new RecordFinishCallback(
	                                                 RecordButtonListener.this , savePath,
	                                                 temp, recordSaveName );
	                                 recorder.setup(savePath, mUploadCallback /*record finish callback*/);
	                                 recorder.start2(null);
	                                 // The countdown lasts the recording window and ticks every 27
	                                 // ms, the same rate as the progress poller.
	                                 scoreTimer = new ScoreTimer(segmentDurationMs, 27L);
	                                 scoreTimer.start();
	                             }else{
	                                 Toast.makeText(activity, "请点击选择跟读的句子。", Toast.LENGTH_SHORT).show();
	                             }
	                         }else{
	                             Toast.makeText(activity, "请点击选择跟读的句子。", Toast.LENGTH_SHORT).show();
	                         }
	                         }
	                     }else{
	                         Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
	                     }
	                }
	            }
	        }

	    }

	    /**
	     * Play-recording button. A tap while idle plays the current track's recording and a second
	     * tap stops it; taps while recording or scoring are ignored.
	     */
	    public class RecordClickListener implements View.OnClickListener{
	        @Override
	        public void onClick(View v) {
	            if (playState == 1) return; //recording ACTION
	            if (playState == 2) return; //scoring action
	            if (mediaPlayer == null) return;
	            if (trackCount <= 0) return;
	            if (playState == 0){ //play audio
	                if ((currentIndex < 0) || currentIndex >= trackCount) {
	                    return;
	                }
	                TrackItem temp = tracks.get(currentIndex);
	                File checkFile = new File(temp.audioPath);
	                if (!checkFile.exists()) return;
	                playButton.setImageResource(R.drawable.ic_bottom_play);
	                playButton.setTag(1);
	                videoView.pause();
	                // stopPlayback resets playState to 0, so playState is set to 3 after that
	                // call, not before.
	                stopPlayback();
	                playState = 3;
	                mediaPlayer.reset();
	                try {
	                    mediaPlayer.setDataSource(temp.audioPath);
	                    mediaPlayer.prepare();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                    // If the file cannot be prepared, the state returns to idle and the labels
	                    // are left unchanged.
	                    playState = 0;
	                    return;
	                }
	                mediaPlayer.start();
	                playRecordText.setText("点击停止");
	                playRecordIcon.setImageLevel(0);
	            }else if (playState == 3){     //stop audio
	                stopPlayback();
	                playRecordText.setText("播放录音");
	                playRecordIcon.setImageLevel(1);
	            }
	        }
	    }

	    /**
	     * Counts down one recording window. While recording, it shows the time passed; when the
	     * window ends, it stops the recorder.
	     */
	    public class ScoreTimer extends CountDownTimer {
	        public final int totalMs;

	        public ScoreTimer(long millisInFuture, long countDownInterval){
	            super(millisInFuture, countDownInterval);
	            totalMs = (int) millisInFuture;
	        }

	        @SuppressLint("DefaultLocale")
	        @Override
	        public void onTick(long millisUntilFinished) {
	            if (playState == 1) {
	                if (activity.isFinishing()) return;
	                if (recorder == null) {
	                    cancel();
	                    scoreTimer = null;
	                    return;
	                }
	                // Time passed equals the total minus the time left. With 2400 ms total and
	                // 1500 ms left, the bar shows 900 ms.
	                int progress = (int)(totalMs - millisUntilFinished);
	                if (progress > 0) {
	                    updateProgressLabels(segmentDurationMs, progress);
	                }
	            } else {
	                cancel();
	                scoreTimer = null;
	                if (recorder != null) {
	                    recorder.release();
	                    recorder = null;
	                }
	            }
	        }

	        @SuppressLint("DefaultLocale")
	        @Override
	        public void onFinish() {
	            // When the activity is finishing, the recorder is not stopped here; onDestroyView
	            // releases it.
	            if (activity.isFinishing()) return;
	            scoreTimer = null;
	            if (recorder !=null){
	                try {
	                    recorder.stop();
	                } catch (IllegalStateException ex) {
	                    ex.printStackTrace();
	                }
	                recorder = null;
	            }
	        }
	    }

	    /** get the evaluation result
	    * */
	    public class PronunciationListener implements AudioScoreUploader.ScoreCallback{
	        /**
	         * The session id that was current when the recording started. It is compared with the
	         * fragment's sessionId when the result arrives.
	         */
	        public final String expectedSessionId;

	        public PronunciationListener(String checkSessionId){
	            this.expectedSessionId = checkSessionId;
	        }

	        @SuppressLint("SetTextI18n")
	        @Override
	        public void onScore(int resultCode, String value,int stars, String comment) {
	            if (currentIndex < 0 || currentIndex >= trackCount) return;
	            if (!expectedSessionId.equals(sessionId)) return;
	            TrackItem temp = tracks.get(currentIndex);
	            if (resultCode == 0) {
	                temp.starCount = stars;
	                temp.scoreValue = value;
	                temp.scoreComment = comment;
	                String showMsg = StringUtils.concatThree(String.format(Locale.CHINESE, "得分：%s", value),
	                        " ", comment);
	                scoreText.setText(showMsg);
	                scoreProgress.setVisibility(View.INVISIBLE);
	                if (stars >= 1) {  //start one showing
	                    shieldIcon1.setImageResource(R.drawable.ic_shield_full);
	                } else {
	                    shieldIcon1.setImageResource(R.drawable.ic_shield_full_u);
	                }
	                if (stars >= 2) {  //start two showing
	                    shieldIcon2.setImageResource(R.drawable.ic_shield_full);
	                } else {
	                    shieldIcon2.setImageResource(R.drawable.ic_shield_full_u);
	                }
	                if (stars >= 3) {  //start three showing
	                    shieldIcon3.setImageResource(R.drawable.ic_shield_full);
	                } else {
	                    shieldIcon3.setImageResource(R.drawable.ic_shield_full_u);
	                }
	                if (stars >= 4) {  //start four showing
	                    shieldIcon4.setImageResource(R.drawable.ic_shield_full);
	                } else {
	                    shieldIcon4.setImageResource(R.drawable.ic_shield_full_u);
	                }
	                if (stars >= 5) {  //start five showing
	                    shieldIcon5.setImageResource(R.drawable.ic_shield_full);
	                } else {
	                    shieldIcon5.setImageResource(R.drawable.ic_shield_full_u);
	                }
	                shieldLayout.setVisibility(View.VISIBLE);
	            }
	            else{
	                shieldLayout.setVisibility(View.INVISIBLE);
	            }
	            recordText.setText("点击录音");  //show record button
	            recordIcon.setImageLevel(1);
	            // check playback recording
	            File playBackTest = new File(temp.audioPath);
	            if (playBackTest.exists() && playBackTest.isFile() && playBackTest.length() > 0){
	                playRecordText.setText("播放录音");
	                playRecordIcon.setImageLevel(1);
	            }else{
	                playRecordText.setText("无录音");
	                playRecordIcon.setImageLevel(0);
	            }
	            playState = 0; //record/score finish
	            // Refreshing the list makes the new score and stars appear in the track's row as
	            // well as in the panel.
	            trackAdapter.notifyDataSetChanged();
	        }
	    }

	    /** play / pause button
	    */
	    public class PlayToggleListener implements View.OnClickListener {
	        @Override
	        public void onClick(View view) {
	            // The tag is always set as an Integer in this class, so this cast relies on every
	            // path keeping that type.
	            int flag = (int)view.getTag();
	            if (flag == -1) {
	                playButton.setImageResource(R.drawable.ic_pause);
	                playButton.setTag(0);
	                // From the -1 state, a video without tracks restarts at position 0; with
	                // tracks, the first sentence is selected, which also seeks.
	                if (trackCount <= 0) {
	                    videoView.seekTo(0);
	                }else{
	                    selectTrack(0);
	                }
	            }else if (flag == 0) {
	                playButton.setImageResource(R.drawable.ic_bottom_play);
	                playButton.setTag(1);
	                videoView.pause();
	            }else if (flag == 1) {
	                // Resuming clears the end-of-track pause so the poller starts tracking again.
	                pausedAfterRecord = false;
	                playButton.setImageResource(R.drawable.ic_pause);
	                playButton.setTag(0);
	                videoView.start();
	            }
	        }
	    }
	    //clear the evaluation result
	    public final void resetShieldIcons(){
	        shieldIcon1.setImageResource(R.drawable.ic_shield_full_u);
	        shieldIcon2.setImageResource(R.drawable.ic_shield_full_u);
	        shieldIcon3.setImageResource(R.drawable.ic_shield_full_u);
	        shieldIcon4.setImageResource(R.drawable.ic_shield_full_u);
	        shieldIcon5.setImageResource(R.drawable.ic_shield_full_u);
	        shieldLayout.setVisibility(View.VISIBLE);
	    }

	    /**
	     * Volume and view mode settings
	     * */
	    public final void loadSettings() {
	        SharedPreferences shareData =
	                activity.getApplicationContext().getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE);
	        showTextMode = shareData.getInt("VideoShowTextMode",0);
	        this.onCompleteMode = shareData.getInt("OnCompleteMode", 0);
	        this.originalSound = shareData.getBoolean("VideoOriginalSound", false);
	        this.readContinue = shareData.getBoolean("VideoReadTextContinue", true);
	    }
	    //stop all works
	    public final void stopPlayback() {
	        this.playState = 0;
	        if(this.scoreTimer != null) {
	            this.scoreTimer.cancel();
	            this.scoreTimer = null;
	        }

	        if(this.recorder != null) {
	            try {
	                // stop can throw IllegalStateException if the recorder was not started; the
	                // reference is cleared either way.
	                this.recorder.stop();
	            } catch (IllegalStateException ex) {
	                ex.printStackTrace();
	            }
	            this.recorder = null;
	        }

	        if(this.mediaPlayer != null&&this.mediaPlayer.isPlaying()) {
	                this.mediaPlayer.stop();
	        }

	        this.recordText.setText("点击录音");
	        this.recordIcon.setImageLevel(1);
	    }

	    /**
	     * Toggles practice mode from the Boolean tag on the button. Opening it turns free reading
	     * off, so playback pauses after each sentence, and loads the current sentence into the
	     * panel. Closing it reloads the saved settings.
	     */
	    public class PracticeToggleListener implements View.OnClickListener{
	        @Override public void onClick(View view) {
	            if (trackCount <= 0) return;
	            practiceMode =  (boolean)view.getTag();
	            practiceMode = !practiceMode;
	            if (practiceMode){ /*----- reading opened ---*/
	                // Both branches clear the session id and stop recording, so a score result
	                // that arrives after the toggle is dropped.
	                sessionId = "";
	                stopPlayback();
	                pronunLayout.setVisibility(View.VISIBLE);
	                pronunButton.setCompoundDrawablesWithIntrinsicBounds(null,
	                        getResources().getDrawable(R.drawable.ic_bottom_record_recover), null, null);
	                pronunButton.setText("关闭");
	                readContinue = false;
	                if (currentIndex >=0 && currentIndex < trackCount ){
	                    TrackItem temp = tracks.get(currentIndex);
	                    showTrackState(temp);
	                }
	            }else{/*---------reading closed---------*/
	                sessionId = "";
	                stopPlayback();
	                loadSettings();
	                pronunLayout.setVisibility(View.GONE);
	                pronunButton
	                        .setCompoundDrawablesWithIntrinsicBounds(null,
	                                getResources().getDrawable(R.drawable.ic_bottom_record), null, null);
	                pronunButton.setText("跟读");
	            }
	            // The new mode is written back to the tag, which is the only place the next tap
	            // reads it from.
	            pronunButton.setTag(practiceMode);
	        }
	    }
	// select a track from the list
	    public class TrackClickListener implements AdapterView.OnItemClickListener{
	        @Override
	        public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
	            selectTrack(index);
	        }
	    }

	    /**
	     * Seek bar handling. Dragging only updates the labels; on release, the video seeks to the
	     * chosen point and the selection moves to the track that contains it.
	     */
	    public class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {

	        @Override
	        public void onProgressChanged(SeekBar v, int value, boolean fromUser){
	            if (videoView.mediaPlayer == null) return; //not ready
	            if (playState != 0) return;  //recording or audio is busy
	            if (videoView.playError)return; //playback error
	            // Shows the position under the thumb while dragging. During recording, the
	            // playState check keeps the countdown display in place.
	            updateProgressLabels(videoView.durationMs, value);
	        }

	        @Override
	        public void onStartTrackingTouch(SeekBar v){
	            if (videoView.mediaPlayer == null) return; //not ready
	            if (playState != 0) return;
	            if (videoView.playError)return; //playback error
	            userSeeking = true;
	        }

	        @Override
	        public void onStopTrackingTouch(SeekBar v){
	            // Releases are ignored unless the drag started while the player was ready and
	            // idle.
	            if (!userSeeking) return;
	            if (videoView.mediaPlayer == null) return; //not ready
	            if (playState != 0) return;
	            if (videoView.playError)return; //playback error
	            userSeeking = false;
	            int position = v.getProgress();
	            TrackItem found = null;
	            int newIndex = -1;
	            if (trackCount <= 0) {
	                playButton.setImageResource(R.drawable.ic_pause);
	                playButton.setTag(0);
	                videoView.seekTo(position);
	                return;
	            }
	            // The track that contains the position is the first one whose end is past it. An
	            // end of 0 counts as the video duration.
	            for(int i = 0; i< trackCount; i++){
	                TrackItem temp = tracks.get(i);
	                int endAt = temp.endSeconds < 0.001? videoView.durationMs:(int)(temp.endSeconds * 1000);
	                if (position < endAt){
	                    newIndex = i;
	                    found = temp;
	                    break;
	                }
	            }
	            playButton.setImageResource(R.drawable.ic_pause);
	            playButton.setTag(0);
	            videoView.seekTo(position);
	            // The selection changes only when the track changes, and then waitingForSeek makes
	            // the poller wait for the seek to land. Unlike selectTrack, this path does not set
	            // trackStarted and does not switch to the recorded audio.
	            if ((found != null) && (newIndex != currentIndex)){
	                waitingForSeek = true;
	                if (currentIndex >= 0 && currentIndex < trackCount){
	                    TrackItem old = tracks.get(currentIndex);
	                    if (old != null && old.selected) old.selected = false;
	                }
	                currentIndex = newIndex;
	                found.selected = true;
	                trackList.setSelectionFromTop(newIndex, 0);
	                trackAdapter.selectedPosition = currentIndex;
	                trackAdapter.notifyDataSetInvalidated();
	                if (practiceMode){
	                    showTrackState(found);
	                }
	            }
	        }
	    }
	    /**
	     * Starts the video at the given path and sets the play button to playing. It shows the
	     * duration when the player is prepared and starts the progress poller once.
	     */
	    public final void playVideo(String videoPath) {
	        /*when video is ready, we can show all time*/
	       videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
	            @Override
	            public void onPrepared(MediaPlayer mediaPlayer) {
	                int temp = videoView.durationMs;
	                updateProgressLabels(temp, 0);
	            }
	        });
	        videoView.setVideoPath(videoPath);
	        videoView.requestFocus();
	        videoView.start();
	        playButton.setImageResource(R.drawable.ic_pause);
	        playButton.setTag(0);
	        // The duration may not be known yet, so the prepared listener sets the labels again
	        // when it is.
	        int test = videoView.durationMs;
	        updateProgressLabels(test, 0);
	        // The null check keeps a second poller from being posted when a later video plays on
	        // the same view.
	        if (progressTask == null){
	            progressTask = new ProgressTask();
	            handler.postDelayed(progressTask, 0);
	        }
	    }
	    @Override
	    public void onDestroyView(){
	        super.onDestroyView();
	        if((handler != null) && (progressTask != null)){
	            handler.removeCallbacks(progressTask);
	            progressTask = null;
	        }
	        if (mediaPlayer != null) {
	            if(mediaPlayer.isPlaying()) mediaPlayer.stop();
	            mediaPlayer.release();
	            mediaPlayer = null;
	        }
	        if(scoreTimer != null) {
	            scoreTimer.cancel();
	            scoreTimer = null;
	        }
	        if(recorder != null) {
	            recorder.release();
	            recorder = null;
	        }
	        AppUtils.deleteFilesIn(this.tempAudioDir);
	    }
	    @Override
	    public void onPause() {
	        super.onPause();
	        // The position is saved before pausing so onResume can seek back to it; the tag 1
	        // makes the next tap resume.
	        savedPosition = videoView.getCurrentPosition();
	        playButton.setImageResource(R.drawable.ic_bottom_play);
	        playButton.setTag(1);
	        videoView.pause();
	    }

	    @Override
	    public void onResume() {
	        super.onResume();
	        // A saved position of 0 or -1 skips the seek and leaves the button in its paused
	        // state.
	        if ( savedPosition > 0) {
	            playButton.setImageResource(R.drawable.ic_pause);
	            playButton.setTag(0);
	            videoView.seekTo(savedPosition);
	        }
	    }
	}
