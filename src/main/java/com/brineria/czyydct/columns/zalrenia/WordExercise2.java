/*
 * Runs one picture-choice exercise for the current word card. It takes the question map at index
 * status of the word's questions, shows the question text before "^", lays out the image options
 * two per row, and tries to play the question audio once on entry. Touching an image scores the
 * pick, draws a right or wrong mark on it and a key mark on the correct image. Tapping the tips
 * text reveals the text after "^" for three seconds, at a cost to the score. attemptCount,
 * wrongCount and selectedIndex are shared by these listeners and by the next button, which turns
 * them into a score and level on the word and then navigates according to the button's label.
 */
package com.brineria.czyydct.columns.zalrenia;

import app.text.StringUtils;

import app.media.AppUtils;
import app.media.ContentFragment;
import app.media.JsonRequestTask;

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
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavController;

import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

public class WordExercise2 extends ContentFragment {
    public Button prevButton, nextButton;
    public TextView tipsView;
    public LinearLayout questionLayout;
    public ImageView audioView;
    public WordsFragment.WordItem currentWord;
    public HashMap<String, Object> currentItem;
    public MediaPlayer player;
    /**
     * selectedIndex is -1 until an image is released and then holds that image's position.
     * attemptCount counts picks plus hint reveals, and wrongCount counts wrong picks plus hint
     * reveals, so wrongCount never exceeds attemptCount.
     */
    public int selectedIndex, attemptCount, wrongCount;
    public HintTimer hintTimer;
    public String imageDir;
    public String[] itemNames;
    public String pendingTag;  // 请求标识

    /* WordExercise2.onCreateView */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // layoutResId names the same layout that is inflated on the next line.
        cachePath = "WordExercise2"; layoutResId = R.layout.fragment_wordexercise2;
        return inflater.inflate(R.layout.fragment_wordexercise2, container, false);
    }

    /**
     * Handles only task 72, the reply to the add-to-wordbook request. A reply of exactly "OK"
     * gives the success toast; any other reply gives the failure toast naming the word.
     */
    @Override
    public void onDataReceived(int taskId, String tag, JSONArray jsonArray, String response, byte[] data) {
        String word;
        switch (taskId) {
            case 72:    // 加入单词本
                // Drops replies whose tag differs from pendingTag, the tag of the latest request
                // sent from this screen, so an older request's reply raises no toast.
                if (!tag.equals(pendingTag)) return;
                word = currentWord.word;
                if (response.equals("OK")) {
                    response = "添加" + "单词“" + word + "”成功。";
                } else {
                    response = "未能正确" + "添加" + "单词“" + word + "，请稍后再试。";
                }
                Toast.makeText(activity, response, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /* WordExercise2.onDestroyView */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops playback if running, releases the player and clears the field, so a late
        // AudioClickListener call sees null and does nothing.
        if (player != null) {
            if (player.isPlaying()) player.stop();
            player.release();
            player = null;
        }
        // Cancelling keeps onFinish from resetting tipsView after the view is gone.
        if (hintTimer != null) hintTimer.cancel();
    }

    /* WordExercise2.onViewCreated */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Bails out before super.onViewCreated and before any setup when the index is past the
        // end, the card is null or it has no questions. The assignment to currentWord happens
        // inside this condition.
        if (activity.currentWordIndex >= activity.wordCards.size() ||
                (currentWord = activity.wordCards.get(activity.currentWordIndex)) == null ||
                currentWord.questions == null) {
            // no valid word or questions: return to the main word select panel.
            activity.navController.navigate(R.id.id_wordmain); return;
        }

        super.onViewCreated(view, savedInstanceState);

        // A fresh player per view; onDestroyView releases it.
        player = new MediaPlayer();
        // 准备完成时
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                audioView.setImageLevel(0);
            }
        });
        // 播放完成时
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // onCompletion may arrive after audioView is cleared, hence the null check.
                if (audioView != null)
                    applyImageLevel(audioView);
            }
        });

        TextView titleView = rootView.findViewById(R.id.tvTitle);
        prevButton = rootView.findViewById(R.id.btPre); nextButton = rootView.findViewById(R.id.btNxt);
        ImageView statusView = rootView.findViewById(R.id.ivIfdo);

        // Per-question state starts clean on every view creation, including when navigating from
        // this screen to itself for the next question.
        attemptCount = 0; wrongCount = 0; selectedIndex = -1;
        // imageDir is the prefix joined to each item name when images are loaded here and in
        // AnswerTouchListener.
        imageDir = StringUtils.appendIntAndText(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.lessonState.selectedId, "/img/");

        // back button clicked
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.playClickSound();
                activity.navController.navigate(R.id.id_wordexercise1);
            }
        });
        // menu button clicked
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new QuestionMenuListener());

        int unitCount = activity.wordCards.size();
        // The title is 1-based: index 0 of 5 cards shows "运用练习 1/5".
        titleView.setText(String.format(Locale.CHINESE, "运用练习 %d/%d", activity.currentWordIndex + 1, unitCount));

        if (activity.currentWordIndex == 0) prevButton.setVisibility(View.INVISIBLE); else prevButton.setVisibility(View.VISIBLE);
        // The label picks what next does. With 3 questions and status 1 it reads "继续" (same word,
        // next question). With status 2 on the last card it reads "结束". Otherwise it reads "下一个".
        // NavigationClickListener branches on this exact text.
        if (currentWord.status < currentWord.questions.size() - 1) nextButton.setText("继续");
        else if (activity.currentWordIndex == unitCount - 1) nextButton.setText("结束");
        else nextButton.setText("下一个");

        // load card params
        currentItem = currentWord.questions.get(currentWord.status);
        // audio button
        String audioFile = (String) currentItem.get("Media");
        ImageView imageView;
        View.OnClickListener audioListener = new AudioClickListener();
        // 声音按钮加载与点击通知
        audioView = rootView.findViewById(R.id.ivAudio);
        String audioPath = MainApp.filesDir + "/book" + MainApp.lessonState.selectedId + "/audio/" + audioFile;
        File file = new File(audioPath);
        // Only an existing, non-empty file becomes the view's tag and gets the click listener.
        // Otherwise the tag stays unset and AudioClickListener returns at once.
        if (file.exists() && file.isFile() && file.length() > 0) {
            audioView.setTag(audioPath); audioView.setImageLevel(1); audioView.setOnClickListener(audioListener);
        } else {
            audioView.setImageLevel(0);
        }
        // title text click
        String question = (String) currentItem.get("Question");
        if (question == null) question = "";
        // Only the part before the first "^" is shown. For "apple^a fruit" the view shows "apple",
        // and the hint later reveals "a fruit".
        TextView textView = rootView.findViewById(R.id.tvQuestion); textView.setText(question.indexOf("^") < 0 ? question : question.substring(0, question.indexOf("^")));
        textView.setOnClickListener(audioListener);
        // instructions textView
        String instructions = "请根据题干，选出正确的图片。";
        textView = rootView.findViewById(R.id.tvExerciseInfo); textView.setText(instructions);

        // 提示文字：点击显示提示，以 CountDownTimer 在 3 秒后恢复文字。
        tipsView = rootView.findViewById(R.id.tvTips);
        tipsView.setOnClickListener(new HintClickListener());

        // [ROW] questions
        questionLayout = rootView.findViewById(R.id.llQuestions);

        // view items
        String items = (String) currentItem.get("Items"); if (items == null) items = "";
        // Each line of Items is one image file name, and its position in this array is the
        // option's index used for answers.
        itemNames = items.split("\r\n");
        View.OnTouchListener listener = new AnswerTouchListener();
        File imageFile;
        // card's images loop
        LinearLayout linearLayout = null;
        for (int i = 0; i < itemNames.length; i++) {
            // A new horizontal row starts at every even index, so 5 items give rows of 2, 2 and 1.
            // The touch listener relies on this when it computes curIndex as row * 2 + column.
            if (i % 2 == 0) {
                // 每 2 个图片生成一个新行
                linearLayout = new LinearLayout(activity); linearLayout.setOrientation(LinearLayout.HORIZONTAL); linearLayout.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER;
                linearLayout.setLayoutParams(layoutParams); questionLayout.addView(linearLayout);
            }

            imageView = new ImageView(activity);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp128),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp96)
            );
            params.gravity = Gravity.CENTER;
            int margin = getResources().getDimensionPixelSize(R.dimen.App_size_dp8);
            params.setMargins(margin, margin, margin, margin);
            imageView.setLayoutParams(params);
            imageView.setBackgroundResource(R.drawable.gradual_bluefull);
            // A missing file shows the load-failure bitmap, so every option keeps its slot and
            // position.
            imageFile = new File(imageDir + itemNames[i]);
            if (imageFile.exists())
                imageView.setImageURI(Uri.fromFile(imageFile));
            else
                imageView.setImageBitmap(AppUtils.createDrawableBitmap(activity, R.drawable.img_load_failure,
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp128),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp96), false)
                );
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setOnTouchListener(listener);
            // The tag is the option's index; AnswerTouchListener reads it as selectedIndex and
            // compares it with the answer.
            imageView.setTag(i);
            linearLayout.addView(imageView);
        }

        // 加入单词本
        Button addWordButton = rootView.findViewById(R.id.btAddword); addWordButton.setText("加入单词本");
        Drawable drawable = getResources().getDrawable(R.drawable.ic_add_word);
        drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
        addWordButton.setCompoundDrawables(null, drawable, null, null);
        addWordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the request only for a positive word id. The reply arrives in
                // onDataReceived under task id 72.
                if (currentWord.id > 0) {
                    activity.isFirstRun = true;
                    HashMap<String, String> params = new HashMap<>();
                    params.put("wordid", String.valueOf(currentWord.id));
                    params.put("unitid", String.valueOf(activity.unitId));

                    JsonRequestTask requestTask = new JsonRequestTask("https://app.example/v3/wordbook/addword", 72, params, activity);
                    // Remembers this request's tag so that only its reply is acted on.
                    pendingTag = requestTask.requestTag;
                    requestTask.executeOnExecutor(ContentFragment.cachedThreadPool);
                }

            }
        });

        // 练习状态图标
        if (currentWord.read >= 0) {
            if (currentWord.read < 3) statusView.setImageLevel(0);
            else statusView.setImageLevel(1);
        } else {
            statusView.setImageLevel(2);
        }

        // buttons clicker
        NavigationClickListener navigationClickListener = new NavigationClickListener();
        prevButton.setOnClickListener(navigationClickListener); nextButton.setOnClickListener(navigationClickListener);
        // 计时组件
        hintTimer = new HintTimer(3000, 3000);
        // the first speaked
        audioListener.onClick(audioView);
    }

    // region "inner class" ---------

    /* WordExercise2.HintClickListener */
    public class HintClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            TextView hintView = (TextView) view;

            // Acts only while the placeholder "点击提示" is shown, so taps during the 3-second reveal
            // cost nothing extra.
            if (hintView.getText().equals("点击提示")) {    // 更新文字标签
                // A reveal counts as one attempt and one wrong, lowering the (attemptCount -
                // wrongCount) share of the score.
                attemptCount++; wrongCount++;
                String answerQuestion = (String) currentItem.get("Question");
                if (answerQuestion == null) answerQuestion = "";
                // Takes the text after the first "^". With no "^", indexOf gives -1 and the
                // substring starts at 0, so the whole question is shown.
                answerQuestion = answerQuestion.substring(answerQuestion.indexOf("^") + 1);
                hintView.setText(answerQuestion);
                // 计时重启
                hintTimer.cancel(); hintTimer.start();
            }
        }
    }

    /* WordExercise2.AudioClickListener */
    public class AudioClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The path comes from the clicked view's tag, set only when the audio file was present
            // and non-empty.
            String audioPath = (String) v.getTag();
            if (audioPath == null) return;
            if (!StringUtils.fileExists(audioPath)) return;

            if (player != null) {
                // A click during playback is ignored rather than restarting.
                if (player.isPlaying()) return;
                // reset returns the player to its idle state so setDataSource is allowed. prepare
                // is synchronous, so start follows immediately. An IOException is only printed.
                player.reset(); try { player.setDataSource(audioPath); player.prepare(); player.start(); } catch (IOException e) { e.printStackTrace(); }
            }
        }
    }

    /* WordExercise2.HintTimer */
    public class HintTimer extends CountDownTimer {
        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive {@link #onTick(long)} callbacks.
         */
        public HintTimer(long millisInFuture, long countDownInterval) { super(millisInFuture, countDownInterval); }

        @Override
        public void onTick(long millisUntilFinished) { ; }

        @Override
        public void onFinish() {
            // getActivity is null once the fragment is detached, and then the label is left alone.
            if (getActivity() == null) return;
            tipsView.setText("点击提示");
        }
    }

    /* WordExercise2.AnswerTouchListener */
    public class AnswerTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Bitmap bitmap, markBitmap; int bmpWidth, bmpHeight, width, height, x, y;
            // Down shows the pressed background and cancel restores it. Only the up event scores.
            if (event.getAction() == event.ACTION_DOWN) {
                // 按下
                v.setBackgroundResource(R.drawable.gradual_bluefull_d);
            } else if (event.getAction() == event.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_bluefull);
            } else if (event.getAction() == event.ACTION_UP) {
                // 算分数，弹出图标。
                attemptCount++; selectedIndex = (int) v.getTag();
                v.setBackgroundResource(R.drawable.gradual_bluefull);

                ImageView imageView = (ImageView) v;
                // 读取所选图片
                bitmap = BitmapFactory.decodeFile(imageDir + itemNames[selectedIndex]);
                if (bitmap == null) bitmap = AppUtils.createDrawableBitmap(activity, R.drawable.img_load_failure,
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp120),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp88), false);
                width = bitmap.getWidth(); height = bitmap.getHeight();
                // 根据答案正确与否，在图片上加对错图标
                x = getResources().getDimensionPixelSize(R.dimen.App_size_dp120);
                y = getResources().getDimensionPixelSize(R.dimen.App_size_dp88);
                // Sizes the mark to about a sixth of the bitmap width. For a 600x400 bitmap with x
                // = 240 and y = 176: width 600 / 240 * 40 = 100, height 400 / 176 * 40 ≈ 90.9,
                // giving 100x90.
                bmpWidth = (int) (width * 1.0 / x * (x / 6.0)); bmpHeight = (int) (height * 1.0 / y * (x / 6.0));
                String answerItem = (String) currentItem.get("Answer"); if (answerItem == null) answerItem = "-1";
                // The answer index is the integer before the first "^", or the whole string
                // without one. The "-1" default never equals a tag, so every pick then counts as
                // wrong.
                int answUn = Integer.parseInt(answerItem.indexOf("^") < 0 ? answerItem : answerItem.substring(0, answerItem.indexOf("^")));
                if (answUn == selectedIndex) {
                    activity.playRightSound();
                    markBitmap = AppUtils.createDrawableBitmap(activity, R.drawable.ic_right, bmpWidth, bmpHeight, false);
                }  else {
                    activity.playWrongSound();
                    markBitmap = AppUtils.createDrawableBitmap(activity, R.drawable.ic_wrong, bmpWidth, bmpHeight, false);
                    wrongCount++;
                }
                if (markBitmap != null) {
                    // Canvas needs a mutable bitmap, so an immutable decode result is copied
                    // first. The mark is drawn at (4, 4).
                    if (!bitmap.isMutable()) bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawBitmap(markBitmap, 4, 4, new Paint());
                }
                imageView.setImageBitmap(bitmap);
		        // 其余图片：正确答案加标记，其他恢复原图（文件不存在时显示加载失败图）
                int childCount = questionLayout.getChildCount();
                // Walks every option again. The correct one, if not picked, gets a key mark, and
                // the rest are reset, which clears marks left by an earlier pick.
                for (int i = 0; i < childCount; i++) {
                    LinearLayout linearLayout = (LinearLayout) questionLayout.getChildAt(i);
                    for (int j = 0; j < linearLayout.getChildCount(); j++) {
                        // Recovers the option index from row i and column j, matching the
                        // two-per-row layout built in onViewCreated.
                        int curIndex = i * 2 + j;
                        if (curIndex != selectedIndex) {
                            imageView = (ImageView) linearLayout.getChildAt(j);
                            if (curIndex == answUn) {
                                bitmap = BitmapFactory.decodeFile(imageDir + itemNames[curIndex]);
                                if (bitmap == null) bitmap = AppUtils.createDrawableBitmap(activity, R.drawable.img_load_failure,
                                        getResources().getDimensionPixelSize(R.dimen.App_size_dp120),
                                        getResources().getDimensionPixelSize(R.dimen.App_size_dp88), false);
                                width = bitmap.getWidth(); height = bitmap.getHeight();
                                x = getResources().getDimensionPixelSize(R.dimen.App_size_dp120);
                                y = getResources().getDimensionPixelSize(R.dimen.App_size_dp88);
                                // The key mark uses a quarter rather than a sixth, so it is larger
                                // than the right or wrong mark, and it is drawn at the corner (0,
                                // 0).
                                bmpWidth = (int) (width * 1.0 / x * (x / 4.0)); bmpHeight = (int) (height * 1.0 / y * (x / 4.0));
                                markBitmap = AppUtils.createDrawableBitmap(activity, R.drawable.ic_key_answer, bmpWidth, bmpHeight, false);
                                if (markBitmap != null) {
                                    if (!bitmap.isMutable()) bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                                    Canvas canvas = new Canvas(bitmap);
                                    canvas.drawBitmap(markBitmap, 0, 0, new Paint());
                                }
                                imageView.setImageBitmap(bitmap);
                            } else {
                                // Non-answer, non-selected options are reloaded from file, or the
                                // failure bitmap when the file is missing.
                                File imageFile = new File(imageDir + itemNames[curIndex]);
                                if (imageFile.exists())
                                    imageView.setImageURI(Uri.fromFile(imageFile));
                                else
                                    imageView.setImageBitmap(AppUtils.createDrawableBitmap(activity, R.drawable.img_load_failure,
                                            getResources().getDimensionPixelSize(R.dimen.App_size_dp120),
                                            getResources().getDimensionPixelSize(R.dimen.App_size_dp88), false)
                                    );
                            }
                        }
                    }
                }
            }
            // Consuming every event keeps this view receiving the rest of the gesture, including
            // ACTION_UP.
            return true;
        }
    }

    /* WordExercise2.QuestionMenuListener */
    public class QuestionMenuListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Lists every card's word in card order. The item id is the index plus 1, and the
            // order comes from j.
            if (activity.wordCards == null) return;
            activity.playClickSound();
            PopupMenu popupMenu = new PopupMenu(activity, v);
            Menu menu = popupMenu.getMenu();
            // 列出全部单词
            int j = 0, count = activity.wordCards.size();
            WordsFragment.WordItem wordItem = null;
            for (int i = 0; i < count; i++) {
                wordItem = activity.wordCards.get(i);
                menu.add(Menu.NONE, i + 1, j++, wordItem.word);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    activity.playClickSound();
                    // Subtracting 1 undoes the +1 in the item id to get the zero-based card index.
                    // The main panel then opens on that card.
                    activity.currentWordIndex = item.getItemId() - 1;
                    activity.navController.navigate(R.id.id_wordmain);
                    return true;
                }
            });
            popupMenu.show();
        }
    }

    /* WordExercise2.NavigationClickListener */
    public class NavigationClickListener implements View.OnClickListener {
        /**
         * @param v The view that was clicked.
         */
        @Override
        public void onClick(View v) {
            NavController navController;
            int actionId;

            if (v == prevButton) {
                // 上一个
                activity.playClickSound();
                // Steps back one card but never below 0. Both paths return to the main word panel.
                if (activity.currentWordIndex > 0) activity.currentWordIndex--;
                navController = activity.navController;
                actionId = R.id.id_wordmain;
            } else if (v == nextButton) {
                // 下一个
                if (selectedIndex == -1) {
                    activity.playWrongSound();
                    Toast.makeText(activity, "请选择正确选项。", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    activity.playClickSound();

                    // A negative read marks an untried word; it is set to 0 with listen -1 before
                    // scoring.
                    if (currentWord.read < 0) {
                        currentWord.read = 0; currentWord.listen = -1;
                    }
                    String answerItem = (String) currentItem.get("Answer");
                    int answUn = -1;
                    if (answerItem != null)
                        answUn = Integer.parseInt(answerItem.indexOf("^") < 0 ? answerItem : answerItem.substring(0, answerItem.indexOf("^")));

                    // Scores 60 if the last pick is correct plus 40 times the share of non-wrong
                    // attempts. One correct pick gives 60 + 40 = 100. A wrong pick then a correct
                    // one gives 60 + 1 * 40 / 2 = 80, as does a hint reveal then a correct pick.
                    // The selection check above guarantees attemptCount is at least 1.
                    double score = (answUn == selectedIndex ? 60 : 0) + (attemptCount - wrongCount) * 40.0 / attemptCount;
                    int levelScore = AppUtils.scoreToLevel(score);

                    // Stores the level and the rounded score only when the level beats the stored
                    // read value, so a worse retry keeps the earlier result.
                    if (currentWord.read < 0 || levelScore > currentWord.read) {
                        currentWord.read = levelScore; currentWord.listen = (int) Math.round(score);
                    }
                }

                // Branches on the label set in onViewCreated. "下一个" reports the word and advances
                // the card index.
                if (nextButton.getText().equals("下一个")) {
                    // 保存并前进到下一个单词。
                    activity.reportWordDone();
                    activity.currentWordIndex++;
                    navController = activity.navController;
                    actionId = R.id.id_wordmain;
                } else if (nextButton.getText().equals("继续")) {
                    // 前进到下一道练习。
                    currentWord.status++;
                    switch ((int) currentWord.questions.get(currentWord.status).get("QType")) {
                        case 1:
                            navController = activity.navController;
                            actionId = R.id.id_wordexercise1;
                            break;
                        case 2: // 运用练习
                            navController = activity.navController;
                            actionId = R.id.id_wordexercise2;
                            break;
                        default:
                            return;
                    }
                } else if (nextButton.getText().equals("结束")) {
                    // 结束训练，保存后进入完成页面。
                    activity.reportWordDone();
                    navController = activity.navController;
                    actionId = R.id.id_wordfinish;
                } else
                    return;
            } else
                return;

            // Reached only from a branch that set both navController and actionId; the others
            // return earlier.
            navController.navigate(actionId);
        }
    }

    // endregion
}
