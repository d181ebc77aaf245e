/*
 * Shows one multiple-choice question for the current word card, scores the learner's answer and
 * then moves on to the next question, the next word or the finish screen. onViewCreated takes the
 * card at activity.currentWordIndex and its question at the card's status index, then builds the
 * image, the stem and one touchable row per option. The option touch listener counts attempts and
 * wrong picks, and a hint click counts as one of each. The navigation listener turns these counts
 * into a score before it navigates. The next button's label, set in onViewCreated, decides which
 * navigation branch runs. Adding the word to the word book is a background request whose reply
 * arrives in onDataReceived under id 72.
 */
package com.brineria.czyydct.columns.zalrenia;

import app.media.AppUtils;
import app.media.ContentFragment;
import app.media.JsonRequestTask;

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
import androidx.core.content.ContextCompat;
import androidx.navigation.NavController;

import com.brineria.czyydct.MainActivity;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

public class WordExercise1 extends ContentFragment
{
    /**
     * Card taken from activity.wordCards; its status field is used as the index of the question
     * shown on this page.
     */
    public WordsFragment.WordItem currentWord;			//当前单词项目
    public HashMap<String, Object> currentQuestion;	//当前题目数据
    public TextView tipsView;							//提示/答案文本视图
    public Button prevButton, nextButton;				//上一页、下一页按钮
    public LinearLayout itemsLayout;					//选项文本布局
    public TipCountDownTimer tipTimer;					//提示计时器对象
    /**
     * Tag of the latest add-word request; onDataReceived ignores any reply whose path does not
     * match it.
     */
    public String pendingWord;                  		//加入单词本请求的标识
    /**
     * Raised by every ACTION_UP on an option, including repeated taps on the same one, and by
     * every hint reveal; it is the divisor of the score ratio.
     */
    public int attemptCount;                    		//尝试次数
    public int wrongCount;                      		//错误次数
    /**
     * Zero-based option index compared with the question's Answer string; -1 means nothing is
     * chosen yet, and the next button refuses to proceed in that state.
     */
    public int selectedIndex;                   		//选项下标

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inherited fields are set before the view is inflated.
        cachePath = "WordExercise1";
        layoutResId = R.layout.fragment_wordexercise1;
        // 载入布局文件
        return inflater.inflate(R.layout.fragment_wordexercise1, container, false);
    }

    @Override
    public void onDataReceived(int id, String path, JSONArray json, String result, byte[] bytes)
    {
        switch (id)
        {
            // Matches the request id passed to JsonRequestTask in the add-word click handler.
            case 72:
            {
                // Only the reply to the most recent add-word request shows a toast, so a late
                // reply from an earlier request stays silent.
                if (path.equals(pendingWord))
                {
                    String text = "";
                    String word = currentWord.word;
                    if (result.equals("OK")) text = "添加" + "单词“" + word + "”成功。";
                    else text = "未能正确" + "添加" + "单词“" + word + "，请稍后再试。";
                    Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        //取消计时器
        if (tipTimer != null) tipTimer.cancel();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull View targetView, @Nullable Bundle savedInstanceState)
    {
        // Short-circuit order matters: the size check runs before get() so an out-of-range index
        // cannot throw, and currentWord is assigned inside the condition. An invalid card or one
        // without questions leaves the page before any view setup.
        if (activity.currentWordIndex >= activity.wordCards.size() ||
                (currentWord = activity.wordCards.get(activity.currentWordIndex)) == null ||
                currentWord.questions == null)
        {
            // 无效的数据，返回单词面板
            activity.navController.navigate(R.id.id_wordmain);
            return;
        }

        super.onViewCreated(targetView, savedInstanceState);

        TextView title = rootView.findViewById(R.id.tvTitle);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        ImageView ifdo = rootView.findViewById(R.id.ivIfdo);

        //设置初始化数据
        attemptCount = 0; wrongCount = 0; selectedIndex = -1;

        //返回按钮点击事件
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                activity.playClickSound();
                //返回选择要学习的内容界面
                activity.navController.navigate(R.id.id_wordwrite);
            }
        });

        //顶部菜单按钮
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());

        //设置标题
        int counts = activity.wordCards.size();
        // Shows a one-based position, e.g. index 0 of 12 cards gives "运用练习 1/12".
        title.setText(String.format(Locale.CHINESE, "运用练习 %d/%d", activity.currentWordIndex + 1, counts));

        //设置首页/尾页按钮
        if (activity.currentWordIndex == 0) prevButton.setVisibility(View.INVISIBLE);
        else prevButton.setVisibility(View.VISIBLE);

        // While this word still has questions after the current one, the label is "继续"; on its
        // last question it is "结束" for the last card and "下一个" otherwise. NavClickListener
        // compares against these exact strings, so they must stay in sync.
        if (currentWord.status < currentWord.questions.size() - 1) nextButton.setText("继续");
        else
        {
            if (activity.currentWordIndex == counts - 1) nextButton.setText("结束");
            else nextButton.setText("下一个");
        }

        //获取当前题目数据
        currentQuestion = currentWord.questions.get(currentWord.status);

        //图片文件名
        String img = (String)currentQuestion.get("Media");
        if (img == null) img = "";

        //找到图片视图和图片说明文本
        ImageView imgView = rootView.findViewById(R.id.ivExercise);
        TextView imgExplain = rootView.findViewById(R.id.tvExerciseInfo);

        //如果有图片附件
        if (img.length() > 2)
        {
            imgExplain.setText("请根据题干和图片，选出正确的选项。");

            // Width is the screen width minus 152dp converted to pixels and rounded, e.g. screen
            // 1080 px at density 3: 1080 - 456 = 624 wide and 468 high.
            int width = MainApp.screenWidth - (int)(152F * MainApp.density + 0.5F), height = (int)(width * 0.75);
            //设置图片视图高度为宽度的0.75
            LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)imgView.getLayoutParams();
            llp.height = height;
            imgView.setLayoutParams(llp);

            //取得图片的完整路径
            File imgFile = new File(MainApp.filesDir + "/book" + MainApp.lessonState.selectedId + "/img/" + img);
            //先判断是否已经下载过了
            if (imgFile.exists()) imgView.setImageURI(Uri.fromFile(imgFile));
            else imgView.setImageBitmap(AppUtils.createDrawableBitmap(activity,
                    R.drawable.img_load_failure, width, height, false));
        }
        //没有图片附件
        else
        {
            imgExplain.setText("请根据题干，选出正确的选项。");
            imgView.setVisibility(View.GONE); //隐藏图片视图
        }

        TextView question = rootView.findViewById(R.id.tvQuestion);	//找到题干文本视图
        String q = (String)currentQuestion.get("Question");			//获取题干文本
        //设置文本
        if (!TextUtils.isEmpty(q))
        {
            // Only the text before "^" is the stem; the part after it is the hint revealed by
            // TipClickListener.
            int sep = q.indexOf("^");
            if (sep >= 0) q = q.substring(0, sep);
            //将“___”替换为带背景色的“_____”
            q = q.replace("___", "<span style=\"background-color: #BDFD60;\">_____</span>");
            question.setText(Html.fromHtml(q));
        }
        else question.setText("");

        Button addWord = rootView.findViewById(R.id.btAddword);		//找到“添加到词本”按钮
        addWord.setText("加入单词本");										//设置按钮文本
        //设置按钮文本的顶部图片
        Drawable dr = getResources().getDrawable(R.drawable.ic_add_word);
        dr.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
        addWord.setCompoundDrawables(null, dr, null, null);
        //添加点击事件
        addWord.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Words without a positive id are not sent.
                if (currentWord.id > 0)
                {
                    //设置有新单词加入单词本
                    activity.isFirstRun = true;
                    //创建请求参数
                    HashMap<String, String> params = new HashMap<>();
                    //参数wordid，要加入单词本的单词id
                    params.put("wordid", String.valueOf(currentWord.id));
                    //参数unitid，当前单元id
                    params.put("unitid", String.valueOf(activity.unitId));
                    //创建服务器Json请求
                    JsonRequestTask task = new JsonRequestTask("https://api.wordapp.example/v3/wordbook/addword", 72, params, activity);
                    //发起请求
                    pendingWord = task.requestTag;
                    task.executeOnExecutor(cachedThreadPool);
                }
            }
        });

        //创建选项文本点击事件
        View.OnTouchListener listener = new OptionTouchListener();

        //找到选项文本布局
        itemsLayout = rootView.findViewById(R.id.llItems);
        //设置选项文本
        String items = (String)currentQuestion.get("Items");
        if (items == null) items = "";
        // Options are separated by CRLF; an empty or missing Items string still yields one blank
        // row "A. ".
        String[] list = items.split("\r\n");
        TextView textview; LinearLayout.LayoutParams lllp; String text;
        for (int i = 0; i < list.length; i++)
        {
            // Labels count up from 'A' (code 65), so the third option becomes "C. ...".
            text = (char)(65 + i) + ". " + list[i];
            //创建选项文本视图
            textview = new TextView(activity);
            //设置左边对齐
            textview.setGravity(Gravity.START);
            //设置边缘
            textview.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0,
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
            //设置布局
            lllp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lllp.gravity = Gravity.START;
            lllp.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
            textview.setLayoutParams(lllp);
            //设置字体大小
            textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            //设置边缘
            textview.setPadding(0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0,
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
            //设置文本内容
            textview.setText(text);
            //设置文本颜色
            textview.setTextColor(getResources().getColor(R.color.colorAndroidText));
            //设置背景色
            textview.setBackgroundResource(R.drawable.gradual_blue);
            //创建左侧空白图片
            Drawable ic_none = ContextCompat.getDrawable(activity, R.drawable.shape_none);
            //设置图片大小
            if (ic_none != null) ic_none.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            //为左侧增加空白
            textview.setCompoundDrawablePadding(0);
            // A transparent 24dp drawable keeps every row's text at the same indent as rows that
            // later get a key icon.
            textview.setCompoundDrawables(ic_none, null, null, null);
            //设置点击事件
            textview.setOnTouchListener(listener);
            //将列号赋给视图的tag
            textview.setTag(i);
            //添加到选项列表布局中
            itemsLayout.addView(textview);
        }

        //根据上次学习成绩设置响应图片
        int score = currentWord.rade;
        // Image level 1 for a stored rade of 3 or more, 0 for 0 to 2, and 2 for a negative rade,
        // meaning the word has no score yet.
        if (score >= 0)
        {
            if (score >= 3) ifdo.setImageLevel(1);
            else ifdo.setImageLevel(0);
        }
        else ifdo.setImageLevel(2);

        //设置单击事件
        View.OnClickListener clickListener = new NavClickListener();
        prevButton.setOnClickListener(clickListener);	//“上一页”按钮，返回单词面板
        nextButton.setOnClickListener(clickListener);	//“下一页”按钮，进入下一个页面

        //设置提示视图事件
        tipsView = rootView.findViewById(R.id.tvTips);
        tipsView.setOnClickListener(new TipClickListener());

        //创建计时器
        tipTimer = new TipCountDownTimer(3000, 3000);
    }

    //顶部菜单按钮点击事件
    public class MenuClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // No menu is shown until the card list exists.
            if (activity.wordCards == null) return; //单词列表不存在时不显示菜单

            activity.playClickSound();
            //创建弹出菜单
            PopupMenu popup = new PopupMenu(activity, v);
            //取得菜单
            Menu menu = popup.getMenu();
            //取得单词总数
            int counts = activity.wordCards.size();
            WordsFragment.WordItem wi;
            for (int i = 0; i < counts; i++)
            {
                wi = activity.wordCards.get(i);
                //添加菜单项目：分组，唯一id，排序号（与数组位置一致），标题
                menu.add(0, i + 1, i, wi.word);
            }

            //设置弹出菜单点击事件
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    activity.playClickSound();
                    //跳转到指定单词（id从1开始）
                    activity.currentWordIndex = item.getItemId() - 1;
                    // Jumping to a word goes through the word panel rather than straight to an
                    // exercise page.
                    activity.navController.navigate(R.id.id_wordmain);
                    return true;
                }
            });

            //显示菜单
            popup.show();
        }
    }

    //选项文本点击事件
    public class OptionTouchListener implements View.OnTouchListener
    {
        /**
         * Returning true consumes every event, so the row never receives a regular click; all
         * handling happens here by action type.
         */
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event)
        {
            //触屏事件派发
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
                //设置选中颜色背景
                view.setBackgroundResource(R.drawable.gradual_blue_d);
            }
            else if (event.getAction() == MotionEvent.ACTION_CANCEL)
            {
                //恢复背景
                if ((Integer)view.getTag() == selectedIndex) view.setBackgroundResource(R.drawable.gradual_lblue);
                else view.setBackgroundResource(R.drawable.gradual_blue);
            }
            else if (event.getAction() == MotionEvent.ACTION_UP)
            {
                // Every release counts as an attempt, so changing the answer lowers the score
                // ratio even if the final choice is right.
                attemptCount++;	//更新尝试次数

                //获得点击的TextView
                TextView textview = (TextView)view;

                //获得点击的选项下标
                selectedIndex = (Integer)view.getTag();

                //获得答案
                String answer = (String)currentQuestion.get("Answer");
                if (answer == null) answer = "";

                TextView tv; Drawable dr;
                //将未选中的项目恢复背景并去除选中图标
                for (int i = 0; i < itemsLayout.getChildCount(); i++)
                {
                    // Every row except the tapped one is reset, and the correct row, if it is not
                    // the one picked, gets the key icon. A wrong pick therefore reveals the answer
                    // immediately.
                    if(i != selectedIndex)
                    {
                        tv = (TextView)itemsLayout.getChildAt(i);
                        tv.setBackgroundResource(R.drawable.gradual_blue);

                        //如果是正确答案，设为钥匙图标
                        if (answer.equals(String.valueOf(i)))
                            dr = ContextCompat.getDrawable(activity, R.drawable.ic_key_answer);
                        else
                            //创建左侧空白图片
                            dr = ContextCompat.getDrawable(activity, R.drawable.shape_none);
                        if (dr != null) dr.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                        //为左侧增加图标
                        tv.setCompoundDrawablePadding(0);
                        tv.setCompoundDrawables(dr, null, null, null);
                    }
                }

                // Answer holds the zero-based index as text, e.g. "2" for option C.
                if(answer.equals(String.valueOf(selectedIndex)))
                {
                    activity.playRightSound();
                    //创建正确标志图片
                    dr = ContextCompat.getDrawable(activity, R.drawable.ic_right);
                }
                else
                {
                    activity.playWrongSound();
                    //创建错误标志图片
                    dr = ContextCompat.getDrawable(activity, R.drawable.ic_wrong);
                    wrongCount++;	//累计错误次数
                }
                //设置图片大小
                if (dr != null)
                {
                    int leftPadding = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                    int topPadding = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                    // The icon spans from 4dp to 16dp + 4dp horizontally and is 16dp tall, leaving
                    // a gap before the text together with the 8dp drawable padding.
                    dr.setBounds(leftPadding, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp16) + topPadding,
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                }
                //设置选中项目颜色和标志
                textview.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                textview.setCompoundDrawables(dr, null, null, null);
                //设置选中背景
                textview.setBackgroundResource(R.drawable.gradual_lblue);
            }

            return true;
        }
    }

    //下一页/上一页按钮点击事件
    public class NavClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // index holds a word index first and is then reused for the navigation destination id;
            // controller stays null when no destination applies.
            int index = 0;
            NavController controller = null;
            //点击“上页”按钮
            if (v == prevButton)
            {
                activity.playClickSound();
                index = activity.currentWordIndex;
                // Clamped at 0 so the first card stays the current word.
                if (index > 0) index--;
                activity.currentWordIndex = index;

                controller = activity.navController;
                index = R.id.id_wordmain;
            }
            //点击“下页”按钮
            else if (v == nextButton)
            {
                //是否已经选择
                if (selectedIndex == -1)
                {
                    activity.playWrongSound();
                    Toast.makeText(activity, "请选择正确选项。", Toast.LENGTH_LONG).show();

                    return;
                }

                //更新成绩
                if (currentWord.rade < 0)
                {
                    // The first scoring of a word starts rade at 0 and write at -1 before the new
                    // result is compared.
                    currentWord.rade = 0; currentWord.write = -1;
                }

                activity.playClickSound();

                //当前题目答案得分
                double scoreA = 0;
                //计算本题得分（总分100）
                String answer = (String)currentQuestion.get("Answer");
                //答案正确时增加答案得分
                if (!TextUtils.isEmpty(answer) && answer.equals(String.valueOf(selectedIndex))) scoreA = 60;
                //综合计算成绩
                double fraction = (attemptCount - wrongCount) * 40.0 / attemptCount + scoreA;
                //最终成绩星级
                index = AppUtils.scoreToLevel(fraction);
                //使用最高分设置成绩
                if (currentWord.rade < 0 || index > currentWord.rade)
                {
                    currentWord.rade = index;
                    currentWord.write = (int)(Math.round(fraction));
                }

                //点击“下一个”按钮
                if (nextButton.getText().equals("下一个"))
                {
                    //更新单词总进度
                    activity.reportWordDone();

                    //切换到下一个单词
                    index = activity.currentWordIndex;
                    // Advances to the next card; the word panel then shows it.
                    activity.currentWordIndex = ++index;

                    controller = activity.navController;
                    index = R.id.id_wordmain;
                }
                else if (nextButton.getText().equals("继续"))
                {
                    //单词进行到下一个题目
                    index = ++currentWord.status;

                    //根据QType跳转到对应的练习页面
                    int type = (Integer)currentWord.questions.get(index).get("QType");

                    if (type == 1)
                    {
                        controller = activity.navController;
                        // Type 1 re-enters this same page, which reads the advanced status on
                        // creation.
                        index = R.id.id_wordexercise1;
                    }
                    else if (type == 2)
                    {
                        controller = activity.navController;
                        index = R.id.id_wordexercise2;
                    }
                }
                else if (nextButton.getText().equals("结束"))
                {
                    //更新单词总进度
                    activity.reportWordDone();

                    controller = activity.navController;
                    index = R.id.id_wordfinish;
                }
            }

            if (controller != null) controller.navigate(index);
        }
    }

    //提示视图点击事件
    public class TipClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // A hint is only revealed while the placeholder text is showing; clicks during the
            // 3-second display are ignored.
            if (tipsView.getText().equals("点击提示"))
            {
                // A hint counts as a wrong attempt, lowering the 40-point part of the score.
                attemptCount++; wrongCount++;

                String tips = (String)currentQuestion.get("Question");
                if (tips == null) tips = "";
                // Without "^" indexOf returns -1, so the whole question text is shown as the hint.
                tips = tips.substring(tips.indexOf("^") + 1);
                tipsView.setText(tips);	//显示提示文本
                //重启计时器
                tipTimer.cancel();
                // Cancelling first restarts the countdown from the full 3 seconds.
                tipTimer.start();
            }
        }
    }

    //提示倒计时类，时间到后恢复提示文本
    public class TipCountDownTimer extends CountDownTimer
    {
        public TipCountDownTimer(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long l)	{	}

        @Override
        public void onFinish()
        {
            //计时器时间到
            if (getActivity() != null && tipsView != null)
                //恢复“点击提示”文本
                tipsView.setText("点击提示");
        }
    }
}
