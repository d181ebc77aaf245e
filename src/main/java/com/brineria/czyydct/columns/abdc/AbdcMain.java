/*
 * Shows one word at a time from a list fetched from a web service, with its translation, phonetic
 * text, picture and two audio clips, and lets the user rate each word as level 1, 3 or 5.
 * onViewCreated prepares the per-book audio and image folders, the MediaPlayer, the views and the
 * optional letter-sound bank, then requests the word list; onDataReceived turns the reply into
 * WordItem2 objects and calls showWord(0). showWord fills the views, downloads missing media in
 * the background and auto-plays the first available clip through AudioClickListener. When letter
 * sounds are on, that listener first spells the word from joined letter clips while TypingTimer
 * highlights one letter per tick. Rating a word updates the unit counters, reports the level and
 * moves on, dropping level-5 words from the list.
 */
package com.brineria.czyydct.columns.abdc;

import app.core.common.word.dialog.SettingsDialog;
import app.core.common.word.dialog.WordSpellDialog;
import app.dialog.wordread.WordReadDialog;
import app.media.AudioConstants;
import app.media.ContentFragment;
import app.media.FileDownloadTask;
import app.media.ImageLoadTask;
import app.media.JsonRequestTask;
import app.zalrenia.listener.PlayFileRunnable;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brineria.czyydct.R;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.columns.zalrenia.WordMain;
import com.brineria.czyydct.userdata.BookInfo;
import com.brineria.czyydct.userdata.WordFilter;
import com.brineria.czyydct.userdata.WordItem2;
import com.brineria.czyydct.utilitis.GifView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

public class AbdcMain extends ContentFragment {

    /**
     * The word on screen; currentIndex is its position in wordList, and the rating code relies on
     * the two staying in step.
     */
    public WordItem2 currentWord;
    public ArrayList<WordItem2> wordList;
    /**
     * Whole contents of Letter.data, or null when the file is missing, empty or unreadable; a null
     * value turns off letter-by-letter spelling.
     */
    public byte[] letterData;
    public int currentIndex;
    /**
     * Both flags are re-read from shared preferences on every showWord call, so a changed setting
     * takes effect at the next word.
     */
    public boolean letterSound;
    public boolean wordAnimate;

    public TextView titleView;
    public TextView englishWordView;
    public ImageView audio0Icon;
    public ImageView audio1Icon;
    public TextView translationView;
    public TextView phoneticView;
    public ImageView wordImage;
    public Button readButton;
    public Button spellButton;
    public Button level1Button;
    public Button level2Button;
    public Button level3Button;
    public ImageView level1Icon;
    public ImageView level2Icon;
    public ImageView level3Icon;

    public MediaPlayer mediaPlayer;
    /**
     * False while a spelled-out letter sequence plays, so clicks on the audio icons are ignored
     * until the playback callback sets it back to true.
     */
    public boolean canPlay;
    /**
     * Id of the audio icon last clicked; the MediaPlayer listeners look this view up to switch its
     * image level between 0 (playing) and 1 (idle).
     */
    public int playingViewId;
    public String bookAudioDir;
    /**
     * Overwritten by every showWord call, which lets the download callbacks tell whether a
     * finished file still belongs to the word on screen.
     */
    public String wordAudioPath;
    public String spellAudioPath;
    public String imageDir;

    /**
     * Set only while a spelled sequence is pending; the completion listener calls it once, and it
     * clears itself before playing the whole-word clip so that clip's own completion does not
     * start playback again.
     */
    public WordMain.PlaybackCallback playbackCallback;
    public TypingTimer typingTimer;

    // ---- Inner interfaces & classes ----

    public class TypingTimer extends CountDownTimer {

        /**
         * Position of the letter to highlight on the next tick; it counts up from 0 and is never
         * reset, so each timer is built fresh per spelling.
         */
        public int charIndex;

        public TypingTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            charIndex = 0;
        }

        /**
         * Rebuilds the word text with only the letter at charIndex drawn green and 1.2 times
         * larger, so the highlight moves one letter to the right per tick; once charIndex passes
         * the end of the text, a tick just resets the plain text.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            String word = englishWordView.getText().toString();
            SpannableString highlighted = new SpannableString(word);

            for (int i = 0; i < word.length(); i++) {
                if (i == charIndex) {
                    highlighted.setSpan(
                            new ForegroundColorSpan(Color.GREEN), i, i + 1,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    );
                    highlighted.setSpan(
                            new RelativeSizeSpan(1.2f), i, i + 1,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    );
                }
            }

            englishWordView.setText(highlighted);
            charIndex++;
        }

        /**
         * Puts back the text without spans so no letter stays highlighted, unless the fragment is
         * stopped.
         */
        @Override
        public void onFinish() {
            if (stopped) return;
            String word = englishWordView.getText().toString();
            englishWordView.setText(word);
        }
    }

    /**
     * Plays the clip whose path or URL is stored in the clicked icon's tag, after stopping any
     * clip already playing and resetting that clip's icon to image level 1.
     */
    public class AudioClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (mediaPlayer == null) return;
            if (!canPlay) return;

            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                View playingView = rootView.findViewById(playingViewId);
                if (playingView instanceof ImageView) {
                    ((ImageView) playingView).setImageLevel(1);
                }
            }

            // Recorded before the tag check, so a click on an icon whose tag is too short still
            // becomes the playing view even though nothing plays.
            playingViewId = v.getId();

            final String audioPath = (String) v.getTag();
            if (audioPath == null || audioPath.length() < 3) return;

            if (v.getId() == R.id.ivAudio1 || v.getId() == R.id.ivAudio0) {

                spinWordImage(AbdcMain.this);

                // Letter spelling needs the setting on, the letter bank loaded and a word longer
                // than one character; otherwise the else branch plays the clip at once.
                if (letterSound && letterData != null && englishWordView.getText().toString().length() > 1) {

                    // ivAudio1 selects source 0 and ivAudio0 selects source 1; the source picks
                    // both the offset tables and the highlight pace.
                    final int source = v.getId() == R.id.ivAudio1 ? 0 : 1;
                    canPlay = false;

                    String word = englishWordView.getText().toString();
                    WordMain.PlaybackCallback callback = new WordMain.PlaybackCallback() {
                        @Override
                        public void onPlaybackFinished() {
                            playbackCallback = null;
                            canPlay = true;
                            if (mediaPlayer != null) {
                                try {
                                    mediaPlayer.reset();
                                    mediaPlayer.setDataSource(audioPath);
                                    mediaPlayer.prepare();
                                    mediaPlayer.start();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    };

                    // Pace per letter: for a 3-letter word on source 0 the timer runs 3 * 1100 +
                    // 100 = 3400 ms with 1100 ms ticks, and on source 1 it runs 3 * 700 + 100 =
                    // 2200 ms with 700 ms ticks.
                    int interval = source == 0 ? 1100 : 700;
                    long duration = word.length() * interval + 100;
                    typingTimer = new TypingTimer(duration, interval);
                    playbackCallback = callback;
                    // Non-letters are dropped and the rest upper-cased, so c - 65 gives 0 to 25
                    // for A to Z, the column within a 26-entry table.
                    char[] wordChars = word.replaceAll("[^a-zA-Z]", "").toUpperCase().toCharArray();
                    byte[] audioData = new byte[320000];
                    int writePos = 0;
                    typingTimer.start();

                    // Join the clip of every letter from Letter.data; the last letter uses the following table
                    for (int i = 0; i < wordChars.length; i++) {
                        char c = wordChars[i];
                        // The tables are laid out one after another, 26 entries each. For example,
                        // on source 1 the word "AB" reads 'A' from table 2 at index 52, and the
                        // final 'B' from table 3 at indexes 79 and 80.
                        int tableIndex = (source * 2) + (i == wordChars.length - 1 ? 1 : 0);
                        int start = AudioConstants.offsets[(tableIndex * 26) + c - 65];
                        int end = AudioConstants.offsets[(tableIndex * 26) + (c - 65) + 1];
                        System.arraycopy(letterData, start, audioData, writePos, end - start);
                        writePos += end - start;
                    }

                    try {
                        // The joined clip goes to one fixed file in the app files folder, so each
                        // spelling overwrites the last one.
                        File tempFile = new File(MainApp.filesDir + "/TempLetter");
                        tempFile.deleteOnExit();

                        FileOutputStream fos = new FileOutputStream(tempFile);
                        fos.write(audioData, 0, writePos);
                        fos.close();

                        // The temp file and the callback go to PlayFileRunnable through the
                        // current thread's message queue. If writing fails, the callback runs at
                        // once so the whole-word clip still plays and canPlay is restored.
                        new Handler().post(
                                new PlayFileRunnable(mediaPlayer, tempFile, callback)
                        );
                    } catch (IOException e) {
                        e.printStackTrace();
                        callback.onPlaybackFinished();
                    }

                } else {
                    // Clears any pending callback from an earlier spelling, so a later completion
                    // cannot replay a different clip.
                    playbackCallback = null;
                    canPlay = true;
                    if (mediaPlayer != null) {
                        try {
                            mediaPlayer.reset();
                            mediaPlayer.setDataSource(audioPath);
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the read and spell buttons, which open dialogs for the current word, and the three
     * rating buttons.
     */
    public class ActionClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == readButton) {
                WordReadDialog dialog = new WordReadDialog(activity, currentWord);
                if (dialog.dialog != null && dialog.dialog.getWindow() != null) {
                    dialog.dialog.getWindow().setContentView(dialog.rootView);
                    // Width is the full screen width and height is -2, which is WRAP_CONTENT;
                    // setCancelable(false) means the dialog can't be dismissed by tapping outside
                    // it or pressing back.
                    dialog.dialog.getWindow().setLayout(MainApp.screenWidth, -2);
                    dialog.dialog.setCancelable(false);
                    dialog.dialog.show();
                }
            } else if (v == spellButton) {
                WordSpellDialog dialog = new WordSpellDialog(activity, currentWord);
                if (dialog.dialog != null && dialog.dialog.getWindow() != null) {
                    dialog.dialog.getWindow().setContentView(dialog.rootView);
                    dialog.dialog.getWindow().setLayout(MainApp.screenWidth, -2);
                    dialog.dialog.setCancelable(false);
                    dialog.dialog.show();
                }
            } else if (v == level1Button || v == level2Button || v == level3Button) {
                activity.playClickSound();
                // The rating buttons carry tags 1, 3 and 5, set in onViewCreated, so the value
                // read here is the stored level.
                int newLevel = (Integer) v.getTag();
                setWordLevel(newLevel);

                String unitId = String.valueOf(currentWord.unitId);
                String wordId = String.valueOf(currentWord.id);
                // Read after setWordLevel, so the level sent to the server is the new one.
                String wordLevel = String.valueOf(currentWord.level);

                HashMap<String, String> params = new HashMap<>();
                params.put("unitid", unitId);
                params.put("wordid", wordId);
                params.put("wordlevel", wordLevel);
                new JsonRequestTask("https://api.service.example/v3/abdc/setwordlevel", 116, params, activity).executeOnExecutor(cachedThreadPool);

                // A level-5 word leaves this session's list. currentIndex moves back one so the
                // step below lands on the word that slid into the removed slot. For example,
                // removing index 0 sets it to -1 and the next word shown is index 0.
                if (newLevel == 5) {
                    wordList.remove(currentIndex);
                    currentIndex--;
                }

                if (wordList.size() != 0) {
                    // Advances to the next word and wraps to the first after the last; after
                    // removing the last entry, currentIndex equals size - 1 and the list restarts
                    // at 0.
                    if (currentIndex < wordList.size() - 1) {
                        showWord(currentIndex + 1);
                    } else {
                        showWord(0);
                    }
                } else {
                    // With every word rated level 5, the app goes back to the unit screen and
                    // shows a square popup with an animation. Its side is 70% of the smaller
                    // screen dimension, for example 756 px on a 1080 x 1920 screen.
                    activity.navController.navigate(R.id.id_abdcunit);

                    PopupWindow popup = new PopupWindow();
                    int popSize = (int) (Math.min(MainApp.screenWidth, MainApp.screenHeight) * 0.7);
                    popup.setHeight(popSize);
                    popup.setWidth(popSize);
                    popup.setBackgroundDrawable(
                            new ColorDrawable(AbdcMain.this.getResources().getColor(R.color.colorWhite))
                    );
                    popup.setFocusable(true);

                    View popView = View.inflate(activity, R.layout.popwindow_gifimg, null);
                    ((GifView) popView.findViewById(R.id.ivGifimg))
                            .setMovieResource(R.drawable.animate_pass);
                    ((TextView) popView.findViewById(R.id.tvText))
                            .setText("恭喜背完所有单词！");
                    popup.setContentView(popView);
                    popup.showAtLocation(
                            activity.getWindow().getDecorView(),
                            Gravity.CENTER, 0, 0
                    );
                }
            }
        }
    }

    /**
     * Opens the settings dialog with the current letter-sound and animation flags, at 88% of the
     * screen width (950 px on a 1080 px screen).
     */
    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            activity.playClickSound();
            SettingsDialog dialog = new SettingsDialog(activity, letterSound, wordAnimate);
            if (dialog.dialog != null && dialog.dialog.getWindow() != null) {
                dialog.dialog.getWindow().setContentView(dialog.rootView);
                dialog.dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), -2);
                dialog.dialog.setCancelable(false);
                dialog.dialog.show();
            }
        }
    }

    // ---- Lifecycle ----

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Sets the inherited cachePath to the key "AbdcMain" before inflating the layout.
        cachePath = "AbdcMain";
        return inflater.inflate(R.layout.fragment_abdcmain, container, false);
    }

    /**
     * If either the audio or the image folder for the selected book can't be created, this returns
     * early. The MediaPlayer, the views, the list request and the click listeners are then all
     * left unset.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles(MainApp.lessonState.selectPrompt, "");

        bookAudioDir = MainApp.filesDir + "/book" + MainApp.lessonState.selectedId + "/audio/";
        File audioDirFile = new File(bookAudioDir);
        if (!audioDirFile.exists() && !audioDirFile.mkdirs()) return;

        imageDir = MainApp.filesDir + "/book" + MainApp.lessonState.selectedId + "/img/";
        File imageDirFile = new File(imageDir);
        if (!imageDirFile.exists() && !imageDirFile.mkdirs()) return;

        mediaPlayer = new MediaPlayer();
        // Image level 0 marks the icon as playing once the clip is prepared, and the completion
        // listener below sets it back to 1.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                View playingView = rootView.findViewById(playingViewId);
                if (playingView instanceof ImageView) {
                    ((ImageView) playingView).setImageLevel(0);
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (stopped) return;
                if (mp != null && rootView != null) {
                    View playingView = rootView.findViewById(playingViewId);
                    if (playingView instanceof ImageView) {
                        ((ImageView) playingView).setImageLevel(1);
                    }
                }
                // This is the hand-off from a spelled letter sequence to the whole-word clip; for
                // ordinary clips no callback is pending.
                if (playbackCallback != null) {
                    playbackCallback.onPlaybackFinished();
                }
            }
        });

        titleView = rootView.findViewById(R.id.tvTitle);
        englishWordView = rootView.findViewById(R.id.tvWorden);
        translationView = rootView.findViewById(R.id.tvWordcn);
        phoneticView = rootView.findViewById(R.id.tvPhonetic);
        audio0Icon = rootView.findViewById(R.id.ivAudio0);
        audio1Icon = rootView.findViewById(R.id.ivAudio1);
        wordImage = rootView.findViewById(R.id.ivWord);
        readButton = rootView.findViewById(R.id.btRead);
        spellButton = rootView.findViewById(R.id.btSpell);
        level1Button = rootView.findViewById(R.id.btLevel1);
        level2Button = rootView.findViewById(R.id.btLevel2);
        level3Button = rootView.findViewById(R.id.btLevel3);
        level1Icon = rootView.findViewById(R.id.ivLevel1);
        level2Icon = rootView.findViewById(R.id.ivLevel2);
        level3Icon = rootView.findViewById(R.id.ivLevel3);

        LinearLayout.LayoutParams imgParams = (LinearLayout.LayoutParams) wordImage.getLayoutParams();
        // Picture height is 56% of the screen width less 40 px, for example (1080 - 40) * 0.56 =
        // 582 px.
        imgParams.height = (int) ((MainApp.screenWidth - 40) * 0.56);
        wordImage.setLayoutParams(imgParams);

        File letterFile = new File(MainApp.filesDir + "/Letter.data");
        if (letterFile.exists()) {
            try {
                FileInputStream fis = new FileInputStream(letterFile);
                if (fis.getChannel().size() == 0) {
                    letterData = null;
                } else {
                    // The buffer is sized from available(), and a read that returns no bytes
                    // leaves letterData null, which disables spelling.
                    letterData = new byte[fis.available()];
                    int bytesRead = fis.read(letterData);
                    fis.close();
                    if (bytesRead <= 0) letterData = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                letterData = null;
            }
        } else {
            letterData = null;
        }

        String units = WordFilter.units;
        String levels = WordFilter.levels;

        HashMap<String, String> params = new HashMap<>();
        params.put("units", units);
        params.put("levels", levels);
        // Only the reply with function id 115 is handled in onDataReceived; the unit and level
        // filters come from WordFilter.
        new JsonRequestTask("https://api.service.example/v3/abdc/getwords", 115, params, activity).executeOnExecutor(cachedThreadPool);

        ActionClickListener actionListener = new ActionClickListener();
        readButton.setOnClickListener(actionListener);
        spellButton.setOnClickListener(actionListener);
        // Rating buttons 1, 2 and 3 store levels 1, 3 and 5; setWordLevel and showWord use those
        // same three values.
        level1Button.setTag(1);
        level1Button.setOnClickListener(actionListener);
        level2Button.setTag(3);
        level2Button.setOnClickListener(actionListener);
        level3Button.setTag(5);
        level3Button.setOnClickListener(actionListener);

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                activity.navController.navigate(R.id.id_abdcunit);
            }
        });

        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());

        wordImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spinWordImage(AbdcMain.this);
            }
        });
    }

    /**
     * Each element of the reply is an array of twelve positions: ids, text, translation, phonetic,
     * two audio name and URL pairs, image name and URL, and level. Missing positions fall back to
     * 0 or an empty string. A new list replaces the old one, and nothing is shown when it is
     * empty.
     */
    @Override
    public void onDataReceived(int funcId, String code, JSONArray dataArray, String errorMsg, byte[] rawData) {
        if (funcId == 115 && dataArray != null) {
            wordList = new ArrayList<>();

            for (int i = 0; i < dataArray.length(); i++) {
                JSONArray wordData = dataArray.optJSONArray(i);

                int wordId = wordData.optInt(0, 0);
                int unitId = wordData.optInt(1, 0);
                String wordText = wordData.optString(2, "");
                String translation = wordData.optString(3, "");
                String phonetic = wordData.optString(4, "");
                String audio0Name = wordData.optString(5, "");
                String audio0Url = wordData.optString(6, "");
                String audio1Name = wordData.optString(7, "");
                String audio1Url = wordData.optString(8, "");
                String imageName = wordData.optString(9, "");
                String imageUrl = wordData.optString(10, "");
                int level = wordData.optInt(11, 0);

                WordItem2 word = new WordItem2();
                word.id = wordId;
                word.unitId = unitId;
                word.word = wordText;
                word.translation = translation;
                word.phonetic = phonetic;
                word.enAudioFileName = audio0Name;
                word.enAudioUrl = audio0Url;
                word.empAudioFileName = audio1Name;
                word.empAudioUrl = audio1Url;
                word.imageName = imageName;
                word.imageUrl = imageUrl;
                word.level = level;

                wordList.add(word);
            }

            if (wordList.size() > 0) {
                showWord(0);
            }
        }
    }

    /**
     * Stops and releases the player and cancels the highlight timer. The player is set to null,
     * which makes any later audio click and the playback callback skip playback.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (typingTimer != null) {
            typingTimer.cancel();
        }
    }

    // ---- Helpers ----

    public static void spinWordImage(AbdcMain context) {
        // Spins the word picture one full turn about its vertical axis over 2 seconds, only when
        // the animation setting is on; the large camera distance keeps the 3D turn from looking
        // stretched.
        if (context.wordAnimate) {
            context.wordImage.setCameraDistance(60000);
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(
                    context.wordImage, "rotationY", 0.0f, 360.0f
            );
            objectAnimator.setDuration(2000L);
            objectAnimator.start();
        }
    }

    /**
     * Moves the current word between the per-unit counters of the first matching unit in the
     * filtered list: it decrements the old level's counter and increments the new one. A level
     * outside 1, 3 and 5, such as the default 0, changes no counter, and re-rating at the same
     * level leaves the counts unchanged. The word's own level is set even when no unit matches.
     */
    private void setWordLevel(int newLevel) {
        int oldLevel = currentWord.level;

        for (int i = 0; i < MainApp.currentBook.filteredUnits.size(); i++) {
            BookInfo.UnitInfo unit = MainApp.currentBook.filteredUnits.get(i);
            if (currentWord.unitId == unit._id) {
                switch (oldLevel) {
                    case 1: unit.level1word--; break;
                    case 3: unit.level2word--; break;
                    case 5: unit.level3word--; break;
                }
                switch (newLevel) {
                    case 1: unit.level1word++; break;
                    case 3: unit.level2word++; break;
                    case 5: unit.level3word++; break;
                }
                break;
            }
        }

        currentWord.level = newLevel;
    }

    public final void showWord(int index) {
        // Stops any highlight timer from the previous word so it can't keep rewriting the new
        // word's text.
        if (typingTimer != null) {
            typingTimer.cancel();
        }

        currentIndex = index;
        currentWord = wordList.get(index);

        canPlay = true;
        SharedPreferences prefs = activity.getApplicationContext().getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE);
        letterSound = prefs.getBoolean("AbdcLetterSound", true);
        wordAnimate = prefs.getBoolean("AbdcWordAnimate", true);

        int totalCount = wordList.size();
        // The counter is one-based over the current list size, for example index 0 of 20 words
        // shows 1/20.
        String titleText = String.format(Locale.CHINESE, "爱背单词（第%d/%d个）", index + 1, totalCount);
        titleView.setText(titleText);
        englishWordView.setText(currentWord.word);
        // The "|" characters are removed before the translation is parsed as HTML.
        translationView.setText(Html.fromHtml(currentWord.translation.replace("|", "")));
        phoneticView.setText(currentWord.phonetic);

        final AudioClickListener audioListener = new AudioClickListener();

        // An icon with no file name is disabled and set to level 0. Otherwise its tag holds the
        // local file path when a non-empty file exists, or the remote URL while the file
        // downloads.
        if (!TextUtils.isEmpty(currentWord.enAudioFileName)) {
            audio0Icon.setImageLevel(1);
            audio0Icon.setOnClickListener(audioListener);
            audio0Icon.setEnabled(true);

            wordAudioPath = bookAudioDir + currentWord.enAudioFileName;
            File audioFile = new File(wordAudioPath);

            if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
                audio0Icon.setTag(wordAudioPath);
            } else {
                audio0Icon.setTag(currentWord.enAudioUrl);

                new FileDownloadTask(new FileDownloadTask.DownloadCallback() {
                    @Override
                    public void onProgress(Integer... values) {}

                    @Override
                    public void onComplete(String localPath) {
                        // A download for an earlier word may finish after the user has moved on,
                        // so the tag is switched to the local file only if the path still matches
                        // the current word's.
                        if (localPath.equals(wordAudioPath)) {
                            audio0Icon.setTag(wordAudioPath);
                        }
                    }
                }).executeOnExecutor(cachedThreadPool, currentWord.enAudioUrl, wordAudioPath);
            }
        } else {
            audio0Icon.setImageLevel(0);
            audio0Icon.setEnabled(false);
        }

        if (!TextUtils.isEmpty(currentWord.empAudioFileName)) {
            audio1Icon.setImageLevel(1);
            audio1Icon.setOnClickListener(audioListener);
            audio1Icon.setEnabled(true);

            spellAudioPath = bookAudioDir + currentWord.empAudioFileName;
            File audioFile = new File(spellAudioPath);

            if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
                audio1Icon.setTag(spellAudioPath);
            } else {
                audio1Icon.setTag(currentWord.empAudioUrl);

                new FileDownloadTask(new FileDownloadTask.DownloadCallback() {
                    @Override
                    public void onProgress(Integer... values) {}

                    @Override
                    public void onComplete(String localPath) {
                        if (localPath.equals(spellAudioPath)) {
                            audio1Icon.setTag(spellAudioPath);
                        }
                    }
                }).executeOnExecutor(cachedThreadPool, currentWord.empAudioUrl, spellAudioPath);
            }
        } else {
            audio1Icon.setImageLevel(0);
            audio1Icon.setEnabled(false);
        }

        String imagePath = imageDir + currentWord.imageName;
        File imageFile = new File(imagePath);

        // A cached, non-empty image is decoded directly; otherwise ImageLoadTask is given the URL
        // and the local path and sets the bitmap when it loads.
        if (imageFile.exists() && imageFile.length() > 0) {
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            wordImage.setImageBitmap(bitmap);
        } else {
            ImageLoadTask loadTask = new ImageLoadTask(new ImageLoadTask.ImageCallback() {
                @Override
                public void onImageLoaded(Bitmap bitmap) {
                    wordImage.setImageBitmap(bitmap);
                }
            }, true);

            loadTask.executeOnExecutor(cachedThreadPool, currentWord.imageUrl, imagePath);
        }

        // Each level marker is shown only for its matching stored level, 1, 3 or 5, so a word with
        // any other level shows none.
        if (currentWord.level == 1) {
            level1Icon.setVisibility(View.VISIBLE);
        } else {
            level1Icon.setVisibility(View.INVISIBLE);
        }

        if (currentWord.level == 3) {
            level2Icon.setVisibility(View.VISIBLE);
        } else {
            level2Icon.setVisibility(View.INVISIBLE);
        }

        if (currentWord.level == 5) {
            level3Icon.setVisibility(View.VISIBLE);
        } else {
            level3Icon.setVisibility(View.INVISIBLE);
        }

        SharedPreferences.Editor editor = activity.getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE).edit();
        // Stores a message naming the current word under a key built from the activity's
        // pendingAction, overwriting the previous one each time a word is shown.
        String studiedKey = "ItemStudied" + activity.pendingAction;
        String studiedValue = "您背诵了单词 " + currentWord.word;
        editor.putString(studiedKey, studiedValue);
        editor.apply();

        // Auto-plays the word by simulating a click, preferring audio0Icon. With letter sounds on,
        // this click uses source 1 and its 700 ms per-letter pace.
        if (audio0Icon.isEnabled()) {
            audioListener.onClick(audio0Icon);
        } else if (audio1Icon.isEnabled()) {
            audioListener.onClick(audio1Icon);
        }
    }
}
