/*
 * Shows one textbook unit as a list of sentences with translations, key-word notes and audio. The
 * user can play sentences, words and their own recordings, and can record read-aloud attempts for
 * scoring. onViewCreated either reuses the sentence lists the host activity already holds for this
 * unit, or clears them and sends request 38, whose response onDataReceived turns into the
 * activity's textbookList (all rows) and textbookChapters (the shown section) while queueing audio
 * downloads behind a loading popup. One MediaPlayer plays a segment of a file while a PlayTimer
 * moves the seek bar and, when it ends, either stops or moves on to the next sentence. playState
 * gates playback and recording (0 idle, 1 recording, 3 playing the recording), and the section
 * buttons refill textbookChapters in place, with the activity's gameIndex as its offset in
 * textbookList.
 */
package com.brineria.czyydct.columns.textbook;

import app.media.AudioRecorder;
import app.media.AudioScoreUploader;
import app.media.AppUtils;
import app.media.ContentFragment;
import app.media.FileDownloadTask;
import app.media.JsonRequestTask;
import app.textbook.listeners.AudioConvertCallback;
import app.textbook.listeners.NextClickListener;
import app.textbook.listeners.PrevClickListener;
import app.textbook.listeners.RecordingTouchListener;
import app.textbook.listeners.SpeedSettingsOpener;
import app.textbook.listeners.WordDialog;

import app.text.StringUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Fields are public, and several listeners in app.textbook.listeners are built with this fragment
 * as an argument, so changing what a field means may reach beyond this class.
 */
public class textbookMain extends ContentFragment {
    public static final int ZERO_INDEX = 0;
    /**
     * When true, getAudioPath returns the textbook audio even if a recording by the user exists;
     * loadSettings reads it from preferences.
     */
    public boolean originalSound;
    /**
     * readTime is extra seconds added to the recording length in showSentence. textSpeed is the
     * playback speed in tenths (10 means 1.0x) and also divides timer lengths. showTextMode is
     * copied into each Sentence.displayMode (1 English only, 2 Chinese only, any other value
     * both).
     */
    public int readTime, textSpeed, showTextMode;
    /**
     * showTextDetail is the expanded state given to sentences as they are loaded or shown.
     * readTextContinue lets PlayTimer.onFinish move on to the next sentence by itself.
     */
    public boolean showTextDetail, readTextContinue;
    public ListView sentenceList;
    public Button preSectionButton, nextSectionButton;
    public TextView sectionTitle;
    /**
     * fromSentence is true while the loaded segment belongs to a list sentence and false for word
     * audio or a recording; only sentence playback can continue to the next item. skipSpeedAdjust,
     * set from AppUtils when the view is created, turns off playback-speed changes.
     */
    public boolean fromSentence, skipSpeedAdjust;
    /**
     * Index into activity.textbookChapters of the sentence last played, or -1 for none; the
     * section listeners reset it because indices refer to the old list.
     */
    public int currentListIndex;
    /**
     * Data source currently prepared in player. playSentence compares against it to skip reset and
     * prepare when consecutive sentences share one audio file. It is set to null when prepare
     * fails, so the next call prepares again.
     */
    public String currentAudioPath;
    /**
     * Icon of the word audio or recording now playing; stopPlayback sets it back to level 1. It is
     * null while a sentence plays, since a sentence row shows its state through Sentence.playing.
     */
    public ImageView activePlayIcon;
    public ProgressBar loadProgress;
    /**
     * These count audio downloads queued and completed for the current load, not sentences; the
     * loading popup closes once loadedSentences reaches totalSentences.
     */
    public int totalSentences, loadedSentences;
    public LayoutInflater inflater;
    public AudioRecorder recorder;
    /**
     * Each place that starts a timer cancels both existing ones first, so at most one timer
     * updates the seek bar and progress text.
     */
    public RecordTimer recordTimer;
    public PlayTimer playTimer;
    /**
     * Recording length in seconds, kept between 2 and 60 by showSentence; it sets the RecordTimer
     * length and the seek bar range while recording.
     */
    public int recordSeconds;
    /**
     * Directory for this book's audio and recordings, built with a trailing slash so file names
     * can be appended directly.
     */
    public String audioBaseDir;
    /**
     * Names already in audioBaseDir plus names queued for download, so a file shared by several
     * rows is fetched only once.
     */
    public List<String> downloadedFiles;
    public SentenceAdapter adapter;
    public LinearLayout shieldLayout, recordLayout;
    public Button pronunButton;
    public TextView pronunText;
    public ImageView recordIcon, playRecordIcon;
    public TextView scoreText;
    public ImageView shieldIcon1, shieldIcon2, shieldIcon3;
    public ImageView shieldIcon4, shieldIcon5;
    public ProgressBar scoreProgress;
    public ImageButton playButton;
    public TextView progressText, endText;
    public SeekBar audioSeekBar;
    public TextView startText;
    public MediaPlayer player;
    /**
     * Each of these listeners is created once and shared by all rows, so each click reads its
     * row's data from the tapped view's tag.
     */
    public SongPlayListener audioClickListener;
    public WordPlayListener wordClickListener;
    public ExpandListener expandListener;
    /**
     * The current segment in player: segmentStartMs is its start in the file and segmentDuration
     * its length, both in ms, and seek bar progress is relative to segmentStartMs. Both zero means
     * nothing has been played since the view was created.
     */
    public int segmentDuration, segmentStartMs;
    public int playState; // 0 idle, 1 recording, 3 playing the recording
    /**
     * Id of the sentence in the read-along panel, or -1; together with the user id it names the
     * recording file, e.g. userId 7 and sentence 42 give 7_42.wav.
     */
    public int currentSentenceId;
    /**
     * hasScore: the sentence has a rating and is scored. resultReady and recordPending form a
     * handshake after recording: ScoreCallback sets resultReady, the end of the recording's
     * playback sets recordPending, and whichever side finds the other flag already set restores
     * the record icons and puts playState back to 0.
     */
    public boolean hasScore, resultReady, recordPending;

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Kept for SentenceAdapter.getView, which inflates each row with it; cachePath and
        // layoutResId are ContentFragment fields set before the view is returned.
        this.inflater = inflater;
        this.cachePath = "TextbookMain";
        this.layoutResId = R.layout.fragment_textbookmain;
        return inflater.inflate(R.layout.fragment_textbookmain, container, false);
    }

    /**
     * Frees what this view owns: popup, player, timers and recorder. The sentence lists stay on
     * the activity for reuse.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The loading popup is shown on the activity's window, not inside this view, so it is
        // dismissed here explicitly.
        if (this.popupWindow != null) {
            this.popupWindow.dismiss();
            this.popupWindow = null;
        }
        // Stops only a playing player before release, then drops the reference; PlayTimer
        // callbacks check player for null and return.
        if (this.player != null) {
            if (this.player.isPlaying()) {
                this.player.stop();
            }
            this.player.release();
            this.player = null;
        }
        // The sentence lists outlive this view, so the playing flag is cleared; otherwise a
        // rebuilt view with reused data would draw that row as playing.
        if (this.currentListIndex >= 0 && this.currentListIndex < this.activity.textbookChapters.size()) {
            Sentence s = this.activity.textbookChapters.get(this.currentListIndex);
            if (s != null) {
                if (s.playing) s.playing = false;
            }
        }
        if (this.playTimer != null) {
            this.playTimer.cancel();
            this.playTimer = null;
        }
        // The recorder is released and dropped, and RecordTimer callbacks check recorder for null,
        // so a timer tick that still arrives does nothing.
        if (this.recorder != null) {
            this.recorder.release();
            this.recorder = null;
        }
        if (this.recordTimer != null) {
            this.recordTimer.cancel();
            this.recordTimer = null;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Bind ListView and buttons.
        this.sentenceList = this.rootView.findViewById(R.id.lvSentancelist);
        this.preSectionButton = this.rootView.findViewById(R.id.btPreSection);
        this.nextSectionButton = this.rootView.findViewById(R.id.btNextSection);
        this.sectionTitle = this.rootView.findViewById(R.id.tvSectionTitle);
        this.shieldLayout = this.rootView.findViewById(R.id.llShield);
        this.recordLayout = this.rootView.findViewById(R.id.llPronun);
        this.pronunButton = this.rootView.findViewById(R.id.btPronun);
        this.pronunText = this.rootView.findViewById(R.id.tvPronunText);
        this.recordIcon = this.rootView.findViewById(R.id.ivRecord);
        this.playRecordIcon = this.rootView.findViewById(R.id.ivPlayrecord);
        this.scoreText = this.rootView.findViewById(R.id.tvScore);
        this.shieldIcon1 = this.rootView.findViewById(R.id.ivShield1);
        this.shieldIcon2 = this.rootView.findViewById(R.id.ivShield2);
        this.shieldIcon3 = this.rootView.findViewById(R.id.ivShield3);
        this.shieldIcon4 = this.rootView.findViewById(R.id.ivShield4);
        this.shieldIcon5 = this.rootView.findViewById(R.id.ivShield5);
        this.scoreProgress = this.rootView.findViewById(R.id.pbGetscore);
        this.playButton = this.rootView.findViewById(R.id.ibtPalyAudio);
        this.progressText = this.rootView.findViewById(R.id.tvProgress);
        this.endText = this.rootView.findViewById(R.id.tvEnd);
        this.audioSeekBar = this.rootView.findViewById(R.id.sbAudio);
        this.startText = this.rootView.findViewById(R.id.tvStart);
        TextView bookTitle = this.rootView.findViewById(R.id.tvTitle);
        ImageButton previousButton = this.rootView.findViewById(R.id.ibtPrevious);
        ImageButton nextButton = this.rootView.findViewById(R.id.ibtNext);
        LinearLayout recordButton = this.rootView.findViewById(R.id.llRecord);
        LinearLayout playRecordButton = this.rootView.findViewById(R.id.llPlayrecord);
        // Initialize attributes.
        this.segmentStartMs = this.segmentDuration = 0;
        this.currentListIndex = this.currentSentenceId = -1;
        this.activePlayIcon = null;
        this.audioClickListener = new SongPlayListener();
        this.wordClickListener = new WordPlayListener();
        this.expandListener = new ExpandListener();
        // One MediaPlayer is shared by sentence, word and recording playback; each change of file
        // goes through reset, setDataSource and prepare.
        this.player = new MediaPlayer();
        // The button's tag holds read-along mode as a Boolean, and several listeners cast it, so
        // it must be set before any of them can run.
        this.pronunButton.setTag(false);
        this.skipSpeedAdjust = AppUtils.isHarmonyOs();
        // The read-along panel and the score spinner start hidden; PronunToggleListener shows the
        // panel and showSentence fills it.
        this.recordLayout.setVisibility(View.GONE);
        this.scoreProgress.setVisibility(View.INVISIBLE);
        bookTitle.setText(this.activity.bookTitle);
        // List downloaded original sound files.
        this.audioBaseDir = MainApp.filesDir + "/book" + MainApp.lessonState.selectedId + "/audio/";
        // Listed once per view; onDataReceived checks and extends this list to avoid repeat
        // downloads.
        this.downloadedFiles = AppUtils.listFileNames(audioBaseDir);
        // Bind button.
        Button optionSetup = this.rootView.findViewById(R.id.btSettings);
        optionSetup.setOnClickListener(new SpeedSettingsOpener(this, optionSetup));
        // Settings are read before any listener is attached and before request 38 is sent, because
        // onDataReceived copies showTextDetail and showTextMode into new sentences.
        loadSettings();
        this.pronunButton.setOnClickListener(new PronunToggleListener());
        recordButton.setOnClickListener(new RecordClickListener());
        playRecordButton.setOnClickListener(new RecordPermissionListener());
        this.sentenceList.setOnItemClickListener(new ItemClickListener());
        this.playButton.setOnClickListener(new PlayButtonListener());
        this.audioSeekBar.setOnSeekBarChangeListener(new AudioSeekListener());
        this.preSectionButton.setOnClickListener(new PreviousSectionListener());
        this.nextSectionButton.setOnClickListener(new NextSectionListener());
        // The seek bar gets both the change listener above and a touch listener built with this
        // fragment.
        this.audioSeekBar.setOnTouchListener(new RecordingTouchListener(this));
        previousButton.setOnClickListener(new PrevClickListener(this));
        nextButton.setOnClickListener(new NextClickListener(this));
        // Reload book content if entering a new unit.
        boolean reuseData = (this.activity.useIndex == this.activity.listenIndex);
        if (!reuseData) {
            // A popup that cannot take focus or touches shows the download progress. loadProgress
            // is created only on this path, the only one that sends request 38 and queues
            // downloads.
            this.popupWindow = new PopupWindow();
            this.popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            this.popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            this.popupWindow.setFocusable(false);
            this.popupWindow.setOutsideTouchable(false);
            this.popupWindow.setTouchable(false);
            View contentView = android.view.View.inflate(getActivity(), R.layout.popwindow_loading, null);
            this.loadProgress = contentView.findViewById(R.id.pbLoading);
            this.loadProgress.setProgress(0);
            this.popupWindow.setContentView(contentView);
            this.popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            // Clear old lists.
            if (this.activity.textbookList != null) {
                this.activity.textbookList.clear();
                this.activity.textbookList.trimToSize();
                this.activity.textbookList = null;
            }
            if (this.activity.textbookChapters != null) {
                this.activity.textbookChapters.clear();
                this.activity.textbookChapters.trimToSize();
                this.activity.textbookChapters = null;
            }
            // gameIndex is the offset in textbookList of the first shown sentence, so a new unit
            // starts at 0.
            this.activity.gameIndex = 0;
            this.activity.textbookList = new ArrayList<>();
            this.activity.textbookChapters = new ArrayList<>();
            // Get current unit content.
            HashMap<String, String> params = StringUtils.singletonMap("marketid", "D");
            params.put("bookid", String.valueOf(MainApp.lessonState.selectedId));
            params.put("unitid", String.valueOf(this.activity.listenIndex));
            new JsonRequestTask("https://api.example/v3/bookdata/sentancelist2", 38, params, this.activity).executeOnExecutor(cachedThreadPool);
            // No section info initially.
            this.sectionTitle.setVisibility(android.view.View.GONE);
            this.preSectionButton.setVisibility(android.view.View.INVISIBLE);
            this.nextSectionButton.setVisibility(android.view.View.INVISIBLE);
        } else {
            // The reuse path rebuilds the section header from the first shown sentence. A section
            // id of 0 or less means the unit has no sections, so header and arrows are hidden.
            if (this.activity.textbookChapters != null && this.activity.textbookChapters.size() > 0) {
                Sentence textbook = this.activity.textbookChapters.get(0);
                if (textbook != null) {
                    int sectionId = textbook.sectionId;
                    String sectionName = textbook.sectionTitle;
                    if (sectionId > 0) {
                        // A blank title falls back to "Section " plus the id, e.g. section 3 gives
                        // "Section 3".
                        if (sectionName.trim().length() <= 0) {
                            sectionName = StringUtils.concatInt("Section ", sectionId);
                        }
                        this.sectionTitle.setVisibility(android.view.View.VISIBLE);
                        this.sectionTitle.setText(sectionName);
                        // Previous shows when rows come before the shown section. Next shows when
                        // the section ends before the full list does, e.g. gameIndex 3 with 2 rows
                        // shown out of 6 gives 5 < 6, so next is visible.
                        if (this.activity.gameIndex <= 0) {
                            this.preSectionButton.setVisibility(android.view.View.INVISIBLE);
                        } else {
                            this.preSectionButton.setVisibility(android.view.View.VISIBLE);
                        }
                        if (this.activity.gameIndex + this.activity.textbookChapters.size() < this.activity.textbookList.size()) {
                            this.nextSectionButton.setVisibility(android.view.View.VISIBLE);
                        } else {
                            this.nextSectionButton.setVisibility(android.view.View.INVISIBLE);
                        }
                    } else {
                        this.sectionTitle.setVisibility(android.view.View.GONE);
                        this.preSectionButton.setVisibility(android.view.View.INVISIBLE);
                        this.nextSectionButton.setVisibility(android.view.View.INVISIBLE);
                    }
                }
            }
        }
        // Setup ListView adapter.
        this.adapter = new SentenceAdapter(this.activity.textbookChapters);
        this.sentenceList.setAdapter(this.adapter);
        // Only the reuse path notifies at once; on the load path the list is still empty and
        // onDataReceived notifies after filling it.
        if (reuseData) this.adapter.notifyDataSetChanged();
        // Each time the view is created, stores a Chinese message naming the book under
        // "ItemStudied" plus the activity's pendingAction.
        SharedPreferences pref = activity.getApplicationContext().getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("ItemStudied" + this.activity.pendingAction, "您学习了 " + this.activity.bookTitle + " 的课文。");
        editor.apply();
    }

    /**
     * Handles request 38 (unit content) and 89 (word details); other ids are ignored, and 89 also
     * needs a non-null array.
     */
    @Override
    public void onDataReceived(int id, String addr, JSONArray jo, String result, byte[] data) {
        // Each row is a JSONArray with fixed columns: 0 id, 1 section id, 2 section title, 3 and 4
        // audio name and URL, 5 and 6 English and Chinese text, 7 and 8 start and end seconds,
        // then pronunciation notes and up to three key words with their audio and notes.
        if (id == 38) {
            // Counters restart for this load; downloadAudio raises totalSentences for each file it
            // queues.
            this.totalSentences = 0;
            this.loadedSentences = 0;
            this.loadProgress.setProgress(this.loadedSentences);
            // unitId holds the section id of the first row, and stays -1 until a row has been
            // read.
            int bookId, unitId = -1;
            String sectionName = "";
            if (jo != null) {
                for (int i = 0; i < jo.length(); i++) {
                    JSONArray row = jo.optJSONArray(i);
                    bookId = row.optInt(0, -1);
                    // A non-positive id in column 0 aborts the load: useIndex is cleared so the
                    // next entry reloads, the popup closes, and the activity navigates up. Rows
                    // read before it stay in the lists.
                    if (bookId <= 0) {
                        this.activity.useIndex = -1;
                        Toast.makeText(this.activity, "无法读取单元信息，请检查您是否已购买本书。", Toast.LENGTH_SHORT).show();
                        if (this.popupWindow != null) {
                            this.popupWindow.dismiss();
                            this.popupWindow = null;
                        }
                        this.activity.onSupportNavigateUp();
                        return;
                    }
                    bookId = row.optInt(0, 0);
                    int sectionId = row.optInt(1, 0);
                    String title = row.optString(2, "");
                    String fileName = row.optString(3, "");
                    String url = row.optString(4, "");
                    String enText = row.optString(5, "");
                    String cnText = row.optString(6, "");
                    double playStart = row.optDouble(7, 0);
                    double playEnd = row.optDouble(8, 0);
                    String pronunInfo = row.optString(9, "");
                    String example = row.optString(10, "");
                    String analysis = row.optString(11, "");
                    int pronunLevel = row.optInt(12, 0);
                    String word = row.optString(13, "");
                    String word2 = row.optString(14, "");
                    String word3 = row.optString(15, "");
                    int sentenceWordId = row.optInt(16, 0);
                    int sentenceWordId2 = row.optInt(17, 0);
                    int sentenceWordId3 = row.optInt(18, 0);
                    String wordExp = row.optString(19, "");
                    String phoneticValue = row.optString(20, "");
                    String audioSymbol = row.optString(21, "");
                    String audio1FileName = row.optString(22, "");
                    String audio1Url = row.optString(23, "");
                    String classValue = row.optString(24, "");
                    String word2Interpretation = row.optString(25, "");
                    String phoneticValue2 = row.optString(26, "");
                    String audioSymbol2 = row.optString(27, "");
                    String audio2FileName = row.optString(28, "");
                    String url2 = row.optString(29, "");
                    String class2 = row.optString(30, "");
                    String word3Interpretation = row.optString(31, "");
                    String phoneticValue3 = row.optString(32, "");
                    String audioSymbol3 = row.optString(33, "");
                    String audio3FileName = row.optString(34, "");
                    String url3 = row.optString(35, "");
                    String class3Value = row.optString(36, "");
                    String sentencePinyin = row.optString(37, "");
                    row.optInt(38, -1);
                    String note1 = row.optString(39, "");
                    String form1 = row.optString(40, "");
                    String note2 = row.optString(41, "");
                    String form2 = row.optString(42, "");
                    String note3 = row.optString(43, "");
                    String form3 = row.optString(44, "");
                    // Columns are copied into a new Sentence by position, and local names do not
                    // always match the target field, e.g. column 19 goes to word1, 20 to
                    // word1Meanings and 24 to word1Examples. Check the Sentence field, not the
                    // local name, when changing a column.
                    Sentence textbookItem = new Sentence();
                    textbookItem.sentenceId = bookId;
                    textbookItem.sectionId = sectionId;
                    textbookItem.sectionTitle = title;
                    textbookItem.audioFile = fileName;
                    textbookItem.englishText = enText;
                    textbookItem.sentenceKey = sentencePinyin;
                    textbookItem.chineseText = cnText;
                    textbookItem.startTime = playStart;
                    textbookItem.endTime = playEnd;
                    textbookItem.patternText = pronunInfo;
                    textbookItem.sentenceExample = example;
                    textbookItem.analysis = analysis;
                    textbookItem.rating = pronunLevel;
                    textbookItem.keyWord1 = word;
                    textbookItem.keyWord2 = word2;
                    textbookItem.keyWord3 = word3;
                    textbookItem.word1 = wordExp;
                    textbookItem.word1Meanings = phoneticValue;
                    textbookItem.word1Phonetic = audioSymbol;
                    textbookItem.word1Audio = audio1FileName;
                    textbookItem.word1Examples = classValue;
                    textbookItem.wordId1 = sentenceWordId;
                    textbookItem.helpNote1 = note1;
                    textbookItem.wordForm1 = form1;
                    textbookItem.word2 = word2Interpretation;
                    textbookItem.word2Meanings = phoneticValue2;
                    textbookItem.word2Phonetic = audioSymbol2;
                    textbookItem.word2Audio = audio2FileName;
                    textbookItem.word2Examples = class2;
                    textbookItem.wordId2 = sentenceWordId2;
                    textbookItem.helpNote2 = note2;
                    textbookItem.wordForm2 = form2;
                    textbookItem.word3 = word3Interpretation;
                    textbookItem.word3Meanings = phoneticValue3;
                    textbookItem.word3Phonetic = audioSymbol3;
                    textbookItem.word3Audio = audio3FileName;
                    textbookItem.word3Examples = class3Value;
                    textbookItem.wordId3 = sentenceWordId3;
                    textbookItem.helpNote3 = note3;
                    textbookItem.wordForm3 = form3;
                    // New sentences take the current detail and display settings read by
                    // loadSettings.
                    textbookItem.expanded = this.showTextDetail;
                    textbookItem.displayMode = this.showTextMode;
                    // Download original sound files if they exist on server.
                    if (url.length() > 2 && !this.downloadedFiles.contains(fileName) && this.isInAudioDir(fileName)) {
                        this.downloadAudio(url, this.audioBaseDir + fileName);
                        this.downloadedFiles.add(fileName);
                    }
                    if (audio1Url.length() > 2 && !this.downloadedFiles.contains(audio1FileName) && this.isInAudioDir(audio1FileName)) {
                        this.downloadAudio(audio1Url, this.audioBaseDir + audio1FileName);
                        this.downloadedFiles.add(audio1FileName);
                    }
                    if (url2.length() > 2 && !this.downloadedFiles.contains(audio2FileName) && this.isInAudioDir(audio2FileName)) {
                        this.downloadAudio(url2, this.audioBaseDir + audio2FileName);
                        this.downloadedFiles.add(audio2FileName);
                    }
                    if (url3.length() > 2 && !this.downloadedFiles.contains(audio3FileName) && this.isInAudioDir(audio3FileName)){
                        this.downloadAudio(url3, this.audioBaseDir + audio3FileName);
                        this.downloadedFiles.add(audio3FileName);
                    }
                    this.activity.textbookList.add(textbookItem);
                    // The first row fixes which section is shown and gives its title.
                    if (unitId == -1) {
                        unitId = sectionId;
                        sectionName = title;
                    }
                    // Rows join the shown section by section id, not by position, so a later row
                    // with the first row's id also joins it.
                    if (unitId == sectionId) this.activity.textbookChapters.add(textbookItem);
                }
            }
            // Same header rules as the reuse path in onViewCreated, with gameIndex 0 so previous
            // stays hidden; next shows when other rows remain, e.g. 4 shown out of 10.
            if (unitId > 0) {
                if(sectionName.trim().length() <= 0) sectionName = StringUtils.concatInt("Section ", unitId);
                this.sectionTitle.setVisibility(android.view.View.VISIBLE);
                this.preSectionButton.setVisibility(android.view.View.INVISIBLE);
                if (this.activity.textbookChapters.size() < this.activity.textbookList.size()) {
                    this.nextSectionButton.setVisibility(android.view.View.VISIBLE);
                } else {
                    this.nextSectionButton.setVisibility(android.view.View.INVISIBLE);
                }
                this.sectionTitle.setText(sectionName);
            } else {
                this.sectionTitle.setVisibility(android.view.View.GONE);
                this.preSectionButton.setVisibility(android.view.View.INVISIBLE);
                this.nextSectionButton.setVisibility(android.view.View.INVISIBLE);
            }
            // The maximum is set once all downloads are queued; the download callbacks advance the
            // progress.
            this.loadProgress.setMax(this.totalSentences);
            // The unit counts as loaded only from here on; the next onViewCreated compares this
            // value with listenIndex.
            this.activity.useIndex = this.activity.listenIndex;
            this.adapter.notifyDataSetChanged();
            // With no downloads both counters are 0 and the popup closes here; otherwise the last
            // download callback closes it.
            if (this.loadedSentences >= this.totalSentences) {
                if (this.popupWindow != null) {
                    this.popupWindow.dismiss();
                    this.popupWindow = null;
                }
            }
        } else if (id == 89 && jo != null) {
            // Word details for WordPlayListener: only the first row is used, and the dialog takes
            // 95% of screen width and 90% of height, e.g. 1080x2340 px gives 1026x2106.
            JSONArray row = jo.optJSONArray(0);
            if (row != null) {
                WordDialog wordInfo = new WordDialog(this.activity, row, 12, null);
                if (wordInfo.dialog != null && wordInfo.dialog.getWindow() != null) {
                    wordInfo.dialog.getWindow().setContentView(wordInfo.contentView);
                    wordInfo.dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.95), (int) (MainApp.screenHeight * 0.9));
                    wordInfo.dialog.setCancelable(true);
                    wordInfo.dialog.show();
                }
            }
        }
    }

    // Shows the sentence in the read-along panel together with its score.
    public static void showSentence(textbookMain main, Sentence sentence) {
        // currentSentenceId is set only here, and RecordClickListener refuses to record while it
        // is -1, so a sentence must pass through showSentence before recording.
        main.pronunText.setText(sentence.englishText);
        main.currentSentenceId = sentence.sentenceId;
        // A rating of 0 or less means the sentence is not scored.
        main.hasScore = sentence.rating > 0;
        main.recordIcon.setImageLevel(1);
        // Duration in seconds. When endTime is near 0 the end is the file end, and when startTime
        // is also near 0 the duration is the whole file. player.getDuration refers to the file now
        // prepared, which is why ItemClickListener calls playSentence before this.
        double endTime = sentence.endTime;
        double duration = (endTime < 0.001 && sentence.startTime < 0.001)
                ? main.player.getDuration() / 1000.0
                : (endTime < 0.001 ? main.player.getDuration() / 1000.0 : endTime) - sentence.startTime;
        // Rounds duration + 0.5, so it almost always rounds up, adds readTime, then clamps to
        // 2..60. E.g. start 1.0 s and end 3.2 s give 2.2, Math.round(2.7) = 3, plus readTime 1
        // gives 4 s.
        int seconds = (int) Math.round(duration + 0.5) + main.readTime;
        main.recordSeconds = seconds;
        if (seconds < 2) {
            main.recordSeconds = 2;
        } else if (seconds > 60) {
            main.recordSeconds = 60;
        }
        // The scoring spinner is hidden whenever the panel switches sentences.
        main.scoreProgress.setVisibility(View.INVISIBLE);
        if (!main.hasScore) {
            main.resetShields();
            main.scoreText.setText("本句不打分。");
        } else if (sentence.score >= 0) {
            String scoreLine = String.format(Locale.CHINESE, "得分：%s", sentence.scoreLabel) + " " + sentence.scoreAppendix;
            main.scoreText.setText(scoreLine);
            main.shieldLayout.setVisibility(View.VISIBLE);
            if (sentence.score >= 1) {
                main.shieldIcon1.setImageResource(R.drawable.ic_shield_full);
            } else {
                main.shieldIcon1.setImageResource(R.drawable.ic_shield_full_u);
            }
            if (sentence.score >= 2) {
                main.shieldIcon2.setImageResource(R.drawable.ic_shield_full);
            } else {
                main.shieldIcon2.setImageResource(R.drawable.ic_shield_full_u);
            }
            if (sentence.score >= 3) {
                main.shieldIcon3.setImageResource(R.drawable.ic_shield_full);
            } else {
                main.shieldIcon3.setImageResource(R.drawable.ic_shield_full_u);
            }
            if (sentence.score >= 4) {
                main.shieldIcon4.setImageResource(R.drawable.ic_shield_full);
            } else {
                main.shieldIcon4.setImageResource(R.drawable.ic_shield_full_u);
            }
            if (sentence.score >= 5) {
                main.shieldIcon5.setImageResource(R.drawable.ic_shield_full);
            } else {
                main.shieldIcon5.setImageResource(R.drawable.ic_shield_full_u);
            }
        } else {
            main.resetShields();
            main.scoreText.setText("");
        }
        // The play-recording icon is enabled (level 1) only when a non-empty recording exists for
        // this user and sentence.
        String recordPath = main.audioBaseDir + MainApp.lessonState.userId + "_" + main.currentSentenceId + ".wav";
        File recordFile = new File(recordPath);
        if (recordFile.exists() && recordFile.isFile() && recordFile.length() > 0L) {
            main.playRecordIcon.setImageLevel(1);
        } else {
            main.playRecordIcon.setImageLevel(0);
        }
    }

    /**
     * Static accessors used from SentenceAdapter.getView to reach the outer fragment's directory
     * and listeners.
     */
    public static String getAudioDir(textbookMain main) {
        return main.audioBaseDir;
    }

    /**
     * Keeps downloads inside the audio directory. Both paths are made canonical, and the target
     * must start with the base plus a separator. E.g. "../x.mp3" resolves into the book folder and
     * is refused, and the separator also refuses a sibling such as "audio2". Any IOException
     * refuses too.
     */
    private boolean isInAudioDir(String name) {
        try {
            String base = new File(this.audioBaseDir).getCanonicalPath();
            String target = new File(this.audioBaseDir + name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public static SongPlayListener getAudioClickListener(textbookMain main) {
        return main.audioClickListener;
    }

    public static WordPlayListener getWordClickListener(textbookMain main) {
        return main.wordClickListener;
    }

    /**
     * Queues one download of url to path on cachedThreadPool, counting it in totalSentences before
     * the task runs so the completion check cannot pass too early. Each onComplete advances the
     * bar. The last one closes the popup and refreshes rows, so getView's file checks now find the
     * new audio.
     */
    public final void downloadAudio(String url, String path) {
        totalSentences++;
        new FileDownloadTask(new FileDownloadTask.DownloadCallback() {
            @Override
            public void onComplete(String result) {
                int loaded = ++loadedSentences;
                loadProgress.setProgress(loaded);
                if (loadedSentences >= totalSentences) {
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                        popupWindow = null;
                    }
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onProgress(Integer... values) {}
        }).executeOnExecutor(cachedThreadPool, new String[]{url, path});
    }

    /**
     * Starts the prepared player from its current position and arms a PlayTimer for the segment; a
     * non-positive duration returns without starting. On API 23 and later the speed is set to
     * textSpeed/10 only when it differs by more than 0.01. The timer length is scaled to real time
     * by 10/textSpeed, e.g. 4000 ms at textSpeed 8 (0.8x) gives 5000 ms, with 17 ms ticks.
     */
    public final void startPlayback(long duration) {
        if (duration <= 0L) {
            return;
        }
        if (!skipSpeedAdjust && Build.VERSION.SDK_INT >= 23
                && Math.abs(player.getPlaybackParams().getSpeed() - textSpeed / 10.0F) > 0.01) {
            player.setPlaybackParams(player.getPlaybackParams().setSpeed(textSpeed / 10.0F));
        }
        player.start();
        playButton.setImageResource(R.drawable.ic_pause);
        if (playTimer != null) {
            playTimer.cancel();
            playTimer = null;
        }
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
        playTimer = new PlayTimer(duration * 10L / textSpeed, 17L);
        playTimer.start();
    }

    /**
     * Pauses rather than stops, so the prepared file and position stay valid for
     * PlayButtonListener to resume.
     */
    public final void stopPlayback() {
        if (playTimer != null) {
            playTimer.cancel();
            playTimer = null;
        }
        if (player != null && player.isPlaying()) {
            player.pause();
        }
        playButton.setImageResource(R.drawable.ic_bottom_play);
        // A word or recording icon goes back to level 1 only if the file in its tag still exists
        // and is non-empty. A null tag, or one shorter than three characters, returns from the
        // method before the row flag below is reached.
        if (activePlayIcon != null) {
            String tag = (String) activePlayIcon.getTag();
            if (tag == null || tag.length() < 3) {
                return;
            }
            File file = new File(tag);
            if (file.exists() && file.isFile() && file.length() > 0L) {
                activePlayIcon.setImageLevel(1);
            }
        }
        // Clearing the current sentence's playing flag redraws its row with the idle indicator.
        if (currentListIndex >= 0 && currentListIndex < activity.textbookChapters.size()) {
            Sentence s = activity.textbookChapters.get(currentListIndex);
            if (s != null && s.playing) {
                s.playing = false;
                adapter.notifyDataSetChanged();
            }
        }
    }

    // Returns the user's recording when it should be played, else the original audio.
    public final String getAudioPath(Sentence sentence) {
        // The user's recording replaces the textbook audio only outside read-along mode and with
        // originalSound off. Choosing it sets playStart and playEnd to 0, meaning the whole file;
        // otherwise they copy startTime and endTime. Callers read playStart and playEnd after this
        // call, and getView calls it on every row draw, so these fields reflect the latest call.
        if (!(Boolean) pronunButton.getTag() && !originalSound) {
            String path = audioBaseDir + MainApp.lessonState.userId + "_" + sentence.sentenceId + ".wav";
            File file = new File(path);
            if (file.exists() && file.isFile() && file.length() > 0L) {
                sentence.playStart = 0.0;
                sentence.playEnd = 0.0;
                return path;
            }
        }
        sentence.playStart = sentence.startTime;
        sentence.playEnd = sentence.endTime;
        return audioBaseDir + sentence.audioFile;
    }

    /**
     * Plays one sentence of textbookChapters. An index past the end only invalidates the list. A
     * missing file returns after the row is marked selected, and a failed prepare clears
     * currentAudioPath and returns. The file is prepared only when it differs from
     * currentAudioPath; sentences sharing a file only seek to playStart.
     */
    public final void playSentence(int index) {
        if (index < 0) {
            return;
        }
        if (index >= activity.textbookChapters.size()) {
            adapter.notifyDataSetInvalidated();
            return;
        }
        adapter.selected = index;
        Sentence sentence = activity.textbookChapters.get(index);
        if (sentence == null) {
            return;
        }
        String path = getAudioPath(sentence);
        if (!StringUtils.fileExists(path)) {
            return;
        }
        // A playing sentence is not tracked through activePlayIcon; its row indicator comes from
        // Sentence.playing.
        activePlayIcon = null;
        if (!path.equals(currentAudioPath)) {
            player.reset();
            try {
                currentAudioPath = path;
                player.setDataSource(path);
                player.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                currentAudioPath = null;
                return;
            }
        }
        currentListIndex = index;
        sentence.playing = true;
        fromSentence = true;
        // Seconds to milliseconds, e.g. playStart 12.5 seeks to 12500. setupSegment must run after
        // prepare because an open end uses the player's duration.
        player.seekTo((int) (sentence.playStart * 1000.0));
        startPlayback(setupSegment(sentence.playStart, sentence.playEnd));
    }

    /**
     * Reads playback and display settings, with these defaults when absent: speed 10 (1.0x), one
     * extra recording second, both languages, own recording preferred, details expanded,
     * continuous reading on. PronunToggleListener calls it again on leaving read-along mode to
     * restore the values that mode overrode.
     */
    public final void loadSettings() {
        SharedPreferences sharedPreferences = activity.getApplicationContext().getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE);
        textSpeed = sharedPreferences.getInt("TextSpeed", 10);
        readTime = sharedPreferences.getInt("ReadTime", 1);
        showTextMode = sharedPreferences.getInt("ShowTextMode", 0);
        originalSound = sharedPreferences.getBoolean("OriginalSound", false);
        showTextDetail = sharedPreferences.getBoolean("ShowTextDetail", true);
        readTextContinue = sharedPreferences.getBoolean("ReadTextContinue", true);
    }

    /**
     * Empties all five shields but keeps the shield row visible.
     */
    public final void resetShields() {
        shieldIcon1.setImageResource(R.drawable.ic_shield_full_u);
        shieldIcon2.setImageResource(R.drawable.ic_shield_full_u);
        shieldIcon3.setImageResource(R.drawable.ic_shield_full_u);
        shieldIcon4.setImageResource(R.drawable.ic_shield_full_u);
        shieldIcon5.setImageResource(R.drawable.ic_shield_full_u);
        shieldLayout.setVisibility(View.VISIBLE);
    }

    // Sets up the progress views for the segment and returns its length in milliseconds.
    public final int setupSegment(double start, double end) {
        // An end above 0.001 s gives end minus start; otherwise the segment runs to the file end.
        // E.g. start 1.5 and end 4.25 give segmentStartMs 1500 and length 2750; with end 0 and a
        // 60000 ms file, start 1.5 gives length 58500.
        int startMs = segmentStartMs = (int) (start * 1000.0);
        segmentDuration = end > 0.001 ? (int) ((end - start) * 1000.0) : player.getDuration() - startMs;
        startText.setText("0:00.000");
        progressText.setText("0:00.000");
        int duration = segmentDuration;
        // Format m:ss.mmm, e.g. 75250 ms is 75 s, giving 1 min, 15 s and 250 ms, or "1:15.250".
        int min = duration / 1000 / 60;
        int sec = duration / 1000 - min * 60;
        int mSec = duration % 1000;
        String str = String.format(Locale.CHINESE, "%d:%02d.%03d", min, sec, mSec);
        endText.setText(str);
        // The seek bar range equals the segment length, so its progress is measured from
        // segmentStartMs.
        audioSeekBar.setMax(segmentDuration);
        audioSeekBar.setProgress(0);
        return segmentDuration;
    }

    /**
     * Receives the score for an uploaded recording. Code 0 is a result: it is stored on the
     * current sentence so showSentence can show it again, and level fills that many of the five
     * shields. Any other code hides the shields. In both cases resultReady is set, and if the
     * recording's playback has already ended (recordPending) the icons are restored and playState
     * goes to 0.
     */
    public class ScoreCallback implements AudioScoreUploader.ScoreCallback {
        @Override
        public void onScore(int code, String scoreLabel, int level, String scoreAppendix) {
            if (code == 0) {
                // The result goes to the sentence at currentListIndex when the callback arrives,
                // the one last played.
                if (currentListIndex >= 0 && currentListIndex < activity.textbookChapters.size()) {
                    Sentence s = activity.textbookChapters.get(currentListIndex);
                    s.score = level;
                    s.scoreLabel = scoreLabel;
                    s.scoreAppendix = scoreAppendix;
                }
                String scoreLine = String.format(Locale.CHINESE, "得分：%s", scoreLabel) + " " + scoreAppendix;
                scoreText.setText(scoreLine);
                scoreProgress.setVisibility(View.INVISIBLE);
                if (level >= 1) {
                    shieldIcon1.setImageResource(R.drawable.ic_shield_full);
                } else {
                    shieldIcon1.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (level >= 2) {
                    shieldIcon2.setImageResource(R.drawable.ic_shield_full);
                } else {
                    shieldIcon2.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (level >= 3) {
                    shieldIcon3.setImageResource(R.drawable.ic_shield_full);
                } else {
                    shieldIcon3.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (level >= 4) {
                    shieldIcon4.setImageResource(R.drawable.ic_shield_full);
                } else {
                    shieldIcon4.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (level >= 5) {
                    shieldIcon5.setImageResource(R.drawable.ic_shield_full);
                } else {
                    shieldIcon5.setImageResource(R.drawable.ic_shield_full_u);
                }
                shieldLayout.setVisibility(View.VISIBLE);
            } else {
                shieldLayout.setVisibility(View.INVISIBLE);
            }
            resultReady = true;
            if (recordPending) {
                recordIcon.setImageLevel(1);
                String filePath = audioBaseDir + MainApp.lessonState.userId + "_" + currentSentenceId + ".wav";
                File testFile = new File(filePath);
                if (testFile.exists() && testFile.isFile() && testFile.length() > 0L) {
                    playRecordIcon.setImageLevel(1);
                } else {
                    playRecordIcon.setImageLevel(0);
                }
                playState = 0;
            }
        }
    }

    /**
     * Moves the seek bar during recording and stops the recorder when the allotted time is over.
     */
    public class RecordTimer extends CountDownTimer {
        public final int totalSeconds;

        public RecordTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // Whole seconds of the timer, e.g. 4000 ms gives 4; onTick computes elapsed time from
            // it.
            totalSeconds = (int) (millisInFuture / 1000L);
        }

        /**
         * Time is up: stop recording unless the activity is closing. An IllegalStateException from
         * stop is logged, and the recorder reference is dropped either way.
         */
        @Override
        public void onFinish() {
            if (activity.isFinishing()) {
                return;
            }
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
         * Updates only while playState is 1 and a recorder exists. Elapsed is totalSeconds*1000
         * minus the time left, e.g. 4000 - 2500 = 1500 ms, shown as "0:01.500"; 0 and values at
         * the bar's maximum are skipped.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            if (playState == 1) {
                if (activity.isFinishing()) {
                    return;
                }
                if (recorder == null) {
                    return;
                }
                int elapsed = (int) (totalSeconds * 1000 - millisUntilFinished);
                if (elapsed > 0 && elapsed < audioSeekBar.getMax()) {
                    int sec = elapsed / 1000;
                    int min = sec / 60;
                    int mSec = elapsed % 1000;
                    String str = String.format(Locale.CHINESE, "%d:%02d.%03d", min, sec - min * 60, mSec);
                    progressText.setText(str);
                    audioSeekBar.setProgress(elapsed);
                }
            }
        }
    }

    /**
     * Plays the file named in the tapped icon's tag, as set by getView for key-word audio. It does
     * nothing unless idle. After the current playback is stopped, a tag shorter than three
     * characters ends the click. The whole file is the segment, fromSentence is cleared so
     * playback does not go on to the next sentence, and the icon shows level 0 until stopPlayback
     * resets it.
     */
    public class SongPlayListener implements Button.OnClickListener {
        @Override
        public void onClick(android.view.View v) {
            if (playState != 0) return;
            stopPlayback();
            String finalImgAudio = (String) v.getTag();
            if (finalImgAudio.length() < 3) return;
            player.reset();
            try {
                currentAudioPath = finalImgAudio;
                player.setDataSource(finalImgAudio);
                player.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                currentAudioPath = null;
                return;
            }
            fromSentence = false;
            long duration = setupSegment(0, 0);
            startPlayback(duration);
            activePlayIcon = (ImageView) v;
            activePlayIcon.setImageLevel(0);
        }
    }

    /**
     * Adapter over the shown section; selected is the highlighted position (-1 for none), set by
     * playSentence and PlayTimer.onFinish.
     */
    public class SentenceAdapter extends BaseAdapter {
        public final ArrayList<Sentence> sentences;
        public int selected;
        public SentenceAdapter(ArrayList<Sentence> data) {
            this.sentences = data;
            this.selected = -1;
        }
        @Override
        public int getCount() {
            return this.sentences.size();
        }
        /**
         * Returns null; callers read rows from the sentence list directly.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        /**
         * Builds one sentence row. A recycled row keeps its ViewHolder in the view tag, so each
         * part's visibility is set on both branches of its check, letting a reused row show only
         * the new sentence's parts.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            if(convertView == null){
                view = inflater.inflate(R.layout.item_textbook, parent,false);
                holder = new ViewHolder();
                holder.englishView = view.findViewById(R.id.tven);
                holder.chineseView = view.findViewById(R.id.tvcn);
                holder.patternLayout = view.findViewById(R.id.llPattern);
                holder.patternView = view.findViewById(R.id.tvPattern);
                holder.exampleLayout = view.findViewById(R.id.llSentanceExample);
                holder.exampleView = view.findViewById(R.id.tvSentanceExample);
                holder.analysisLayout = view.findViewById(R.id.llAnalysis);
                holder.analysisView = view.findViewById(R.id.tvAnalysis);
                holder.detailLayout = view.findViewById(R.id.llDetail);
                holder.word1Layout = view.findViewById(R.id.llWord);
                holder.word2Layout = view.findViewById(R.id.llWord2);
                holder.word3Layout = view.findViewById(R.id.llWord3);
                holder.detailIcon = view.findViewById(R.id.ivDetail);
                holder.word1Text = view.findViewById(R.id.tvWorden1);
                holder.word1PhoneticView = view.findViewById(R.id.tvPhonetic1);
                holder.word1AudioIcon = view.findViewById(R.id.ivAudio1);
                holder.word1ExplainLayout = view.findViewById(R.id.llExplain1);
                holder.word1Detail = view.findViewById(R.id.tvWordDetail1);
                holder.word2Text = view.findViewById(R.id.tvWorden2);
                holder.word2PhoneticView = view.findViewById(R.id.tvPhonetic2);
                holder.word2AudioIcon = view.findViewById(R.id.ivAudio2);
                holder.word2ExplainLayout = view.findViewById(R.id.llExplain2);
                holder.word2Detail = view.findViewById(R.id.tvWordDetail2);
                holder.word3Text = view.findViewById(R.id.tvWorden3);
                holder.word3PhoneticView = view.findViewById(R.id.tvPhonetic3);
                holder.word3AudioIcon = view.findViewById(R.id.ivAudio3);
                holder.word3ExplainLayout = view.findViewById(R.id.llExplain3);
                holder.word3Detail = view.findViewById(R.id.tvWordDetail3);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            // The row last chosen for playback gets the highlight background; any other row clears
            // it.
            if(selected == position){
                // Highlight the selected row.
                view.setBackgroundResource(R.drawable.shape_wordquestion);
            }
            else{
                view.setBackgroundResource(0);
            }
            // Build content.
            Sentence content = this.sentences.get(position);
            String highlight = content.englishText;
            boolean hasDetail = false;
            if(content.keyWord1.trim().length() > 0){
                highlight = highlight.replace(content.keyWord1
                        , "<u><font color=\"#FF6702\">" + content.keyWord1 + "</font></u>");
                if(content.keyWord2.trim().length() > 0){
                    highlight = highlight.replace(content.keyWord2
                            , "<u><font color=\"#FF6702\">" + content.keyWord2 + "</font></u>");
                    if(content.keyWord3.trim().length() > 0){
                        highlight = highlight.replace(content.keyWord3
                                , "<u><font color=\"#FF6702\">" + content.keyWord3 + "</font></u>");
                    }
                }
            }
            holder.englishView.setText(Html.fromHtml(highlight));
            // getAudioPath picks the recording or the textbook file, and also sets playStart and
            // playEnd on the sentence. With an existing non-empty file, the indicator shows the
            // playing or idle variant and the path goes into the text view's tag; otherwise the
            // shape_none drawable is used.
            String audioName = getAudioPath(content);
            File audioFile = new File(audioName);
            Drawable icon = null;
            if(audioFile.exists() && audioFile.isFile() && audioFile.length() > 0){
                if(content.playing) icon = ContextCompat.getDrawable(activity, R.drawable.ic_icon_indicator_d);
                else icon = ContextCompat.getDrawable(activity, R.drawable.ic_icon_indicator);
                holder.englishView.setTag(audioName);
            } else {
                icon = ContextCompat.getDrawable(activity, R.drawable.shape_none);
            }
            // The indicator is drawn to the left of the text at the App_size_dp24 size, with
            // App_size_dp2 padding.
            if(icon != null){
                icon.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24)
                        , getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                holder.englishView.setCompoundDrawables(icon, null, null, null);
                holder.englishView.setCompoundDrawablePadding(
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
            }
            holder.chineseView.setText(Html.fromHtml(content.chineseText));
            // displayMode 1 shows English only, 2 Chinese only, and any other value both.
            if(content.displayMode == 1){
                holder.englishView.setVisibility(android.view.View.VISIBLE);
                holder.chineseView.setVisibility(android.view.View.GONE);
            } else if(content.displayMode == 2){
                holder.englishView.setVisibility(android.view.View.GONE);
                holder.chineseView.setVisibility(android.view.View.VISIBLE);
            } else {
                holder.englishView.setVisibility(android.view.View.VISIBLE);
                holder.chineseView.setVisibility(android.view.View.VISIBLE);
            }
            // Pattern, example and analysis texts are parsed as HTML only when they contain "<",
            // otherwise they are set as plain text; any non-blank one makes the row expandable.
            if(content.patternText.trim().length() > 0){
                holder.patternLayout.setVisibility(android.view.View.VISIBLE);
                if(content.patternText.contains("<")){
                    holder.patternView.setText(Html.fromHtml(content.patternText));
                } else {
                    holder.patternView.setText(content.patternText);
                }
                hasDetail = true;
            } else {
                holder.patternLayout.setVisibility(android.view.View.GONE);
            }
            if(content.sentenceExample.trim().length() > 0){
                holder.exampleLayout.setVisibility(android.view.View.VISIBLE);
                if(content.sentenceExample.contains("<")){
                    holder.exampleView.setText(Html.fromHtml(content.sentenceExample));
                } else {
                    holder.exampleView.setText(content.sentenceExample);
                }
                hasDetail = true;
            } else {
                holder.exampleLayout.setVisibility(android.view.View.GONE);
            }
            if(content.analysis.trim().length() > 0){
                holder.analysisLayout.setVisibility(android.view.View.VISIBLE);
                if(content.analysis.contains("<")){
                    holder.analysisView.setText(Html.fromHtml(content.analysis));
                } else {
                    holder.analysisView.setText(content.analysis);
                }
                hasDetail = true;
            } else {
                holder.analysisLayout.setVisibility(android.view.View.GONE);
            }
            // Key-word blocks nest: word 2 is shown only inside the word-1 branch, and word 3 only
            // inside the word-2 branch.
            if(content.word1.trim().length() > 0){
                holder.word1Layout.setVisibility(android.view.View.VISIBLE);
                holder.word1Text.setText(content.word1);
                holder.word1PhoneticView.setText(content.word1Phonetic);
                holder.word1PhoneticView.setTextColor(
                        getResources().getColor(R.color.colorAndroidText));
                audioName = audioBaseDir + content.word1Audio;
                audioFile = new File(audioName);
                // The audio icon is enabled, with the file path as its tag, only for an existing
                // non-empty file; SongPlayListener reads that tag.
                if(audioFile.exists() && audioFile.isFile() && audioFile.length() > 0){
                    holder.word1AudioIcon.setTag(audioName);
                    holder.word1AudioIcon.setImageLevel(1);
                    holder.word1AudioIcon.setOnClickListener(audioClickListener);
                    holder.word1AudioIcon.setEnabled(true);
                } else {
                    holder.word1AudioIcon.setImageLevel(0);
                    holder.word1AudioIcon.setEnabled(false);
                }
                LinearLayout.LayoutParams showParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                showParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.App_size_dp2), 0,
                        0);
                // Meanings and examples are parallel lists separated by "|". E.g. meanings "a|b"
                // with examples "x|\" give meaning a with example x, a divider, then meaning b
                // with no example, since a lone backslash means none. The layout is emptied first
                // because a recycled row still holds the previous sentence's views.
                if(content.word1Meanings.trim().length() > 0){
                    holder.word1ExplainLayout.removeAllViews();
                    TextView titleBlock = new TextView(activity);
                    titleBlock.setLayoutParams(showParams);
                    titleBlock.setTextColor(getResources().getColor(R.color.colorLightBlack));
                    titleBlock.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    titleBlock.setText("【释义】");
                    holder.word1ExplainLayout.addView(titleBlock);
                    String[] meanings = content.word1Meanings.split("\\|");
                    String[] examples = content.word1Examples.split("\\|");
                    // An empty meaning adds no text but still gets a divider unless it is the
                    // last.
                    for(int j = 0; j < meanings.length; j ++){
                        String explain = meanings[j];
                        if(explain.length() > 0){
                            TextView textBlock = new TextView(activity);
                            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            textParams.setMarginStart(
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                            textBlock.setLayoutParams(textParams);
                            textBlock.setText(Html.fromHtml(explain));
                            textBlock.setTextColor(
                                    getResources().getColor(R.color.colorLightBlack));
                            holder.word1ExplainLayout.addView(textBlock);
                            if(j < examples.length){
                                String item = examples[j].trim();
                                if((item.length() > 0) && !item.equals("\\")){
                                    // Replace <u>, </u> ==> <u><font color="#FF6702">, </font></u> to
                                    //  highlight key words.
                                    String[] sublist = item.split("\r\n");
                                    // An example entry holds lines separated by CRLF, of which
                                    // only the first three are shown. A line may carry a
                                    // translation after "##", e.g. "I <u>run</u>.##text" gives a
                                    // highlighted English line and a smaller 10 sp line. "##" at
                                    // position 0 is not taken as a separator, so the whole line
                                    // counts as English.
                                    for(int k = 0; k < sublist.length; k ++){
                                        if(k > 2) break;
                                        if(sublist[k].length() > 0){
                                            String enText, cnText;
                                            int pos = sublist[k].indexOf("##");
                                            if(pos > 0){
                                                enText = sublist[k].substring(0, pos);
                                                pos += 2;
                                                cnText = sublist[k].substring(pos);
                                            } else {
                                                enText = sublist[k];
                                                cnText = "";
                                            }
                                            item = enText.replace("<u>", "<u><font color=\"#FF6702\">").replace(
                                                    "</u>", "</font></u>");
                                            if(item.length() > 0){
                                                textBlock = new TextView(activity);
                                                textParams = new LinearLayout.LayoutParams(
                                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                                textParams.setMarginStart(
                                                        getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                                                textBlock.setLayoutParams(textParams);
                                                textBlock.setText(Html.fromHtml(item));
                                                textBlock.setTextColor(
                                                        getResources().getColor(R.color.colorLightBlack));
                                                holder.word1ExplainLayout.addView(textBlock);
                                            }
                                            if(cnText.length() > 0){
                                                textBlock = new TextView(activity);
                                                textParams = new LinearLayout.LayoutParams(
                                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                                textParams.setMarginStart(
                                                        getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                                                textBlock.setLayoutParams(textParams);
                                                textBlock.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                                                textBlock.setText(Html.fromHtml(cnText));
                                                textBlock.setTextColor(
                                                        getResources().getColor(R.color.colorAndroidText));
                                                holder.word1ExplainLayout.addView(textBlock);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Divider between meanings, not after the last one.
                        if(j < (meanings.length - 1)){
                            View splitLine = new View(activity);
                            LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                            lineParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp8), 0,
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp8), 0);
                            splitLine.setLayoutParams(lineParams);
                            splitLine.setBackgroundColor(getResources().getColor(R.color.colorSplitGray));
                            holder.word1ExplainLayout.addView(splitLine);
                        }
                    }
                }
                // Memory-aid and word-form sections are added after the meanings as a heading plus
                // an HTML body, their text read through Sentence's static getters.
                if(!TextUtils.isEmpty(content.helpNote1)){
                    TextView titleBlock = new TextView(activity);
                    titleBlock.setLayoutParams(showParams);
                    titleBlock.setTextColor(getResources().getColor(R.color.colorLightBlack));
                    titleBlock.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    titleBlock.setText("【助记】");
                    holder.word1ExplainLayout.addView(titleBlock);
                    TextView textBlock = new TextView(activity);
                    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    textParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                    textBlock.setLayoutParams(textParams);
                    textBlock.setTextColor(getResources().getColor(R.color.colorLightBlack));
                    textBlock.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    textBlock.setText(Html.fromHtml(Sentence.getHelpNote1(content)));
                    holder.word1ExplainLayout.addView(textBlock);
                }
                if(!TextUtils.isEmpty(content.wordForm1)){
                    TextView titleBlock = new TextView(activity);
                    titleBlock.setLayoutParams(showParams);
                    titleBlock.setTextColor(getResources().getColor(R.color.colorLightBlack));
                    titleBlock.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    titleBlock.setText("【词形】");
                    holder.word1ExplainLayout.addView(titleBlock);
                    TextView textBlock = new TextView(activity);
                    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    textParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                    textBlock.setLayoutParams(textParams);
                    textBlock.setTextColor(getResources().getColor(R.color.colorLightBlack));
                    textBlock.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    textBlock.setText(Html.fromHtml(Sentence.getWordForm1(content)));
                    holder.word1ExplainLayout.addView(textBlock);
                }
                // The detail link carries the word id; WordPlayListener requests that word's
                // details.
                holder.word1Detail.setTag(Sentence.getWordId1(content));
                holder.word1Detail.setOnClickListener(textbookMain.getWordClickListener(textbookMain.this));
                // The word-2 and word-3 blocks follow the same layout as word 1, reading fields
                // through Sentence's static getters.
                if(content.word2.trim().length() > 0){
                    holder.word2Layout.setVisibility(android.view.View.VISIBLE);
                    holder.word2Text.setText(Sentence.getWord2(content));
                    holder.word2PhoneticView.setText(Sentence.getWord2Phonetic(content));
                    holder.word2PhoneticView.setTextColor(
                            getResources().getColor(R.color.colorAndroidText));
                    audioName = textbookMain.getAudioDir(textbookMain.this) + Sentence.getWord2Audio(content);
                    audioFile = new File(audioName);
                    if(audioFile.exists() && audioFile.isFile() && audioFile.length() > 0){
                        holder.word2AudioIcon.setTag(audioName);
                        holder.word2AudioIcon.setImageLevel(1);
                        holder.word2AudioIcon.setOnClickListener(textbookMain.getAudioClickListener(textbookMain.this));
                        holder.word2AudioIcon.setEnabled(true);
                    } else {
                        holder.word2AudioIcon.setImageLevel(0);
                        holder.word2AudioIcon.setEnabled(false);
                    }
                    if(Sentence.getWord2Meanings(content).trim().length() > 0){
                        holder.word2ExplainLayout.removeAllViews();
                        TextView titleBlock = new TextView(activity);
                        titleBlock.setLayoutParams(showParams);
                        titleBlock.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        titleBlock.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        titleBlock.setText("【释义】");
                        holder.word2ExplainLayout.addView(titleBlock);
                        String[] meanings = Sentence.getWord2Meanings(content).split("\\|");
                        String[] examples = Sentence.getWord2Examples(content).split("\\|");
                        for(int j = 0; j < meanings.length; j ++){
                            String explain = meanings[j];
                            if(explain.length() > 0){
                                TextView textBlock = new TextView(activity);
                                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                textParams.setMarginStart(
                                        getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                                textBlock.setLayoutParams(textParams);
                                textBlock.setText(Html.fromHtml(explain));
                                textBlock.setTextColor(
                                        getResources().getColor(R.color.colorLightBlack));
                                holder.word2ExplainLayout.addView(textBlock);
                                if(j < examples.length){
                                    String item = examples[j].trim();
                                    if((item.length() > 0) && !item.equals("\\")){
                                        // Replace <u>, </u> ==> <u><font color="#FF6702">, </font></u> to
                                        //  highlight key words.
                                        String[] sublist = item.split("\r\n");
                                        for(int k = 0; k < sublist.length; k ++){
                                            if(k > 2) break;
                                            if(sublist[k].length() > 0){
                                                String enText, cnText;
                                                int pos = sublist[k].indexOf("##");
                                                if(pos > 0){
                                                    enText = sublist[k].substring(0, pos);
                                                    pos += 2;
                                                    cnText = sublist[k].substring(pos);
                                                } else {
                                                    enText = sublist[k];
                                                    cnText = "";
                                                }
                                                item = enText.replace("<u>", "<u><font color=\"#FF6702\">").replace(
                                                        "</u>", "</font></u>");
                                                if(item.length() > 0){
                                                    textBlock = new TextView(activity);
                                                    textParams = new LinearLayout.LayoutParams(
                                                            ViewGroup.LayoutParams.WRAP_CONTENT,
                                                            ViewGroup.LayoutParams.WRAP_CONTENT);
                                                    textParams.setMarginStart(
                                                            getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                                                    textBlock.setLayoutParams(textParams);
                                                    textBlock.setText(Html.fromHtml(item));
                                                    textBlock.setTextColor(
                                                            getResources().getColor(R.color.colorLightBlack));
                                                    holder.word2ExplainLayout.addView(textBlock);
                                                }
                                                if(cnText.length() > 0){
                                                    textBlock = new TextView(activity);
                                                    textParams = new LinearLayout.LayoutParams(
                                                            ViewGroup.LayoutParams.WRAP_CONTENT,
                                                            ViewGroup.LayoutParams.WRAP_CONTENT);
                                                    textParams.setMarginStart(
                                                            getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                                                    textBlock.setLayoutParams(textParams);
                                                    textBlock.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                                                    textBlock.setText(Html.fromHtml(cnText));
                                                    textBlock.setTextColor(
                                                            getResources().getColor(R.color.colorAndroidText));
                                                    holder.word2ExplainLayout.addView(textBlock);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            if(j < (meanings.length - 1)){
                                View splitLine = new View(activity);
                                LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                                lineParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp8), 0,
                                        getResources().getDimensionPixelSize(R.dimen.App_size_dp8), 0);
                                splitLine.setLayoutParams(lineParams);
                                splitLine.setBackgroundColor(getResources().getColor(R.color.colorSplitGray));
                                holder.word2ExplainLayout.addView(splitLine);
                            }
                        }
                    }
                    if(!TextUtils.isEmpty(Sentence.getHelpNote2(content))){
                        TextView titleBlock = new TextView(activity);
                        titleBlock.setLayoutParams(showParams);
                        titleBlock.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        titleBlock.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        titleBlock.setText("【助记】");
                        holder.word2ExplainLayout.addView(titleBlock);
                        TextView textBlock = new TextView(activity);
                        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        textParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                        textBlock.setLayoutParams(textParams);
                        textBlock.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        textBlock.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        textBlock.setText(Html.fromHtml(Sentence.getHelpNote2(content)));
                        holder.word2ExplainLayout.addView(textBlock);
                    }
                    if(!TextUtils.isEmpty(Sentence.getWordForm2(content))){
                        TextView titleBlock = new TextView(activity);
                        titleBlock.setLayoutParams(showParams);
                        titleBlock.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        titleBlock.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        titleBlock.setText("【词形】");
                        holder.word2ExplainLayout.addView(titleBlock);
                        TextView textBlock = new TextView(activity);
                        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        textParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                        textBlock.setLayoutParams(textParams);
                        textBlock.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        textBlock.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        textBlock.setText(Html.fromHtml(Sentence.getWordForm2(content)));
                        holder.word2ExplainLayout.addView(textBlock);
                    }
                    holder.word2Detail.setTag(Sentence.getWordId2(content));
                    holder.word2Detail.setOnClickListener(textbookMain.getWordClickListener(textbookMain.this));
                    if(content.word3.trim().length() > 0){
                        holder.word3Layout.setVisibility(android.view.View.VISIBLE);
                        holder.word3Text.setText(Sentence.getWord3(content));
                        holder.word3PhoneticView.setText(Sentence.getWord3Phonetic(content));
                        holder.word3PhoneticView.setTextColor(
                                getResources().getColor(R.color.colorAndroidText));
                        audioName = textbookMain.getAudioDir(textbookMain.this) + Sentence.getWord3Audio(content);
                        audioFile = new File(audioName);
                        if(audioFile.exists() && audioFile.isFile() && audioFile.length() > 0){
                            holder.word3AudioIcon.setTag(audioName);
                            holder.word3AudioIcon.setImageLevel(1);
                            holder.word3AudioIcon.setOnClickListener(textbookMain.getAudioClickListener(textbookMain.this));
                            holder.word3AudioIcon.setEnabled(true);
                        } else {
                            holder.word3AudioIcon.setImageLevel(0);
                            holder.word3AudioIcon.setEnabled(false);
                        }
                        if(Sentence.getWord3Meanings(content).trim().length() > 0){
                            holder.word3ExplainLayout.removeAllViews();
                            TextView titleBlock = new TextView(activity);
                            titleBlock.setLayoutParams(showParams);
                            titleBlock.setTextColor(getResources().getColor(R.color.colorLightBlack));
                            titleBlock.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                            titleBlock.setText("【释义】");
                            holder.word3ExplainLayout.addView(titleBlock);
                            String[] meanings = Sentence.getWord3Meanings(content).split("\\|");
                            String[] examples = Sentence.getWord3Examples(content).split("\\|");
                            for(int j = 0; j < meanings.length; j ++){
                                String explain = meanings[j];
                                if(explain.length() > 0){
                                    TextView textBlock = new TextView(activity);
                                    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT);
                                    textParams.setMarginStart(
                                            getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                                    textBlock.setLayoutParams(textParams);
                                    textBlock.setText(Html.fromHtml(explain));
                                    textBlock.setTextColor(
                                            getResources().getColor(R.color.colorLightBlack));
                                    holder.word3ExplainLayout.addView(textBlock);
                                    if(j < examples.length){
                                        String item = examples[j].trim();
                                        if((item.length() > 0) && !item.equals("\\")){
                                            // Replace <u>, </u> ==> <u><font color="#FF6702">, </font></u> to
                                            //  highlight key words.
                                            String[] sublist = item.split("\r\n");
                                            for(int k = 0; k < sublist.length; k ++){
                                                if(k > 2) break;
                                                if(sublist[k].length() > 0){
                                                    String enText, cnText;
                                                    int pos = sublist[k].indexOf("##");
                                                    if(pos > 0){
                                                        enText = sublist[k].substring(0, pos);
                                                        pos += 2;
                                                        cnText = sublist[k].substring(pos);
                                                    } else {
                                                        enText = sublist[k];
                                                        cnText = "";
                                                    }
                                                    item = enText.replace("<u>",
                                                            "<u><font color=\"#FF6702\">").replace("</u>",
                                                            "</font></u>");
                                                    if(item.length() > 0){
                                                        textBlock = new TextView(activity);
                                                        textParams = new LinearLayout.LayoutParams(
                                                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                ViewGroup.LayoutParams.WRAP_CONTENT);
                                                        textParams.setMarginStart(
                                                                getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                                                        textBlock.setLayoutParams(textParams);
                                                        textBlock.setText(Html.fromHtml(item));
                                                        textBlock.setTextColor(
                                                                getResources().getColor(R.color.colorLightBlack));
                                                        holder.word3ExplainLayout.addView(textBlock);
                                                    }
                                                    if(cnText.length() > 0){
                                                        textBlock = new TextView(activity);
                                                        textParams = new LinearLayout.LayoutParams(
                                                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                ViewGroup.LayoutParams.WRAP_CONTENT);
                                                        textParams.setMarginStart(
                                                                getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                                                        textBlock.setLayoutParams(textParams);
                                                        textBlock.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                                                        textBlock.setText(Html.fromHtml(cnText));
                                                        textBlock.setTextColor(
                                                                getResources().getColor(R.color.colorAndroidText));
                                                        holder.word3ExplainLayout.addView(textBlock);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                if(j < (meanings.length - 1)){
                                    View splitLine = new View(activity);
                                    LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT,
                                            getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                                    lineParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                                            0, getResources().getDimensionPixelSize(R.dimen.App_size_dp8), 0);
                                    splitLine.setLayoutParams(lineParams);
                                    splitLine.setBackgroundColor(getResources().getColor(R.color.colorSplitGray));
                                    holder.word3ExplainLayout.addView(splitLine);
                                }
                            }
                        }
                        if(!TextUtils.isEmpty(Sentence.getHelpNote3(content))){
                            TextView titleBlock = new TextView(activity);
                            titleBlock.setLayoutParams(showParams);
                            titleBlock.setTextColor(getResources().getColor(R.color.colorLightBlack));
                            titleBlock.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                            titleBlock.setText("【助记】");
                            holder.word3ExplainLayout.addView(titleBlock);
                            TextView textBlock = new TextView(activity);
                            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            textParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                            textBlock.setLayoutParams(textParams);
                            textBlock.setTextColor(getResources().getColor(R.color.colorLightBlack));
                            textBlock.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                            textBlock.setText(Html.fromHtml(Sentence.getHelpNote3(content)));
                            holder.word3ExplainLayout.addView(textBlock);
                        }
                        if(!TextUtils.isEmpty(Sentence.getWordForm3(content))){
                            TextView titleBlock = new TextView(activity);
                            titleBlock.setLayoutParams(showParams);
                            titleBlock.setTextColor(getResources().getColor(R.color.colorLightBlack));
                            titleBlock.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                            titleBlock.setText("【词形】");
                            holder.word3ExplainLayout.addView(titleBlock);
                            TextView textBlock = new TextView(activity);
                            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            textParams.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                            textBlock.setLayoutParams(textParams);
                            textBlock.setTextColor(getResources().getColor(R.color.colorLightBlack));
                            textBlock.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                            textBlock.setText(Html.fromHtml(Sentence.getWordForm3(content)));
                            holder.word3ExplainLayout.addView(textBlock);
                        }
                        holder.word3Detail.setTag(Sentence.getWordId3(content));
                        holder.word3Detail.setOnClickListener(textbookMain.getWordClickListener(textbookMain.this));
                    } else {
                        holder.word3Layout.setVisibility(android.view.View.GONE);
                    }
                } else {
                    holder.word2Layout.setVisibility(android.view.View.GONE);
                    holder.word3Layout.setVisibility(android.view.View.GONE);
                }
                // Any shown key-word block counts as detail.
                hasDetail = true;
            } else {
                holder.word1Layout.setVisibility(android.view.View.GONE);
            }
            // An expandable row gets the arrow with its position as tag; ExpandListener flips
            // Sentence.expanded and redraws. A row without detail hides both the arrow and the
            // detail area.
            if(hasDetail){
                if(content.expanded){
                    holder.detailIcon.setImageResource(R.drawable.ic_arrow_single_left);
                    holder.detailLayout.setVisibility(android.view.View.VISIBLE);
                } else {
                    holder.detailIcon.setImageResource(R.drawable.ic_arrow_single_right);
                    holder.detailLayout.setVisibility(android.view.View.GONE);
                }
                holder.detailIcon.setVisibility(android.view.View.VISIBLE);
                holder.detailIcon.setTag(position);
                holder.detailIcon.setOnClickListener(expandListener);
            } else {
                holder.detailIcon.setVisibility(android.view.View.GONE);
                holder.detailLayout.setVisibility(android.view.View.GONE);
            }

            return view;
        }

        /**
         * Child views of one row, looked up once when the row is inflated and kept in its tag.
         */
        public class ViewHolder {
            public TextView englishView;
            public TextView chineseView;
            public LinearLayout patternLayout;
            public TextView patternView;
            public LinearLayout exampleLayout;
            public TextView exampleView;
            public LinearLayout analysisLayout;
            public TextView analysisView;
            public LinearLayout detailLayout;
            public LinearLayout word1Layout;
            public LinearLayout word2Layout;
            public LinearLayout word3Layout;
            public ImageView detailIcon;
            public TextView word1Text;
            public TextView word1PhoneticView;
            public ImageView word1AudioIcon;
            public LinearLayout word1ExplainLayout;
            public TextView word1Detail;
            public TextView word2Text;
            public TextView word2PhoneticView;
            public ImageView word2AudioIcon;
            public LinearLayout word2ExplainLayout;
            public TextView word2Detail;
            public TextView word3Text;
            public TextView word3PhoneticView;
            public ImageView word3AudioIcon;
            public LinearLayout word3ExplainLayout;
            public TextView word3Detail;
        }
    }

    /**
     * Flips the details of the row whose position getView stored in the arrow's tag, then redraws
     * the list.
     */
    public class ExpandListener implements ImageView.OnClickListener {

        @Override
        public void onClick(android.view.View v) {
            int pos = (int) v.getTag();
            activity.textbookChapters.get(pos).expanded = ! activity.textbookChapters.get(pos).expanded;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends request 89 with the word id from the tapped view's tag; onDataReceived opens the word
     * dialog when the response arrives.
     */
    public class WordPlayListener implements Button.OnClickListener {
        @Override
        public void onClick(android.view.View v) {
            // Get word info.
            int wordId = (int) v.getTag();
            // Load word details.
            HashMap<String, String> params = new HashMap<>();
            params.put("wordid", String.valueOf(wordId));
            new JsonRequestTask("https://api.example/v3/bookdata/textword", 89, params, activity).executeOnExecutor(cachedThreadPool);
        }
    }

    /**
     * The seek bar acts on the current segment. Dragging pauses playback, and releasing seeks to
     * segmentStartMs plus the bar position and plays the rest, even if it was paused before. E.g.
     * a segment at 1500 ms of length 2750, released at 1000, seeks to 2500 and plays 1750 ms.
     */
    public class AudioSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Same m:ss.mmm format as setupSegment. It also runs for progress set by the timers,
            // not only for user drags.
            int recLen = progress / 1000;
            int min = recLen / 60;
            recLen -= (min * 60);
            int mSec = progress % 1000;
            String str = String.format(Locale.CHINESE, "%d:%02d.%03d", min, recLen, mSec);
            progressText.setText(str);
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            stopPlayback();
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int progress = seekBar.getProgress();
            player.seekTo(segmentStartMs + progress);
            startPlayback(segmentDuration - progress);
        }
    }

    /**
     * Play/pause button with three roles. While recording it stops the recorder early, and
     * RecordTimer later finds recorder null. While playing it pauses and, for a recording's
     * playback, does its side of the recordPending handshake. While paused it resumes the current
     * segment, or starts the first sentence when nothing has played yet.
     */
    public class PlayButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (playState == 1) {
                if (recorder != null) {
                    try {
                        recorder.stop();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    recorder = null;
                }
            } else {
                boolean playing = player.isPlaying();
                int offset = 0;
                if (playing) {
                    stopPlayback();
                    if (playState == 3) {
                        // recordPending marks that the recording's playback has ended. If the
                        // score has already arrived the panel is restored now; otherwise
                        // ScoreCallback does it.
                        recordPending = true;
                        if (resultReady) {
                            recordIcon.setImageLevel(1);
                            String filePath = audioBaseDir + MainApp.lessonState.userId + "_" + currentSentenceId + ".wav";
                            File testFile = new File(filePath);
                            if (testFile.exists() && testFile.isFile() && testFile.length() > 0L) {
                                playRecordIcon.setImageLevel(1);
                            } else {
                                playRecordIcon.setImageLevel(0);
                            }
                            playState = 0;
                        }
                    }
                } else {
                    // Nothing played yet: start from the first sentence.
                    if (segmentStartMs == 0 && segmentDuration == 0) {
                        if (sentenceList.getCount() > 0) {
                            // Scrolls the first row to 30% of the screen height from the top
                            // before playing it.
                            sentenceList.setSelectionFromTop(0, (int) (MainApp.screenHeight * 0.3));
                            stopPlayback();
                            playSentence(0);
                            adapter.notifyDataSetInvalidated();
                        }
                        return;
                    }
                    // Resuming a sentence restores its playing indicator; resuming word audio or a
                    // recording shows its icon as playing (level 0).
                    if (fromSentence && currentListIndex >= 0) {
                        Sentence s = activity.textbookChapters.get(currentListIndex);
                        if (s != null) {
                            s.playing = true;
                        }
                        adapter.notifyDataSetInvalidated();
                    } else {
                        if (activePlayIcon != null) {
                            activePlayIcon.setImageLevel(0);
                        }
                    }
                    // At the segment's end, playback restarts from 0; otherwise it resumes at the
                    // bar position. E.g. length 2750 with the bar at 1000 seeks to
                    // segmentStartMs+1000 and plays 1750 ms.
                    int progress = audioSeekBar.getProgress();
                    if (progress == segmentDuration) {
                        progressText.setText("0:00.000");
                        audioSeekBar.setProgress(0);
                    } else {
                        offset = progress;
                    }
                    player.seekTo(segmentStartMs + offset);
                    startPlayback(segmentDuration - offset);
                }
            }
        }
    }

    /**
     * Plays the user's recording of the panel sentence. playState is set to 3 before the checks
     * and reset to 0 when the file is missing or cannot be prepared, so actions that need
     * playState 0 wait while it plays. The path goes into the icon's tag so stopPlayback can
     * enable the icon again afterwards.
     */
    public class RecordPermissionListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (playState != 0) {
                return;
            }
            if (player == null) {
                return;
            }
            playState = 3;
            String filePath = audioBaseDir + MainApp.lessonState.userId + "_" + currentSentenceId + ".wav";
            playRecordIcon.setTag(filePath);
            if (!new File(filePath).exists()) {
                playState = 0;
                return;
            }
            stopPlayback();
            player.reset();
            try {
                currentAudioPath = filePath;
                player.setDataSource(filePath);
                player.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                currentAudioPath = null;
                playState = 0;
                return;
            }
            fromSentence = false;
            // The whole recording is the segment, since both start and end are 0.
            long duration = setupSegment(0.0, 0.0);
            startPlayback(duration);
            playRecordIcon.setImageLevel(0);
            activePlayIcon = playRecordIcon;
        }
    }

    /**
     * Record button. A tap while recording stops the recorder and then returns, since playState is
     * still 1. When idle, it asks for the microphone permission with request code 9 and records in
     * the callback.
     */
    public class RecordClickListener implements View.OnClickListener {
        public final textbookMain owner = textbookMain.this;

        @Override
        public void onClick(View v) {
            if (playState == 1) {
                if (recorder != null) {
                    try {
                        recorder.stop();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    recorder = null;
                }
            }
            if (playState != 0) {
                return;
            }
            activity.requestAppPermissions(9, new PermissionResultListener(), "android.permission.RECORD_AUDIO");
        }

        /**
         * Runs after the permission request. It needs grant result 0
         * (PackageManager.PERMISSION_GRANTED) and a sentence placed in the panel by showSentence.
         * The recorder is the AudioRecorder singleton, and its output path is userId_sentenceId
         * with no extension. AudioConvertCallback receives this listener, the path and the name.
         */
        public class PermissionResultListener implements BaseActivity.PermissionResultCallback {
            @Override
            public void onPermissionResult(int requestCode, @NonNull int[] grantResults) {
                if (requestCode == 9) {
                    if (grantResults.length > 0 && grantResults[0] == 0) {
                        if (currentSentenceId < 0) {
                            Toast.makeText(activity, "请点击选择跟读的句子。", Toast.LENGTH_SHORT).show();
                        } else if (recordSeconds >= 1) {
                            playState = 1;
                            String fileName = MainApp.lessonState.userId + "_" + currentSentenceId;
                            String filePath = audioBaseDir + fileName;
                            if (recorder == null) {
                                recorder = AudioRecorder.SingletonHolder.INSTANCE;
                            }
                            recorder.setup(filePath, new AudioConvertCallback(RecordClickListener.this, filePath, fileName));
                            // Playback is stopped and both icons turned off before the bar is set
                            // up for the recording length.
                            stopPlayback();
                            recordIcon.setImageLevel(0);
                            playRecordIcon.setImageLevel(0);
                            startText.setText("0:00.000");
                            progressText.setText("0:00.000");
                            audioSeekBar.setProgress(0);
                            // The end label shows the full recording time, e.g. 45 s gives
                            // "0:45.000".
                            int seconds = recordSeconds;
                            int min = seconds / 60;
                            String str = String.format(Locale.CHINESE, "%d:%02d.%03d", min, seconds - min * 60, 0);
                            endText.setText(str);
                            audioSeekBar.setMax(recordSeconds * 1000);
                            audioSeekBar.setProgress(0);
                            playButton.setImageResource(R.drawable.ic_pause);
                            if (playTimer != null) {
                                playTimer.cancel();
                                playTimer = null;
                            }
                            if (recordTimer != null) {
                                recordTimer.cancel();
                                recordTimer = null;
                            }
                            // Ticks every 27 ms over recordSeconds*1000 ms; the timer is started
                            // before the recorder.
                            recordTimer = new RecordTimer(recordSeconds * 1000, 27L);
                            recordTimer.start();
                            recorder.start2(null);
                        }
                    } else {
                        Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Moves to the next section. It stops playback, empties the shown list in place, then copies
     * rows from gameIndex+size onward while they share the first copied row's section id. E.g.
     * section ids [1,1,1,2,2,3] with gameIndex 0 and three rows shown copy rows 3 and 4 and set
     * gameIndex to 3; next stays visible since 3+2 < 6.
     */
    public class NextSectionListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (activity.gameIndex >= activity.textbookList.size()) {
                return;
            }
            stopPlayback();
            // size is read before clear because it is the step from the shown section to the next
            // one.
            int size = activity.textbookChapters.size();
            activity.textbookChapters.clear();
            activity.textbookChapters.trimToSize();
            int index = activity.gameIndex + size;
            String title = "";
            int sectionId = -1;
            for (; index < activity.textbookList.size(); index++) {
                Sentence s = activity.textbookList.get(index);
                // Rows entering the view take the current display settings, which drops earlier
                // expand toggles.
                s.expanded = showTextDetail;
                s.displayMode = showTextMode;
                if (sectionId == -1) {
                    sectionId = s.sectionId;
                    title = s.sectionTitle;
                }
                if (s.sectionId != sectionId) {
                    break;
                }
                activity.textbookChapters.add(s);
            }
            activity.gameIndex += size;
            sectionTitle.setText(title);
            if (activity.gameIndex <= 0) {
                preSectionButton.setVisibility(View.INVISIBLE);
            } else {
                preSectionButton.setVisibility(View.VISIBLE);
            }
            if (activity.gameIndex + activity.textbookChapters.size() >= activity.textbookList.size()) {
                nextSectionButton.setVisibility(View.INVISIBLE);
            } else {
                nextSectionButton.setVisibility(View.VISIBLE);
            }
            // References into the shown list are reset because they index the old list.
            currentListIndex = -1;
            currentSentenceId = -1;
            activePlayIcon = null;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Moves to the previous section. It walks back from gameIndex-1, inserting each row at the
     * front while the section id matches the first row visited. E.g. ids [1,1,1,2,2,3] with
     * gameIndex 3 visit rows 2, 1 and 0, then stop at -1, giving gameIndex 0.
     */
    public class PreviousSectionListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (activity.gameIndex <= 0) {
                return;
            }
            stopPlayback();
            activity.textbookChapters.clear();
            activity.textbookChapters.trimToSize();
            int index = activity.gameIndex - 1;
            String title = "";
            int sectionId = -1;
            for (; index >= 0; index--) {
                Sentence s = activity.textbookList.get(index);
                s.expanded = showTextDetail;
                s.displayMode = showTextMode;
                if (sectionId == -1) {
                    sectionId = s.sectionId;
                    title = s.sectionTitle;
                }
                if (s.sectionId != sectionId) {
                    break;
                }
                activity.textbookChapters.add(0, s);
            }
            // The loop ends one before the section's first row, on a row of another section or at
            // -1, so adding one gives that first row.
            index++;
            activity.gameIndex = index;
            sectionTitle.setText(title);
            if (activity.gameIndex <= 0) {
                preSectionButton.setVisibility(View.INVISIBLE);
            } else {
                preSectionButton.setVisibility(View.VISIBLE);
            }
            if (activity.gameIndex + activity.textbookChapters.size() >= activity.textbookList.size()) {
                nextSectionButton.setVisibility(View.INVISIBLE);
            } else {
                nextSectionButton.setVisibility(View.VISIBLE);
            }
            currentListIndex = -1;
            currentSentenceId = -1;
            activePlayIcon = null;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Tapping a row plays it when idle. In read-along mode the sentence also goes into the panel,
     * which sets currentSentenceId and the recording length; playSentence runs first so
     * showSentence reads this sentence's file duration.
     */
    public class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (playState != 0) {
                return;
            }
            stopPlayback();
            if (position < activity.textbookChapters.size() && position >= 0) {
                Sentence s = activity.textbookChapters.get(position);
                if (s == null) {
                    return;
                }
                playSentence(position);
                adapter.notifyDataSetInvalidated();
                if ((Boolean) pronunButton.getTag()) {
                    showSentence(textbookMain.this, s);
                }
            }
        }
    }

    /**
     * Follows playback of one segment. Ticks every 17 ms update the bar from the player's
     * position. At the end it either stops or, with continuous reading, moves on to the next
     * sentence, without a new seek when the file is shared.
     */
    public class PlayTimer extends CountDownTimer {
        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public PlayTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        /**
         * Returns early when the activity is finishing, the player was released or this timer was
         * cleared. Position is measured from segmentStartMs, e.g. player at 14250 with start 12000
         * shows "0:02.250".
         */
        @Override
        public void onTick(long millisUntilFinished) {
            if(activity.isFinishing()) return;
            if(player == null) return;
            if(playTimer == null) return;
            int recLen = player.getCurrentPosition() - segmentStartMs;
            int s = recLen / 1000;
            int m = s / 60;
            s -= (m * 60);
            int h = recLen % 1000;
            String text = String.format(Locale.CHINESE, "%d:%02d.%03d", m, s, h);
            progressText.setText(text);
            audioSeekBar.setProgress(recLen);
        }
        @Override
        public void onFinish() {
            if(activity.isFinishing()) return;
            if(player == null) return;
            if(playTimer == null) return;
            boolean pronunMode = (Boolean) pronunButton.getTag();
            if(pronunMode || !fromSentence || !readTextContinue || playState != 0
                    || currentListIndex + 1 >= activity.textbookChapters.size()){
                stopPlayback();
                progressText.setText(endText.getText());
                audioSeekBar.setProgress(segmentDuration);
            }
            // In read-along mode, the end of a recording's playback (playState 3) does this side
            // of the recordPending handshake with ScoreCallback.
            if(pronunMode){
                if(playState == 3){
                    recordPending = true;
                    if(resultReady){
                        recordIcon.setImageLevel(1);
                        // Check if previous record exists.
                        String filePath = audioBaseDir + MainApp.lessonState.userId
                                + "_" + currentSentenceId + ".wav";
                        File testFile = new File(filePath);
                        if(testFile.exists() && testFile.isFile() && testFile.length() > 0){
                            playRecordIcon.setImageLevel(1);
                        } else {
                            playRecordIcon.setImageLevel(0);
                        }
                        playState = 0;
                    }
                }
            } else if(fromSentence && readTextContinue && playState == 0
                    && currentListIndex + 1 < activity.textbookChapters.size()){
                // Play next sentence.
                if(playTimer != null){
                    playTimer.cancel();
                    playTimer = null;
                }
                // The finished sentence's indicator is cleared before the next row is scrolled to
                // 30% of the screen height and selected.
                if(currentListIndex >= 0 && currentListIndex < activity.textbookChapters.size()){
                    Sentence current = activity.textbookChapters.get(currentListIndex);
                    if(current != null && current.playing){
                        current.playing = false;
                        adapter.notifyDataSetChanged();
                    }
                }
                sentenceList.setSelectionFromTop(currentListIndex + 1, (int) (MainApp.screenHeight * 0.3));
                int next = currentListIndex + 1;
                if(next >= 0){
                    if(next >= activity.textbookChapters.size()){
                        adapter.notifyDataSetInvalidated();
                    } else {
                        adapter.selected = next;
                        Sentence sentence = activity.textbookChapters.get(next);
                        if(sentence != null){
                            String path = getAudioPath(sentence);
                            if(StringUtils.fileExists(path)){
                                activePlayIcon = null;
                                currentListIndex = next;
                                sentence.playing = true;
                                fromSentence = true;
                                // The player keeps running from its current position with no seek,
                                // so the audio between the two sentences is not skipped.
                                if(path.equals(currentAudioPath)){
                                    // Same audio file: keep playing up to the next sentence's start.
                                    int after = next + 1;
                                    int endMs;
                                    if(after < activity.textbookChapters.size()){
                                        Sentence following = activity.textbookChapters.get(after);
                                        // getAudioPath on the following sentence also sets its
                                        // playStart, which marks where this segment ends when both
                                        // share the file.
                                        if(getAudioPath(following).equals(currentAudioPath)){
                                            endMs = (int) (following.playStart * 1000.0);
                                        } else {
                                            endMs = 0;
                                        }
                                    } else {
                                        endMs = 0;
                                    }
                                    // Fallback when the following sentence is missing or uses
                                    // another file: this sentence's playEnd if above 0.001 s,
                                    // otherwise the file end.
                                    if(endMs <= 0){
                                        double playEnd = sentence.playEnd;
                                        if(playEnd > 0.001){
                                            endMs = (int) (playEnd * 1000.0);
                                        } else {
                                            endMs = player.getDuration();
                                        }
                                    }
                                    // The segment starts at the player's current position, e.g.
                                    // position 12340 ms with the following sentence at 15.0 s
                                    // gives segmentStartMs 12340 and length 2660.
                                    segmentDuration = endMs - (segmentStartMs = player.getCurrentPosition());
                                    startText.setText("0:00.000");
                                    progressText.setText("0:00.000");
                                    int duration = segmentDuration;
                                    int sec = duration / 1000;
                                    int min = sec / 60;
                                    int mSec = duration % 1000;
                                    String str = String.format(Locale.CHINESE, "%d:%02d.%03d", min, sec - min * 60, mSec);
                                    endText.setText(str);
                                    audioSeekBar.setMax(segmentDuration);
                                    audioSeekBar.setProgress(0);
                                    long remaining = segmentDuration;
                                    // Speed setup and timer creation repeat startPlayback without
                                    // calling player.start, since the player has not been paused
                                    // on this path.
                                    if(!skipSpeedAdjust && Build.VERSION.SDK_INT >= 23
                                            && Math.abs(player.getPlaybackParams().getSpeed() - textSpeed / 10.0F) > 0.01){
                                        player.setPlaybackParams(player.getPlaybackParams().setSpeed(textSpeed / 10.0F));
                                    }
                                    if(playTimer != null){
                                        playTimer.cancel();
                                        playTimer = null;
                                    }
                                    if(recordTimer != null){
                                        recordTimer.cancel();
                                        recordTimer = null;
                                    }
                                    // Same speed scaling as startPlayback, e.g. 2660 ms at
                                    // textSpeed 10 stays 2660 ms.
                                    playTimer = new PlayTimer(remaining * 10L / textSpeed, 17L);
                                    playTimer.start();
                                } else {
                                    // Different file: pause, show the bar at its end, then prepare
                                    // the new file and play from its playStart. A failed prepare
                                    // clears currentAudioPath and the row's playing flag.
                                    if(player != null && player.isPlaying()){
                                        player.pause();
                                    }
                                    playButton.setImageResource(R.drawable.ic_bottom_play);
                                    progressText.setText(endText.getText());
                                    audioSeekBar.setProgress(segmentDuration);
                                    player.reset();
                                    try {
                                        currentAudioPath = path;
                                        player.setDataSource(path);
                                        player.prepare();
                                        player.seekTo((int) (sentence.playStart * 1000.0));
                                        startPlayback(setupSegment(sentence.playStart, sentence.playEnd));
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        currentAudioPath = null;
                                        sentence.playing = false;
                                    }
                                }
                            }
                        }
                    }
                }
                // A full invalidate redraws rows with the new selection and indicators.
                adapter.notifyDataSetInvalidated();
            }
        }
    }

    /**
     * Read-along toggle, with the mode kept as the button's Boolean tag. Entering turns off
     * continuous reading, collapses the shown rows' details and loads the current sentence into
     * the panel. Leaving is refused while recording or playing a recording (playState above 0),
     * and reloads settings to restore continuous reading and the detail default.
     */
    public class PronunToggleListener implements Button.OnClickListener {
        @Override
        public void onClick(android.view.View v) {
            boolean newState = !(boolean) v.getTag();
            if(newState){
                pronunButton.setTag(true);
                recordLayout.setVisibility(android.view.View.VISIBLE);
                pronunButton.setCompoundDrawablesWithIntrinsicBounds(null,
                        getResources().getDrawable(R.drawable.ic_bottom_record_recover), null, null);
                pronunButton.setText("关闭");
                readTextContinue = false;
                showTextDetail = false;
                for(Sentence s: activity.textbookChapters) s.expanded = false;
                if(currentListIndex >= 0 && currentListIndex < activity.textbookChapters.size()){
                    Sentence current = activity.textbookChapters.get(currentListIndex);
                    showSentence(textbookMain.this, current);
                }
                adapter.notifyDataSetChanged();
            } else {
                if(playState > 0){
                    Toast.makeText(activity, "请完成本次语音测评后再退出跟读。", Toast.LENGTH_SHORT).show();
                } else {
                    pronunButton.setTag(false);
                    loadSettings();
                    recordLayout.setVisibility(android.view.View.GONE);
                    pronunButton.setCompoundDrawablesWithIntrinsicBounds(null,
                            getResources().getDrawable(R.drawable.ic_bottom_record), null, null);
                    pronunButton.setText("跟读");
                }
            }
        }
    }
}
