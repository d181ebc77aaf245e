/*
 * Runs the pronunciation-practice screen for the word at the activity's currentWordIndex. It shows
 * the word, its meaning and phonetic text, and plays up to two reference audio files plus the
 * user's own recording. Once microphone permission is granted it records a new attempt under a
 * countdown, and ScoreListener shows the returned score with five shield icons. recordState is
 * shared by the play and record listeners: neither does anything unless it is 0. The MediaPlayer,
 * recorder and timer are created during the view's life and are all released in onDestroyView.
 */
package com.brineria.czyydct.columns.zalrenia;

import app.zalrenia.listener.BackToMainClickListener;
import app.zalrenia.listener.WordMenuItemClickListener;
import app.zalrenia.listener.WordPcmConvertCallback;
import app.zalrenia.listener.WordRecordCompletionListener;
import app.media.AudioRecorder;
import app.media.AudioScoreUploader;
import app.media.ContentFragment;
import app.media.JsonRequestTask;
import app.text.StringUtils;

import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavController;

import com.brineria.czyydct.MainActivity;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;
import com.brineria.czyydct.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

public class WordRead extends ContentFragment {

    /**
     * The entry of activity.wordCards picked in onViewCreated; ScoreListener and NavClickListener
     * write its marke and memory fields back in place.
     */
    public WordsFragment.WordItem currentWord;
    public LinearLayout historyScoreLayout;
    public TextView historyScoreText;
    public ImageView audioIcon0;
    public ImageView audioIcon1;
    public RecordTimer recordTimer;
    public TextView wordText;

    /**
     * View id of the last audio control whose file was prepared successfully. It is used to pick
     * which icon to restore when a later prepare fails.
     */
    public int lastClickedId;

    /**
     * Recording length in seconds, set once per word in onViewCreated. Both the RecordTimer
     * duration and the prompt texts use it.
     */
    public int countdownSeconds;

    /**
     * Set once a score has arrived for this screen. A later playback failure then resets the
     * countdown prompt.
     */
    public boolean scored;

    /**
     * Set when MediaPlayer.prepare throws. A score arriving afterwards then restores the record
     * prompt and icons.
     */
    public boolean playFailed;

    public LinearLayout scoreLayout;

    public TextView scoreText;

    public TextView commentText;

    public ImageView shield1;
    public ImageView shield2;
    public ImageView shield3;
    public ImageView shield4;
    public ImageView shield5;
    public LinearLayout shieldLayout;

    public Button prevButton;
    public Button nextButton;

    public MediaPlayer mediaPlayer;
    public AudioRecorder recorder;
    /**
     * Gate shared by the listeners: clicks only act at 0; RecordClickListener sets 1 before asking
     * for permission and PlayClickListener sets 3 before playing.
     */
    public int recordState;

    public ImageView playRecordIcon;

    public TextView countdownText;

    public ImageView recordIcon;

    /**
     * Tag of the latest add-word request. onDataReceived ignores responses whose tag differs, so
     * only the newest request produces a toast.
     */
    public String requestTag;

    /**
     * Starts a recording attempt on the record layout or countdown text. It only acts when
     * recordState is 0.
     */
    public class RecordClickListener implements View.OnClickListener {
        public final WordRead word = WordRead.this;
        /**
         * Receives the permission result for request code 9. It either reports a denial or starts
         * the recorder and countdown.
         */
        public class RecordPermissionCallback implements BaseActivity.PermissionResultCallback {
            public RecordPermissionCallback() {
            }

            @Override
            public void onPermissionResult(int requestCode, @NonNull int[] grantResults) {
                // Results for other request codes are ignored here, so other permission requests
                // of the activity pass through untouched.
                if (requestCode == 9) {
                    // An empty result array counts as a denial, and so does any first result other
                    // than 0 (the platform's granted value). recordState goes back to 0 so the
                    // user can tap again.
                    if (grantResults.length <= 0 || grantResults[0] != 0) {
                        Toast.makeText(WordRead.this.activity, "没有录音权限，无法录音。", 0).show();
                        WordRead.this.recordState = 0;
                        return;
                    }
                    // Level 0 on the play-record icon before recording begins, replacing the 0/1
                    // level set in onViewCreated from whether a recording file exists.
                    WordRead.this.playRecordIcon.setImageLevel(0);
                    WordRead.this.recordIcon.setImageResource(R.drawable.ic_record_u);
                    // The base name joins the user id and word id with an underscore, e.g. user 15
                    // and word 302 give "15_302". It matches the ".wav" path that onViewCreated
                    // gives the play-record controls.
                    String format = MainApp.lessonState.userId + "_" + WordRead.this.currentWord.id;
                    String str = MainApp.filesDir + "/book" + MainApp.lessonState.selectedId + "/audio/" + format;
                    // A recorder nulled by RecordTimer.onFinish or onDestroyView is replaced by
                    // the shared singleton instance on the next attempt.
                    if (WordRead.this.recorder == null) {
                        WordRead.this.recorder = AudioRecorder.SingletonHolder.INSTANCE;
                    }
                    // setup receives the target path without an extension, together with a
                    // callback built from this listener, the path and the base name.
                    WordRead.this.recorder.setup(str, new WordPcmConvertCallback(RecordClickListener.this, str, format));
                    WordRead wordRead = WordRead.this;
                    // The timer runs countdownSeconds * 1000 ms and ticks every second. With
                    // countdownSeconds 2 it runs 2000 ms, and its totalSeconds becomes 2.
                    wordRead.recordTimer = wordRead.new RecordTimer(wordRead.countdownSeconds * 1000, 1000L);
                    WordRead.this.recordTimer.start();
                    // The timer is started before the recorder. Its onTick skips ticks while the
                    // recorder field is null, and onFinish stops whatever recorder is current.
                    WordRead.this.recorder.start2(null);
                }
            }
        }

        public RecordClickListener() {
        }

        @Override
        public void onClick(View view) {
            // Any state but 0 means recording is already pending or playback is running, so
            // repeated taps are dropped.
            if (WordRead.this.recordState != 0) {
                return;
            }
            // recordState is set to 1 before the asynchronous permission request, so taps while
            // the dialog is open hit the guard above.
            WordRead.this.recordState = 1;
            WordRead.this.activity.requestAppPermissions(9, new RecordPermissionCallback(), "android.permission.RECORD_AUDIO");
        }
    }

    /**
     * Applies a score result to the current word and to the score, comment and shield views.
     */
    public class ScoreListener implements AudioScoreUploader.ScoreCallback {
        public ScoreListener() {
        }

        @Override
        public void onScore(int resultCode, String score, int level, String comment) {
            // Results that arrive after the activity is finishing or the fragment has stopped are
            // discarded, so no detached views are touched.
            if (WordRead.this.activity.isFinishing() || WordRead.this.stopped) {
                return;
            }
            WordRead wordRead = WordRead.this;
            // resultCode 0 updates the stored best score and the shields. Any other code hides the
            // shields but still shows the score and comment text.
            if (resultCode == 0) {
                WordsFragment.WordItem wordItem = wordRead.currentWord;
                // Keep only the best score once the word has been scored before
                if (wordItem.memory >= 0) {
                    // Both values are parsed as doubles. For stored marke "72.5" and a new score
                    // "80", marke becomes "80" and memory takes the new level; a new "60" leaves
                    // both unchanged.
                    if (Double.parseDouble(score) > Double.parseDouble(WordRead.this.currentWord.marke)) {
                        wordItem = WordRead.this.currentWord;
                        wordItem.marke = score;
                        wordItem.memory = level;
                    }
                } else {
                    wordItem.marke = score;
                    wordItem.memory = level;
                }
                // The history line always shows the stored best marke, which can be higher than
                // the score just received.
                WordRead.this.historyScoreText.setText(String.format(Locale.CHINESE, "本人最高得分：%s", WordRead.this.currentWord.marke));
                WordRead.this.historyScoreLayout.setVisibility(0);
                WordRead wordRead1 = WordRead.this;
                // Shield i is filled when level is at least i. For example, level 3 fills shields
                // 1 to 3 and leaves 4 and 5 unfilled; level 0 or below leaves all five unfilled.
                if (level >= 1) {
                    wordRead1.shield1.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    wordRead1.shield1.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (level >= 2) {
                    WordRead.this.shield2.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    WordRead.this.shield2.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (level >= 3) {
                    WordRead.this.shield3.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    WordRead.this.shield3.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (level >= 4) {
                    WordRead.this.shield4.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    WordRead.this.shield4.setImageResource(R.drawable.ic_shield_full_u);
                }
                if (level >= 5) {
                    WordRead.this.shield5.setImageResource(R.drawable.ic_shield_full_d);
                } else {
                    WordRead.this.shield5.setImageResource(R.drawable.ic_shield_full_u);
                }
                WordRead.this.shieldLayout.setVisibility(0);
            } else {
                // Visibility 4 is INVISIBLE, so the shield row keeps its space in the layout.
                wordRead.shieldLayout.setVisibility(4);
            }
            // The score and comment are shown for both success and failure codes, using whatever
            // strings the callback passed.
            WordRead.this.scoreLayout.setVisibility(0);
            WordRead.this.scoreText.setText(String.format(Locale.CHINESE, "得分：%s", score));
            WordRead.this.commentText.setText(comment);
            WordRead wordRead2 = WordRead.this;
            wordRead2.scored = true;
            // If an earlier playback failed, the record prompt and icons are reset here. For
            // example, with countdownSeconds 3 the prompt shows 3 seconds again.
            if (wordRead2.playFailed) {
                wordRead2.countdownText.setText(String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", Integer.valueOf(wordRead2.countdownSeconds)));
                WordRead.this.recordIcon.setImageResource(R.drawable.ic_record);
                WordRead wordRead3 = WordRead.this;
                wordRead3.applyImageLevel(wordRead3.playRecordIcon);
            }
        }
    }

    /**
     * Timer for the recording countdown. It updates the prompt each second and stops the recorder
     * when time runs out.
     */
    public class RecordTimer extends CountDownTimer {

        /**
         * Whole seconds of the total duration. onTick uses it to reject readings outside
         * 0..totalSeconds.
         */
        public final int totalSeconds;

        public RecordTimer(long j, long j2) {
            super(j, j2);
            // Integer division truncates, so 2500 ms would give 2; here the duration is always a
            // whole number of seconds.
            this.totalSeconds = (int) (j / 1000);
        }

        /**
         * When time runs out, the recorder is stopped and the field is nulled. This nulling makes
         * later onTick calls no-ops and makes the next attempt fetch the singleton again.
         */
        @Override
        public void onFinish() {
            if (WordRead.this.activity.isFinishing() || WordRead.this.stopped) {
                return;
            }
            // A local copy is taken before the null check and stop call, so only the recorder seen
            // at that moment is stopped.
            AudioRecorder audioRecorder = WordRead.this.recorder;
            if (audioRecorder != null) {
                try {
                    audioRecorder.stop();
                } catch (IllegalStateException e2) {
                    e2.printStackTrace();
                }
                // The field is nulled even when stop threw IllegalStateException, so a broken
                // recorder is not reused as-is.
                WordRead.this.recorder = null;
            }
        }

        /**
         * Refreshes the remaining-seconds prompt while a recording started by RecordClickListener
         * is in progress.
         */
        @Override
        public void onTick(long j) {
            // Ticks are skipped after teardown or once the recorder field is null.
            if (WordRead.this.activity.isFinishing() || WordRead.this.stopped || WordRead.this.recorder == null) {
                return;
            }
            WordRead wordRead = WordRead.this;
            if (wordRead.recordState == 1) {
                // Remaining milliseconds are truncated to seconds. For example, 1999 ms left shows
                // 1, and 999 ms shows 0.
                int i = (int) (j / 1000);
                if (i >= 0 && i <= this.totalSeconds) {
                    wordRead.countdownText.setText(String.format(Locale.CHINESE, "点击停止或%d秒后结束", Integer.valueOf(i)));
                }
            }
        }
    }

    /**
     * Plays the audio file stored in the clicked view's tag: either one of the two reference
     * sounds or the user's own recording.
     */
    public class PlayClickListener implements View.OnClickListener {
        public PlayClickListener() {
        }

        /**
         * Also called directly from onViewCreated to autoplay a reference sound. The view passed
         * there must carry a path tag.
         */
        @Override
        public void onClick(View view) {
            // Nothing plays while recordState is not 0 or the view has no tag. Icons without an
            // existing file get no tag or listener in onViewCreated.
            if (WordRead.this.recordState != 0 || view.getTag() == null) {
                return;
            }
            String str = (String) view.getTag();
            // A missing file or a released player leaves recordState unchanged and does nothing.
            if (str != null && StringUtils.fileExists(str) && WordRead.this.mediaPlayer != null) {
                WordRead.this.recordState = 3;
                // Any sound still playing is stopped first. reset then returns the player to its
                // idle state so a new data source can be set.
                if (WordRead.this.mediaPlayer.isPlaying()) {
                    WordRead.this.mediaPlayer.stop();
                }
                try {
                    WordRead.this.mediaPlayer.reset();
                    WordRead.this.mediaPlayer.setDataSource(str);
                    WordRead.this.mediaPlayer.prepare();
                } catch (IOException e2) {
                    WordRead.this.recordIcon.setImageResource(R.drawable.ic_record);
                    WordRead wordRead = WordRead.this;
                    int i = wordRead.lastClickedId;
                    if (i == R.id.ivAudio0) {
                        wordRead.applyImageLevel(wordRead.audioIcon0);
                    } else if (i == R.id.ivAudio1) {
                        wordRead.applyImageLevel(wordRead.audioIcon1);
                    } else if (i == R.id.ivPlayrecord || i == R.id.rlPlayRecord || i == R.id.tvPlayrecordText) {
                        wordRead.applyImageLevel(wordRead.playRecordIcon);
                    }
                    // playFailed lets a later score restore the record controls. recordState 0
                    // re-enables both play and record clicks.
                    WordRead.this.playFailed = true;
                    WordRead.this.recordState = 0;
                    if (WordRead.this.scored) {
                        WordRead wordRead2 = WordRead.this;
                        wordRead2.countdownText.setText(String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", Integer.valueOf(wordRead2.countdownSeconds)));
                    }
                    return;
                }
                // Right after prepare the player is not playing. This early return only triggers
                // if something started it in between.
                if (WordRead.this.mediaPlayer.isPlaying()) {
                    return;
                }
                // lastClickedId is recorded only after a successful prepare. That is why the
                // failure branch above still sees the earlier id.
                WordRead.this.lastClickedId = view.getId();
                WordRead wordRead3 = WordRead.this;
                int id = wordRead3.lastClickedId;
                // The clicked icon is set to level 0, and the other two controls are each passed
                // to applyImageLevel.
                if (id == R.id.ivAudio0) {
                    wordRead3.audioIcon0.setImageLevel(0);
                    WordRead wordRead4 = WordRead.this;
                    wordRead4.applyImageLevel(wordRead4.audioIcon1);
                    WordRead wordRead5 = WordRead.this;
                    wordRead5.applyImageLevel(wordRead5.playRecordIcon);
                } else if (id == R.id.ivAudio1) {
                    wordRead3.audioIcon1.setImageLevel(0);
                    WordRead wordRead6 = WordRead.this;
                    wordRead6.applyImageLevel(wordRead6.audioIcon0);
                    WordRead wordRead7 = WordRead.this;
                    wordRead7.applyImageLevel(wordRead7.playRecordIcon);
                } else if (id == R.id.ivPlayrecord || id == R.id.rlPlayRecord || id == R.id.tvPlayrecordText) {
                    wordRead3.playRecordIcon.setImageLevel(0);
                    WordRead wordRead8 = WordRead.this;
                    wordRead8.applyImageLevel(wordRead8.audioIcon1);
                    WordRead wordRead9 = WordRead.this;
                    wordRead9.applyImageLevel(wordRead9.audioIcon0);
                }
                // recordState stays at 3 after start; this listener does not reset it.
                WordRead.this.mediaPlayer.start();
            }
        }
    }

    /**
     * Opens a popup listing every word in activity.wordCards. Item selection is handled by
     * WordMenuItemClickListener.
     */
    public class WordMenuListener implements View.OnClickListener {
        public final WordRead word = WordRead.this;
        public WordMenuListener() {
        }

        @Override
        public void onClick(View view) {
            MainActivity mainActivity = WordRead.this.activity;
            // Without a word list the click does nothing, not even the click sound.
            if (mainActivity.wordCards == null) {
                return;
            }
            mainActivity.playClickSound();
            PopupMenu popupMenu = new PopupMenu(WordRead.this.activity, view);
            Menu menu = popupMenu.getMenu();
            int size = WordRead.this.activity.wordCards.size();
            // Menu item ids are 1-based while the order is 0-based. The third word (index 2) gets
            // id 3 and order 2.
            for (int i = 0; i < size; i++) {
                WordsFragment.WordItem wordItem = WordRead.this.activity.wordCards.get(i);
                menu.add(0, i + 1, i, wordItem.word);
            }
            popupMenu.setOnMenuItemClickListener(new WordMenuItemClickListener(this));
            popupMenu.show();
        }
    }

    /**
     * Handles both the previous and the next button. Each path ends in one navigate call, except
     * the "继续" case, which navigates itself.
     */
    public class NavClickListener implements View.OnClickListener {
        public NavClickListener() {
        }

        @Override
        public void onClick(View view) {
            NavController navController;
            int i;
            WordRead wordRead = WordRead.this;
            // The previous button lowers the index without going below 0. It then reopens this
            // screen when loginState is 1, and otherwise goes to the id_wordmain destination.
            if (view == wordRead.prevButton) {
                wordRead.activity.playClickSound();
                MainActivity mainActivity2 = WordRead.this.activity;
                int i2 = mainActivity2.currentWordIndex;
                if (i2 > 0) {
                    mainActivity2.currentWordIndex = i2 - 1;
                }
                int i3 = mainActivity2.loginState;
                navController = mainActivity2.navController;
                if (i3 != 1) {
                    i = R.id.id_wordmain;
                } else {
                    i = R.id.id_wordread;
                }
            } else if (view == wordRead.nextButton) {
                wordRead.activity.playClickSound();
                WordRead wordRead3 = WordRead.this;
                // A word never scored (memory below 0) is stored as marke "0" with memory 0 before
                // leaving. ScoreListener's best-score branch then compares against 0 next time.
                if (wordRead3.currentWord.memory < 0) {
                    wordRead3.currentWord.marke = "0";
                    wordRead3.currentWord.memory = 0;
                }
                // The action is chosen by the button label set in onViewCreated. Any other text
                // falls to the default case and does nothing.
                String str = wordRead3.nextButton.getText().toString();
                switch (str) {
                    // Last word while loginState is 1: report completion, then go to id_wordbook
                    // when unitId is -100, or to id_wordfinish otherwise.
                    case "结束": {
                        WordRead.this.activity.reportWordDone();
                        MainActivity mainActivity3 = WordRead.this.activity;
                        navController = mainActivity3.navController;
                        if (mainActivity3.unitId == -100) {
                            i = R.id.id_wordbook;
                        } else {
                            i = R.id.id_wordfinish;
                        }
                        break;
                    }
                    // Label used whenever loginState is not 1. It moves on to the id_wordwrite
                    // destination without reporting or changing the index.
                    case "继续": {
                        WordRead wordRead4 = WordRead.this;
                        if (wordRead4.currentWord.memory < 0) {
                            wordRead4.currentWord.marke = "0";
                            wordRead4.currentWord.memory = 0;
                        }
                        NavController navController3 = wordRead4.activity.navController;
                        navController3.navigate(R.id.id_wordwrite);
                        return;
                    }
                    // Reports the word, advances currentWordIndex by one and reopens this screen,
                    // so onViewCreated loads the next entry.
                    case "下一个": {
                        WordRead.this.activity.reportWordDone();
                        MainActivity mainActivity4 = WordRead.this.activity;
                        mainActivity4.currentWordIndex++;
                        navController = mainActivity4.navController;
                        i = R.id.id_wordread;
                        break;
                    }
                    default:
                        return;
                }
            } else {
                return;
            }
            // The prev, "结束" and "下一个" paths share this navigate with the destination chosen
            // above.
            navController.navigate(i);
        }
    }

    /**
     * Records the cache key and layout id in the inherited fields before inflating the same
     * layout.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        this.cachePath = "WordRead";
        this.layoutResId = R.layout.fragment_wordread;
        return layoutInflater.inflate(R.layout.fragment_wordread, container, false);
    }

    /**
     * Handles completion of the add-word request started from the button in onViewCreated.
     */
    @Override
    public void onDataReceived(int i, String str, JSONArray jSONArray, String str2, byte[] data) {
        // 72 is the request code passed to JsonRequestTask in the add-word click handler.
        if (i == 72) {
            if (!str.equals(this.requestTag)) {
                return;
            }
            // The verb in the toast follows the same unitId -100 test that labels the button.
            String charSequence = this.activity.unitId == -100 ? "移出" : "添加";
            String charSequence2 = this.wordText.getText().toString();
            String message;
            // Only the exact string "OK" counts as success; any other response shows the retry
            // message naming the word.
            if (str2.equals("OK")) {
                message = charSequence + "单词“" + charSequence2 + "”成功。";
            } else {
                message = "未能正确" + charSequence + "单词“" + charSequence2 + "，请稍后再试。";
            }
            Toast.makeText(this.activity, message, 0).show();
        }
    }

    /**
     * Releases the player, recorder and timer, then nulls each field. Callbacks that check these
     * fields afterwards find null and do nothing.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A playing MediaPlayer is stopped before release.
        MediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                this.mediaPlayer.stop();
            }
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        AudioRecorder audioRecorder = this.recorder;
        if (audioRecorder != null) {
            audioRecorder.release();
            this.recorder = null;
        }
        // Cancelling stops further onTick and onFinish calls for this timer.
        RecordTimer recordTimer = this.recordTimer;
        if (recordTimer != null) {
            recordTimer.cancel();
            this.recordTimer = null;
        }
    }

    /**
     * Binds the current word to the views and restores its saved score state. It also wires every
     * listener and, when loginState is 1, autoplays a reference sound.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        int i;
        String str;
        super.onViewCreated(view, savedInstanceState);
        MainActivity mainActivity = this.activity;
        // An index past the end of the list is reset to 0. For example, index 7 with five words
        // shows the first word.
        if (mainActivity.currentWordIndex >= mainActivity.wordCards.size()) {
            this.activity.currentWordIndex = 0;
        }
        // A fresh MediaPlayer is created for every view; onDestroyView releases it.
        this.mediaPlayer = new MediaPlayer();
        TextView textView = this.rootView.findViewById(R.id.tvTitle);
        this.wordText = this.rootView.findViewById(R.id.tvWorden);

        TextView textView_cn = this.rootView.findViewById(R.id.tvWordcn);

        TextView phoneticText = this.rootView.findViewById(R.id.tvPhonetic);

        this.audioIcon0 = this.rootView.findViewById(R.id.ivAudio0);
        this.audioIcon1 = this.rootView.findViewById(R.id.ivAudio1);
        this.prevButton = this.rootView.findViewById(R.id.btPre);
        this.nextButton = this.rootView.findViewById(R.id.btNxt);
        this.shieldLayout = this.rootView.findViewById(R.id.llShield);
        this.scoreLayout = this.rootView.findViewById(R.id.llScore);
        RelativeLayout playRecordLayout = this.rootView.findViewById(R.id.rlPlayRecord);
        RelativeLayout recordLayout = this.rootView.findViewById(R.id.rlRecord);
        TextView playRecordText = this.rootView.findViewById(R.id.tvPlayrecordText);
        this.countdownText = this.rootView.findViewById(R.id.tvRecordText);
        this.playRecordIcon = this.rootView.findViewById(R.id.ivPlayrecord);
        this.recordIcon = this.rootView.findViewById(R.id.ivRecord);
        this.scoreText = this.rootView.findViewById(R.id.tvScore);
        this.commentText = this.rootView.findViewById(R.id.tvComment);
        this.shield1 = this.rootView.findViewById(R.id.ivShield1);
        this.shield2 = this.rootView.findViewById(R.id.ivShield2);
        this.shield3 = this.rootView.findViewById(R.id.ivShield3);
        this.shield4 = this.rootView.findViewById(R.id.ivShield4);
        this.shield5 = this.rootView.findViewById(R.id.ivShield5);
        this.historyScoreLayout = this.rootView.findViewById(R.id.llHisScore);
        this.historyScoreText = this.rootView.findViewById(R.id.tvHisScore);
        ImageView fullShieldIcon = this.rootView.findViewById(R.id.ivIfdo);
        // currentWord is read only after the index check above.
        this.currentWord = this.activity.wordCards.get(this.activity.currentWordIndex);
        PlayClickListener playListener = new PlayClickListener();
        NavClickListener navListener = new NavClickListener();
        this.rootView.findViewById(R.id.ivBack).setOnClickListener(new BackToMainClickListener(this));
        this.rootView.findViewById(R.id.ivMenu).setOnClickListener(new WordMenuListener());
        int size = this.activity.wordCards.size();
        MainActivity mainActivity1 = this.activity;
        if (mainActivity1.unitId == -100) {
            str = "单词本-读音（%d/%d）";
        } else {
            str = "读音 %d/%d";
        }
        // Positions are shown 1-based: index 2 in a list of 10 gives "3/10" in whichever title
        // format was chosen.
        textView.setText(String.format(Locale.CHINESE, str, Integer.valueOf(mainActivity1.currentWordIndex + 1), Integer.valueOf(size)));
        int i3 = this.activity.currentWordIndex;
        // The previous button is hidden (visibility 4) on the first word, and is visible
        // otherwise.
        if (i3 == 0) {
            this.prevButton.setVisibility(4);
        } else {
            this.prevButton.setVisibility(0);
        }
        // The label set here is what NavClickListener switches on. With loginState 1, the last
        // index (size - 1) gets "结束" and all others get "下一个".
        MainActivity mainActivity2 = this.activity;
        if (mainActivity2.loginState != 1) {
            this.nextButton.setText("继续");
        } else if (mainActivity2.currentWordIndex == size - 1) {
            this.nextButton.setText("结束");
        } else {
            this.nextButton.setText("下一个");
        }
        this.prevButton.setOnClickListener(navListener);
        this.nextButton.setOnClickListener(navListener);
        Button addWordButton = this.rootView.findViewById(R.id.btAddword);
        // The unitId -100 case gets the remove label and icon; other units get the add label and
        // icon. Both icons are bounded to the same square dimension.
        if (this.activity.unitId == -100) {
            addWordButton.setText("移出单词本");
            Drawable drawable = getResources().getDrawable(R.drawable.ic_remove_word);
            drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            addWordButton.setCompoundDrawables(null, drawable, null, null);
        } else {
            addWordButton.setText("加入单词本");
            Drawable drawable2 = getResources().getDrawable(R.drawable.ic_add_word);
            drawable2.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            addWordButton.setCompoundDrawables(null, drawable2, null, null);
        }
        // Posts the current word id and unit id with request code 72 in the background, keeping
        // the task's tag for onDataReceived.
        addWordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WordRead wordRead = WordRead.this;
                // Words with an id of 0 or below send no request.
                if (wordRead.currentWord.id > 0) {
                    wordRead.activity.isFirstRun = true;
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("wordid", String.valueOf(WordRead.this.currentWord.id));
                    hashMap.put("unitid", String.valueOf(WordRead.this.activity.unitId));
                    JsonRequestTask jsonRequestTask = new JsonRequestTask("https://api.wordapp.example/v3/wordbook/addword", 72, hashMap, WordRead.this.activity);
                    // Storing the tag replaces any earlier one, so a response to an older request
                    // is ignored by onDataReceived.
                    WordRead.this.requestTag = jsonRequestTask.requestTag;
                    jsonRequestTask.executeOnExecutor(ContentFragment.cachedThreadPool, new String[0]);
                }
            }
        });
        this.wordText.setText(this.currentWord.word);
        // Each "|" in the meaning becomes a line break before HTML rendering, so "n. apple|v.
        // pick" shows on two lines.
        textView_cn.setText(Html.fromHtml(this.currentWord.meaning.replace("|", "<br>")));
        phoneticText.setText(this.currentWord.phonetic);
        // Recording time grows with the word length
        this.countdownSeconds = (this.currentWord.word.length() / 12) + 2;
        // Integer division means words of up to 11 characters get 2 seconds. A 12-character entry
        // gets 3 seconds, and a 25-character one gets 4.
        String format = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", Integer.valueOf(this.countdownSeconds));
        this.countdownText.setText(format);
        // i is 4 (INVISIBLE) in both branches. It is used again at the end to hide the score and
        // shield rows until a score arrives.
        if (this.activity.unitId == -100) {
            i = 4;
            fullShieldIcon.setVisibility(4);
            this.historyScoreLayout.setVisibility(4);
        } else {
            i = 4;
            fullShieldIcon.setVisibility(0);
            WordsFragment.WordItem wordItem = this.currentWord;
            // A stored memory of 3 or more sets icon level 1 and 0 to 2 sets level 0. A word never
            // scored (memory below 0) gets level 2 and no history line.
            if (wordItem.memory >= 0) {
                if (wordItem.memory >= 3) {
                    fullShieldIcon.setImageLevel(1);
                } else {
                    fullShieldIcon.setImageLevel(0);
                }
                this.historyScoreText.setText(String.format(Locale.CHINESE, "本人最高得分：%s", this.currentWord.marke));
                this.historyScoreLayout.setVisibility(0);
            } else {
                fullShieldIcon.setImageLevel(2);
                this.historyScoreLayout.setVisibility(4);
            }
        }
        // recordState starts at 0, so play and record clicks are accepted on every new view.
        this.recordState = 0;
        // Both reference sounds live in the per-book audio folder under the app files directory,
        // chosen by lessonState.selectedId.
        String format2 = MainApp.filesDir + "/book" + MainApp.lessonState.selectedId + "/audio/" + this.currentWord.soundName;
        File file = new File(format2);
        // A reference icon is tagged, clickable and at level 1 only when its path is an existing
        // non-empty regular file; otherwise it is disabled at level 0.
        if (!file.exists() || !file.isFile() || file.length() <= 0) {
            this.audioIcon0.setImageLevel(0);
            this.audioIcon0.setEnabled(false);
        } else {
            this.audioIcon0.setTag(format2);
            this.audioIcon0.setImageLevel(1);
            this.audioIcon0.setOnClickListener(playListener);
            this.audioIcon0.setEnabled(true);
        }
        String format3 = MainApp.filesDir + "/book" + MainApp.lessonState.selectedId + "/audio/" + this.currentWord.darpicName;
        File file2 = new File(format3);
        if (!file2.exists() || !file2.isFile() || file2.length() <= 0) {
            this.audioIcon1.setImageLevel(0);
            this.audioIcon1.setEnabled(false);
        } else {
            this.audioIcon1.setTag(format3);
            this.audioIcon1.setImageLevel(1);
            this.audioIcon1.setOnClickListener(playListener);
            this.audioIcon1.setEnabled(true);
        }
        // The user's recording path uses the same folder and the same userId_wordId naming as the
        // recorder setup, with ".wav" added.
        StringBuilder str2 = new StringBuilder().append(MainApp.filesDir).append("/book").append(MainApp.lessonState.selectedId)
                .append("/audio/").append(MainApp.lessonState.userId).append("_");
        String recordPath = StringUtils.appendIntAndText(str2, this.currentWord.id, ".wav");
        File file3 = new File(recordPath);
        if (!file3.exists() || !file3.isFile() || file3.length() <= 0) {
            this.playRecordIcon.setImageLevel(0);
        } else {
            this.playRecordIcon.setImageLevel(1);
        }
        // All three play-record views share this path and the play listener. This is why
        // PlayClickListener checks all three ids when restoring icons.
        playRecordLayout.setTag(recordPath);
        playRecordLayout.setOnClickListener(playListener);
        playRecordText.setTag(recordPath);
        playRecordText.setOnClickListener(playListener);
        this.playRecordIcon.setOnClickListener(playListener);
        this.playRecordIcon.setTag(recordPath);
        // The record layout and the countdown text start a recording with the same listener.
        RecordClickListener recordListener = new RecordClickListener();
        recordLayout.setOnClickListener(recordListener);
        this.countdownText.setOnClickListener(recordListener);
        // The completion listener receives the initial countdown prompt text along with the
        // fragment.
        this.mediaPlayer.setOnCompletionListener(new WordRecordCompletionListener(this, format));
        // Shields and score start hidden and are shown again only by ScoreListener.
        this.shieldLayout.setVisibility(i);
        this.scoreLayout.setVisibility(i);
        // With loginState 1, the first available reference sound plays automatically, preferring
        // audioIcon0. If neither file exists, nothing plays.
        if (this.activity.loginState == 1) {
            if (this.audioIcon0.isEnabled()) {
                playListener.onClick(this.audioIcon0);
            } else if (this.audioIcon1.isEnabled()) {
                playListener.onClick(this.audioIcon1);
            }
        }
    }
}
