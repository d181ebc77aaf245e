/*
 * Runs one "pick the matching picture" exercise for the word at the current unit's StudyingIndex:
 * it shows the question text, optional audio and a grid of option images, then grades a tapped
 * image. The tap listener, tip listener and next button share attemptCount, wrongCount and
 * selectedIndex. Each of them folds these into a usage score, keeps the word's best score for its
 * first or second exercise, reports progress and recomputes unit totals through updateScores.
 * onViewCreated must build the grid and set currentQuestion and optionFiles before any listener
 * fires, because the listeners read them by option index.
 */
package com.brineria.czyydct.columns.word;

import app.core.common.model.ExerciseInfo;
import app.core.common.model.WordItem2;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.autoswitch.listener.ApiRequest;
import app.autoswitch.listener.BaseColumnFragment;

import com.brineria.czyydct.R;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.userdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

import app.support.common.util.AppUtils;
import app.graphics.common.util.BitmapUtil;

//选择配图
public class WordExercise2 extends BaseColumnFragment {
    /**
     * Created in onViewCreated and set to null in onDestroyView, so AudioClickListener checks for
     * null before using it.
     */
    public MediaPlayer mediaPlayer;

    /**
     * Both fields are read from MainApp.currentBook when the fragment is constructed, not when its
     * view is built, so they follow whichever unit was current at that moment.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    public final ArrayList<WordItem2> words = unitInfo.m_wordlist;
    /**
     * The word at unitInfo.StudyingIndex; it is set only after onViewCreated has checked that the
     * index is in range.
     */
    public WordItem2 currentWord;

    public TipTimer tipTimer;
    public ImageView audioView;
    public ExerciseInfo currentQuestion;
    public Button prevButton, nextButton;
    public ImageView star1View, star2View, star3View;
    /**
     * attemptCount counts image taps plus tip uses, and wrongCount counts wrong taps plus tip
     * uses, so the ratio (attemptCount - wrongCount) / attemptCount drops with each of them.
     * selectedIndex stays -1 until the first tap.
     */
    public int attemptCount, wrongCount, selectedIndex;
    public TextView tipsText;
    public LinearLayout questionsLayout;
    public String imageDir;
    /**
     * Option image file names relative to imageDir; array position i is the index that the answer
     * string refers to.
     */
    public String[] optionFiles;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_ColumnTag = "WordExercise2";
        return inflater.inflate(R.layout.fragment_wordexercise2, container, false);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mainActivity.setTitles(MainApp.currentBook.selectBookHint, MainApp.currentBook.noBookMessage);

        boolean wordsInvalid;
        // An index past the end, a null word or a word without exercises all lead to the
        // id_wordmain call and an early return. In that case mediaPlayer and tipTimer stay null,
        // which is why onDestroyView checks both.
        if (unitInfo.StudyingIndex >= words.size()) {
            wordsInvalid = true;
        } else {
            currentWord = words.get(unitInfo.StudyingIndex);
            wordsInvalid = (currentWord == null) || (currentWord.exercises == null);
        }
        if (wordsInvalid) {
            mainActivity.navController.n1idpviwy4ya(R.id.id_wordmain, null, null);
            return;
        }

        mainActivity.setTitles(unitInfo.unitname, currentWord.title);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                audioView.setImageLevel(0);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Skips the icon reset while the fragment is paused.
                if (paused) return;

                if (audioView != null)
                    resetAudioIcon(audioView);
            }
        });

        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        star1View = rootView.findViewById(R.id.ivStar1);
        star2View = rootView.findViewById(R.id.ivStar2);
        star3View = rootView.findViewById(R.id.ivStar3);

        attemptCount = 0;
        wrongCount = 0;
        // A fresh view starts at zero attempts with nothing selected, so the next button refuses
        // to grade until an image has been tapped.
        selectedIndex = -1;

        imageDir = MainApp.filesDir + "/book" + MainApp.currentBook.currentBookId +  "/img/";

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops playback before leaving for the previous exercise screen,
                // id_wordexercise1.
                mainActivity.stopPlaying();
                mainActivity.navController.n1idpviwy4ya(R.id.id_wordexercise1,
                        null, null);
            }
        });

        rootView.findViewById(R.id.ivMenu).setVisibility(View.INVISIBLE);

        int wordCount = words.size();
        // The counter shown is 1-based: StudyingIndex 0 in a unit of 5 words displays "1/5".
        tvTitle.setText(String.format(Locale.CHINESE, "运用练习 %d/%d", unitInfo.StudyingIndex + 1, wordCount));
        if (unitInfo.StudyingIndex == 0) {
            prevButton.setVisibility(View.INVISIBLE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
        }
        // The label chosen here is compared again by NavClickListener. "继续" means this word has
        // more exercises, "结束" means this is the unit's last word, and "下一个" means move to the
        // next word. Example: 2 exercises with exerciseIndex 1 and word 3 of 5 gives "下一个".
        if (currentWord.exerciseIndex < currentWord.exercises.size() - 1) {
            nextButton.setText("继续");
        } else {
            if (unitInfo.StudyingIndex == wordCount - 1) {
                nextButton.setText("结束");
            } else {
                nextButton.setText("下一个");
            }
        }

        currentQuestion = currentWord.exercises.get(currentWord.exerciseIndex);
        String audioFile = currentQuestion.audioName;
        AudioClickListener audioListener = new AudioClickListener();

        audioView = rootView.findViewById(R.id.ivAudio);
        String audioPath = MainApp.filesDir + "/book" + MainApp.currentBook.currentBookId +  "/audio/" + audioFile;
        File file = new File(audioPath);
        if (file.exists() && file.isFile() && file.length() > 0) {
            audioView.setTag(audioPath);
            audioView.setImageLevel(1);
            audioView.setOnClickListener(audioListener);
        }
        else {
            audioView.setImageLevel(0);
        }

        TextView tvQuestion = rootView.findViewById(R.id.tvQuestion);
        String s = currentQuestion.question;
        if (s == null) {
            s = "";
        }
        // Question text before the first '^' is shown here. TipClickListener shows the part after
        // it as the tip.
        int caret = s.indexOf("^");
        tvQuestion.setText(caret >= 0 ? s.substring(0, caret) : s);
        tvQuestion.setOnClickListener(audioListener);

        TextView tvExerciseInfo = rootView.findViewById(R.id.tvExerciseInfo);
        tvExerciseInfo.setText("请根据题干，选出正确的图片。");
        tipsText = rootView.findViewById(R.id.tvTips);
        tipsText.setOnClickListener(new TipClickListener());
        questionsLayout = rootView.findViewById(R.id.llQuestions);

        s = currentQuestion.options;
        if (s == null) {
            s = "";
        }
        // Options are separated by CRLF, one image file name per line.
        optionFiles = s.split("\r\n");

        AnswerTouchListener questionTouchListener = new AnswerTouchListener();

        LinearLayout layout = null;
        int nOptions = optionFiles.length;

        // A new row LinearLayout starts at every even index, so rows hold two images and an odd
        // count leaves one image in the last row. The grid lookup in AnswerTouchListener relies on
        // this index = row * 2 + column layout.
        for (int i = 0; i < nOptions; ++i) {
            LinearLayout.LayoutParams layoutParams;
            if (i % 2 == 0) {
                layout = new LinearLayout(mainActivity);
                layoutParams = AppUtils.createLayoutParams(
                        layout, 0, Gravity.CENTER, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER;
                layout.setLayoutParams(layoutParams);
                questionsLayout.addView(layout);
            }
            ImageView imageView = new ImageView(mainActivity);
            layoutParams = new LinearLayout.LayoutParams(
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp128),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp96));
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.setMargins(
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            imageView.setLayoutParams(layoutParams);
            imageView.setBackgroundResource(R.drawable.gradual_bluefull);
            // A missing file gets the img_load_failure bitmap at the same 128x96 dp size, so the
            // grid keeps its shape.
            file = new File(imageDir + optionFiles[i]);
            if (file.exists()) {
                imageView.setImageURI(Uri.fromFile(file));
            }
            else {
                imageView.setImageBitmap(BitmapUtil.decodeResource(mainActivity, R.drawable.img_load_failure,
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp128),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp96), false));
            }
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setOnTouchListener(questionTouchListener);
            // The tag holds the option index as an Integer; AnswerTouchListener casts it back to
            // find the tapped option.
            imageView.setTag(i);
            layout.addView(imageView);
        }

        Button btAddWord = rootView.findViewById(R.id.btAddword);
        btAddWord.setText("加入单词本");
        Drawable drawable = getResources().getDrawable(R.drawable.ic_add_word);
        drawable.setBounds(0, 0,
                getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
        btAddWord.setCompoundDrawables(null, drawable, null, null);
        btAddWord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a positive wordId is sent. The returned tag is kept so onAddWordResult can
                // ignore replies to requests sent elsewhere.
                if (currentWord.wordId > 0) {
                    addWordTag = new ApiRequest(mainActivity).
                            sendRequest(String.valueOf(72), "0",
                                    String.valueOf(currentWord.wordId), String.valueOf(unitInfo._id),
                                    String.valueOf(MainApp.currentBook.currentBookId));
                }
            }
        });

        // Sets the three stars for the current word as soon as the page opens.
        updateScores();

        NavClickListener navClickListener = new NavClickListener();
        prevButton.setOnClickListener(navClickListener);
        nextButton.setOnClickListener(navClickListener);

        // A one-shot 3 second timer; tick and interval are equal, so only onFinish matters. It is
        // started only by TipClickListener.
        tipTimer = new TipTimer(3000, 3000);

        // Plays the question audio on entry, reusing the click path so the existing-file and
        // already-playing checks apply.
        audioListener.onClick(audioView);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The player is stopped only if it is playing, then released and set to null so that late
        // clicks and completion callbacks find nothing to use.
        viewDestroyed = true;
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // Cancelling stops onFinish from writing to tipsText after the view is gone.
        if (tipTimer != null)
            tipTimer.cancel();
    }

    //上传学习进度
    public void reportProgress(){

        // A negative unit _id skips reporting; updateScores uses the same guard.
        if(unitInfo._id < 0){
            return;
        }

        String qstcount = String.valueOf(unitInfo.m_questionCount);
        String wordid = String.valueOf(currentWord.wordId);
        // Progress is sent as the word's exercise count plus two; updateScores likewise counts two
        // questions per word beyond the usage exercises.
        String progress = String.valueOf(currentWord.exercises.size() + 2);
        String readcount = String.valueOf(currentWord.readCount);
        String writecount = String.valueOf(currentWord.writeCount);
        String usecount = String.valueOf(currentWord.firstUse);
        String usecount2 = String.valueOf(currentWord.secondUse);

        new ApiRequest(mainActivity).sendReport(String.valueOf(
                111), qstcount, wordid, progress, readcount, writecount, usecount, usecount2);

    }

    /**
     * Recomputes every unit-level aggregate from all words, then sets the three stars for the
     * current word. A negative unit _id returns before any of this, so the stars keep their
     * previous images.
     */
    public void updateScores() {
        if (unitInfo._id < 0) return;

        int firstCount = 0;
        // This local wrongCount shadows the field, so the attempt tally used for scoring is not
        // changed here.
        int wrongCount = 0;
        int correctCount = 0;
        double readCount = 0;
        double writeCount = 0;
        double useCount = 0;

        for (int i = 0; i < unitInfo.m_wordlist.size(); i++) {
            WordItem2 item = unitInfo.m_wordlist.get(i);
            // A word counts as done when read and write counts both exceed 2 and each usage count
            // is either -1 (not attempted) or above 2.
            if (item.readCount > 2 && item.writeCount > 2
                    && (item.firstUse == -1 || item.firstUse > 2)
                    && (item.secondUse == -1 || item.secondUse > 2))
                firstCount++;
            if (item.readCount > 0)
                readCount += item.readCount;
            if (item.writeCount > 0)
                writeCount += item.writeCount;
            if (item.firstUse > 0)
                useCount += item.firstUse;
            if (item.secondUse > 0)
                useCount += item.secondUse;
            if (item.readRating > 2)
                correctCount++;
            if (item.writeRating > 2)
                correctCount++;
            if (item.firstScore > 2)
                correctCount++;
            if (item.secondScore > 2)
                correctCount++;

            // A part that has been started (count 0 or more) but rated below 3 adds one wrong
            // item, so a word can add up to four.
            if (item.readCount >= 0 && item.readRating < 3)
                wrongCount++;
            if (item.writeCount >= 0 && item.writeRating < 3)
                wrongCount++;
            if (item.firstUse >= 0 && item.firstScore < 3)
                wrongCount++;
            if (item.secondUse >= 0 && item.secondScore < 3)
                wrongCount++;
        }
        unitInfo.donecount = firstCount;

        if (unitInfo.wordcount > 0) {
            unitInfo.readscore = (int) (readCount / unitInfo.wordcount / 10);
            unitInfo.writescore = (int) (writeCount / unitInfo.wordcount / 10);
        } else {
            unitInfo.readscore = 0;
            unitInfo.writescore = 0;
        }
        // The usage divisor is the unit's question count minus two per word. Example: 20 questions
        // and 5 words leave 10 usage questions, so a useCount of 800 gives 8.
        if (unitInfo.m_questionCount - 2 * unitInfo.wordcount > 0)
            unitInfo.usescore = (int) (useCount / (unitInfo.m_questionCount - 2 * unitInfo.wordcount) / 10);
        else
            unitInfo.usescore = 0;

        unitInfo.wordwrongcount = wrongCount;
        // Counts correct parts (rating or score above 2) against all unit questions. Example: 7 of
        // 20 formats as "35.0%".
        unitInfo.wordrightrate = new DecimalFormat("0.0").format(correctCount * 100d / unitInfo.m_questionCount) + "%";

        if (currentWord.readRating >= 3)
            star1View.setImageResource(R.drawable.ic_star_on);
        else
            star1View.setImageResource(R.drawable.ic_star_off);
        if (currentWord.writeRating >= 3)
            star2View.setImageResource(R.drawable.ic_star_on);
        else
            star2View.setImageResource(R.drawable.ic_star_off);
        // Both scores at -1 means no usage exercise has been scored yet; the third star then
        // depends only on read and write ratings of at least 3. Otherwise any scored usage result
        // below 3 turns it off. Example: firstScore 4 with secondScore -1 turns it on.
        if (currentWord.firstScore == -1 && currentWord.secondScore == -1) {
            if (currentWord.readRating < 3 || currentWord.writeRating < 3) {
                star3View.setImageResource(R.drawable.ic_star_off);
                return;
            }
        } else {
            if (currentWord.firstScore >= 0 && currentWord.firstScore < 3) {
                star3View.setImageResource(R.drawable.ic_star_off);
                return;
            }
            if (currentWord.secondScore >= 0 && currentWord.secondScore < 3) {
                star3View.setImageResource(R.drawable.ic_star_off);
                return;
            }
        }
        star3View.setImageResource(R.drawable.ic_star_on);
    }

    public String addWordTag;
    @Override
    public void onAddWordResult(int flag, String tag, JSONArray results, String s, byte[] data) {
        if (flag == 72) {
            if (!tag.equals(addWordTag)) return; //不是本页面发出的请求
            String title = currentWord.title;
            if (s.equals("OK")) {
                // A reply of "OK" sets autoPlay on the current book; anything else shows the retry
                // message instead.
                MainApp.currentBook.autoPlay = true;
                s = "添加" + "单词“" + title + "”成功。";
            }
            else s = "未能正确" + "添加" + "单词“" + title + "，请稍后再试。";
            Toast.makeText(mainActivity, s, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Pressing an image darkens its background and cancelling restores it. Releasing grades the
     * tapped option, draws a right or wrong mark on it and marks the correct option among the
     * others.
     */
    public class AnswerTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The listener returns true for every event, so it consumes the whole gesture. Each
            // release counts as a new attempt, so tapping again after a wrong answer gives a lower
            // score.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_bluefull_d);
            }
            else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_bluefull);
            }
            else if (event.getAction() == MotionEvent.ACTION_UP) {
                ++attemptCount;
                selectedIndex = (Integer)v.getTag();
                v.setBackgroundResource(R.drawable.gradual_bluefull);
                ImageView imageView = (ImageView) v;

                // The file is decoded again so that a mark can be drawn onto a bitmap. If decoding
                // fails, the failure bitmap is used at 120x88 dp.
                Bitmap imgBitmap = BitmapFactory.decodeFile(imageDir + optionFiles[selectedIndex]);
                if (imgBitmap == null) {
                    imgBitmap = BitmapUtil.decodeResource(mainActivity, R.drawable.img_load_failure,
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp120),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp88), false);
                }
                int imgWidth = imgBitmap.getWidth();
                int imgHeight = imgBitmap.getHeight();
                int desiredWidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp120);
                int desiredHeight = getResources().getDimensionPixelSize(R.dimen.App_size_dp88);
                // The mark is one sixth of the image width, scaled separately for each axis.
                // Example: desiredWidth 240 and desiredHeight 176 px with a 480x352 image give k
                // 40, so the mark is 80x80.
                double k = desiredWidth / 6d;
                int iconWidth = (int)(imgWidth * 1.0 / desiredWidth * k);
                int iconHeight  = (int)(imgHeight * 1.0 / desiredHeight * k);
                Bitmap iconBitmap = null;
                int score = 0;
                // The answer is the option index before any '^'. A null answer becomes "-1", which
                // can never match a tag index.
                String s = currentQuestion.answer;
                if (s == null) {
                    s = "-1";
                }
                int caret = s.indexOf("^");
                s = caret >= 0 ? s.substring(0, caret) : s;
                if (Integer.parseInt(s) == selectedIndex) {
                    mainActivity.playRightSound();
                    iconBitmap = BitmapUtil.decodeResource(mainActivity, R.drawable.ic_right,
                            iconWidth, iconHeight, false);
                    score = 60;
                }
                else {
                    mainActivity.playWrongSound();
                    iconBitmap = BitmapUtil.decodeResource(mainActivity, R.drawable.ic_wrong,
                            iconWidth, iconHeight, false);
                    ++wrongCount;
                }

                // A correct pick earns 60 plus up to 40 for accuracy. Example: one wrong tap then
                // a right one gives attemptCount 2 and wrongCount 1, so 60 + 40 * 1 / 2 = 80. A
                // wrong pick scores only the accuracy part.
                double use = score + 40 * (attemptCount - wrongCount) * 1.0 / attemptCount;
                int iuse = BitmapUtil.toRating(use);

                // Only the first two exercises of a word store a score, and only when the new
                // rating beats the stored one. That way a weaker retry does not lower the score or
                // trigger another report.
                if (currentWord.exerciseIndex == 0) {
                    if (iuse > currentWord.firstScore) {
                        currentWord.firstScore = iuse;
                        // The stored usage value is the score times ten, rounded: 80 becomes 800.
                        currentWord.firstUse = (int) Math.round(use * 10d);
                        reportProgress();
                        updateScores();
                    }
                }
                else if (currentWord.exerciseIndex == 1) {
                    if (iuse > currentWord.secondScore) {
                        currentWord.secondScore = iuse;
                        currentWord.secondUse = (int) Math.round(use * 10d);
                        reportProgress();
                        updateScores();
                    }
                }

                if (iconBitmap != null) {
                    //创建一个与原始图像相同大小的可变位图
                    if (!imgBitmap.isMutable()) {
                        // A Canvas needs a mutable bitmap, so an immutable decode is first copied
                        // as ARGB_8888.
                        imgBitmap = imgBitmap.copy(Bitmap.Config.ARGB_8888, true);
                    }
                    //创建一个新的 Canvas，并将可变位图作为画布
                    Canvas canvas = new Canvas(imgBitmap);
                    //在 Canvas 上绘制左上角图标
                    Paint paint = new Paint();
                    // The right or wrong mark goes 4 px in from the top-left corner of the tapped
                    // image.
                    int left = 4, top = 4;
                    canvas.drawBitmap(iconBitmap, left, top, paint);
                }
                imageView.setImageBitmap(imgBitmap);

                // Walks the grid rows and columns, rebuilding the option index as row * 2 +
                // column. The correct option gets a key mark, and every other unselected option is
                // reloaded plainly, which clears marks left by earlier taps.
                for (int i = 0, n = questionsLayout.getChildCount(); i < n; ++i) {
                    LinearLayout lineLayout = (LinearLayout)questionsLayout.getChildAt(i);
                    for (int j = 0, m = lineLayout.getChildCount(); j < m; ++j) {
                        int idx = i * 2 + j;
                        if (idx != selectedIndex) {
                            imageView = (ImageView)lineLayout.getChildAt(j);
                            if (idx == Integer.parseInt(s)) {
                                imgBitmap = BitmapFactory.decodeFile(imageDir + optionFiles[idx]);
                                if (imgBitmap == null) {
                                    imgBitmap = BitmapUtil.decodeResource(mainActivity, R.drawable.img_load_failure,
                                            getResources().getDimensionPixelSize(R.dimen.App_size_dp120),
                                            getResources().getDimensionPixelSize(R.dimen.App_size_dp88), false);
                                }
                                imgWidth = imgBitmap.getWidth();
                                imgHeight = imgBitmap.getHeight();
                                desiredWidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp120);
                                desiredHeight = getResources().getDimensionPixelSize(R.dimen.App_size_dp88);
                                // The key mark is larger than the right/wrong mark, a quarter of
                                // the width instead of a sixth.
                                k = desiredWidth / 4d;
                                iconWidth = (int)(imgWidth * 1.0 / desiredWidth * k);
                                iconHeight  = (int)(imgHeight * 1.0 / desiredHeight * k);
                                Bitmap iconBitmap1 = BitmapUtil.decodeResource(mainActivity,
                                        R.drawable.ic_key_answer, iconWidth, iconHeight, false);
                                if (iconBitmap1 != null) {
                                    //创建一个与原始图像相同大小的可变位图
                                    if (!imgBitmap.isMutable()) {
                                        imgBitmap = imgBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                    }
                                    //创建一个新的 Canvas，并将可变位图作为画布
                                    Canvas canvas = new Canvas(imgBitmap);
                                    //在 Canvas 上绘制左上角图标
                                    Paint paint = new Paint();
                                    // The key mark is drawn flush with the top-left corner.
                                    int left = 0, top = 0;
                                    canvas.drawBitmap(iconBitmap1, left, top, paint);
                                }
                                imageView.setImageBitmap(imgBitmap);
                            }
                            else {
                                File file = new File(imageDir + optionFiles[idx]);
                                if (file.exists()) {
                                    imageView.setImageURI(Uri.fromFile(file));
                                }
                                else {
                                    imageView.setImageBitmap(BitmapUtil.decodeResource(mainActivity, R.drawable.img_load_failure,
                                            getResources().getDimensionPixelSize(R.dimen.App_size_dp120),
                                            getResources().getDimensionPixelSize(R.dimen.App_size_dp88), false));
                                }
                            }
                        }
                    }
                }
            }
            // Returning true keeps the later events of the gesture coming to this listener, since
            // no click listener is set on the images.
            return true;
        }
    }

    public class AudioClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String audioPath = (String) v.getTag();
            if (audioPath == null) return;

            if (mediaPlayer != null) {
                // A tap during playback is ignored instead of restarting the audio.
                if (mediaPlayer.isPlaying()) return;
                // reset returns the player to its idle state, so a new data source can be set
                // after an earlier playback finished.
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(audioPath);
                    // prepare is synchronous, so start can follow directly. An IOException is only
                    // printed, leaving the audio silent.
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public class TipTimer extends CountDownTimer {
        public TipTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // Does nothing while the fragment is paused or while n1idpviwy4ya() returns null;
            // otherwise the tip label goes back to "点击提示".
            if (paused) return;
            if (n1idpviwy4ya() == null) return;
            tipsText.setText("点击提示");
        }
    }

    public class TipClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Acts only while the label shows "点击提示", so a tip already on screen cannot be charged
            // twice. Each use counts as one attempt and one wrong answer, which lowers the
            // accuracy part of the score.
            if (tipsText.getText().equals("点击提示")) {
                ++attemptCount;
                ++wrongCount;

                String s = currentQuestion.question;
                if (s == null) {
                    s = "";
                }

                // Shows the text after the first '^'. With no '^', indexOf gives -1, so
                // substring(0) shows the whole question.
                tipsText.setText(s.substring(s.indexOf("^") + 1));
                // Cancelling before starting restarts the full 3 seconds, after which the timer
                // puts the prompt back.
                tipTimer.cancel();
                tipTimer.start();
            }
        }
    }

    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == prevButton) {
                mainActivity.stopPlaying();
                // StudyingIndex is not lowered below 0; the button is hidden on the first word
                // anyway.
                if (unitInfo.StudyingIndex > 0) {
                    --unitInfo.StudyingIndex;
                }
                mainActivity.navController.n1idpviwy4ya(R.id.id_wordmain, null, null);
            }
            else if (v == nextButton) {
                if (selectedIndex == -1) {
                    mainActivity.playWrongSound();
                    Toast.makeText(mainActivity, "请选择正确选项。", Toast.LENGTH_LONG).show();
                    return;
                }

                mainActivity.stopPlaying();

                String s = currentQuestion.answer;
                s = s != null ? s : "-1";
                int caret = s.indexOf("^");
                s = caret >= 0 ? s.substring(0, caret) : s;

                // The score uses the last selected option and the current tallies, so tips used
                // after the last tap lower it. Because of the best-only check below, this cannot
                // lower a stored score.
                double use = (Integer.parseInt(s) == selectedIndex ? 60 : 0)
                        + 40 * (attemptCount - wrongCount) * 1.0d / attemptCount;
                int iuse = BitmapUtil.toRating(use);

                if (currentWord.exerciseIndex == 0) {
                    if (iuse > currentWord.firstScore) {
                        currentWord.firstScore = iuse;
                        currentWord.firstUse = (int) Math.round(use * 10d);
                        reportProgress();
                        updateScores();
                    }
                }
                else if (currentWord.exerciseIndex == 1) {
                    if (iuse > currentWord.secondScore) {
                        currentWord.secondScore = iuse;
                        currentWord.secondUse = (int) Math.round(use * 10d);
                        reportProgress();
                        updateScores();
                    }
                }

                // The branch follows the label set in onViewCreated. "下一个" advances StudyingIndex
                // before handing control to id_wordmain.
                if (nextButton.getText().equals("下一个")) {
                    unitInfo.StudyingIndex++;
                    mainActivity.navController.n1idpviwy4ya(R.id.id_wordmain, null, null);
                } else if (nextButton.getText().equals("继续")) {
                    // exerciseIndex is advanced before the lookup, and the "继续" label guarantees
                    // the next index exists. Type 2 passes this same screen's id, so the next
                    // question is built from the new index.
                    int nextExerciseType = currentWord.exercises.get(++currentWord.exerciseIndex).type;
                    if (nextExerciseType == 1) {
                        mainActivity.navController.n1idpviwy4ya(R.id.id_wordexercise1, null, null);
                    } else if (nextExerciseType == 2) {
                        mainActivity.navController.n1idpviwy4ya(R.id.id_wordexercise2, null, null);
                    }
                } else if (nextButton.getText().equals("结束")) {
                    // The last exercise of the unit's last word leads to the id_wordfinish
                    // destination.
                    mainActivity.navController.n1idpviwy4ya(R.id.id_wordfinish, null, null);
                }
            }
        }
    }
}
