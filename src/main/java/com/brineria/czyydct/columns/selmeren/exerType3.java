/*
 * Runs one word-ordering exercise. The stored answer is split on ^ into words, and the question
 * area gets one blank slot per word. The answer area gets the same words as chips, shuffled and
 * with any end punctuation removed. Touches on rlDrag pick up a chip or a filled slot as a
 * floating copy, move it inside rlDrag, and drop it into the slot it overlaps most. Pressing OK or
 * moving on calls submitAnswer, which compares each slot with its answer word, turns the correct
 * count and hintCount into a level, stores that level in the exercise map, and may upload it.
 * Chips, floating copies and slots are linked through view tags. Moving between exercises goes
 * through the activity's shared listPosition2 and navigateToQuestion.
 */
package com.brineria.czyydct.columns.selmeren;

import app.text.StringUtils;
import app.media.AppUtils;
import app.media.ContentFragment;
import app.media.JsonRequestTask;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;
import com.brineria.czyydct.utilitis.WordWrapView;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Shows the exercise at activity.bookList[activity.listPosition2]. The public fields are bound in
 * onViewCreated and shared with the inner listener classes and with the static helpers, which
 * reach them through the fragment instance.
 */
public class exerType3 extends ContentFragment {
    /**
     * Children are the blank slots, kept in answer order; submitAnswer compares child i with
     * answer word i.
     */
    public WordWrapView wwQuestion = null;
    public Button btPre = null;
    public Button btNxt = null;
    public TextView tvTips = null;
    /**
     * Children are the shuffled chips; each chip's tag is its floating copy in rlDrag.
     */
    public WordWrapView wwAnswer = null;
    /**
     * Holds one hidden floating copy per chip, each shown only while carried; it also receives
     * every drag touch through DragTouchListener.
     */
    public RelativeLayout rlDrag = null;
    /**
     * Image level 1 or 0 after grading, depending on the stored level; level 2 while the exercise
     * is ungraded.
     */
    public ImageView ivIfdo = null;
    /**
     * Created in onViewCreated, reused for each OK press, then released and nulled in
     * onDestroyView.
     */
    public MediaPlayer mp = null;


    //拖拽相关变量
    public int dragAreaWidth = 0;
    /**
     * Pixel size of rlDrag, filled by the post in onViewCreated once layout has run; the move step
     * clamps the floating copy to these bounds.
     */
    public int dragAreaHeight = 0;
    /**
     * Raw screen coordinates of the previous touch event; the move step moves the copy by the
     * difference between these and the current event.
     */
    public float lastTouchX = 0;
    public float lastTouchY = 0;

    /**
     * The floating copy currently carried, or null between gestures; while it is null, move,
     * cancel and up do nothing and return false.
     */
    public TextView draggedView = null;//拖拽的view

    //答题得分计算相关
    public HashMap<String, Object> exerciseData = null;    //当前题目数据
    /**
     * Counts accepted drops and hint reveals; submitAnswer divides the bonus part of the score by
     * it, so more moves give a smaller bonus.
     */
    public int hintCount = 0;
    /**
     * Created only when the answer is non-empty; it restores the hint prompt 3 seconds after a
     * reveal.
     */
    public HintTimer timer2 = null;

    //收藏或移除错题返回数据的request tag
    public String requestTag;

    /**
     * Sets the base class's cache path name and layout id, then inflates without attaching to the
     * container, since the fragment system adds the view itself.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        cachePath = "ExerType3";
        layoutResId = R.layout.fragment_exertype3;
        return inflater.inflate(layoutResId, container, false);
    }


    /**
     * Handles only request code 77, the code the add/remove button sends. A reply whose tag
     * differs from the latest requestTag is dropped, so only the last click produces a toast. The
     * wording uses the same -200 test as the button label, and status "OK" picks the success
     * message.
     */
    @Override
    public void onDataReceived(int what, String tag, JSONArray rs, String status, byte[] data) {
        if (what == 77) {//收藏或移除错题
            if (!tag.equals(requestTag)) return;
            String msg;
            String tip = "添加";
            if (activity.dictationIndex == -200) tip = "移出";

            if (status.equals("OK")) msg = StringUtils.startBuilder(tip).append("错题本成功。").toString();
            else msg = StringUtils.builderOfTwo("未能正确", tip).append("错题本，请稍后再试。").toString();
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stops before releasing if a clip is playing. Nulling mp makes the OK handler's null check
     * skip playback afterwards, and cancelling timer2 keeps a pending onFinish from firing.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mp != null) {
            if (mp.isPlaying()) mp.stop();
            mp.release();
            mp = null;
        }
        if (timer2 != null) timer2.cancel();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Checks bounds and null before anything touches rootView, with exerciseData assigned
        // inside the condition. On failure it navigates back (to exerbook when dictationIndex is
        // -200, otherwise to exerstart) and returns before super.onViewCreated runs.
        if (activity.listPosition2 >= activity.bookList.size()
                || (exerciseData = activity.bookList.get(activity.listPosition2)) == null) {
            if (activity.dictationIndex == -200)
                activity.navController.navigate(R.id.id_exerbook);
            else {
                activity.navController.navigate(R.id.id_exerstart);
            }

            return;
        }

        super.onViewCreated(view, savedInstanceState);//绑定rootView

        // One player for the life of this view; the OK handler resets it before each clip.
        mp = new MediaPlayer();

        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        btPre = rootView.findViewById(R.id.btPre);
        btNxt = rootView.findViewById(R.id.btNxt);
        Button btGoBack = rootView.findViewById(R.id.btGoback);
        ivIfdo = rootView.findViewById(R.id.ivIfdo);
        wwQuestion = rootView.findViewById(R.id.wwQuestion);
        wwAnswer = rootView.findViewById(R.id.wwAnswer);
        rlDrag = rootView.findViewById(R.id.rlDrag);

        //初始化得到拖拽区域尺寸，由于view高度未显示时为0，考虑带view的post
        rlDrag.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // Runs after the layout pass, when the sizes are non-zero; until it runs,
                        // both fields stay 0.
                        dragAreaHeight = rlDrag.getHeight();
                        dragAreaWidth = rlDrag.getWidth();
                    }
                });
        //绑定监听
        rlDrag.setOnTouchListener(new DragTouchListener());

        //答题得分计算相关变量
        hintCount = 0;

        //--- 1/4 exertype3左上角返回键
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                // pageFlag 0 goes back to the exercise list, picked by the same -200 test; any
                // other value goes to the finish page.
                if (activity.pageFlag == 0) {
                    if (activity.dictationIndex == -200)
                        activity.navController.navigate(R.id.id_exerbook);
                    else activity.navController.navigate(R.id.id_selmeren);
                } else {
                    activity.navController.navigate(R.id.id_exerfinish);
                }
            }
        });

        //--- 2/4 右上菜单键
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuOpenListener());

        //--- 3/4 上一题、题目数量、下一题
        tvTitle.setText(String.format(Locale.CHINESE, "同步测验（排序题） %d/%d",
                activity.listPosition2 + 1, activity.bookList.size()));
        btPre.setText("上一题");
        // Hidden on the first exercise, so this button never takes listPosition2 below 0.
        if (activity.listPosition2 == 0) btPre.setVisibility(View.INVISIBLE);
        else btPre.setVisibility(View.VISIBLE);
        // The label chosen here is what PrevNextClickListener reads to decide between advancing
        // and finishing.
        if (activity.listPosition2 == activity.bookList.size() - 1) {
            btNxt.setText("结束");
        } else btNxt.setText("继续");

        //--- 4/4 标识页数、退出答题界面
        //根据 pageFlag 数值判断是否在答题后的重做页面，隐藏掉上方的退出答题界面
        Space sp = rootView.findViewById(R.id.spGoback);
        // The exit button and its spacer show only when pageFlag is non-zero.
        if (activity.pageFlag == 0) {
            btGoBack.setVisibility(View.GONE);
            sp.setVisibility(View.GONE);
        } else {
            btGoBack.setVisibility(View.VISIBLE);
            sp.setVisibility(View.VISIBLE);
            btGoBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.navController.navigate(R.id.id_exerfinish);
                }
            });
        }


        //--- A 设置exercise information信息
        TextView tvExerciseInfo = rootView.findViewById(R.id.tvExerciseInfo);
        tvExerciseInfo.setText("拖动单词到空格排序，放错重新拖放。");

        // Words are separated by ^. For example, "How^are^you?" gives three slots and three chips.
        String str = (String) exerciseData.get("Answer");
        int i;

        // When Answer is null or blank, no slots, chips, hint listener or timer are created, so
        // tvTips and timer2 stay null.
        if (str != null && str.trim().length() > 0) {
            String[] words = str.split("\\^");
            int len = words.length;
            for (i = 0; i < len; i++) { //0.初始化问题区域
                String itemTxt = words[i].trim();

                TextView tv_question = new TextView(this.activity);
                tv_question.setGravity(Gravity.CENTER);
                tv_question.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp12), getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp12), getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                tv_question.setLayoutParams(layoutParams);
                tv_question.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                String text = "_____";
                // A slot keeps its word's end punctuation. For example, "you?" shows "_____?", so
                // after a drop the slot reads back as the full word.
                String lastChar = itemTxt.substring(itemTxt.length() - 1);//最后字符
                if (lastChar.equals(".") || lastChar.equals("?") || lastChar.equals("!") || lastChar.equals(",")
                        || lastChar.equals("。") || lastChar.equals("？") || lastChar.equals("！") || lastChar.equals("，")) {
                    text = StringUtils.concatTwo("_____", lastChar);
                }
                tv_question.setText(text);
                tv_question.setTextColor(getResources().getColor(R.color.colorAndroidText));
                tv_question.setBackgroundResource(R.drawable.shape_wordquestion);
                wwQuestion.addView(tv_question);
            }
            //D.1.得分状态设置和答案显示
            tvTips = rootView.findViewById(R.id.tvTips);
            tvTips.setText("点击提示");
            tvTips.setOnClickListener(new TipsClickListener());

            // The tick interval equals the duration, so only onFinish matters, 3 seconds after
            // start.
            timer2 = new HintTimer(3000, 3000);

            // A non-negative ExerciseScore5 means submitAnswer graded this exercise earlier. The
            // icon then shows that result and the saved answer is replayed into the slots.
            if (exerciseData.containsKey("ExerciseScore5") && (Integer) exerciseData.get("ExerciseScore5") >= 0) {
                int s = (Integer) exerciseData.get("ExerciseScore5");
                if (s >= 0) ivIfdo.setImageLevel(s >= 3 ? 1 : 0);
                else ivIfdo.setImageLevel(2);

                String lastAnswer = (String) exerciseData.get("ExerciseAnswer");
                if (lastAnswer != null && lastAnswer.trim().length() > 0) { //如果上次有保存，直接显示出来
                    // This restore must run before the shuffle below, because Arrays.asList wraps
                    // the same array and shuffling reorders words in place.
                    len = words.length;
                    String[] yCAnswer = lastAnswer.split("\\^");
                    String itemAnswer;
                    for (i = 0; i < len; i++) //1.还原上次的答案
                    {
                        itemAnswer = words[i].trim();
                        TextView tv_question = (TextView) wwQuestion.getChildAt(i);
                        // The saved answer holds the slot texts joined by ^ in slot order, so
                        // entry i goes back into slot i. Restored slots get text but no tag, so
                        // the drag handler ends the gesture on them, and their chips stay visible.
                        String itemTxt = yCAnswer[i];

                        tv_question.setText(itemTxt);
                        if (itemTxt.trim().equals(itemAnswer))
                            tv_question.setBackgroundResource(R.drawable.shape_wordquestionright);
                        else
                            tv_question.setBackgroundResource(R.drawable.shape_wordquestionwrong);
                    }
                }

                // Replacing the prompt with the correct sentence also stops TipsClickListener,
                // which only reacts while the prompt text is shown.
                str = StringUtils.startBuilder("正确答案：").append(str.replace("^", " ")).toString();
                tvTips.setText(str);
            } else
                ivIfdo.setImageLevel(2);

            //E.1.创建动态数组，并打乱排序
            List<String> words_y = Arrays.asList(words);
            // Shuffles through the list view, which also reorders words; words is not read again
            // in this method.
            Collections.shuffle(words_y);

            len = words_y.size();

            for (i = 0; i < len; i++) // 2.设置可选项文本
            {
                str = words_y.get(i).trim();

                TextView tv_answer = new TextView(this.activity);
                tv_answer.setGravity(Gravity.CENTER);
                tv_answer.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp12), getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp12), getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                tv_answer.setLayoutParams(layoutParams);
                tv_answer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                // The chip drops one trailing punctuation mark, so "you?" becomes "you"; the slot
                // adds the mark back on drop.
                String lastChar = str.substring(str.length() - 1);//最后字符
                if (lastChar.equals(".") || lastChar.equals("?") || lastChar.equals("!") || lastChar.equals(",")
                        || lastChar.equals("。") || lastChar.equals("？") || lastChar.equals("！") || lastChar.equals("，")) {
                    str = str.substring(0, str.length() - 1);
                }
                tv_answer.setText(str);
                tv_answer.setTextColor(getResources().getColor(R.color.colorAndroidText));
                tv_answer.setBackgroundResource(R.drawable.shape_clicktext);

                wwAnswer.addView(tv_answer);

                // Floating copy with the same text and look as the chip, hidden and placed in
                // rlDrag.
                TextView tv_drag = new TextView(this.activity);
                tv_drag.setGravity(Gravity.CENTER);
                tv_drag.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp12), getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp12), getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                tv_drag.setLayoutParams(layoutParams);
                tv_drag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                tv_drag.setText(str);
                tv_drag.setTextColor(getResources().getColor(R.color.colorAndroidText));
                tv_drag.setBackgroundResource(R.drawable.shape_clicktext);
                //初始隐藏所有的拖拽衬里
                tv_drag.setVisibility(View.INVISIBLE);

                rlDrag.addView(tv_drag);
                //关联点击和文本
                tv_answer.setTag(tv_drag);//置文本里的Tag为拖拽view
                tv_drag.setTag(tv_answer);//置拖拽view里的Tag为文本view
            }
        }

        //设置加入错题本、移除错题本
        int exerciseId = (Integer) exerciseData.get("ID");//ExerciseId
        Button btAdd = rootView.findViewById(R.id.btAddexercise);
        Drawable drawable;
        // When dictationIndex is -200, the label and icon switch to removal; onDataReceived uses
        // the same test.
        if (activity.dictationIndex == -200) {
            btAdd.setText("移出错题本");
            drawable = getResources().getDrawable(R.drawable.ic_remove_word);
        } else {
            btAdd.setText("加入错题本");
            drawable = getResources().getDrawable(R.drawable.ic_add_word);
        }
        // setCompoundDrawables draws the drawable at its current bounds, so a 24dp square is set
        // before it is placed above the text.
        drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
        btAdd.setCompoundDrawables(null, drawable, null, null);
        btAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends only for a positive ID. The stored requestTag lets onDataReceived answer
                // only the most recent click, which uses code 77.
                if (exerciseId > 0) {
                    activity.showIntro = true;
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("exerid", String.valueOf(exerciseId));
                    params.put("unitid", String.valueOf(activity.dictationIndex));
                    JsonRequestTask task = new JsonRequestTask("https://app.exerciseserver.example/v3/exerdata/addexercise", 77, params, activity);
                    requestTag = task.requestTag;
                    task.executeOnExecutor(cachedThreadPool);
                }
            }
        });
        PrevNextClickListener prevNextListener = new PrevNextClickListener();
        btPre.setOnClickListener(prevNextListener);
        btNxt.setOnClickListener(prevNextListener);
        Button btn = rootView.findViewById(R.id.btOK);
        btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Swaps the background on press and restores it on cancel or release; only release
                // plays audio and grades. Returning false leaves the event unconsumed.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {//点下
                    v.setBackgroundResource(R.drawable.gradual_yellow_d);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    v.setBackgroundResource(R.drawable.gradual_yellow);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {//脱起
                    v.setBackgroundResource(R.drawable.gradual_yellow);
                    String audio = (String) exerciseData.get("Media");
                    // A Media name of 3 characters or fewer counts as no audio, and only the click
                    // sound plays.
                    if (audio != null && audio.length() > 3) {
                        if (mp != null) {
                            if (mp.isPlaying()) mp.stop();
                            // reset returns the player to its idle state so a new data source can
                            // be set after the last clip; prepare then loads it synchronously.
                            mp.reset();

                            try {
                                // The file is read from the book folder of the selected lesson
                                // under the app files directory.
                                mp.setDataSource(MainApp.filesDir + "/book" + MainApp.lessonState.selectedId + "/audio/" + audio);
                                mp.prepare();
                                mp.start();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else activity.playClickSound();

                    // Grading runs after playback starts, and also when loading the clip failed.
                    submitAnswer(exerType3.this);
                }

                return false;
            }
        });
    }

    //OnTouch
    public class DragTouchListener implements View.OnTouchListener {
        /**
         * Handles every touch on rlDrag. Down picks up a chip or a filled slot, move drags the
         * floating copy, and up drops it into a slot or sends it back to the answer area.
         */
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent ev) {
            //基本模式：点击，点击后松开
            // 1. ACTION_DOWN : 存储被点击的view
            // 2. ACTION_MOVE : 拖动被存储的view
            // 3. ACTION_CANCEL : 重置view位置原样不动
            // 4. ACTION_UP : 放下
            // 位置计算：;move view： view.setX() / setY()
            final int action = ev.getActionMasked();
            float mX, mY;

            switch (action) {
                // Hit-tests the answer chips first, then the slots. Touch raw coordinates and
                // getLocationOnScreen are both in screen space.
                case MotionEvent.ACTION_DOWN:
                    // Remember where we started
                    mX = ev.getRawX();
                    mY = ev.getRawY();
                    int l[] = new int[2];
                    TextView tv_dragged = null;
                    int len = wwAnswer.getChildCount();
                    int i;

                    // The inequalities are strict, so a touch on a chip's edge misses. tv_dragged
                    // stays set only when the loop breaks on a hit.
                    for (i = 0; i < len; i++) {
                        tv_dragged = (TextView) wwAnswer.getChildAt(i);
                        tv_dragged.getLocationOnScreen(l);
                        float tvLeft = l[0];
                        float tvTop = l[1];
                        float tvRight = tvLeft + tv_dragged.getWidth();
                        float tvBottom = tvTop + tv_dragged.getHeight();

                        if (mX > tvLeft && mX < tvRight && mY > tvTop && mY < tvBottom)
                            break;
                        else tv_dragged = null;
                    }

                    if (tv_dragged == null)//2.1.如果没有拖,看看有没有拖到问题选项，放回去
                    {
                        len = wwQuestion.getChildCount();
                        for (i = 0; i < len; i++) {
                            tv_dragged = (TextView) wwQuestion.getChildAt(i);
                            tv_dragged.getLocationOnScreen(l);
                            float tvLeft = l[0];
                            float tvTop = l[1];
                            float tvRight = tvLeft + tv_dragged.getWidth();
                            float tvBottom = tvTop + tv_dragged.getHeight();

                            if (mX > tvLeft && mX < tvRight && mY > tvTop && mY < tvBottom)
                                break;
                            else tv_dragged = null;
                        }


                        if (tv_dragged == null) return true;
                        else {
                            // Only a slot whose tag holds a copy, set by an earlier drop, can be
                            // picked up. Empty and restored slots end the gesture here.
                            if (!(tv_dragged.getTag() instanceof TextView)) return true;
                            if (tv_dragged.getVisibility() == View.INVISIBLE) return true;
                            //2.2.放回去，恢复问题_____
                            TextView tv_now = (TextView) tv_dragged.getTag();
                            TextView tv_set = (TextView) tv_now.getTag();
                            String str = tv_dragged.getText().toString();
                            // Rebuilds the blank and keeps any punctuation, so "you?" becomes
                            // "_____?".
                            String lastChar = str.substring(str.length() - 1);
                            if (lastChar.equals(".") || lastChar.equals("?") || lastChar.equals("!") || lastChar.equals(",")
                                    || lastChar.equals("。") || lastChar.equals("？") || lastChar.equals("！") || lastChar.equals("，")) {
                                str = StringUtils.concatTwo("_____", lastChar);
                            } else str = "_____";
                            tv_dragged.setText(str);
                            tv_dragged.setTag(null);
                            float parentX = wwQuestion.getX();
                            // Converts the slot's position inside wwQuestion to its parent's
                            // coordinates by adding wwQuestion's offset, so the copy appears over
                            // the slot.
                            tv_now.setX(parentX + tv_dragged.getX());
                            float parentY = wwQuestion.getY();
                            tv_now.setY(parentY + tv_dragged.getY());
                            tv_now.setVisibility(View.VISIBLE);
                            // The chip stays hidden while its word is carried.
                            tv_set.setVisibility(View.INVISIBLE);
                            draggedView = tv_now;

                            lastTouchX = ev.getRawX();
                        }
                    } else {
                        TextView tv_now = (TextView) tv_dragged.getTag();
                        // A hidden chip already sits in a slot and cannot be picked up from the
                        // answer area.
                        if (tv_dragged.getVisibility() == View.INVISIBLE) return true;

                        tv_dragged.setVisibility(View.INVISIBLE);

                        //根据拖到的原选项，复制新的选项到其中
                        float parentX = wwAnswer.getX();
                        // Places the copy over the chip, using wwAnswer's offset in the same way
                        // as for slots.
                        tv_now.setX(parentX + tv_dragged.getX());
                        float parentY = wwAnswer.getY();
                        tv_now.setY(parentY + tv_dragged.getY());

                        tv_now.setVisibility(View.VISIBLE);

                        draggedView = tv_now;
                        lastTouchX = ev.getRawX();
                    }

                    lastTouchY = ev.getRawY();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (draggedView == null) return false;

                    // Example: copy x=100, previous raw x=300, new raw x=320, so dx=-20 and
                    // tx=120. With dragAreaWidth 500 and a copy 80 wide, tx is capped at 420.
                    float dx = lastTouchX - ev.getRawX();
                    float dy = lastTouchY - ev.getRawY();

                    float ty = draggedView.getY() - dy;
                    float tx = draggedView.getX() - dx;

                    if (ty < 0) ty = 0;
                    else if (ty > dragAreaHeight - draggedView.getHeight())
                        ty = dragAreaHeight - draggedView.getHeight();
                    if (tx < 0) tx = 0;
                    else if (tx > dragAreaWidth - draggedView.getWidth())
                        tx = dragAreaWidth - draggedView.getWidth();

                    draggedView.setX(tx);
                    draggedView.setY(ty);

                    lastTouchX = ev.getRawX();
                    lastTouchY = ev.getRawY();

                    return true;
                // The chip shows again and the copy hides; a slot emptied by the pickup stays
                // blank.
                case MotionEvent.ACTION_CANCEL:
                    if (draggedView == null) return false;
                    ((TextView) draggedView.getTag()).setVisibility(View.VISIBLE);
                    draggedView.setVisibility(View.INVISIBLE);
                    draggedView = null;
                    return true;
                case MotionEvent.ACTION_UP:
                    if (draggedView == null) return false;
                    mX = ev.getRawX();
                    mY = ev.getRawY();

                    Rect rDragged = new Rect();
                    draggedView.getGlobalVisibleRect(rDragged);

                    // Visible area of the copy in pixels, one of the two limits for accepting a
                    // drop.
                    float hitarea_draggedview = rDragged.width() * rDragged.height();//拖拽衬体积

                    double dz;
                    double z = 0;
                    TextView tv_suitable = null;

                    len = wwQuestion.getChildCount();

                    // Keeps the slot with the largest overlap; on a tie the earlier slot wins
                    // because the comparison is strict.
                    for (i = 0; i < len; i++) {
                        TextView tv = (TextView) wwQuestion.getChildAt(i);
                        Rect r = new Rect();
                        tv.getGlobalVisibleRect(r);
                        dz = AppUtils.intersectionArea(rDragged, r);

                        if (dz > z) {
                            tv_suitable = tv;
                            z = dz;
                        }
                    }

                    // A drop is accepted when the overlap is above 1 pixel and above half the area
                    // of either the copy or the slot. Example: copy 100x40 = 4000, slot 120x40 =
                    // 4800; an overlap of 2100 is above 2000 and is accepted, while 1800 is
                    // rejected.
                    if (z > 1) {
                        float hitarea_suitable = 0;

                        if (tv_suitable != null) {
                            Rect r = new Rect();
                            tv_suitable.getGlobalVisibleRect(r);
                            hitarea_suitable = r.width() * r.height();//最合适衬体积
                            // 双条件 >0.5
                        }
                        if (z > 0.5 * hitarea_draggedview || z > 0.5 * hitarea_suitable) {

                        } else tv_suitable = null;
                    } else tv_suitable = null;

                    if (tv_suitable != null) {
                        // 1.记录拖拽次数
                        hintCount++;
                        //2.取消原来TAG记录在问题框的项（说明之前有被拖进过）
                        if (tv_suitable.getTag() != null) { //说明原来有TextView，把它先还原，再新拖的是它
                            // The slot was occupied, so the previous word's chip comes back and
                            // its copy hides before the slot is overwritten.
                            TextView tv_temp = (TextView) tv_suitable.getTag();
                            TextView tv_temp1 = (TextView) tv_temp.getTag();
                            tv_temp1.setVisibility(View.VISIBLE);
                            tv_temp.setVisibility(View.INVISIBLE);
                        }

                        tv_suitable.setTag(draggedView);
                        String tv_str = tv_suitable.getText().toString();
                        String ev_str = draggedView.getText().toString();
                        // Punctuation comes from the slot's current text: "_____?" plus "you"
                        // gives "you?", which equals the answer word in submitAnswer.
                        String lastChar = tv_str.substring(tv_str.length() - 1);

                        if (lastChar.equals(".") || lastChar.equals("?") || lastChar.equals("!") || lastChar.equals(",")
                                || lastChar.equals("。") || lastChar.equals("？") || lastChar.equals("！") || lastChar.equals("，")) {
                            ev_str = StringUtils.concatTwo(ev_str, lastChar);
                        }
                        tv_suitable.setText(ev_str);

                        TextView tv = (TextView) draggedView.getTag();
                        tv.setVisibility(View.INVISIBLE);

                        draggedView.setVisibility(View.INVISIBLE);
                        draggedView = null;

                        // Asks for a redraw of the question area after its text changed.
                        wwQuestion.postInvalidate();
                    } else {
                        // Dropped away from every slot, so the chip reappears in the answer area
                        // and the copy hides.
                        TextView tv_now = (TextView) draggedView.getTag();
                        tv_now.setVisibility(View.VISIBLE);

                        draggedView.setVisibility(View.INVISIBLE);
                        draggedView = null;
                    }
                    return true;
            }

            // Other actions are left unconsumed.
            return false;
        }
    }


    /**
     * Lists every exercise by Title. Item ids start at 1 and the menu order is the list index.
     */
    public class MenuOpenListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            if (activity.bookList == null) return;
            activity.playClickSound();

            PopupMenu popup = new PopupMenu(activity, view);
            Menu menu = popup.getMenu();
            final int len1 = activity.bookList.size();
            String title;
            for (int i = 0; i < len1; i++) {
                title = (String) activity.bookList.get(i).get("Title");
                menu.add(Menu.NONE, i + 1, i, title);
            }

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The resulting index becomes listPosition2 and is passed to
                    // navigateToQuestion, which looks it up in bookList.
                    int index = StringUtils.menuIndexOf(activity, item, 1);
                    activity.listPosition2 = index;
                    navigateToQuestion(exerType3.this, index);
                    return true;
                }
            });

            popup.show();
        }
    }


    //上一题，下一题
    public class PrevNextClickListener implements View.OnClickListener {
        /**
         * Previous steps back only when above 0, then navigates even if nothing changed, which
         * reloads the current exercise. Next always grades first, so the current ordering is
         * recorded even with blank slots.
         */
        @Override
        public void onClick(View v) {
            if (v == btPre) {
                activity.playClickSound();

                if (activity.listPosition2 > 0)
                    activity.listPosition2--;

                navigateToQuestion(exerType3.this, activity.listPosition2);
            } else if (v == btNxt) {
                activity.playClickSound();

                submitAnswer(exerType3.this);

                // listPosition2 is incremented before navigateToQuestion reads it. On the last
                // exercise the label is "结束", and it goes to the finish page instead.
                if (btNxt.getText().equals("继续"))
                    navigateToQuestion(exerType3.this, ++activity.listPosition2);
                else if (btNxt.getText().equals("结束"))
                    activity.navController.navigate(R.id.id_exerfinish);
            }
        }
    }

    //拖拽区域单击提示
    public class TipsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Only while the prompt is shown: each reveal counts as a hint even when Question is
            // empty, and the timer restarts.
            if (tvTips.getText().equals("点击提示")) {
                hintCount++;
                String str = (String) exerciseData.get("Question");
                if (TextUtils.isEmpty(str) == false)
                    tvTips.setText(str);
                //计时3秒
                timer2.cancel();
                // Cancelling before starting restarts a full 3 seconds when a countdown was
                // already running.
                timer2.start();
            }
        }
    }

    //计时结束后恢复提示文字；使用方法timer.cancel();timer.start();
    public class HintTimer extends CountDownTimer {
        /**
         * Used as a one-shot 3-second delay, with an empty onTick.
         */
        public HintTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long l) {
        }

        @Override
        public void onFinish() {
            // The countdown can end after the fragment has left its activity, so the text is
            // restored only while attached.
            if (getActivity() != null && tvTips != null)
                tvTips.setText("点击提示");
        }
    }

    /**
     * Static, and acts on the given fragment. It needs onViewCreated to have built one slot per
     * answer word, in order, and to have bound tvTips and ivIfdo. It does nothing when Answer is
     * blank.
     */
    public static void submitAnswer(exerType3 ct) {
        //评分、显示正确答案，有单元号时上传做题数据
        String strExerciseAnswer;
        double dExerciseScore = 0;
        int s;
        int i;
        int len;

        String rightAnswer = (String) ct.exerciseData.get("Answer");

        if (rightAnswer != null && rightAnswer.trim().length() > 0) {
            String[] words = rightAnswer.split("\\^");
            len = words.length;

            String itemAnswer;
            String itemTxt;
            StringBuilder sb = new StringBuilder();

            // Slot i is compared with word i, and the slot is tinted right or wrong. An unfilled
            // "_____" never matches.
            for (i = 0; i < len; i++) {
                itemAnswer = words[i].trim();
                TextView tv_question = (TextView) ct.wwQuestion.getChildAt(i);
                itemTxt = tv_question.getText().toString();

                sb.append(itemTxt).append("^");

                if (itemTxt.trim().equals(itemAnswer)) {
                    dExerciseScore++;
                    tv_question.setBackgroundResource(R.drawable.shape_wordquestionright);
                } else tv_question.setBackgroundResource(R.drawable.shape_wordquestionwrong);
            }

            // Removes the final ^, so three slots read back as, for example, "How^are^_____".
            strExerciseAnswer = sb.substring(0, sb.length() - 1);
            double rightCount = dExerciseScore;
            // Example: 4 words, 3 right, hintCount 4 gives 60*3/4 = 45 plus 3*40/4 = 30, total 75.
            // With hintCount 0 only the 60-point part counts.
            dExerciseScore = 60 * rightCount / len;

            if (ct.hintCount > 0) {
                dExerciseScore += rightCount * 40.0 / ct.hintCount;
            }

            s = AppUtils.scoreToLevel(dExerciseScore);

            if (s >= 3)
                ct.ivIfdo.setImageLevel(1);
            else ct.ivIfdo.setImageLevel(0);

            // Stored in the shared exercise map so onViewCreated can restore the icon, the answer
            // and the slots when the exercise is shown again.
            ct.exerciseData.put("ExerciseScore5", s);
            ct.exerciseData.put("ExerciseAnswer", strExerciseAnswer);
            //显示正确答案
            String tip = StringUtils.startBuilder("正确答案：").append(rightAnswer.replace("^", " ")).toString();
            ct.tvTips.setText(tip);

            // Marks the current record as changed, but only when it exists and dictationIndex is
            // positive.
            if (ct.activity.recordsG != null && ct.activity.listPosition >= 0) {
                if (ct.activity.dictationIndex > 0)
                    ct.activity.recordsG.get(ct.activity.listPosition).put("DataUpdate", 1);
            }

            // Uploads only for a positive dictationIndex, with code 29 and score100 sent as "0".
            // onDataReceived here handles only code 77, so this reply is not shown.
            if (ct.activity.dictationIndex > 0) {
                int ex_id = (Integer) ct.exerciseData.get("ID");
                HashMap<String, String> params = new HashMap<>();
                String dictationIndex = String.valueOf(ct.activity.dictationIndex);
                String keyPosition = String.valueOf(ct.activity.listPosition2);
                String scoreA = String.valueOf(s);
                String scoreB = "0";
                params.put("unitid", dictationIndex);
                params.put("exerindex", keyPosition);
                params.put("exerid", String.valueOf(ex_id));
                params.put("score5", scoreA);
                params.put("score100", scoreB);
                params.put("answer", strExerciseAnswer);

                JsonRequestTask task = new JsonRequestTask("https://app.exerciseserver.example/v3/exerdata/submitexer", 29, params, ct.activity);
                task.executeOnExecutor(cachedThreadPool);
            }

            // Set only on this non-empty-answer path, after the level and answer are stored.
            ct.exerciseData.put("Submited", 1);
        }
    }

    /**
     * Reads the QType of the entry at the given position and navigates to the matching exercise
     * screen. Types 11 and 13 share a screen, and any other value, such as 10 or 12, does not
     * navigate. The position must lie within bookList. Type 3 creates this fragment again, and it
     * reads listPosition2 for the new exercise.
     */
    public static void navigateToQuestion(exerType3 fragment, int requestedPostion) {
        int i;
        HashMap<String, Object> items;

        items = fragment.activity.bookList.get(requestedPostion);
        i = (Integer) items.get("QType");

        switch (i) {
            case 1:
                fragment.activity.navController.navigate(R.id.id_exertype1);
                break;
            case 2:
                fragment.activity.navController.navigate(R.id.id_exertype2);
                break;
            case 3:
                fragment.activity.navController.navigate(R.id.id_exertype3);
                break;
            case 4:
                fragment.activity.navController.navigate(R.id.id_exertype4);
                break;
            case 5:
                fragment.activity.navController.navigate(R.id.id_exertype5);
                break;
            case 6:
                fragment.activity.navController.navigate(R.id.id_exertype6);
                break;
            case 7:
                fragment.activity.navController.navigate(R.id.id_exertype7);
                break;
            case 8:
                fragment.activity.navController.navigate(R.id.id_exertype8);
                break;
            case 9:
                fragment.activity.navController.navigate(R.id.id_exertype9);
                break;
            case 11:
            case 13:
                fragment.activity.navController.navigate(R.id.id_exertype11);
                break;
            case 14:
                fragment.activity.navController.navigate(R.id.id_exertype14);
                break;
            case 15:
                fragment.activity.navController.navigate(R.id.id_exertype15);
                break;
            case 16:
                fragment.activity.navController.navigate(R.id.id_exertype16);
                break;
        }
    }
}
