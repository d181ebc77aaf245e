/*
 * Runs one fill-in-the-blank exercise page: it lays out a sentence with tappable blanks, builds a
 * letter pad for the selected blank, scores the typed answers and can send the result and a
 * wrong-question request to a server. onViewCreated reads the current entry of activity.bookList,
 * builds the views, and creates one Blank per "___" token, in order. selectBlank rebuilds the pad,
 * and the touch listeners edit the text of the blank at currentBlank. submitAnswers writes the
 * score and the answer string back into the same entry map, so going back to this exercise
 * restores its colours. The static selectedIndex is shared by every Blank, so isCorrect calls made
 * in one pass depend on each other.
 */
package com.brineria.czyydct.columns.selmeren;

import app.text.StringUtils;
import app.media.ContentFragment;
import app.media.JsonRequestTask;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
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
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brineria.czyydct.MainActivity;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

/**
 * 同步测验   提示填空
 */
public class exerType11 extends ContentFragment {
    /**
     * The bookList entry being shown. submitAnswers writes ExerciseScore5, ExerciseAnswer and
     * Submited into this same map, so the list keeps the results after the page is left.
     */
    public HashMap<String, Object> exerciseData;
    public Button prevButton, nextButton;
    public TextView tipsText;
    public ImageView ifDoImage;
    /**
     * Position in blanks that the letter pad and keyboard edit. selectBlank sets it, and both
     * touch listeners ignore events while it is outside 0..blanks.size()-1.
     */
    public int currentBlank;
    public ArrayList<Blank> blanks;           // 空
    /**
     * Index of the answer set matched by the first correct blank in a scoring pass, or -1 when
     * none has matched yet. It is static, so one value is shared by every Blank and every instance
     * of this page. It is reset only in onViewCreated and by the 确定 key.
     */
    public static int selectedIndex;          // 选中答案的索引
    public LinearLayout lettersLayout;        // 下方字母布局
    public LetterTouchListener letterListener;
    public MediaPlayer mediaPlayer;
    public ImageView audioImage;              // 播放音频图标
    /**
     * Set only when the exercise has an Answer. It hides a revealed hint after its single 3000 ms
     * interval.
     */
    public HintCountdownTimer hintTimer;
    /**
     * Request tag of the latest wrong-question task. onDataReceived uses it to ignore responses to
     * other requests.
     */
    public String pendingTag;

    /******************************************************************************************************************/

    /**
     * 答案项
     */
    public static class Blank {
        public int index;
        /**
         * One value per alternative answer set, in the order of the "/"-separated Answer. An empty
         * string is stored where a set has too few "^" parts for this blank.
         */
        public String[] options;
        /**
         * Starts as "". Each option longer than all earlier ones is appended with a leading "/",
         * so it holds the chain of longest options, not every option.
         */
        public String joinedAnswers;
        public String longestAnswer;
        /**
         * Length of longestAnswer. The letter pad accepts at most maxLength + 2 characters for
         * this blank.
         */
        public int maxLength;
        public TextView view;         // 答案文本控件
        public Blank() {
            this.index = -1;
            this.joinedAnswers = "";
            this.longestAnswer = "";
            this.maxLength = 0;
        }
        /**
         * 验证是否正确
         *
         * @param answer 填写的答案
         */
        public boolean isCorrect(String answer) {
            // When an earlier blank in this pass has already matched answer set k, this blank is
            // right only if it equals its own option k. For example, with options [cat, cats] and
            // selectedIndex 1, "cat" is scored wrong.
            if (exerType11.selectedIndex >=0) {
                return options[exerType11.selectedIndex].equals(answer);
            } else {
                // No set is fixed yet, so the first option equal to the answer fixes selectedIndex
                // for all later blanks. An answer that matches no option leaves it at -1.
                for (int i=0; i<options.length; i++) {
                    if (options[i].equals(answer)) {
                        exerType11.selectedIndex = i;
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * 按题型跳转到对应的练习页面
     *
     * @param fragment 当前页面
     * @param index    练习索引
     */
    public static void navigateToExercise(exerType11 fragment, int index) {
        MainActivity activity = fragment.activity;
        // Picks the destination from the integer QType of the bookList entry at index. A type with
        // no case here, such as 10 or 12, leaves the navigation unchanged.
        switch ((Integer) activity.bookList.get(index).get("QType")) {
            case 1:
                activity.navController.navigate(R.id.id_exertype1);
                break;
            case 2:
                activity.navController.navigate(R.id.id_exertype2);
                break;
            case 3:
                activity.navController.navigate(R.id.id_exertype3);
                break;
            case 4:
                activity.navController.navigate(R.id.id_exertype4);
                break;
            case 5:
                activity.navController.navigate(R.id.id_exertype5);
                break;
            case 6:
                activity.navController.navigate(R.id.id_exertype6);
                break;
            case 7:
                activity.navController.navigate(R.id.id_exertype7);
                break;
            case 8:
                activity.navController.navigate(R.id.id_exertype8);
                break;
            case 9:
                activity.navController.navigate(R.id.id_exertype9);
                break;
            case 11:
                activity.navController.navigate(R.id.id_exertype11);
                break;
            // QType 13 also opens this page, the same destination as 11.
            case 13:
                activity.navController.navigate(R.id.id_exertype11);
                break;
            case 14:
                activity.navController.navigate(R.id.id_exertype14);
                break;
            case 15:
                activity.navController.navigate(R.id.id_exertype15);
                break;
            case 16:
                activity.navController.navigate(R.id.id_exertype16);
                break;
        }
    }

    /**
     * 显示快捷操作菜单、列表
     */
    public class ShowMenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Without a list there is nothing to show, so no click sound plays and no menu opens.
            if (activity.bookList == null) return;
            activity.playClickSound();
            // 实例化弹出菜单
            PopupMenu popMenu = new PopupMenu(activity, v);

            // 显示当前单元快捷操作
            Menu menu = popMenu.getMenu();
            int size = activity.bookList.size();
            for (int j=0; j<size; j++) {
                String bookTitle = (String) activity.bookList.get(j).get("Title");
                // Each item gets id j + 1 and order j, so the menu order matches bookList and no
                // item has id 0.
                menu.add(Menu.NONE, j + 1, j, bookTitle);
            }

            // 菜单单击事件
            popMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The index computed from the clicked item becomes the current exercise
                    // position before navigating there.
                    int index = StringUtils.menuIndexOf(activity, item, 1);
                    activity.listPosition2 = index;

                    navigateToExercise(exerType11.this, index);
                    return true;
                }
            });

            // 显示弹出菜单
            popMenu.show();
        }
    }

    /**
     * 导航按钮单击监听器
     */
    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // 上一题 stops at position 0 and then navigates, so pressing it on the first exercise
            // reloads that exercise.
            if (v == prevButton) {
                activity.playClickSound();
                if (activity.listPosition2 > 0) activity.listPosition2--;
                navigateToExercise(exerType11.this, activity.listPosition2);
            } else if (v == nextButton) {
                // 自动提交答案
                submitAnswers(exerType11.this, false);

                // The answers were just submitted with manual false, which scores them without the
                // right or wrong sound. The button text set in onViewCreated decides between the
                // next exercise and the finish page.
                if (nextButton.getText().equals("继续")) {
                    activity.listPosition2++;
                    navigateToExercise(exerType11.this, activity.listPosition2);
                } else if (nextButton.getText().equals("结束")) {
                    activity.navController.navigate(R.id.id_exerfinish);
                }
            }
        }
    }

    /**
     * 音频单击事件
     */
    public class AudioClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // 播放音频
            String audioFile = (String) v.getTag();
            // The tag holds the absolute audio path that onViewCreated put on audioImage. With no
            // tag, or a file that StringUtils.fileExists rejects, nothing plays.
            if (audioFile == null) return;               // 没有音频文件
            if (!StringUtils.fileExists(audioFile)) return;
            // The player is null before setup and after onDestroyView releases it.
            if (mediaPlayer == null) return;
            // A tap during playback is ignored instead of restarting the audio.
            if (mediaPlayer.isPlaying()) return;
            // reset returns the player to the idle state, which setDataSource needs when a clip
            // was loaded before.
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(audioFile);
                // prepare is synchronous, so start follows only after the file is ready. An
                // IOException from either call is printed, and nothing plays.
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 标签倒计时
     */
    public class HintCountdownTimer extends CountDownTimer {
        /**
         * onViewCreated uses 3000 ms for both values, so onTick does nothing and only onFinish
         * matters.
         */
        public HintCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // 执行隐藏答案操作
            if (getActivity() == null) return;
            // Puts the 点击偷看 prompt back in place of the revealed answer. It is skipped once the
            // fragment is detached and getActivity returns null.
            if (tipsText != null) tipsText.setText("点击偷看");
        }
    }

    /**
     * 显示答案
     */
    public class RevealHintClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The hint opens only while the prompt is showing. After a submission the text is
            // "正确答案：…", so taps change nothing.
            if (tipsText.getText().equals("点击偷看")) {
                // 显示答案提示
                String hint = (String) v.getTag();
                tipsText.setText(hint);
                // 3秒后隐藏
                if (hintTimer !=null) {
                    hintTimer.cancel();
                    hintTimer.start();
                }
            }
        }
    }

    /*-----------------------------------------------------------------------------------------------------------------/
     | 底部字符，用户填空
    /-----------------------------------------------------------------------------------------------------------------*/
    public class LetterTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // All three checks keep the blanks.get call below within range.
            if (blanks == null) return true;
            if (currentBlank < 0) return true;
            if (currentBlank >= blanks.size()) return true;
            Blank blank = blanks.get(currentBlank);

            // DOWN and CANCEL only swap the pressed and normal backgrounds. The letter is added
            // only on UP, so a cancelled touch types nothing.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_blue);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setBackgroundResource(R.drawable.gradual_blue);
                TextView letterView = (TextView) v;
                String letter = letterView.getText().toString();
                String blankText = blank.view.getText().toString();
                // Caps the text at maxLength + 2 characters. With longest option "cats" (maxLength
                // 4), up to 6 letters are accepted and a seventh plays the wrong sound.
                if (blankText.length() < blank.maxLength + 2) {
                    activity.playClickSound();
                    blankText += letter;
                    blank.view.setText(Html.fromHtml("<b>" + blankText + "</b>"));
                } else {
                    activity.playWrongSound();
                }
            }
            // Returning true consumes every event, so letter views get no click handling.
            return true;
        }
    }

    /*-----------------------------------------------------------------------------------------------------------------/
     | 键盘单击监听器
    /-----------------------------------------------------------------------------------------------------------------*/
    public class KeyboardTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (blanks == null) return true;
            if (currentBlank < 0) return true;
            if (currentBlank >= blanks.size()) return true;
            Blank blank = blanks.get(currentBlank);

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_yellow_d);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_yellow);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setBackgroundResource(R.drawable.gradual_yellow);
                Button button = (Button) v;
                String text = button.getText().toString();
                // The action comes from the button label. The labels are set in onViewCreated, so
                // these strings must match those setText calls.
                switch (text) {
                    case "删除":
                        activity.playClickSound();
                        // The visible text is re-read and one character is cut off. It is wrapped
                        // in bold again so it looks like text entered from the pad.
                        text = blank.view.getText().toString();
                        if (text.length() > 0) {
                            text = text.substring(0, text.length()-1);
                            blank.view.setText(Html.fromHtml("<b>" + text + "</b>"));
                        }
                        break;
                    case "清空":
                        activity.playClickSound();
                        // Clearing also resets the colour that submitAnswers set to right or
                        // wrong.
                        blank.view.setText("");
                        blank.view.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        break;
                    case "确定":
                        // Resets the shared answer-set choice so this manual submission scores
                        // from scratch. The automatic submission in NavClickListener does not
                        // reset it.
                        selectedIndex = -1;
                        submitAnswers(exerType11.this, true);
                        break;
                }
            }
            return true;
        }
    }

    /*-----------------------------------------------------------------------------------------------------------------*/

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {
        // These two fields are given values before inflation, for the ContentFragment base class
        // to use.
        cachePath = "ExerType11";
        layoutResId = R.layout.fragment_exertype11;

        return inflater.inflate(R.layout.fragment_exertype11, container, false);
    }

    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // Leaves the page before any setup when the position is past the list end or the entry is
        // null. The destination depends on whether dictationIndex is -200.
        if (activity.listPosition2 >= activity.bookList.size() || (exerciseData = activity.bookList.get(activity.listPosition2)) == null) {
            if (activity.dictationIndex == -200)
                activity.navController.navigate(R.id.id_exerbook);
            else
                activity.navController.navigate(R.id.id_exerstart);
            return;
        }

        // The base onViewCreated runs only after the entry passes the check, and all the rootView
        // lookups follow it.
        super.onViewCreated(view, savedInstanceState);

        TextView titleText = rootView.findViewById(R.id.tvTitle);                    // 标题
        prevButton = rootView.findViewById(R.id.btPre);                              // 上一题
        nextButton = rootView.findViewById(R.id.btNxt);                              // 继续
        Button gobackButton = rootView.findViewById(R.id.btGoback);                  // 返回结果
        ifDoImage = rootView.findViewById(R.id.ivIfdo);                              // 正误图标
        LinearLayout questionsLayout = rootView.findViewById(R.id.llQuestions);      // 问题
        tipsText = rootView.findViewById(R.id.tvTips);                               // 提示
        lettersLayout = rootView.findViewById(R.id.llLetters);                       // 字母
        audioImage = rootView.findViewById(R.id.ivAudio);                            // 音频
        View backImage = rootView.findViewById(R.id.ivBack);                         // 返回箭头
        View showMenu = rootView.findViewById(R.id.ivMenu);                          // 显示菜单

        // 初始化
        selectedIndex = -1;

        // 左上角返回
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                // When pageFlag is 0 the back arrow leaves to the book or column list. Otherwise
                // it goes to the finish page, like the 返回结果 button.
                if (activity.pageFlag == 0) {
                    if (activity.dictationIndex == -200)
                        activity.navController.navigate(R.id.id_exerbook);
                    else
                        activity.navController.navigate(R.id.id_selmeren);
                } else {
                    activity.navController.navigate(R.id.id_exerfinish);
                }
            }
        });

        // 快捷菜单
        showMenu.setOnClickListener(new ShowMenuClickListener());

        // 设置标题，第x项/共x项
        int columns = activity.bookList.size();
        // Shows a 1-based position: index 0 of 12 exercises shows 1/12.
        titleText.setText(String.format(Locale.CHINESE, "同步测验（提示填空） %d/%d", activity.listPosition2+1, columns));

        // 设置按钮
        prevButton.setText("上一题");
        // The first exercise has no previous one, so the button is hidden but still takes its
        // space.
        if (activity.listPosition2 == 0) {
            prevButton.setVisibility(View.INVISIBLE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
        }
        // The last exercise gets 结束 instead of 继续, and NavClickListener branches on this exact
        // text.
        if (activity.listPosition2 == columns - 1)
            nextButton.setText("结束");
        else
            nextButton.setText("继续");
        Space spGoback = rootView.findViewById(R.id.spGoback);
        // 返回结果 and its spacer appear only when pageFlag is not 0.
        if (activity.pageFlag == 0) {
            gobackButton.setVisibility(View.GONE);
            spGoback.setVisibility(View.GONE);
        } else {
            gobackButton.setVisibility(View.VISIBLE);
            spGoback.setVisibility(View.VISIBLE);
            gobackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.navController.navigate(R.id.id_exerfinish);
                }
            });
        }

        // 题目说明
        TextView instructionText = rootView.findViewById(R.id.tvExerciseInfo);
        instructionText.setText((String) exerciseData.get("Instruction"));

        // 设置按钮单击监听器
        NavClickListener navClickListener = new NavClickListener();
        prevButton.setOnClickListener(navClickListener);
        nextButton.setOnClickListener(navClickListener);

        // 1. 设置键盘操作按钮
        // 键盘触摸监听器
        KeyboardTouchListener keyboardListener = new KeyboardTouchListener();
        // 字母触摸监听器
        letterListener = new LetterTouchListener();
        // 功能按钮
        Button clearButton = rootView.findViewById(R.id.btClear);        // 清空
        Button delButton = rootView.findViewById(R.id.btDel);            // 删除
        Button commitButton = rootView.findViewById(R.id.btOK);          // 确定
        clearButton.setText("清空");
        commitButton.setText("确定");
        delButton.setText("删除");
        // All three keys share one listener, which tells them apart by their text.
        clearButton.setOnTouchListener(keyboardListener);
        delButton.setOnTouchListener(keyboardListener);
        commitButton.setOnTouchListener(keyboardListener);

        // 2. 设置音频
        String mediaFile = (String) exerciseData.get("Media");
        boolean playing = false;
        AudioClickListener audioClickListener = new AudioClickListener();
        // The path is built from the app files directory, the selected book id and the entry's
        // Media name. A missing Media value gives a name ending in "null", which fails the file
        // check below.
        String audioFile = MainApp.filesDir + "/book" + MainApp.lessonState.selectedId + "/audio/" + mediaFile;
        File mdFile = new File(audioFile);
        // Only a non-empty regular file enables audio. The player and its icon listeners exist
        // only in this branch, so mediaPlayer stays null otherwise.
        if (mdFile.exists() && mdFile.isFile() && mdFile.length() > 0) {
            audioImage.setVisibility(View.VISIBLE);
            audioImage.setTag(audioFile);
            audioImage.setImageLevel(1);
            audioImage.setImageResource(R.drawable.ic_play_audio);
            audioImage.setOnClickListener(audioClickListener);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    audioImage.setImageResource(R.drawable.ic_pause_audio);
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (audioImage != null) audioImage.setImageResource(R.drawable.ic_play_audio);
                }
            });
            // Calling the listener directly starts the clip as soon as the page opens.
            audioClickListener.onClick(audioImage);
            playing = true;
        }
        // With no usable file the icon is hidden and the player is never created.
        if (!playing) {
            audioImage.setImageResource(R.drawable.ic_pause_audio);
            audioImage.setVisibility(View.GONE);
        }

        // 3. 设置加入错题本按钮
        final int exerciseId = (int) exerciseData.get("ID");
        Button addExerButton = rootView.findViewById(R.id.btAddexercise);
        Drawable drawable;
        // When dictationIndex is -200 the same button removes the exercise instead, and
        // onDataReceived chooses its toast words by the same test.
        if (activity.dictationIndex == -200) {
            addExerButton.setText("移出错题本");
            drawable = getResources().getDrawable(R.drawable.ic_remove_word);
        } else {
            addExerButton.setText("加入错题本");
            drawable = getResources().getDrawable(R.drawable.ic_add_word);
        }
        // setCompoundDrawables draws nothing for a drawable without bounds, so a 24dp square is
        // set first.
        drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
        addExerButton.setCompoundDrawables(null, drawable, null, null);
        addExerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An ID of 0 or below sends no request.
                if (exerciseId > 0) {
                    activity.showIntro = true;
                    // 设置错题
                    HashMap<String, String> map = new HashMap<>();
                    map.put("exerid", String.valueOf(exerciseId));
                    map.put("unitid", String.valueOf(activity.dictationIndex));
                    // 执行任务
                    JsonRequestTask task = new JsonRequestTask("https://app.lessonhub.example/v3/exerdata/addexercise", 77, map, activity);
                    // The tag is saved before the task runs, so onDataReceived can match the reply
                    // to this request.
                    pendingTag = task.requestTag;
                    task.executeOnExecutor(cachedThreadPool);
                }
            }
        });

        // 4. 设置提示
        final String answer = (String) exerciseData.get("Answer");
        // With an empty Answer, the tip is hidden and no blanks are built below, since that step
        // also needs the answer.
        if (!TextUtils.isEmpty(answer)) {
            // Turns the raw answer into a bracketed hint. Example: "cat^dog/cats^dogs" becomes
            // "cat^dog】/【cats^dogs", then "cat】【dog】/【cats】【dogs", and with the outer brackets
            // "【cat】【dog】/【cats】【dogs】".
            final String hints = StringUtils.startBuilder("【").append(answer.replace("/", "】/【").replace("^", "】【")).append("】").toString();
            tipsText.setVisibility(View.VISIBLE);
            tipsText.setText("点击偷看");
            tipsText.setTag(hints);
            tipsText.setOnClickListener(new RevealHintClickListener());

            // The timer is created here but started only by the first reveal.
            hintTimer = new HintCountdownTimer(3000, 3000);
        } else {
            tipsText.setVisibility(View.GONE);
        }

        // 5. 设置出题
        blanks = new ArrayList<>();
        // blanks is a new empty list even when no question is built, so submitAnswers returns
        // early on its size check.
        String question = (String) exerciseData.get("Question");
        if (!TextUtils.isEmpty(answer) && !TextUtils.isEmpty(question)) {

            ArrayList<String[]> splitAnswers = new ArrayList<>();
            // "/" separates alternative full answer sets and "^" separates the blanks within one
            // set. For example "cat^dog/cats" gives [cat, dog] and [cats].
            for (int i=0; i<answer.split("/").length; i++) {
                splitAnswers.add(answer.split("/")[i].split("\\^"));
            }

            int lineWidth = 0;
            LinearLayout lineLayout = null;
            TextView clayout;
            // "^" splits the question into segments. Each segment starts a new row and ends with a
            // divider line.
            String[] qarray = question.split("\\^");
            for (String qitem : qarray) {
                // Each row can be the screen width less 64dp, rounded to pixels. The value set
                // here is overwritten before use, because the first item of a segment always opens
                // a row while lineLayout is null.
                lineWidth = MainApp.screenWidth - (int)(64.0f * MainApp.density + 0.5f);
                String[] words = qitem.split(" ");
                for (String word : words) {
                    // A token of exactly "___" becomes a blank, and any other space-separated
                    // token is shown as plain text.
                    if (word.equals("___")) {
                        // 这个值填空的索引
                        final int idx = blanks.size();

                        // 组合以空为单位的子问题
                        final Blank blank = new Blank();
                        if (blank.options == null) blank.options = new String[0];
                        // idx counts blanks across all segments, so the n-th "___" in the question
                        // takes the n-th "^" part of every answer set. With sets [cat, dog] and
                        // [cats], blank 1 gets options [dog, ""].
                        for (String[] array : splitAnswers) {
                            blank.options = Arrays.copyOf(blank.options, blank.options.length + 1);
                            if (idx < array.length) {
                                blank.options[blank.options.length-1] = array[idx];

                                // Only a strictly longer option updates the maximum. For blank 0
                                // with [cat, cats]: "cat" gives maxLength 3 and joinedAnswers
                                // "/cat", then "cats" gives 4 and "/cat/cats".
                                if (array[idx].length() > blank.maxLength) {
                                    blank.maxLength = array[idx].length();
                                    blank.longestAnswer = array[idx];
                                    blank.joinedAnswers += "/" + array[idx];
                                }
                            } else
                                blank.options[blank.options.length-1] = "";    // 虚位补齐
                        }
                        // index equals the blank's position in blanks. The click handler and the
                        // saved-answer restore both rely on this.
                        blank.index = blanks.size();
                        blanks.add(blank);

                        // 填空视图
                        blank.view = new TextView(activity);
                        blank.view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        blank.view.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        blank.view.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                        blank.view.setGravity(Gravity.CENTER);

                        // 字段的符号+的宽度
                        String str = blank.longestAnswer;
                        // The width is measured from the longest option plus four extra
                        // characters, so the box has room for the longer entries the pad allows.
                        str += "XXXX";
                        float width = blank.view.getPaint().measureText(str);
                        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams((int)width, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lparams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp2), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp2), getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                        lparams.gravity = Gravity.CENTER;
                        blank.view.setLayoutParams(lparams);

                        // 当前行宽度，新起行
                        int offset = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                        // A blank takes its box width plus 4dp on each side. If that would
                        // overflow the row, a new full-width row starts and the count restarts at
                        // 0.
                        int loffset = ((int)width + offset * 2);
                        if (lineLayout == null || lineWidth + loffset > MainApp.screenWidth - (int)(64.0f * MainApp.density + 0.5f)) {
                            lineLayout = new LinearLayout(activity);
                            lineLayout.setOrientation(LinearLayout.HORIZONTAL);
                            lineLayout.setGravity(Gravity.LEFT);
                            LinearLayout.LayoutParams plparams = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            plparams.gravity = Gravity.LEFT;
                            lineLayout.setLayoutParams(plparams);
                            questionsLayout.addView(lineLayout);

                            // 重置行宽度
                            lineWidth = 0;
                        }

                        // 填空
                        lineWidth += loffset;
                        lineLayout.addView(blank.view);

                        // 填空点击事件
                        blank.view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Tapping a blank makes it the edit target and rebuilds the letter
                                // pad for its options.
                                selectBlank(blank.index);
                            }
                        });
                    } else {        // 固定的单词或标点符号
                        clayout = new TextView(activity);
                        clayout.setGravity(Gravity.CENTER);
                        clayout.setPadding(0, 0, 0, 0);
                        LinearLayout.LayoutParams clparams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        clparams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp2), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp2), 0);
                        clparams.gravity = Gravity.BOTTOM;
                        clayout.setLayoutParams(clparams);
                        clayout.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        clayout.setText(word);
                        clayout.setGravity(Gravity.BOTTOM);
                        clayout.setTextColor(getResources().getColor(R.color.colorAndroidText));

                        // 当前行宽度，新起行
                        int offset = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                        // A word takes its measured text width, its padding (set to 0 above) and
                        // 4dp on each side, and it wraps by the same rule as blanks.
                        int loffset = (int)(clayout.getPaint().measureText(word));
                        loffset += clayout.getPaddingLeft() + clayout.getPaddingRight();
                        loffset += (offset * 2);
                        if (lineLayout == null || lineWidth + loffset > MainApp.screenWidth - (int)(64.0f * MainApp.density + 0.5f)) {
                            lineLayout = new LinearLayout(activity);
                            lineLayout.setOrientation(LinearLayout.HORIZONTAL);
                            lineLayout.setGravity(Gravity.LEFT);
                            LinearLayout.LayoutParams plparams = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            plparams.gravity = Gravity.LEFT;
                            lineLayout.setLayoutParams(plparams);
                            questionsLayout.addView(lineLayout);

                            // 重置行宽度
                            lineWidth = 0;
                        }

                        // 添加单词
                        lineWidth += loffset;
                        lineLayout.addView(clayout);
                    }
                }

                // 绘制分割线
                View divider = new View(activity);
                // A 1-pixel-high line ends each segment.
                LinearLayout.LayoutParams dparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
                dparams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.App_size_dp1), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                divider.setLayoutParams(dparams);
                divider.setBackgroundColor(getResources().getColor(R.color.colorSplitGray));
                questionsLayout.addView(divider);

                // Clearing the row forces the next segment onto a new row, whatever width is left.
                lineLayout = null;
            }

            // 当前填充项
            selectBlank(0);

            // 如果当前已经保存了提交信息
            if (exerciseData.containsKey("ExerciseScore5") && ((int) exerciseData.get("ExerciseScore5")) >= 0) {
                // A saved score of 3 or more out of 5 shows the right icon (level 1), and a lower
                // one shows wrong (level 0). An entry with no score shows level 2.
                int score5 = (int) (exerciseData.get("ExerciseScore5"));
                if (score5 >= 0) {
                    ifDoImage.setImageLevel((score5 >= 3) ? 1 : 0);
                } else {
                    ifDoImage.setImageLevel(2);
                }

                if (blanks != null) {
                    String exerAnswer = (String) exerciseData.get("ExerciseAnswer");
                    if (exerAnswer != null) {
                        // The limit of -1 keeps trailing empty strings. "cat^" gives [cat, ""],
                        // length 2, so a last blank left empty still matches the blank count.
                        String[] items = exerAnswer.split("\\^", -1);
                        // The saved texts are restored only when their count equals the number of
                        // blanks, so items[item.index] is within range.
                        if (blanks.size() == items.length) {
                            // 设置与正确答案的颜色
                            for (Blank item : blanks) {
                                String text = items[item.index];
                                item.view.setText(Html.fromHtml("<b>" + text + "</b>"));
                                // This uses the static selectedIndex, which was reset when the
                                // view was created, so the restored colours follow the same
                                // answer-set rule as submission.
                                boolean correct = item.isCorrect(text);
                                item.view.setTextColor(getResources().getColor(
                                        correct ? R.color.colorRight : R.color.colorWrong));
                            }
                        }
                    }

                    // 显示正确答案
                    String hints = StringUtils.startBuilder("【").append(answer.replace("/", "】/【").replace("^", "】【")).append("】").toString();
                    String tips = String.format(Locale.CHINESE, "正确答案：%s", hints);
                    tipsText.setText(tips);
                }
            } else {
                ifDoImage.setImageLevel(2);
            }
        }
    }

    /**
     * 选择当前填空项
     *
     * @param index 当前空索引号
     */
    public final void selectBlank(int index) {
        // This can be called before the view setup gives these values, and then it does nothing.
        if (blanks == null) return;
        if (lettersLayout == null) return;

        // 当前填空位置
        currentBlank = index;

        // 找到当前选中项
        Blank currentSelectedBlank = null;
        for (int i=0; i<blanks.size(); i++) {
            Blank blank = blanks.get(i);
            // The selected blank gets the editing background and all the others get the normal
            // one.
            if (i == currentBlank) {
                blank.view.setBackgroundResource(R.drawable.layer_editing);
                currentSelectedBlank = blank;
            } else {
                blank.view.setBackgroundResource(R.drawable.layer_edit);
            }
        }

        // 根据当前选中项生成底部字母
        if (currentSelectedBlank == null) return;
        lettersLayout.removeAllViews();
        // The chain of longest options is joined into one string: "/cat/cats" becomes "catcats".
        String correctAnswers = currentSelectedBlank.joinedAnswers.trim().replace("/", "");

        // 产生底部字符
        int answersLength = correctAnswers.length();
        // A blank whose options are all empty has no letters, so the pad is emptied and stays
        // empty.
        if (answersLength > 0) {
            ArrayList<String> letters = new ArrayList<>();
            for (int i = 0; i < answersLength; i++) {
                String letter = correctAnswers.substring(i, i+1);
                if (!letters.contains(letter))
                    letters.add(letter);
            }
            // The distinct characters are kept in first-seen order, here c, a, t, s. Then
            // addLetter more are requested, so with addLetter 3 the target is 7.
            int count = letters.size() + MainApp.lessonState.addLetter;      // 额外多添加N个
            // While the target is under 26 - addLetter, random distinct lowercase letters are
            // added until it is reached. Otherwise every letter a–z missing from the list is
            // added.
            if (count < 26 - MainApp.lessonState.addLetter) {
                // 随机添加字母
                while (letters.size() < count) {
                    // Math.random() * 26 + 97 truncates to a char code from 97 to 122, which is a
                    // lowercase letter a–z.
                    int n = (int) (Math.random() * 26 + 97);
                    String letter = String.valueOf((char) n);
                    if (!letters.contains(letter))
                        letters.add(String.valueOf(letter));
                }
            } else {
                // 否则添加所有字母
                for (int i = 0; i < 26; i++) {
                    String letter = String.valueOf((char)(i + 97));
                    if (!letters.contains(letter))
                        letters.add(String.valueOf(letter));
                }
            }
            // The order is shuffled so the letters of the answer are not shown in sequence.
            Collections.shuffle(letters);

            // 排列字母
            LinearLayout alayout = null;
            int buttonSize = getResources().getDimensionPixelSize(R.dimen.App_size_dp44);
            int buttonWidth = buttonSize + getResources().getDimensionPixelSize(R.dimen.App_size_dp1) * 2;
            // Each key takes 44dp plus 1dp margins on both sides. The row may use the screen width
            // less 12dp on each side.
            int maxColumns = (MainApp.screenWidth - getResources().getDimensionPixelSize(R.dimen.App_size_dp12) * 2) / buttonWidth;
            // Rows come from the widest possible row, then columns are spread evenly. With 10
            // letters and room for 7, that gives 2 rows, then ceil(10/2) = 5 columns, so the rows
            // are 5 and 5 and not 7 and 3.
            int rows = (int) Math.ceil((double) letters.size() / (double) maxColumns);
            maxColumns = (int) Math.ceil((double) letters.size() / (double) rows);

            for (int j = 0; j < letters.size(); j++) {
                // 新起一行
                if (j % maxColumns == 0) {
                    // A new centred row starts at each multiple of maxColumns. alayout is
                    // therefore set before the first addView below.
                    alayout = new LinearLayout(activity);
                    alayout.setOrientation(LinearLayout.HORIZONTAL);
                    alayout.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams alparams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    alparams.gravity = Gravity.CENTER;
                    alayout.setLayoutParams(alparams);
                    lettersLayout.addView(alayout);
                }

                // 字母控件
                TextView aletter = new TextView(activity);
                aletter.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams adparams = new LinearLayout.LayoutParams(
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp44),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp44));
                adparams.gravity = Gravity.CENTER;
                adparams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                aletter.setLayoutParams(adparams);
                aletter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                aletter.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                aletter.setText(letters.get(j));
                aletter.setTextColor(getResources().getColor(R.color.colorAndroidText));
                aletter.setBackgroundResource(R.drawable.gradual_blue);
                aletter.setOnTouchListener(letterListener);
                alayout.addView(aletter);
            }
        }
    }

    /* 接收从服务器返回的列表数据
     * @param dataParser 返回的内容
     */
    @Override
    public void onDataReceived(int taskCode, String requestTag, JSONArray dataParser, String networkStatus, byte[] binaryData) {
        switch (taskCode) {
            case 77: {      //  添加错题
                // 判断回调是否属于本页请求
                if (!requestTag.equals(pendingTag)) return;
                // 操作状态
                String actionString = activity.dictationIndex == -200 ? "移出" : "添加";
                // Only the status "OK" counts as success. The toast says 添加 or 移出 by the same
                // dictationIndex test used for the button label.
                if (networkStatus.equals("OK")) {
                    String toastText = StringUtils.startBuilder(actionString).append("错题本成功。").toString();
                    Toast.makeText(activity, toastText, Toast.LENGTH_SHORT).show();
                } else {
                    String toastText = StringUtils.builderOfTwo("未能正确", actionString).append("错题本，请稍后再试。").toString();
                    Toast.makeText(activity, toastText, Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    /**
     * 自动提交答案
     *
     * @param fragment 当前页面
     * @param manual   是否手工提交答案
     */
    public static void submitAnswers(exerType11 fragment, boolean manual) {
        // Nothing is scored or saved when the exercise has no blanks.
        if (fragment.blanks == null || fragment.blanks.size() <= 0) return;

        MainActivity activity = fragment.activity;
        // 提交的答案
        StringBuilder submitAnswer = new StringBuilder();
        // 正确项
        int correctCount = 0;
        // 更新填写答案
        for (Blank item : fragment.blanks) {
            // The text is read from the views, so submitting mid-edit scores what is typed so far.
            String answerText = item.view.getText().toString();
            submitAnswer.append(answerText).append("^");
            // 填写的内容与正确答案对比
            boolean correct = item.isCorrect(answerText);
            if (correct) {
                correctCount++;
            }
            item.view.setTextColor(fragment.getResources().getColor(correct ? R.color.colorRight : R.color.colorWrong));
        }

        // Texts are joined with "^" and the trailing separator is dropped. Blanks holding "cat"
        // and "" give "cat^", which the restore code splits back into two items.
        String answer = submitAnswer.substring(0, submitAnswer.length()-1);
        // Integer division is done before rounding. For 2 of 3 correct, 200 / 3 = 66.
        int score100 = Math.round(correctCount * 100 / fragment.blanks.size());
        // Score out of 5: 66 / 20 = 3, which shows the right icon, and 1 of 3 correct gives 33 /
        // 20 = 1, which shows wrong.
        int score5 = score100 / 20;
        // Storing these in the shared entry lets onViewCreated restore the colours and the icon
        // later.
        fragment.exerciseData.put("ExerciseScore5", score5);
        fragment.exerciseData.put("ExerciseAnswer", answer);

        // 提示选中答案，设置显示正确答案
        String oanswer = (String) fragment.exerciseData.get("Answer");
        // The correct answer is shown in the same bracketed form that onViewCreated builds.
        if (oanswer != null) {
            String hints = StringUtils.startBuilder("【").append(oanswer.replace("/", "】/【").replace("^", "】【")).append("】").toString();
            String tips = String.format(Locale.CHINESE, "正确答案：%s", hints);
            fragment.tipsText.setText(tips);
        }

        // The right or wrong sound plays only for a manual submission from 确定, not for the
        // automatic one from 继续.
        if (score5 >= 0) {
            if (score5 >= 3) {
                fragment.ifDoImage.setImageLevel(1);
                if (manual) activity.playRightSound();
            } else {
                fragment.ifDoImage.setImageLevel(0);
                if (manual) activity.playWrongSound();
            }
        } else {
            fragment.ifDoImage.setImageLevel(2);
        }

        // 设置更新
        if (activity.recordsG != null && activity.listPosition >= 0 && activity.dictationIndex > 0) {
            // Marks the record at listPosition as changed, only while recordsG exists,
            // listPosition is valid and dictationIndex is positive.
            activity.recordsG.get(activity.listPosition).put("DataUpdate", 1);
        }

        // 提交数据
        if (activity.dictationIndex > 0) {
            // The same positive dictationIndex check decides whether the result is sent, with
            // unit, position, id, both scores and the joined answer.
            int exerId = (int) fragment.exerciseData.get("ID");
            // 提交的数据
            HashMap<String, String> dataMap = new HashMap<>();
            dataMap.put("unitid", String.valueOf(activity.dictationIndex));
            dataMap.put("exerindex", String.valueOf(activity.listPosition2));
            dataMap.put("exerid", String.valueOf(exerId));
            dataMap.put("score5", String.valueOf(score5));
            dataMap.put("score100", String.valueOf(score100));
            dataMap.put("answer", answer);
            // 执行任务
            new JsonRequestTask("https://app.lessonhub.example/v3/exerdata/submitexer", 29, dataMap, activity)
                .executeOnExecutor(cachedThreadPool);
        }

        // 更新当前答题状态
        fragment.exerciseData.put("Submited", 1);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 释放播放器
        if (mediaPlayer != null) {
            // Stopping and releasing frees the player. Setting the field to null makes
            // AudioClickListener return early if it is still called.
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            // The timer is also cancelled, so its onFinish does not write to the text view after
            // the view is destroyed.
            mediaPlayer = null;
        }
        // 停止倒计时
        if (hintTimer != null) hintTimer.cancel();
    }
}
