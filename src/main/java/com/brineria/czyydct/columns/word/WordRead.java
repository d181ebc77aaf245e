/*
 * Runs one pronunciation page for the word at the current unit's StudyingIndex: it shows the word,
 * meaning and phonetic, plays the word and sentence audio, records the learner, and shows a score.
 * onViewCreated binds the views, builds the file paths, wires the listeners and can start playback
 * at once. The recordState field is shared by all listeners and lets one action run at a time: 0
 * is idle, 1 is recording and 3 is playback, and playback completion sets it back to 0.
 * ScoreListener takes evaluation results, keeps the best read score and calls refreshStats, which
 * recomputes the unit totals and the star icons. Navigation changes StudyingIndex and navigates,
 * so each word gets a fresh view.
 */
package com.brineria.czyydct.columns.word;

import app.common.core.model.WordItem2;
import app.ui.core.listeners.word.RecordConvertTask;
import app.common.core.ui.word.WordMenu;
import app.shared.core.text.AppUtils;

import app.autoswitch.listener.ApiRequest;
import app.autoswitch.listener.AudioRecorder;
import app.autoswitch.listener.BaseColumnFragment;
import app.autoswitch.listener.ScoreEvaluator;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brineria.czyydct.R;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.userdata.BookInfo;
import com.brineria.czyydct.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

public class WordRead extends BaseColumnFragment {
    /**
     * Created in onViewCreated and released and nulled in releaseMedia, so every callback that
     * uses it checks for null first.
     */
    public MediaPlayer mediaPlayer;

    /**
     * Read once when the fragment is constructed, so this instance stays bound to the unit that
     * was current then; wordList is that unit's own list object, not a copy.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    public final ArrayList<WordItem2> wordList = unitInfo.m_wordlist;
    /**
     * Set once in onViewCreated from StudyingIndex; every listener and refreshStats read this
     * word.
     */
    public WordItem2 currentWord;

    public TextView wordText;

    public ImageView wordAudioIcon;
    public ImageView sentenceAudioIcon;
    public Button prevButton;
    public Button nextButton;

    public LinearLayout shieldLayout;
    public LinearLayout scoreLayout;

    public TextView recordText;
    public ImageView playRecordIcon;
    public ImageView recordIcon;
    public AudioRecorder recorder;

    /**
     * 0 idle, 1 recording (set before the permission request), 3 playing; the record and play
     * click handlers both return unless it is 0.
     */
    public int recordState;
    public int recordSeconds;   // 根据单词长度计算的录音总秒数

    public TextView scoreText;
    public TextView commentText;
    public ImageView shieldIcon1;
    public ImageView shieldIcon2;
    public ImageView shieldIcon3;
    public ImageView shieldIcon4;
    public ImageView shieldIcon5;
    public ImageView starIcon1;
    public ImageView starIcon2;
    public ImageView starIcon3;
    public LinearLayout historyScoreLayout;
    public TextView historyScoreText;

    public RecordCountdownTimer countDownTimer;
    /**
     * Becomes true when a score result arrives; after that the completion listener puts back the
     * "tap to record" hint.
     */
    public boolean scored;
    /**
     * Set when playback completes or fails to prepare; if it is already true when a score arrives,
     * ScoreListener resets the record icon and hint at once.
     */
    public boolean autoFinish;

    /**
     * Marks the fragment released, then stops the player only while it plays (stop on an idle
     * player is illegal), releases it and nulls each resource so late callbacks return early;
     * cancelling the timer keeps onFinish from touching the recorder. The null checks make
     * repeated calls harmless.
     */
    @Override
    public void releaseMedia() {
        released = true;
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }


    /**
     * Id of the view whose audio was last started; the completion and error paths use it to choose
     * which icon to restore.
     */
    public int lastClickedId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageName = "WordRead";
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_wordread, container, false);
    }

    /**
     * Returns at once for negative unit ids, so the word book (-100) never has its totals or stars
     * touched here. Scores are stored times ten, and -1 means an item was not assessed.
     */
    public void refreshStats() {
        if (unitInfo._id < 0) return;
        int readSum = 0;
        int writeSum = 0;
        int useSum = 0;
        int wordCleared = 0;
        int wordIncorrect = 0;
        int correctCount = 0;
        for (int t = 0; t < unitInfo.m_wordlist.size(); t++) {
            WordItem2 word = unitInfo.m_wordlist.get(t);
            // A word counts as cleared when read and write both exceed 2 and each use score is -1
            // or above 2.
            if ((word.readScore > 2) && (word.writeScore > 2)
                    && (((word.useScore1 == -1) || word.useScore1 > 2)) &&
                    ((word.useScore2 == -1) || (word.useScore2 > 2))) {
                wordCleared++;
            }
            // Only positive scores are summed, so the -1 markers never lower the totals.
            if (word.readScore > 0) {
                readSum += word.readScore;
            }
            if (word.writeScore > 0) {
                writeSum += word.writeScore;
            }
            if (word.useScore1 > 0) {
                useSum += word.useScore1;
            }
            if (word.useScore2 > 0) {
                useSum += word.useScore2;
            }
            // Each assessment with more than 2 stars counts on its own, so one word can add up to
            // 4.
            if (word.readStars > 2) {
                correctCount++;
            }
            if (word.writeStars > 2) {
                correctCount++;
            }
            if (word.useStars1 > 2) {
                correctCount++;
            }
            if (word.useStars2 > 2) {
                correctCount++;
            }
            // 所做的任何评测，其中一项未达满分就要记入错词
            if (word.readScore >= 0) {
                // This counts failed assessments, not distinct words: a word with 2 read stars and
                // 1 write star adds 2.
                if (word.readStars < 3) {
                    wordIncorrect++;
                }
            }
            if (word.writeScore >= 0) {
                if (word.writeStars < 3) {
                    wordIncorrect++;
                }
            }
            if (word.useScore1 >= 0) {
                if (word.useStars1 < 3) {
                    wordIncorrect++;
                }
            }
            if (word.useScore2 >= 0) {
                if (word.useStars2 < 3) {
                    wordIncorrect++;
                }
            }
        }
        unitInfo.donecount = wordCleared;
        // Mean per word divided by ten and truncated: readSum 850 over wordcount 10 gives 85.0 /
        // 10 = 8.5, stored as 8.
        unitInfo.readscore = (unitInfo.wordcount > 0) ? (int) ((double) readSum / unitInfo.wordcount / 10) : 0;
        unitInfo.writescore = (unitInfo.wordcount > 0) ? (int) ((double) writeSum / unitInfo.wordcount / 10) : 0;
        // Takes two questions per word off the question count and uses the rest as the sentence
        // count, e.g. 26 - 10 * 2 = 6.
        int sentenceCount = unitInfo.m_questionCount - unitInfo.wordcount * 2;
        unitInfo.usescore = (sentenceCount > 0) ? (int) ((double) useSum / sentenceCount / 10) : 0;
        unitInfo.wordwrongcount = wordIncorrect;
        // One decimal place: correctCount 13 of m_questionCount 26 gives "50.0%".
        unitInfo.wordrightrate = new DecimalFormat("0.0").format((double) correctCount * 100 / unitInfo.m_questionCount) + "%";

        // The three stars show only the current word, not the unit.
        if (currentWord.readStars >= 3) {
            starIcon1.setImageResource(R.drawable.ic_star_on);
        } else {
            starIcon1.setImageResource(R.drawable.ic_star_off);
        }
        if (currentWord.writeStars >= 3) {
            starIcon2.setImageResource(R.drawable.ic_star_on);
        } else {
            starIcon2.setImageResource(R.drawable.ic_star_off);
        }
        // With no sentence items (both -1), the third star needs read and write at 3 or more;
        // otherwise only the use items that were assessed (>= 0) are checked, e.g. useStars1 -1
        // and useStars2 4 light it.
        boolean finished = true;
        if ((currentWord.useStars1 == -1) && (currentWord.useStars2 == -1)) {
            if ((currentWord.readStars < 3) || (currentWord.writeStars < 3)) finished = false;
        } else {
            if ((currentWord.useStars1 >= 0) && (currentWord.useStars1 < 3)) finished = false;
            else if ((currentWord.useStars2 >= 0) && (currentWord.useStars2 < 3)) finished = false;
        }
        if (finished) {
            starIcon3.setImageResource(R.drawable.ic_star_on);
        } else {
            starIcon3.setImageResource(R.drawable.ic_star_off);
        }
    }

    /**
     * Tag returned by the latest requestWordBook call; replies carrying any other tag are dropped,
     * so only the newest request shows a toast.
     */
    public String pendingRequestTag;

    @Override
    public void onWordBookResult(int type, String tag, JSONArray jsonArray, String action, byte[] image) {
        // 72 is the request code the add-word button sends.
        switch (type) {
            case 72: {
                if (!tag.equals(pendingRequestTag)) return;
                String hint = "添加";
                // Unit id -100 is the word book, so the message speaks of removing rather than
                // adding.
                if (unitInfo._id == -100) hint = "移出";
                String currentWordStr = currentWord.word;
                if (action.equals("OK")) {
                    // A successful change sets the book's autoPlay flag; a failure only shows the
                    // toast.
                    MainApp.currentBook.autoPlay = true;
                    hint = hint + "单词“" + currentWordStr + "”成功。";
                } else {
                    hint = "未能正确" + hint + "单词“" + currentWordStr + "，请稍后再试。";
                }
                Toast.makeText(mainActivity, hint, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mainActivity.updateHeader(MainApp.currentBook.selectBookHint, MainApp.currentBook.noBookMessage);

        // An index at or past the end goes back to the first word before it is used to pick
        // currentWord.
        if (unitInfo.StudyingIndex >= wordList.size()) unitInfo.StudyingIndex = 0;

        // A new player for each view creation; releaseMedia frees it.
        mediaPlayer = new MediaPlayer();

        TextView titleText = (TextView) rootView.findViewById(R.id.tvTitle);
        wordText = (TextView) rootView.findViewById(R.id.tvWorden);
        TextView meaningText = (TextView) rootView.findViewById(R.id.tvWordcn);
        TextView phoneticText = (TextView) rootView.findViewById(R.id.tvPhonetic);

        wordAudioIcon = (ImageView) rootView.findViewById(R.id.ivAudio0);
        sentenceAudioIcon = (ImageView) rootView.findViewById(R.id.ivAudio1);
        prevButton = (Button) rootView.findViewById(R.id.btPre);
        nextButton = (Button) rootView.findViewById(R.id.btNxt);

        shieldLayout = (LinearLayout) rootView.findViewById(R.id.llShield);
        scoreLayout = (LinearLayout) rootView.findViewById(R.id.llScore);

        final RelativeLayout playRecordLayout = rootView.findViewById(R.id.rlPlayRecord);
        final RelativeLayout recordLayout = rootView.findViewById(R.id.rlRecord);
        TextView playRecordText = (TextView) rootView.findViewById(R.id.tvPlayrecordText);
        recordText = (TextView) rootView.findViewById(R.id.tvRecordText);
        playRecordIcon = (ImageView) rootView.findViewById(R.id.ivPlayrecord);
        recordIcon = (ImageView) rootView.findViewById(R.id.ivRecord);

        scoreText = (TextView) rootView.findViewById(R.id.tvScore);
        commentText = (TextView) rootView.findViewById(R.id.tvComment);
        shieldIcon1 = (ImageView) rootView.findViewById(R.id.ivShield1);
        shieldIcon2 = (ImageView) rootView.findViewById(R.id.ivShield2);
        shieldIcon3 = (ImageView) rootView.findViewById(R.id.ivShield3);
        shieldIcon4 = (ImageView) rootView.findViewById(R.id.ivShield4);
        shieldIcon5 = (ImageView) rootView.findViewById(R.id.ivShield5);

        historyScoreLayout = (LinearLayout) rootView.findViewById(R.id.llHisScore);
        historyScoreText = (TextView) rootView.findViewById(R.id.tvHisScore);

        TextView wordInPageIcon = (TextView) rootView.findViewById(R.id.tvWordfrom);

        LinearLayout wordInfoIcon = (LinearLayout) rootView.findViewById(R.id.llStar);
        starIcon1 = (ImageView) rootView.findViewById(R.id.ivStar1);
        starIcon2 = (ImageView) rootView.findViewById(R.id.ivStar2);
        starIcon3 = (ImageView) rootView.findViewById(R.id.ivStar3);

        currentWord = wordList.get(unitInfo.StudyingIndex);

        // Replaces the generic header set just above with the unit name and the word.
        mainActivity.updateHeader(unitInfo.unitname, currentWord.word);

        AudioPlayClickListener audioPlayListener = new AudioPlayClickListener();
        MenuClickListener menuListener = new MenuClickListener();
        NavClickListener navListener = new NavClickListener();

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.hideOverlay();
                mainActivity.navController.navigate(R.id.id_wordmain, null, null);
            }
        });

        View menuIcon = rootView.findViewById(R.id.ivMenu);
        menuIcon.setOnClickListener(menuListener);

        // The title uses unitInfo.wordcount, not wordList.size(): StudyingIndex 4 and wordcount 20
        // show 5/20.
        int wordCount = unitInfo.wordcount;
        // 顶部标题上显示正在学习的单词序号（从1开始）
        String baseTitle = "读音（第%d/%d个）";
        if (unitInfo._id == -100) baseTitle = "单词本-" + baseTitle;
        String titleStr = String.format(Locale.CHINESE,
                baseTitle, unitInfo.StudyingIndex + 1, wordCount);
        titleText.setText(titleStr);

        // The first word has no previous one, so the button is hidden but still takes its space.
        if (unitInfo.StudyingIndex == 0) {
            prevButton.setVisibility(View.INVISIBLE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
        }
        // The label decides where the next button goes: NavClickListener switches on this exact
        // text, so changing a string here means changing it there too. Only when scoreLimit is 1
        // does the page step through words, and then the last word gets the end label.
        String hintStr = "继续";
        if (MainApp.settings.scoreLimit == 1) {
            if (unitInfo.StudyingIndex == wordCount - 1) {
                hintStr = "结束";
            } else {
                hintStr = "下一个";
            }
        }
        nextButton.setText(hintStr);

        prevButton.setOnClickListener(navListener);
        nextButton.setOnClickListener(navListener);

        Button addWordButton = (Button) rootView.findViewById(R.id.btAddword);
        Drawable wordIcon;
        if (unitInfo._id == -100) {
            addWordButton.setText("移出单词本");
            wordIcon = getResources().getDrawable(R.drawable.ic_remove_word);
        } else {
            addWordButton.setText("加入单词本");
            wordIcon = getResources().getDrawable(R.drawable.ic_add_word);
        }
        // setCompoundDrawables uses the drawable's own bounds, so they are set to a 24dp square
        // first; the icon sits above the text.
        wordIcon.setBounds(0, 0,
                getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
        addWordButton.setCompoundDrawables(null, wordIcon, null, null);

        addWordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Words without a positive id are not sent to the word-book request.
                if (currentWord.wordId <= 0) return;
                // Request code 72 is the case onWordBookResult handles, and its tag is kept for
                // matching.
                pendingRequestTag = new ApiRequest(mainActivity)
                        .requestWordBook(String.valueOf(72), "0",
                                String.valueOf(currentWord.wordId),
                                String.valueOf(unitInfo._id),
                                String.valueOf(MainApp.currentBook.currentBookId));
            }
        });
        wordText.setText(currentWord.word);
        // Meanings separated by "|" become HTML line breaks.
        String wordCn = currentWord.wordCn.replace("|", "<br>");
        meaningText.setText(Html.fromHtml(wordCn));
        phoneticText.setText(currentWord.phonetic);

        // 根据单词长度动态计算录音秒数：每12字符加1秒，最小2秒
        recordSeconds = currentWord.word.length() / 12 + 2;

        // recordSeconds uses integer division: a 9-letter word gives 9 / 12 + 2 = 2 seconds and a
        // 25-character phrase gives 2 + 2 = 4. The same value sets the countdown length and every
        // reset of this hint.
        String recordHint = String.format(Locale.CHINESE,
                "点击录音，%d秒后自动结束", recordSeconds);
        recordText.setText(recordHint);

        // In the word book the stars and best score are hidden and refreshStats is not called.
        if (unitInfo._id == -100) {
            wordInfoIcon.setVisibility(View.GONE);
            historyScoreLayout.setVisibility(View.GONE);
            wordInPageIcon.setVisibility(View.INVISIBLE);
        } else {
            wordInfoIcon.setVisibility(View.VISIBLE);
            wordInPageIcon.setVisibility(View.GONE);
            if (currentWord.readStars > 0) {
                // Stored scores are ten times the shown value: 87 shows as "8.7".
                String score = new DecimalFormat("0.0").format((float) currentWord.readScore / 10f);
                String infoStr = String.format(Locale.CHINESE, "本人最高得分：%s", score);
                historyScoreText.setText(infoStr);
                historyScoreLayout.setVisibility(View.VISIBLE);
            } else {
                historyScoreLayout.setVisibility(View.GONE);
            }
            refreshStats();
        }

        // Starts idle so the first tap on record or play is accepted.
        recordState = 0;

        // The icon is enabled only for an existing, non-empty regular file. The path goes into the
        // view tag, which AudioPlayClickListener reads; level 1 means playable and level 0 means
        // missing.
        String audioFilePath = MainApp.filesDir + "/book" + MainApp.currentBook.currentBookId + "/audio/" +
                currentWord.wordAudio;
        File audioFile = new File(audioFilePath);
        if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
            wordAudioIcon.setTag(audioFilePath);
            wordAudioIcon.setImageLevel(1);
            wordAudioIcon.setOnClickListener(audioPlayListener);
            wordAudioIcon.setEnabled(true);
        } else {
            wordAudioIcon.setImageLevel(0);
            wordAudioIcon.setEnabled(false);
        }

        audioFilePath = MainApp.filesDir + "/book" + MainApp.currentBook.currentBookId + "/audio/" +
                currentWord.sentenceAudio;
        File audioFile2 = new File(audioFilePath);
        if (audioFile2.exists() && audioFile2.isFile() && audioFile2.length() > 0) {
            sentenceAudioIcon.setTag(audioFilePath);
            sentenceAudioIcon.setImageLevel(1);
            sentenceAudioIcon.setOnClickListener(audioPlayListener);
            sentenceAudioIcon.setEnabled(true);
        } else {
            sentenceAudioIcon.setImageLevel(0);
            sentenceAudioIcon.setEnabled(false);
        }

        // The recording path is built per user and word; the icon level only shows whether a
        // recording exists, and all three play-record views carry the path, so any of them starts
        // playback.
        String filePath = AppUtils.buildWavPath(new StringBuilder()
                        .append(MainApp.filesDir).append("/book").append(MainApp.currentBook.currentBookId)
                        .append("/audio/").append(MainApp.lessonState.userId).append("_"),
                currentWord.wordId, ".wav");
        File recordFile = new File(filePath);
        if (recordFile.exists() && recordFile.isFile() && recordFile.length() > 0) {
            playRecordIcon.setImageLevel(1);
        } else {
            playRecordIcon.setImageLevel(0);
        }
        playRecordLayout.setTag(filePath);
        playRecordLayout.setOnClickListener(audioPlayListener);
        playRecordText.setTag(filePath);
        playRecordText.setOnClickListener(audioPlayListener);
        playRecordIcon.setOnClickListener(audioPlayListener);
        playRecordIcon.setTag(filePath);
        recordLayout.setOnClickListener(new RecordClickListener());

        // Can fire after the view is gone, so it checks destroyed and null before use. reset
        // returns the player to idle so the next click can set a new data source; recordState goes
        // back to 0 for any clip played.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                if (destroyed) return;
                MediaPlayer mp = mediaPlayer;
                if (mp == null) return;
                mp.reset();

                recordState = 0;
                recordIcon.setImageResource(R.drawable.ic_record);

                if (lastClickedId == R.id.ivAudio0) {
                    resetIcon(wordAudioIcon);
                } else if (lastClickedId == R.id.ivAudio1) {
                    resetIcon(sentenceAudioIcon);
                } else if ((lastClickedId == R.id.ivPlayrecord) ||
                        (lastClickedId == R.id.rlPlayRecord) || (lastClickedId == R.id.tvPlayrecordText)) {
                    resetIcon(playRecordIcon);
                }
                autoFinish = true;
                // The hint goes back only once a score has arrived for this page.
                if (scored) recordText.setText(recordHint);
            }
        });

        // Score and shields stay hidden until the first result.
        shieldLayout.setVisibility(View.INVISIBLE);
        scoreLayout.setVisibility(View.INVISIBLE);
        if (MainApp.settings.scoreLimit == 1) {
            // 自动播放第一个可用的读音
            if (wordAudioIcon.isEnabled()) {
                // Calling onClick directly follows the same path as a tap, so recordState becomes
                // 3 and lastClickedId is set.
                audioPlayListener.onClick(wordAudioIcon);
            } else if (sentenceAudioIcon.isEnabled()) {
                audioPlayListener.onClick(sentenceAudioIcon);
            }
        }
    }

    /**
     * Callback for one pronunciation evaluation: it keeps the best read score, sends it for real
     * units, updates shields and text, and marks the page as scored.
     */
    public class ScoreListener implements ScoreEvaluator.ScoreCallback {

        public ScoreListener() {
        }

        @Override
        public void onScoreResult(int errorCode, String pureScore, int stars, String commentStr) {
            // Results that arrive after the activity finishes or the fragment is destroyed are
            // dropped.
            if (mainActivity.isFinishing() || destroyed) return;
            if (errorCode == 0) {
                // pureScore is a decimal string compared at ten times its value: "8.7" becomes 87
                // and replaces a stored 80, but a lower result changes nothing stored or sent.
                if ((Double.parseDouble(pureScore) * 10) > currentWord.readScore) {
                    currentWord.readScore = (int) (Double.parseDouble(pureScore) * 10);
                    currentWord.readStars = stars;
                    // Only real units (id >= 0) send the score; the sequence is the unit's
                    // question count and the fourth value is the word's answer count plus 2.
                    if (unitInfo._id >= 0)
                    {
                        int sequence = unitInfo.m_questionCount;
                        new ApiRequest(mainActivity)
                                .saveScore(String.valueOf(111),
                                        String.valueOf(sequence),
                                        String.valueOf(currentWord.wordId),
                                        String.valueOf(currentWord.answerList.size() + 2),
                                        String.valueOf(currentWord.readScore),
                                        String.valueOf(currentWord.writeScore),
                                        String.valueOf(currentWord.useScore1),
                                        String.valueOf(currentWord.useScore2));
                    }
                    refreshStats();
                }
                // The history line shows the stored best score, which can be higher than this
                // attempt.
                String infoStr = new DecimalFormat("0.0").format((float) currentWord.readScore / 10f);
                String scoreStr = String.format(Locale.CHINESE, "本人最高得分：%s", infoStr);
                historyScoreText.setText(scoreStr);
                historyScoreLayout.setVisibility(View.VISIBLE);
                // The first `stars` shields are filled: 3 stars fill shields 1 to 3 and leave 4
                // and 5 unfilled.
                if (stars >= 1) shieldIcon1.setImageResource(R.drawable.ic_shield_full_d);
                else shieldIcon1.setImageResource(R.drawable.ic_shield_full_u);
                if (stars >= 2) shieldIcon2.setImageResource(R.drawable.ic_shield_full_d);
                else shieldIcon2.setImageResource(R.drawable.ic_shield_full_u);
                if (stars >= 3) shieldIcon3.setImageResource(R.drawable.ic_shield_full_d);
                else shieldIcon3.setImageResource(R.drawable.ic_shield_full_u);
                if (stars >= 4) shieldIcon4.setImageResource(R.drawable.ic_shield_full_d);
                else shieldIcon4.setImageResource(R.drawable.ic_shield_full_u);
                if (stars >= 5) shieldIcon5.setImageResource(R.drawable.ic_shield_full_d);
                else shieldIcon5.setImageResource(R.drawable.ic_shield_full_u);
                shieldLayout.setVisibility(View.VISIBLE);
            } else {
                // A non-zero error code hides the shields, but the score text and comment below
                // are still shown.
                shieldLayout.setVisibility(View.INVISIBLE);
            }
            scoreLayout.setVisibility(View.VISIBLE);
            String scoreStr = String.format(Locale.CHINESE, "得分：%s", pureScore);
            scoreText.setText(scoreStr);
            commentText.setText(commentStr);
            scored = true;
            // If playback already finished, the record controls are reset here; otherwise the
            // completion listener restores the hint later.
            if (autoFinish) {
                String recordHint = String.format(Locale.CHINESE,
                        "点击录音，%d秒后自动结束", recordSeconds);
                recordText.setText(recordHint);
                recordIcon.setImageResource(R.drawable.ic_record);
                resetIcon(playRecordIcon);
            }
        }
    }


    /**
     * Counts down the recording and stops the recorder when the time runs out; totalSeconds comes
     * from the length in milliseconds.
     */
    public class RecordCountdownTimer extends CountDownTimer {
        public final int totalSeconds; // 动态录音秒数

        public RecordCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            totalSeconds = (int) (millisInFuture / 1000);
        }

        @Override
        public void onTick(long l) {
            if (mainActivity.isFinishing() || destroyed) return;
            if (recorder == null) return;
            if (recordState != 1) return;
            // Milliseconds left are truncated to whole seconds (1999 shows 1); ticks are ignored
            // unless a recorder exists and recordState is 1, and values outside 0 to totalSeconds
            // are not shown.
            int countdown = (int) (l / 1000);
            if ((countdown < 0) || (countdown > totalSeconds)) return;
            String infoStr = String.format(Locale.CHINESE, "%d秒后结束", countdown);
            recordText.setText(infoStr);
        }

        @Override
        public void onFinish() {
            // Stops the recorder, catching IllegalStateException from an invalid recorder state,
            // and drops the reference; recordState is left as it is.
            if (mainActivity.isFinishing() || destroyed) return;
            if (recorder != null) {
                try {
                    recorder.stop();
                } catch (IllegalStateException exc) {
                    exc.printStackTrace();
                }
                recorder = null;
            }
        }
    }

    /**
     * Sets recordState to 1 before asking for permission, so taps during the permission dialog are
     * ignored.
     */
    public class RecordClickListener implements View.OnClickListener {
        public RecordClickListener() {
        }

        @Override
        public void onClick(View view) {
            if (recordState != 0) return; // safety
            recordState = 1;
            mainActivity.requestPermission(9,
                    new RecordPermissionCallback(), Manifest.permission.RECORD_AUDIO);
        }

        /**
         * Handles only request code 9. When granted, it clears the play-record icon, names the
         * file userId_wordId, takes the shared recorder instance, gives it the path and a
         * RecordConvertTask built on this listener, starts the countdown and then starts
         * recording; when refused, it only shows a toast.
         */
        public class RecordPermissionCallback implements BaseActivity.PermissionResultCallback {
            @Override
            public void onPermissionResult(int requestCode, int[] grantResults) {
                if (requestCode == 9) {
                    if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                        getWordRead().playRecordIcon.setImageLevel(0);
                        getWordRead().recordIcon.setImageResource(R.drawable.ic_record_u);
                        String recordFileName = MainApp.lessonState.userId + "_" +
                                getWordRead().currentWord.wordId;
                        String recordFilePath = AppUtils.buildAudioPath(new StringBuilder()
                                        .append(MainApp.filesDir).append("/book"), MainApp.currentBook.currentBookId,
                                "/audio/", recordFileName);
                        if (getWordRead().recorder == null) getWordRead().recorder = AudioRecorder.InstanceHolder.INSTANCE;
                        getWordRead().recorder.execute(recordFilePath,
                                new RecordConvertTask(RecordClickListener.this, recordFilePath, recordFileName));
                        // recordSeconds * 1000 ms with 1-second ticks; kept in the field so
                        // releaseMedia can cancel it.
                        getWordRead().countDownTimer = new RecordCountdownTimer(getWordRead().recordSeconds * 1000, 1000);
                        getWordRead().countDownTimer.start();
                        getWordRead().recorder.startRecording(null);
                    } else {
                        Toast.makeText(mainActivity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }

        /**
         * Gives the nested permission callback the enclosing fragment.
         */
        final WordRead getWordRead() {
            return WordRead.this;
        }
    }

    /**
     * Moves between words or pages by changing StudyingIndex and navigating to a new destination,
     * never by updating this view in place.
     */
    public class NavClickListener implements View.OnClickListener {

        public NavClickListener() {
        }

        @Override
        public void onClick(View view) {
            if (view == prevButton) {
                mainActivity.hideOverlay();
                // The index never drops below 0; with scoreLimit 1 the read page reloads for the
                // previous word, otherwise control returns to the word main page.
                if (unitInfo.StudyingIndex > 0) unitInfo.StudyingIndex--;
                if (MainApp.settings.scoreLimit == 1) {
                    mainActivity.navController.navigate(R.id.id_wordread, null, null);
                } else {
                    mainActivity.navController.navigate(R.id.id_wordmain, null, null);
                }
            } else if (view == nextButton) {
                mainActivity.hideOverlay();
                // The cases must match the labels set in onViewCreated exactly; any other text
                // does nothing.
                switch (nextButton.getText().toString()) {
                    case "继续": {
                        mainActivity.navController.navigate(R.id.id_wordwrite, null, null);
                    }
                    break;
                    case "下一个": {
                        // This label appears only before the last word, so the increment stays
                        // within wordcount.
                        unitInfo.StudyingIndex += 1;
                        mainActivity.navController.navigate(R.id.id_wordread, null, null);
                    }
                    break;
                    case "结束": {
                        if (unitInfo._id == -100) {
                            mainActivity.navController.navigate(R.id.id_wordbook, null, null);
                        } else {
                            mainActivity.navController.navigate(R.id.id_wordfinish, null, null);
                        }
                    }
                    break;
                }
            }
        }
    }

    public class MenuClickListener implements View.OnClickListener {
        public MenuClickListener() {
        }

        @Override
        public void onClick(View view) {
            // Opens the word menu only when the word list exists.
            if (wordList == null) return;
            mainActivity.hideOverlay();
            WordMenu wordMenu = new WordMenu(mainActivity);
            wordMenu.show();
        }
    }

    /**
     * Plays the clip whose path is in the clicked view's tag and marks that view as playing;
     * playback ends through the completion listener set in onViewCreated.
     */
    public class AudioPlayClickListener implements View.OnClickListener {
        public AudioPlayClickListener() {
        }

        @Override
        public void onClick(View view) {
            if (recordState != 0) return; // safety
            String fileName = (String) view.getTag();
            if (fileName == null) return;
            if (mediaPlayer == null) return;
            // Set before prepare so other taps are blocked while the clip loads and plays.
            recordState = 3;
            MediaPlayer mp = mediaPlayer;
            if (mp.isPlaying()) mp.stop();
            try {
                // reset is required before setDataSource on a player that was used before; prepare
                // is synchronous and fails with IOException for a file it cannot read.
                mp.reset();
                mp.setDataSource(fileName);
                mp.prepare();
            } catch (IOException exc) {
                // On failure, lastClickedId still points at the earlier view, so that view's icon
                // is restored, and the page goes back to idle with the record hint.
                recordIcon.setImageResource(R.drawable.ic_record);
                // 恢复正在播放的图标
                if (lastClickedId == R.id.ivAudio0) {
                    resetIcon(wordAudioIcon);
                } else if (lastClickedId == R.id.ivAudio1) {
                    resetIcon(sentenceAudioIcon);
                } else if ((lastClickedId == R.id.ivPlayrecord) ||
                        (lastClickedId == R.id.rlPlayRecord) || (lastClickedId == R.id.tvPlayrecordText)) {
                    resetIcon(playRecordIcon);
                }
                autoFinish = true;
                recordState = 0;
                String recordHint = String.format(Locale.CHINESE,
                        "点击录音，%d秒后自动结束", recordSeconds);
                recordText.setText(recordHint);
                return;
            }
            // 状态可能已经被前面复位，继续处理
            if (!mp.isPlaying()) {
                lastClickedId = view.getId();
                if (lastClickedId == R.id.ivAudio0) {
                    wordAudioIcon.setImageLevel(0);
                    resetIcon(sentenceAudioIcon);
                    resetIcon(playRecordIcon);
                } else if (lastClickedId == R.id.ivAudio1) {
                    sentenceAudioIcon.setImageLevel(0);
                    resetIcon(wordAudioIcon);
                    resetIcon(playRecordIcon);
                } else if ((lastClickedId == R.id.ivPlayrecord) ||
                        (lastClickedId == R.id.rlPlayRecord) || (lastClickedId == R.id.tvPlayrecordText)) {
                    playRecordIcon.setImageLevel(0);
                    resetIcon(sentenceAudioIcon);
                    resetIcon(wordAudioIcon);
                }
                mp.start();
            }
        }
    }

}
