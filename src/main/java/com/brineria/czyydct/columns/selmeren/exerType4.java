/*
 * Shows one listening multiple-choice question, the entry of activity.bookList at
 * activity.listPosition2, and records the learner's answer. onViewCreated builds the screen: it
 * auto-plays the question audio when the file exists, builds one option TextView per line of
 * "Items", and redraws any answer already saved in the entry. AnswerTouchListener and
 * ShowNoteListener update the shared selectedIndex, attemptCount and wrongCount. NavClickListener
 * turns those counts into a score, stores it and submits it the first time, then moves on through
 * navigateToQuestion, which picks the destination by the entry's QType. onDataReceived reports the
 * result of the add/remove mistake-book request that the add button starts.
 */
package com.brineria.czyydct.columns.selmeren;

import app.text.StringUtils;
import app.media.AppUtils;
import app.media.ContentFragment;
import app.media.JsonRequestTask;

import android.annotation.SuppressLint;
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
import androidx.core.content.ContextCompat;

import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

/**
 * The fields are public and shared by the inner listeners; onViewCreated resets the counters and
 * selection each time the view is built for a question.
 */
public class exerType4 extends ContentFragment {
    public Button prevButton;
    public Button nextButton;
    public int attemptCount;   //尝试答题次数
    public int wrongCount;    //答错次数
    public int selectedIndex;  //选择的选项序号
    public LinearLayout itemsLayout;
    /**
     * Created only when the question has a Note, so it stays null otherwise and onDestroyView
     * checks it first.
     */
    public TipTimer tipTimer;
    public TextView tipsView;
    /**
     * The same map object held in activity.bookList, so the puts done in NavClickListener change
     * the list entry itself and are seen when the question is shown again.
     */
    public HashMap<String, Object> questionData;
    public ImageView resultIcon;
    /**
     * Request tag of the latest add/remove mistake-book request; onDataReceived drops any reply
     * whose action does not match it.
     */
    public String pendingRequestTag;
    public MediaPlayer mediaPlayer;

    @SuppressWarnings("AlibabaSwitchStatement")
    public static void navigateToQuestion(exerType4 that, int position) {
        switch ((Integer) that.activity.bookList.get(position).get("QType")) {
            case 1:
                that.activity.navController.navigate(R.id.id_exertype1);
                break;
            case 2:
                that.activity.navController.navigate(R.id.id_exertype2);
                break;
            case 3:
                that.activity.navController.navigate(R.id.id_exertype3);
                break;
            case 4:
                that.activity.navController.navigate(R.id.id_exertype4);
                break;
            case 5:
                that.activity.navController.navigate(R.id.id_exertype5);
                break;
            case 6:
                that.activity.navController.navigate(R.id.id_exertype6);
                break;
            case 7:
                that.activity.navController.navigate(R.id.id_exertype7);
                break;
            case 8:
                that.activity.navController.navigate(R.id.id_exertype8);
                break;
            case 9:
                that.activity.navController.navigate(R.id.id_exertype9);
                break;
            case 11:
            case 13:
                that.activity.navController.navigate(R.id.id_exertype11);
                break;
            case 14:
                that.activity.navController.navigate(R.id.id_exertype14);
                break;
            case 15:
                that.activity.navController.navigate(R.id.id_exertype15);
                break;
            case 16:
                that.activity.navController.navigate(R.id.id_exertype16);
                break;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        cachePath = "ExerType4";
        layoutResId = R.layout.fragment_exertype4;
        return inflater.inflate(layoutResId, container, false);
    }

    @Override
    public void onDataReceived(int requestCode, String requestAction, JSONArray dataList, String dataListString, byte[] dataArrayBytes) {
        String operation;
        // Code 77 is the mistake-book request sent by the add button; other codes, such as 29 from
        // submitting a score, are ignored here.
        if (requestCode == 77) {
            if (!requestAction.equals(pendingRequestTag))   //忽略已切换界面
                return;
            // Uses the same -200 test that labels the button "移出错题本", so the message matches the
            // action the user pressed.
            if (activity.dictationIndex == -200)
                operation = "移出";
            else operation = "添加";
            // Only a reply body of exactly "OK" counts as success; any other text shows the retry
            // message.
            if (dataListString.equals("OK")) {
                //显示操作结果
                Toast.makeText(activity, StringUtils.startBuilder(operation) + "错题本成功。", Toast.LENGTH_SHORT).show();
            } else
                Toast.makeText(activity, StringUtils.concatTwo("未能正确", operation) + "错题本，请稍后再试。", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (tipTimer != null) tipTimer.cancel();
        // The player is released and set to null, and the audio click listener checks for null
        // first, so a late tap after teardown does nothing.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The assignment inside the condition loads questionData. An index past the end or a null
        // entry sends the user back to the mistake book (dictationIndex -200) or the start list,
        // and returns before any view lookup.
        if (activity.listPosition2 >= activity.bookList.size() ||
                (questionData = activity.bookList.get(activity.listPosition2)) == null) {
            //题目序号越界或题目数据为空时返回列表
            activity.navController.navigate(activity.dictationIndex == -200 ? R.id.id_exerbook : R.id.id_exerstart);
            return;
        }
        super.onViewCreated(view, savedInstanceState);
        //findviewById 获取各个View对象
        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        Button goback = rootView.findViewById(R.id.btGoback);
        resultIcon = rootView.findViewById(R.id.ivIfdo);
        // Counts start at zero for each shown question; -1 means no option chosen, which
        // NavClickListener scores as -1.
        attemptCount = wrongCount = 0;
        selectedIndex = -1;     //待选
        //Back toolbar
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                // A nonzero pageFlag returns to the finish page; otherwise the user goes to the
                // mistake book in -200 mode, or else to the selmeren list.
                activity.navController.navigate(
                        activity.pageFlag != 0 ? R.id.id_exerfinish :
                                activity.dictationIndex == -200 ? R.id.id_exerbook : R.id.id_selmeren);
            }
        });
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());
        //设置题号显示
        int total = activity.bookList.size();
        // Shows a 1-based position; for example, listPosition2 2 of 10 questions gives "3/10".
        tvTitle.setText(String.format(Locale.CHINESE, "同步测验（听力选择题） %d/%d",
                activity.listPosition2 + 1, total));
        //如果是第一题，则隐藏“上一题”按钮
        prevButton.setText("上一题");
        if (activity.listPosition2 == 0)
            prevButton.setVisibility(View.INVISIBLE);
        else
            prevButton.setVisibility(View.VISIBLE);
        //如果是最后一题，则将“下一题”改为“结束”
        nextButton.setText(activity.listPosition2 == total - 1 ? "结束" : "继续");
        Space sp = rootView.findViewById(R.id.spGoback);
        // pageFlag 0 hides both the shortcut to the finish page and its spacer.
        if ((activity.pageFlag) == 0) {
            goback.setVisibility(View.GONE);
            sp.setVisibility(View.GONE);
        } else {
            goback.setVisibility(View.VISIBLE);
            sp.setVisibility(View.VISIBLE);
            goback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.navController.navigate(R.id.id_exerfinish);
                }
            });
        }
        //问题音频
        final ImageView ivAudio = rootView.findViewById(R.id.ivExercise);
        // Tag states: 0 is stopped, 1 is playing, null means there is no audio file; the click
        // listener casts the tag to Integer.
        ivAudio.setTag(0);  //此控件的 Tag 值用来作播放状态标识
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                ivAudio.setTag(0);
                ivAudio.setImageResource(R.drawable.ic_play_audio);
            }
        });
        // Returning false makes MediaPlayer also call the completion listener, so both paths leave
        // the icon in the stopped state.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                ivAudio.setTag(0);
                ivAudio.setImageResource(R.drawable.ic_play_audio);
                return false;
            }
        });
        final String mp3Path;
        String mp3FileName = (String) questionData.get("Media");
        TextView tvInfo = rootView.findViewById(R.id.tvExerciseInfo);
        // A missing name, or one of two characters or fewer, counts as no audio; for example "a"
        // hides the play button and shows the read-the-question prompt instead.
        if (mp3FileName==null || mp3FileName.length() <= 2) {
            //有些题目实际上是没有声音的，那就显示“根据题干选出正确的选项”
            tvInfo.setText("请根据题干，选出正确的选项。");
            ivAudio.setVisibility(View.GONE);
        } else {
            tvInfo.setText("听语音，选答案。");
            // The audio file is looked up under the app files directory, inside the folder of the
            // selected book.
            mp3Path = MainApp.filesDir + "/book" + MainApp.lessonState.selectedId+"/audio/"+ mp3FileName;
            File tmp = new File(mp3Path);
            // Only an existing, non-empty regular file is loaded; otherwise the tag is set to null
            // and no click listener is attached.
            if (tmp.exists() && tmp.isFile() && tmp.length() > 0) {
                //音频文件存在时载入并设置播放按钮图标
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    // reset() returns the player to the idle state that setDataSource needs.
                    // prepare() is synchronous, so it blocks the UI thread until the file is
                    // ready.
                    mediaPlayer.reset();
                    try {
                        mediaPlayer.setDataSource(mp3Path);
                        mediaPlayer.prepare();
                        //自动播放
                        mediaPlayer.start();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                ivAudio.setTag(1);  //标识正在播放音频
                ivAudio.setImageResource(R.drawable.ic_pause_audio);
                ivAudio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Playing always starts from the beginning, because stopping uses stop()
                        // and replaying needs reset() and prepare() again rather than a resume.
                        int playStatus = (Integer) v.getTag();
                        if (playStatus == 0) {
                            if (mediaPlayer == null) {
                                return;
                            }
                            if (mediaPlayer.isPlaying()) {
                                mediaPlayer.stop();
                            }
                            mediaPlayer.reset();
                            try {
                                mediaPlayer.setDataSource(mp3Path);
                                mediaPlayer.prepare();
                                mediaPlayer.start();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            ivAudio.setImageResource(R.drawable.ic_pause_audio);
                            ivAudio.setTag(1);  //标识正在播放音频
                        } else {
                            if (mediaPlayer == null) {
                                return;
                            }
                            if (mediaPlayer.isPlaying()) {
                                mediaPlayer.stop();
                            }
                            ivAudio.setImageResource(R.drawable.ic_play_audio);
                            ivAudio.setTag(0);  //标识已停止播放音频
                        }
                    }
                });
            } else {
                // No click listener is attached in this branch, so the null tag is never cast.
                ivAudio.setTag(null);  //标识暂不可用播放音频
                ivAudio.setImageResource(R.drawable.ic_play_audio);
            }
        }
        //问题序号和题目文字
        TextView itemView = rootView.findViewById(R.id.tvQuestion);
        String itemText = (String)questionData.get("Question");
        // The question is rendered as HTML; null or empty text shows nothing.
        itemView.setText(TextUtils.isEmpty(itemText) ? "" : Html.fromHtml(itemText));
        //题目提示
        tipsView = rootView.findViewById(R.id.tvTips);
        // The tip shows only when a Note exists. Interval and length are both 3000 ms, so the
        // timer gives a single onFinish 3 seconds after each start.
        if (!TextUtils.isEmpty((String) questionData.get("Note"))) {
            tipsView.setVisibility(View.VISIBLE);   //如果有提示文字则显示
            tipsView.setOnClickListener(new ShowNoteListener());
            tipTimer = new TipTimer(3000, 3000);
        } else tipsView.setVisibility(View.GONE);   //隐藏
        //选项
        View.OnTouchListener touchListaner = new AnswerTouchListener();
        itemsLayout = rootView.findViewById(R.id.llItems);
        String items = (String) questionData.get("Items");
        if (items != null && items.trim().length()>0) {
            // Options are separated by CRLF. The label letter comes from the index (0 gives "A. ",
            // 1 gives "B. "). The view's tag holds the index, which is compared with the "Answer"
            // string as a decimal number, so Answer "2" marks option C.
            String[] itemTexts = items.split("\r\n");
            for (int i=0; i<itemTexts.length; i++) {
                //定义答案的选项标签文字
                String lable=(char)(i + 65) + ". " + itemTexts[i];
                //以下是选项的TextView布局，用代码实现
                TextView itemTextView=new TextView(activity);   //选项的视图
                itemTextView.setGravity(Gravity.START);
                itemTextView.setPadding(
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        0,
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        0);
                LinearLayout.LayoutParams layoutParams= new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                layoutParams.gravity = Gravity.START;
                layoutParams.setMargins(
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4)
                );
                itemTextView.setLayoutParams(layoutParams);
                itemTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
                itemTextView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0,
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                itemTextView.setText(lable);
                itemTextView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                itemTextView.setBackgroundResource(R.drawable.gradual_blue);
                // A blank 24dp left drawable keeps option text aligned with options that later
                // show the 24dp key-answer icon.
                Drawable d = ContextCompat.getDrawable(activity, R.drawable.shape_none);
                if (d != null) {
                    d.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                }
                itemTextView.setCompoundDrawablePadding(0);
                itemTextView.setCompoundDrawables(d, null, null, null);
                // One listener serves every option; it reads the option's index from its tag.
                itemTextView.setOnTouchListener(touchListaner);
                itemTextView.setTag(i);
                itemsLayout.addView(itemTextView);
            }
        }
        // A stored ExerciseScore5 of 0 or more means the question was already submitted. Its saved
        // answer is redrawn, and NavClickListener will neither overwrite nor resubmit it.
        if (questionData.containsKey("ExerciseScore5") && (int)questionData.get("ExerciseScore5")>=0) {
            int score = (int)questionData.get("ExerciseScore5");
            if (score >= 0) {
                // A score of 3 or more shows the right icon (level 1); a score of 0 to 2 shows the
                // wrong icon (level 0).
                if (score >= 3)
                    resultIcon.setImageLevel(1);
                else
                    resultIcon.setImageLevel(0);
            } else {
                //题目暂未做
                resultIcon.setImageLevel(2);
            }
            //有答题数据就显示答案
            selectedIndex = Integer.parseInt((String)(questionData.get("ExerciseAnswer")));
            for (int i=0; i<itemsLayout.getChildCount(); i++) {
                // A missing Answer becomes "-1", which matches no option index, so no option gets
                // the right or key mark.
                String ans = (String)questionData.get("Answer");
                if (ans != null)
                    ans = ans.trim();
                else ans = "-1";
                // The saved choice gets a right or wrong mark and the selected background;
                // continue skips the key-answer step for it.
                if (i == selectedIndex) {
                    TextView selView = (TextView)itemsLayout.getChildAt(i);
                    Drawable d;
                    if (ans.equals(String.valueOf(selectedIndex)))
                        d = ContextCompat.getDrawable(activity, R.drawable.ic_right);
                    else
                        d = ContextCompat.getDrawable(activity, R.drawable.ic_wrong);
                    if (d != null) {
                        d.setBounds(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0,
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp16) + getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                    }
                    selView.setCompoundDrawables(d, null, null, null);
                    selView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                    selView.setBackgroundResource(R.drawable.gradual_lblue);
                    continue;
                }
                // The correct option the learner did not pick gets the key-answer icon.
                if (ans.equals(String.valueOf(i))) {
                    TextView sView = (TextView)itemsLayout.getChildAt(i);
                    Drawable d = ContextCompat.getDrawable(activity, R.drawable.ic_key_answer);
                    if (d != null) {
                        d.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                    }
                    sView.setCompoundDrawablePadding(0);
                    sView.setCompoundDrawables(d, null, null, null);
                }
            }
        } else {
            //试题未做
            resultIcon.setImageLevel(2);
        }
        // The ID must be stored as an Integer; the button sends nothing unless it is greater than
        // zero.
        final int questionId = (int)questionData.get("ID");
        Button addButton = rootView.findViewById(R.id.btAddexercise);
        // In -200 (mistake-book) mode the button offers removal; otherwise it offers to add the
        // question.
        if (activity.dictationIndex == -200) {
            addButton.setText("移出错题本");
            Drawable da = getResources().getDrawable(R.drawable.ic_remove_word);
            da.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            addButton.setCompoundDrawables(null, da, null, null);
        } else {
            addButton.setText("加入错题本");
            Drawable da = getResources().getDrawable(R.drawable.ic_add_word);
            da.setBounds(0,0,getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            addButton.setCompoundDrawables(null,da,null,null);
        }
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (questionId > 0) {
                    activity.showIntro = true;
                    HashMap<String, String> pairs = new HashMap<>();
                    pairs.put("exerid", String.valueOf(questionId));
                    pairs.put("unitid", String.valueOf(activity.dictationIndex));
                    // The reply returns through onDataReceived with code 77. unitid carries
                    // dictationIndex, which is -200 in mistake-book mode.
                    JsonRequestTask task = new JsonRequestTask("https://api.example/v3/exerdata/addexercise",
                            77, pairs, activity);
                    // The tag is stored before the task runs, so the reply can be matched; a
                    // second tap replaces it, and the earlier reply is then ignored.
                    pendingRequestTag = task.requestTag;
                    task.executeOnExecutor(cachedThreadPool);
                }
            }
        });
        //以下处理上一题和下一题的单击处理方法
        NavClickListener navClickListener = new NavClickListener();
        prevButton.setOnClickListener(navClickListener);
        nextButton.setOnClickListener(navClickListener);
    }

    /** 点击“上一题”或“继续/结束”按钮：提交答题结果并切换题目 */
    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Going back is clamped at index 0 and does not save the current answer.
            if (v == prevButton) {
                //点击上一题后获取上一题的ID
                activity.playClickSound();
                int pos=activity.listPosition2;
                if (pos>0) pos--;
                activity.listPosition2 = pos;
                navigateToQuestion(exerType4.this, pos);
            } else if (v==nextButton) {
                // An unanswered question scores -1. Otherwise the score is 60 if the final choice
                // is correct, plus 40 times the share of attempts that were not wrong, mapped by
                // AppUtils.scoreToLevel. For example, 3 attempts with 2 wrong and a correct final
                // pick gives 1 × 40 / 3 + 60 ≈ 73.3. A tip tap counts as a wrong attempt.
                int score=-1;
                if (selectedIndex >= 0) {
                    String correctAnswer = (String) questionData.get("Answer");
                    double basicPoint = !TextUtils.isEmpty(correctAnswer) &&
                                correctAnswer.equals(String.valueOf(selectedIndex)) ? 60 : 0;
                    score = AppUtils.scoreToLevel(
                            (attemptCount-wrongCount) * 40.0 / attemptCount + basicPoint);
                }
                activity.playClickSound();
                // Only the first result is kept. A previous score of 0 or more blocks the write,
                // while a stored -1 from skipping lets a later pass record a real score.
                if (!questionData.containsKey("ExerciseScore5") || (int)questionData.get("ExerciseScore5") < 0) {
                    questionData.put("ExerciseScore5",score);
                    questionData.put("ExerciseAnswer",String.valueOf(selectedIndex));
                    // Marks the current unit record as changed, but only in a real unit
                    // (dictationIndex > 0) with a valid listPosition.
                    if (activity.recordsG != null && activity.listPosition>=0 && activity.dictationIndex > 0)
                        activity.recordsG.get(activity.listPosition).put("DataUpdate",1);
                    // The score is sent to the server only in unit mode; in mistake-book mode
                    // (-200) it is stored only in the local map. The reply code 29 is not handled
                    // by onDataReceived.
                    if (activity.dictationIndex > 0) {
                        int exerId = (int)questionData.get("ID");
                        HashMap<String, String> pairs = new HashMap<>();
                        pairs.put("unitid", String.valueOf(activity.dictationIndex));
                        pairs.put("exerindex", String.valueOf(activity.listPosition2));
                        pairs.put("exerid", String.valueOf(exerId));
                        pairs.put("score5", String.valueOf(score));
                        pairs.put("score100", "0");
                        pairs.put("answer", String.valueOf(selectedIndex));
                        new JsonRequestTask("https://api.example/v3/exerdata/submitexer",
                                29, pairs, activity).executeOnExecutor(cachedThreadPool);
                    }
                    // Set whether or not the request was sent, once the local result is stored.
                    questionData.put("Submited",1);
                }
                // "继续" moves to the next index and opens the screen for that entry's type; "结束"
                // opens the finish page.
                if (nextButton.getText().equals("继续")) {
                    activity.listPosition2 ++;
                    navigateToQuestion(exerType4.this, activity.listPosition2);
                }
                else if (nextButton.getText().equals("结束"))
                    activity.navController.navigate(R.id.id_exerfinish);
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public class AnswerTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Pressing darkens the option. A cancelled gesture restores it to the selected or
            // normal background. Only a release counts as an answer.
            if (event.getAction()==MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (event.getAction()==MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource((int)v.getTag()==selectedIndex ? R.drawable.gradual_lblue : R.drawable.gradual_blue);
            } else if (event.getAction()==MotionEvent.ACTION_UP) {
                // Every release counts as an attempt, including a repeat tap on an option already
                // chosen, and this lowers the 40-point share.
                attemptCount++;
                TextView tv=(TextView)v;
                selectedIndex=(int)v.getTag();
                String correctAnswer = (String)questionData.get("Answer");
                // Clears every other option and shows the key icon on the correct one as soon as
                // any choice is made, so the answer is revealed after the first tap.
                for (int i = 0; i < itemsLayout.getChildCount(); i++) {
                    if (i != selectedIndex) {
                        TextView sView = (TextView) itemsLayout.getChildAt(i);
                        sView.setBackgroundResource(R.drawable.gradual_blue);
                        Drawable d;
                        if (!TextUtils.isEmpty(correctAnswer) && correctAnswer.equals(String.valueOf(i)))
                            d = ContextCompat.getDrawable(activity, R.drawable.ic_key_answer);
                        else
                            d = ContextCompat.getDrawable(activity, R.drawable.shape_none);
                        if (d != null) {
                            d.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                        }
                        sView.setCompoundDrawables(d, null, null, null);
                        sView.setCompoundDrawablePadding(0);
                    }
                }
                Drawable d;
                // An empty Answer makes every choice wrong. A wrong choice plays the wrong sound
                // and adds one to wrongCount.
                if (!TextUtils.isEmpty(correctAnswer) && correctAnswer.equals(String.valueOf(selectedIndex))) {
                    resultIcon.setImageLevel(1);
                    activity.playRightSound();
                    d = ContextCompat.getDrawable(activity, R.drawable.ic_right);
                } else {
                    resultIcon.setImageLevel(0);
                    activity.playWrongSound();
                    d = ContextCompat.getDrawable(activity, R.drawable.ic_wrong);
                    wrongCount++;
                }
                if (d != null) {
                    d.setBounds(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0,
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp16) + getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                }
                tv.setCompoundDrawables(d, null, null, null);
                tv.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                tv.setBackgroundResource(R.drawable.gradual_lblue);
                // After this the tip text is no longer "点击提示", so tapping the tip adds no penalty
                // until TipTimer puts the prompt back.
                String note = (String)questionData.get("Note");
                if (!TextUtils.isEmpty(note)) tipsView.setText(note);
            }
            // Consuming every event means no click listener on the options ever fires.
            return true;
        }
    }

    /** 3秒后恢复“点击提示”文字 */
    public class TipTimer extends CountDownTimer {
        public TipTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onTick(long millisUntilFinished) {
        }
        @Override
        public void onFinish() {
            // The check skips the reset once the fragment has no activity or the tip view is gone.
            if (getActivity() != null && tipsView != null)
                tipsView.setText("点击提示");
        }
    }

    public class ShowNoteListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The penalty applies only while the tip shows exactly "点击提示", the text that TipTimer
            // restores. Each reveal counts one attempt and one wrong answer.
            if (tipsView.getText().equals("点击提示")) {
                attemptCount++; wrongCount++;
                String note = (String)questionData.get("Note");
                if (!TextUtils.isEmpty(note)) tipsView.setText(note);
                // tipTimer is never null here, because this listener is attached only when the
                // Note exists; restarting it hides the note again 3 seconds after the latest
                // reveal.
                tipTimer.cancel();
                tipTimer.start();
            }
        }
    }

    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Lists every question title in bookList order; picking one jumps there without saving
            // the current answer.
            if (activity.bookList == null) return;
            activity.playClickSound();
            PopupMenu b = new PopupMenu(activity, v);
            Menu menu = b.getMenu();
            int total = activity.bookList.size();
            for (int i=0; i<total; i++) {
                String title = (String)activity.bookList.get(i).get("Title");
                // Item ids are 1-based (position + 1), with the order equal to the position.
                menu.add(0, i + 1, i, title);   /*id, order, title */
            }
            b.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // The index comes from StringUtils.menuIndexOf with base 1 and is used
                    // directly as the new listPosition2.
                    int pos = StringUtils.menuIndexOf(activity, menuItem, 1);
                    activity.listPosition2 = pos;
                    navigateToQuestion(exerType4.this, pos);
                    return true;
                }
            });
            // Building the menu does not display it; without show() nothing appears.
            b.show();//这一行代码不要忘记了
        }
    }
}
