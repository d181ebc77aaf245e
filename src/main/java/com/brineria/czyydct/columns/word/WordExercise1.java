/*
 * Shows one single-choice exercise for the word at the unit's StudyingIndex, scores each tap on an
 * option, keeps the best score on the word item, reports it to the server and recomputes the
 * unit's statistics and star icons. onViewCreated builds the screen from the word's current
 * exercise, and the touch, hint and navigation listeners then share attemptCount, wrongCount and
 * selectedIndex. The score is 60 points for a correct choice plus a 40-point share scaled by the
 * fraction of attempts that were not wrong, and hint use also counts as a wrong attempt. The next
 * button's label, fixed when the screen is built, decides later whether to open the next exercise
 * of the same word, the next word or the finish screen.
 */
package com.brineria.czyydct.columns.word;

import app.autoswitch.listener.ApiRequest;
import app.autoswitch.listener.BaseColumnFragment;
import lib.app.core.model.ExerciseInfo;
import lib.app.core.model.WordItem2;
import lib.util.common.tools.BitmapUtil;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brineria.czyydct.R;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.userdata.BookInfo;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

/**
 * 单选题
 */
public class WordExercise1 extends BaseColumnFragment {

    /**
     * Bound once when the fragment is created, so the fragment works on the unit that was current
     * at that moment even if the current book changes later.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
    /**
     * Same list object as unitInfo.m_wordlist, which refreshStats walks, so edits to word items
     * through either name are seen by both.
     */
    public final ArrayList<WordItem2> questionList = unitInfo.m_wordlist;
    /**
     * 计数器
     */
    public HintCountDownTimer hintTimer;
    /**
     * 提示
     */
    public TextView hintView;
    /**
     * 选项
     */
    public LinearLayout optionsLayout;
    /**
     * 上一个
     */
    public Button prevButton;
    /**
     * 下一个
     */
    public Button nextButton;
    /**
     * 尝试次数
     */
    public int attemptCount;
    /**
     * 错误次数
     */
    public int wrongCount;
    /**
     * 所选择的选项
     */
    public int selectedIndex;
    /**
     * 第一颗星
     */
    public ImageView firstStar;
    /**
     * 第二颗星
     */
    public ImageView secondStar;
    /**
     * 第三颗星
     */
    public ImageView thirdStar;
    /**
     * 当前出题
     */
    public WordItem2 currentQuestion;
    /**
     * 当前练习
     */
    public ExerciseInfo currentExercise;
    /**
     * 请求标记
     */
    public String pendingRequestTag;

    /**
     * 初始化视图
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Placeholder title, replaced below with the unit name and word once a valid question is
        // found.
        activity.setToolbarTitle(MainApp.currentBook.selectBookHint, MainApp.currentBook.noBookMessage);
        // An index at or past the end of the word list has no question to show, so control goes
        // back to the word main screen.
        if (unitInfo.StudyingIndex < questionList.size()) {
            currentQuestion = questionList.get(unitInfo.StudyingIndex);
            // A word with no exercise list cannot be shown, so it is handled like a missing word.
            if (currentQuestion == null || currentQuestion.exercises == null) {
                activity.navController.navigate(R.id.id_wordmain, null, null);
            } else {
                activity.setToolbarTitle(unitInfo.unitname, currentQuestion.wordText);
                TextView titleView = rootView.findViewById(R.id.tvTitle);
                prevButton = rootView.findViewById(R.id.btPre);
                nextButton = rootView.findViewById(R.id.btNxt);
                firstStar = rootView.findViewById(R.id.ivStar1);
                secondStar = rootView.findViewById(R.id.ivStar2);
                thirdStar = rootView.findViewById(R.id.ivStar3);
                // Counters start fresh on every view creation, so each visit to an exercise is
                // scored from scratch.
                attemptCount = 0;
                wrongCount = 0;
                // -1 means nothing has been chosen yet; the next button checks for it before
                // allowing navigation.
                selectedIndex = -1;
                // The back icon stops any audio before leaving so playback does not continue on
                // the word write screen.
                rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.stopPlayback();
                        activity.navController.navigate(R.id.id_wordwrite, null, null);
                    }
                });
                rootView.findViewById(R.id.ivMenu).setVisibility(View.INVISIBLE);
                int questionCount = questionList.size();
                // StudyingIndex is zero-based, so the counter shows 1/N for the first word.
                titleView.setText(String.format(Locale.CHINESE, "运用练习 %d/%d", unitInfo.StudyingIndex + 1, questionCount));
                // The first word has nothing before it, so the previous button is hidden rather
                // than disabled.
                if (unitInfo.StudyingIndex == 0) {
                    prevButton.setVisibility(View.INVISIBLE);
                } else {
                    prevButton.setVisibility(View.VISIBLE);
                }
                // More exercises remain for this word (for example exerciseIndex 0 of 2), so the
                // button continues within the word; otherwise it moves to the next word, or ends
                // on the last word.
                if (currentQuestion.exerciseIndex < currentQuestion.exercises.size() - 1) {
                    nextButton.setText("继续");
                } else {
                    if (unitInfo.StudyingIndex == questionCount - 1) {
                        nextButton.setText("结束");
                    } else {
                        nextButton.setText("下一个");
                    }
                }
                // exerciseIndex is advanced by the continue branch of the navigation listener, so
                // each recreation of this fragment picks the next exercise of the same word.
                currentExercise = currentQuestion.exercises.get(currentQuestion.exerciseIndex);
                String imageName = currentExercise.image;
                if (imageName == null) {
                    imageName = "";
                }
                ImageView imageView = rootView.findViewById(R.id.ivExercise);
                TextView infoTextView = (TextView) rootView.findViewById(R.id.tvExerciseInfo);
                // Names of up to two characters, including an empty or missing name, are treated
                // as no image.
                if (imageName.length() > 2) {
                    infoTextView.setText("请根据题干和图片，选出正确的选项。");
                    // Image width is the screen width minus 152dp in pixels, rounded; with a 1080
                    // px screen and density 3 that is 1080 - 456 = 624 px, and the height is three
                    // quarters of it, 468 px.
                    int imageWidth = MainApp.screenWidth - (int) (MainApp.density * 152.0f + 0.5f);
                    int imageHeight = (int) (imageWidth * 0.75);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                    params.height = imageHeight;
                    imageView.setLayoutParams(params);
                    // Exercise images are read from the app files directory under book<id>/img for
                    // the current book.
                    File imageFile = new File(MainApp.filesDir + "/book" + MainApp.currentBook.currentBookId + "/img/" + imageName);
                    if (imageFile.exists()) {
                        imageView.setImageURI(Uri.fromFile(imageFile));
                    } else {
                        // When the file is missing a placeholder bitmap at the same computed size
                        // is shown instead, so the layout keeps its height.
                        imageView.setImageBitmap(BitmapUtil.loadBitmap(activity, R.drawable.img_load_failure, imageWidth, imageHeight, false));
                    }
                } else {
                    infoTextView.setText("请根据题干，选出正确的选项。");
                    imageView.setVisibility(View.GONE);
                }
                TextView questionView = rootView.findViewById(R.id.tvQuestion);
                String question = currentExercise.question;
                if (!TextUtils.isEmpty(question)) {
                    // Text before the first caret is the question stem; text after it is the hint
                    // shown by HintClickListener.
                    int caret = question.indexOf("^");
                    if (caret >= 0) question = question.substring(0, caret);
                    // Each run of three underscores becomes a highlighted blank; a run of six
                    // becomes two highlighted blanks.
                    question = question.replace("___", "<span style=\"background-color: #BDFD60;\">_____</span>");
                    questionView.setText(Html.fromHtml(question));
                } else {
                    questionView.setText("");
                }
                Button addWordButton = (Button) rootView.findViewById(R.id.btAddword);
                addWordButton.setText("加入单词本");
                Drawable drawable = getResources().getDrawable(R.drawable.ic_add_word);
                drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                addWordButton.setCompoundDrawables(null, drawable, null, null);
                addWordButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only words with a positive id are sent; the returned tag is kept so
                        // onRequestResult can ignore replies to other requests.
                        if (currentQuestion.wordId > 0) {
                            // The first argument 72 is the request mode that onRequestResult
                            // checks for this reply.
                            pendingRequestTag = new ApiRequest(activity).addWord(String.valueOf(72), "0", String.valueOf(currentQuestion.wordId), String.valueOf(unitInfo._id), String.valueOf(MainApp.currentBook.currentBookId));
                        }
                    }
                });
                // One listener instance serves every option row; it tells them apart by the view
                // tag set below.
                AnswerTouchListener answerTouchListener = new AnswerTouchListener();
                optionsLayout = (LinearLayout) rootView.findViewById(R.id.llItems);
                String options = currentExercise.options;
                if (options == null) {
                    options = "";
                }
                // Options are separated by CRLF; an empty or missing options string still splits
                // into one empty element, which gives a single row labeled A.
                String[] optionList = options.split("\r\n");
                for (int index = 0; index < optionList.length; index++) {
                    // Labels rows A, B, C and so on from the zero-based index, so index 2 becomes
                    // "C. " followed by the option text.
                    String optionItem = (char) (65 + index) + ". " + optionList[index];
                    TextView optionView = new TextView(activity);
                    optionView.setGravity(Gravity.START);
                    optionView.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.gravity = Gravity.START;
                    layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                    optionView.setLayoutParams(layoutParams);
                    optionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
                    // This call replaces the padding set a few lines above, leaving 4dp top and
                    // bottom and no side padding.
                    optionView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                    optionView.setText(optionItem);
                    optionView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                    optionView.setBackgroundResource(R.drawable.gradual_blue);
                    // An empty left drawable sized like the answer icons keeps the row layout the
                    // same before and after the key-answer icon appears.
                    Drawable leftDrawable = activity.getDrawable(R.drawable.shape_none);
                    if (leftDrawable != null) {
                        leftDrawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                    }
                    optionView.setCompoundDrawablePadding(0);
                    optionView.setCompoundDrawables(leftDrawable, null, null, null);
                    optionView.setOnTouchListener(answerTouchListener);
                    // The tag is the zero-based option index; the touch listener compares it as a
                    // string with the exercise answer, so answers are stored as "0", "1" and so
                    // on.
                    optionView.setTag(index);
                    optionsLayout.addView(optionView);
                }
                // Must run after the star views and currentQuestion are assigned, because
                // refreshStats draws the stars from the current word.
                refreshStats();
                NavigationClickListener navigationClickListener = new NavigationClickListener();
                prevButton.setOnClickListener(navigationClickListener);
                nextButton.setOnClickListener(navigationClickListener);
                hintView = rootView.findViewById(R.id.tvTips);
                hintView.setOnClickListener(new HintClickListener());
                // Duration and interval are both 3 seconds, so the timer fires only onFinish,
                // once; it is started only by a hint tap.
                hintTimer = new HintCountDownTimer(3000, 3000);
            }
        } else {
            activity.navController.navigate(R.id.id_wordmain, null, null);
        }
    }

    /**
     * 释放时释放计数器
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The flag and the cancel stop a pending hint timer from writing into a view that no
        // longer exists.
        viewDestroyed = true;
        if (hintTimer != null) {
            hintTimer.cancel();
        }
    }

    /**
     * 初始化页面
     *
     * @param inflater           LayoutInflater
     * @param container          ViewGroup
     * @param savedInstanceState saved state
     * @return view
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Tag used by the base fragment to identify this screen.
        fragmentTag = "WordExercise1";
        return inflater.inflate(R.layout.fragment_wordexercise1, container, false);
    }

    /**
     * 更新统计
     */
    public void refreshStats() {
        // A negative unit id skips the whole method, including the star icons, and reportProgress
        // checks the same condition.
        if (unitInfo._id < 0) {
            return;
        }
        // Per-unit tallies rebuilt from every word on each call, so repeated calls never double
        // count.
        int completedCount = 0;
        int rightCount = 0;
        int wrong_count = 0;

        double totalReadCount = 0.0;
        double totalWriteCount = 0.0;
        double totalUseCount = 0.0;
        for (int i = 0; i < unitInfo.m_wordlist.size(); i++) {
            WordItem2 wordItem2 = unitInfo.m_wordlist.get(i);
            int read_count = wordItem2.readCount;
            int write_count = wordItem2.writeCount;
            int use_count_one = wordItem2.rawScore0;
            int use_count_two = wordItem2.rawScore1;
            int read_right_count = wordItem2.stars0;
            int write_right_count = wordItem2.stars1;
            int use_right_count_one = wordItem2.score0;
            int use_right_count_two = wordItem2.score1;
            // A word is complete when read and write counts both exceed 2 and each use score is
            // either -1 or above 2; -1 marks a use slot that counts as done.
            if ((read_count > 2) && (write_count > 2) && (use_count_one == -1 || use_count_one > 2) && (use_count_two == -1 || use_count_two > 2)) {
                completedCount += 1;
            }
            // Only positive values are summed, so -1 markers never lower the totals.
            if (read_count > 0) {
                totalReadCount += read_count;
            }
            if (write_count > 0) {
                totalWriteCount += write_count;
            }
            // The use total sums the two raw scores, which are ten times the unrounded score, so
            // 80.0 adds 800.
            if (use_count_one > 0) {
                totalUseCount += use_count_one;
            }
            if (use_count_two > 0) {
                totalUseCount += use_count_two;
            }
            // A slot counts as right when its stars or rounded score exceed 2; a word can add up
            // to four to rightCount.
            if (read_right_count > 2) {
                rightCount += 1;
            }
            if (write_right_count > 2) {
                rightCount += 1;
            }
            if (use_right_count_one > 2) {
                rightCount += 1;
            }
            if (use_right_count_two > 2) {
                rightCount += 1;
            }
            // A slot counts as wrong when it is in use (count not -1) and has fewer than 3; an
            // unused slot with -1 counts as neither right nor wrong.
            if ((read_count >= 0) && (read_right_count < 3)) {
                wrong_count += 1;
            }
            if ((write_count >= 0) && (write_right_count < 3)) {
                wrong_count += 1;
            }
            if ((use_count_one >= 0) && (use_right_count_one < 3)) {
                wrong_count += 1;
            }
            if ((use_count_two >= 0) && (use_right_count_two < 3)) {
                wrong_count += 1;
            }
        }
        // Results are written back onto the shared unit object, where other screens can read them.
        unitInfo.donecount = completedCount;
        if (unitInfo.wordcount > 0) {
            // Averages per word, divided by 10 and truncated; 10 words with 600 reads in total
            // give 600 / 10 / 10 = 6.
            unitInfo.readscore = (int) (totalReadCount / unitInfo.wordcount / 10);
            unitInfo.writescore = (int) (totalWriteCount / unitInfo.wordcount / 10);
        } else {
            unitInfo.readscore = 0;
            unitInfo.writescore = 0;
        }
        // The use divisor is the question count less two per word; with 30 questions and 10 words
        // it is 10, so a use total of 6000 gives 6000 / 10 / 10 = 60.
        if (unitInfo.m_questionCount - unitInfo.wordcount * 2 > 0) {
            unitInfo.usescore = (int) (totalUseCount / (unitInfo.m_questionCount - unitInfo.wordcount * 2) / 10);
        } else {
            unitInfo.usescore = 0;
        }
        unitInfo.wordwrongcount = wrong_count;
        // Formatted with one decimal; 12 right slots out of 30 questions give "40.0%".
        unitInfo.wordrightrate = new DecimalFormat("0.0").format(rightCount * 100.0 / unitInfo.m_questionCount) + "%";

        // First and second stars follow the word's stars0 and stars1 reaching 3.
        if (currentQuestion.stars0 >= 3) {
            firstStar.setImageResource(R.drawable.ic_star_on);
        } else {
            firstStar.setImageResource(R.drawable.ic_star_off);
        }
        if (currentQuestion.stars1 >= 3) {
            secondStar.setImageResource(R.drawable.ic_star_on);
        } else {
            secondStar.setImageResource(R.drawable.ic_star_off);
        }
        // When both use scores are -1 the third star follows the first two; otherwise any use
        // score from 0 to 2 turns it off, so score0 5 with score1 -1 turns it on while score1 2
        // turns it off.
        if ((currentQuestion.score0 == -1) && (currentQuestion.score1 == -1)) {
            if ((currentQuestion.stars0 >= 3) && (currentQuestion.stars1 >= 3)) {
                thirdStar.setImageResource(R.drawable.ic_star_on);
            } else {
                thirdStar.setImageResource(R.drawable.ic_star_off);
            }
        } else {
            if ((currentQuestion.score0 >= 0) && (currentQuestion.score0 < 3)) {
                thirdStar.setImageResource(R.drawable.ic_star_off);
            } else if ((currentQuestion.score1 >= 0) && (currentQuestion.score1 < 3)) {
                thirdStar.setImageResource(R.drawable.ic_star_off);
            } else {
                thirdStar.setImageResource(R.drawable.ic_star_on);
            }
        }
    }

    /**
     * 网络请求结果回调
     *
     * @param requestMode 请求模式
     * @param requestTag  请求标记
     * @param resultArray 返回值数组
     * @param resultTag   结果标记
     */
    @Override
    public void onRequestResult(int requestMode, String requestTag, JSONArray resultArray, String resultTag, byte[] byteArray) {
        // Only replies for the add-word mode 72 are handled; others are ignored here.
        if (requestMode == 72) {
            // A reply whose tag is not the last add-word request sent from this screen is ignored.
            if (!requestTag.equals(pendingRequestTag)) {
                return;
            }
            String wordText = currentQuestion.wordText;
            String successMessage = null;
            // Only the result tag "OK" counts as success; any other tag shows the retry message.
            if (resultTag.equals("OK")) {
                MainApp.currentBook.autoPlay = true;
                successMessage = "添加" + "单词“" + wordText + "”成功。";
            } else {
                successMessage = "未能正确" + "添加" + "单词“" + wordText + "，请稍后再试。";
            }

            Toast.makeText(activity, successMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 选项点击监听器
     */
    public class AnswerTouchListener implements View.OnTouchListener {

        /**
         * 点击事件
         *
         * @param view  view
         * @param event event
         * @return boolean
         */
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Pressed background on touch down; the choice itself is only made on touch up.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                // A cancelled touch restores the selected look if this row is the current choice,
                // otherwise the normal look.
                view.setBackgroundResource((Integer) view.getTag() == selectedIndex ? R.drawable.gradual_lblue : R.drawable.gradual_blue);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Every release on a row counts as one attempt, including repeated taps on the
                // same row, so selectedIndex and attemptCount are set together and attemptCount is
                // at least 1 whenever a choice exists.
                attemptCount += 1;
                TextView textView = (TextView) view;
                selectedIndex = (int) view.getTag();
                String answer = currentExercise.answer;
                if (answer == null) {
                    answer = "";
                }
                // Resets every other row and marks the correct one with the key-answer icon, so
                // after any choice the right option is visible.
                for (int i = 0; i < optionsLayout.getChildCount(); i++) {
                    if (i != selectedIndex) {
                        TextView childTextView = ((TextView) optionsLayout.getChildAt(i));
                        childTextView.setBackgroundResource(R.drawable.gradual_blue);
                        Drawable drawable = null;
                        // The answer string is compared with the row index as text, so an empty
                        // answer matches no row.
                        if (answer.equals(String.valueOf(i))) {
                            drawable = activity.getDrawable(R.drawable.ic_key_answer);
                        } else {
                            drawable = activity.getDrawable(R.drawable.shape_none);
                        }
                        if (drawable != null) {
                            drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                        }
                        childTextView.setCompoundDrawablePadding(0);
                        childTextView.setCompoundDrawables(drawable, null, null, null);
                    }
                }
                // A correct choice is worth 60 points; a wrong one adds to wrongCount, which
                // lowers the 40-point share.
                int scorePoints = 0;
                Drawable drawable = null;
                if (answer.equals(String.valueOf(selectedIndex))) {
                    scorePoints += 60;
                    activity.playCorrectSound();
                    drawable = activity.getDrawable(R.drawable.ic_right);
                } else {
                    activity.playWrongSound();
                    drawable = activity.getDrawable(R.drawable.ic_wrong);
                    wrongCount += 1;
                }
                // The result icon is 16dp wide and shifted 4dp from the left edge, with 8dp
                // padding to the text.
                if (drawable != null) {
                    int left = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                    int offset = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                    int right = getResources().getDimensionPixelSize(R.dimen.App_size_dp16) + offset;
                    int bottom = getResources().getDimensionPixelSize(R.dimen.App_size_dp16);
                    drawable.setBounds(left, 0, right, bottom);
                }
                textView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                textView.setCompoundDrawables(drawable, null, null, null);
                textView.setBackgroundResource(R.drawable.gradual_lblue);
                // 60 for a correct choice plus 40 times the share of attempts that were not wrong;
                // wrong then right gives 60 + 1 * 40 / 2 = 80, and the raw value stored below is
                // 800.
                double currentScore = scorePoints + (attemptCount - wrongCount) * 40.0 / attemptCount;
                int roundedScore = BitmapUtil.roundScore(currentScore);
                // Only the first two exercises of a word have score slots; later indices are
                // scored but not stored.
                if (currentQuestion.exerciseIndex == 0) {
                    // A new score is stored, reported and reflected in the statistics only when it
                    // beats the stored one, so a worse retry never lowers it.
                    if (roundedScore > currentQuestion.score0) {
                        currentQuestion.score0 = roundedScore;
                        currentQuestion.rawScore0 = (int) Math.round(currentScore * 10);
                        reportProgress();
                        refreshStats();
                    }
                } else if (currentQuestion.exerciseIndex == 1) {
                    if (roundedScore > currentQuestion.score1) {
                        currentQuestion.score1 = roundedScore;
                        currentQuestion.rawScore1 = (int) Math.round(currentScore * 10);
                        reportProgress();
                        refreshStats();
                    }
                }
            }
            // Consuming every event keeps this listener receiving the rest of the touch, up to
            // ACTION_UP.
            return true;
        }
    }

    /**
     * 导航点击监听器
     */
    public class NavigationClickListener implements View.OnClickListener {

        /**
         * @param view 被点击的view
         */
        @Override
        public void onClick(View view) {
            // The previous button steps back one word, never below zero, and returns to the word
            // main screen rather than to the previous exercise.
            if (view == prevButton) {
                activity.stopPlayback();
                if (unitInfo.StudyingIndex > 0) {
                    unitInfo.StudyingIndex -= 1;
                }
                activity.navController.navigate(R.id.id_wordmain, null, null);
            } else if (view == nextButton) {
                // Leaving through the next button needs a choice, but not a correct one.
                if (selectedIndex == -1) {
                    activity.playWrongSound();
                    Toast.makeText(activity, "请选择正确选项。", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    activity.stopPlayback();
                    // Recomputes the score from the same counters and the last choice, so it
                    // equals the last tap's score; attemptCount is at least 1 here, as a choice
                    // implies a tap.
                    int scorePoints = 0;
                    String answer = currentExercise.answer;
                    if (!TextUtils.isEmpty(answer)) {
                        if (answer.equals(String.valueOf(selectedIndex))) {
                            scorePoints += 60;
                        }
                    }
                    double currentScore = scorePoints + (attemptCount - wrongCount) * 40.0 / attemptCount;
                    int roundedScore = BitmapUtil.roundScore(currentScore);
                    // Same store-if-better rule as in the touch listener, so leaving after a
                    // correct last choice keeps the best score.
                    if (currentQuestion.exerciseIndex == 0) {
                        if (roundedScore > currentQuestion.score0) {
                            currentQuestion.score0 = roundedScore;
                            currentQuestion.rawScore0 = (int) Math.round(currentScore * 10);
                            reportProgress();
                            refreshStats();
                        }
                    } else if (currentQuestion.exerciseIndex == 1) {
                        if (roundedScore > currentQuestion.score1) {
                            currentQuestion.score1 = roundedScore;
                            currentQuestion.rawScore1 = (int) Math.round(currentScore * 10);
                            reportProgress();
                            refreshStats();
                        }
                    }
                }
                // The label set in onViewCreated selects the move: next word, next exercise of
                // this word, or the finish screen.
                if (nextButton.getText().equals("下一个")) {
                    unitInfo.StudyingIndex += 1;
                    activity.navController.navigate(R.id.id_wordmain, null, null);
                } else if (nextButton.getText().equals("继续")) {
                    // Advances to the word's next exercise and opens the screen for its type; type
                    // 1 recreates this screen, type 2 opens the other exercise screen, and any
                    // other type stays on the current screen.
                    currentQuestion.exerciseIndex += 1;
                    int nextExerciseType = currentQuestion.exercises.get(currentQuestion.exerciseIndex).exerciseType;
                    if (nextExerciseType == 1) {
                        activity.navController.navigate(R.id.id_wordexercise1, null, null);
                    } else if (nextExerciseType == 2) {
                        activity.navController.navigate(R.id.id_wordexercise2, null, null);
                    }
                } else if (nextButton.getText().equals("结束")) {
                    activity.navController.navigate(R.id.id_wordfinish, null, null);
                }
            }
        }
    }

    /**
     * 提示点击监听器
     */
    public class HintClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // A hint is given only while the label shows the prompt text, which the timer puts
            // back after 3 seconds.
            if (hintView.getText().equals("点击提示")) {
                // A hint costs one attempt and one wrong answer, so a hint followed by a correct
                // choice scores 60 + 1 * 40 / 2 = 80.
                attemptCount += 1;
                wrongCount += 1;
                String question = currentExercise.question;
                if (question == null) {
                    question = "";
                }
                // Shows the text after the first caret; a question with no caret shows the whole
                // question, because indexOf returns -1 and the substring starts at 0.
                hintView.setText(question.substring(question.indexOf("^") + 1));
                // Cancelling before starting restarts the 3-second countdown cleanly.
                hintTimer.cancel();
                hintTimer.start();
            }
        }
    }

    /**
     * 计数器
     */
    public class HintCountDownTimer extends CountDownTimer {

        /**
         * Passed to the platform countdown with the times in milliseconds.
         */
        public HintCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // Skips the reset while the fragment is paused or detached from its activity, leaving
            // the hint text as it is.
            if (isPaused) {
                return;
            }
            if (getHostActivity() == null) {
                return;
            }
            if (hintView != null) {
                hintView.setText("点击提示");
            }
        }
    }

    /**
     * 提交进度
     */
    public void reportProgress() {
        // Units with a negative id are not reported, matching the check in refreshStats.
        if (unitInfo._id < 0) return;
        int m_qC=unitInfo.m_questionCount;
        int wId=currentQuestion.wordId;
        // Counts the word's exercises plus two more.
        int oCt= 2 + currentQuestion.exercises.size();
        int rC0=currentQuestion.readCount;
        int wC0=currentQuestion.writeCount;
        int s00=currentQuestion.rawScore0;
        int s01=currentQuestion.rawScore1;
        // Sends request mode 111 with the raw scores, which are ten times the unrounded score.
        new ApiRequest(activity).sendProgress(String.valueOf(111), String.valueOf(m_qC), String.valueOf(wId), String.valueOf(oCt), String.valueOf(rC0), String.valueOf(wC0), String.valueOf(s00), String.valueOf(s01));

    }
}
