/*
 * Runs a fill-in-the-blank spelling exercise. It takes the current exercise map from the
 * activity's book list at listPosition2 and builds a BlankState from its "Items" template and
 * "Answer". It then shows that state as HTML and lays out letter tiles: the missing letters plus
 * random extras. Touching a tile fills the first open blank, and the clear, delete and confirm
 * keys edit or score the shared BlankState. Scoring writes the score and answer back into the same
 * exercise map and, when dictationIndex is positive, submits them to the server. Navigation picks
 * the next destination from each exercise's QType.
 */
package com.brineria.czyydct.columns.selmeren;

import app.text.StringUtils;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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

import app.media.ContentFragment;
import app.media.JsonRequestTask;

import com.brineria.czyydct.MainActivity;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Relies on the inherited activity and rootView fields. Every listener and static helper below
 * reads and writes the same activity state: bookList, listPosition2, dictationIndex and pageFlag.
 */
public class exerType14 extends ContentFragment {
    /**
     * Three strings compared position by position: character i of template, answer and filled all
     * refer to the same slot, and '_' in template marks a slot the user fills.
     */
    public static class BlankState {
        public String template; //题目模板，其中缺词部分用 _ 来表示，单词的数量为x
        public String answer; //完整正确答案，单词的数量为x
        public int selected; //当前选中的空位，默认为-1
        public String filled; //当前填写的答案，单词的数量为x，未填写部分同样用 _ 来表示

        /**
         * filled starts as a copy of the template, so every blank shows '_'. A selected value of
         * -1 means no blank has been filled yet.
         */
        public BlankState(String initTemplate, String initAnswer) {
            this.template = initTemplate;
            this.answer = initAnswer;
            this.filled = initTemplate;
            this.selected = -1;
        }

        //返回以超文本标识的要显示的内容
        public String render(int mode) {
            //如果模板和填写答案长度不一致，直接返回；
            if (filled.length() != template.length())
                return filled;

            // inserted ensures that, in fill mode, only the first still-empty blank gets the
            // brighter highlight that marks where the next letter goes.
            StringBuilder result = new StringBuilder();
            boolean inserted = false;

            for (int index = 0; index < template.length(); index++) {
                String letter = template.substring(index, index + 1);
                String input = filled.substring(index, index + 1);
                // The answer may be shorter than the template. Here text becomes "", so in check
                // mode any filled letter at that position is shown in red.
                String text = index < answer.length() ? answer.substring(index, index + 1) : "";

                // Example: template "c_t", answer "cat", filled "c_t" in mode 0 gives "<b>c<span
                // bright>_</span>t</b>"; with filled "cot" in mode 1, the o is wrapped in a red
                // span.
                if (letter.equals("_")) { //当前位置可填写答案
                    if (mode == 0) { //填写模式
                        if (input.equals("_") && (!inserted)) {
                            inserted = true;
                            result.append("<span style=\"background-color:#BDFD60\">");
                        }
                        else
                            result.append("<span style=\"background-color:#DDFEAF\">");
                    }
                    else { //检查模式
                        // In check mode a filled letter is green when it equals the answer letter
                        // at the same index and red otherwise. An empty blank keeps only the light
                        // background.
                        if (!input.equals("_")) {
                            if (input.equals(text))
                                result.append("<span style=\"background-color:#DDFEAF; color:#00FF00\">");
                            else
                                result.append("<span style=\"background-color:#DDFEAF; color:#FF0000\">");
                        }
                        else
                            result.append("<span style=\"background-color:#DDFEAF\">");
                    }
                    // input is either the user's letter or '_' for an empty blank, so empty slots
                    // stay visible inside their highlight.
                    result.append(input);
                    result.append("</span>");
                }
                else //当前位置不能填写答案
                    result.append(input);
            }

            //整个题目文本均用加粗字体
            result.insert(0, "<b>");
            result.append("</b>");

            return result.toString();
        }
    }
    //延时的计时器，用于偷看答案时的倒计时
    public class PeekTimer extends CountDownTimer {
        /**
         * The fragment creates this with 3000 ms for both the duration and the interval, so it
         * finishes three seconds after start with no useful ticks.
         */
        public PeekTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        /**
         * Putting the prompt text back also re-arms PeekClickListener, which only reacts while the
         * view shows exactly this prompt.
         */
        @Override
        public void onFinish() {
            // The timer can fire after the fragment is detached; getActivity() is then null, and
            // the text is left alone.
            if (exerType14.this.getActivity() != null) {
                TextView tipsText = exerType14.this.tipsText;
                if (tipsText != null) {
                    tipsText.setText("点击偷看");
                }
            }
        }

    }

    /**
     * Scores the current BlankState, shows check-mode colours and the correct answer, and stores
     * the result. manual only controls whether a right or wrong sound plays. It does nothing when
     * blankState is null.
     */
    public static void checkAnswer(exerType14 instance, boolean manual) {
        int score;

        if (instance.blankState != null) {
            //(正确:5/普通:3/错误:0/空白:-1/)
            //根据当前填写的答案对比正确答案，未填写则得分为-1，一致则得分为5，否则为0
            instance.questionText.setText(Html.fromHtml(instance.blankState.render(1)));
            final String tips = String.format(Locale.CHINESE, "正确答案：%s", instance.blankState.answer);
            instance.tipsText.setText(tips);

            // Example: template "c_t", answer "cat". Filled "c_t" (nothing entered) scores -1,
            // "cat" scores 5, and "cot" scores 0. A partly filled answer such as "b_ok" against
            // "book" also scores 0.
            if (instance.blankState.filled.equals(instance.blankState.template))
                score = -1;
            else if (instance.blankState.filled.equals(instance.blankState.answer))
                score = 5;
            else
                score = 0;

            // Icon levels: 1 for a correct answer (score 3 or more, which here only 5 reaches), 0
            // for wrong, 2 for unanswered.
            if (score >= 0) {
                if (score >= 3) {
                    instance.resultIcon.setImageLevel(1);
                    if (manual)
                        instance.activity.playRightSound();
                }
                else {
                    instance.resultIcon.setImageLevel(0);
                    if (manual)
                        instance.activity.playWrongSound();
                }
            }
            else
                instance.resultIcon.setImageLevel(2);

            // These keys go into the map shared with activity.bookList, and onViewCreated reads
            // them back to restore the result when the exercise is revisited.
            instance.exerData.put("ExerciseScore5", score);
            instance.exerData.put("ExerciseAnswer", instance.blankState.filled);

            // Marks the matching record in recordsG as changed, but only for a positive
            // dictationIndex and a valid listPosition.
            if (instance.activity.recordsG != null && instance.activity.listPosition >= 0 && instance.activity.dictationIndex > 0) {
                HashMap<String, Object> item = instance.activity.recordsG.get(instance.activity.listPosition);
                item.put("DataUpdate", 1);
            }

            // The server submission happens only for a positive unit index. Wrong-book mode (-200)
            // and other non-positive values keep the result locally.
            if (instance.activity.dictationIndex > 0) {
                //提交数据到服务器
                int qid = (Integer) instance.exerData.get("ID");
                HashMap<String, String> params = new HashMap<>();
                params.put("unitid", String.valueOf(instance.activity.dictationIndex));
                params.put("exerindex", String.valueOf(instance.activity.listPosition2));
                params.put("exerid", String.valueOf(qid));
                params.put("score5", String.valueOf(score));
                // score100 is score × 20: 5 becomes 100, 0 stays 0, and an unanswered -1 is sent
                // as -20.
                params.put("score100", String.valueOf(score * 20));
                params.put("answer", instance.blankState.filled);
                // Request code 29, with the activity passed as the fourth argument. onDataReceived
                // in this class handles only code 77.
                JsonRequestTask server = new JsonRequestTask("https://api.wordapp.example/v3/exerdata/submitexer", 29, params, instance.activity);
                server.executeOnExecutor(ContentFragment.cachedThreadPool);
            }

            // Submited is set whenever blankState exists, including unanswered results and
            // non-submitting modes.
            instance.exerData.put("Submited", 1);
        }
    }

    /**
     * Maps the QType of the bookList entry at position to its exercise screen. Types 11 and 13
     * share a screen. Types 10 and 12, and any unlisted value, navigate nowhere, even though
     * callers may already have changed listPosition2.
     */
    public static void navigateToExercise(exerType14 instance, int position) {
        HashMap<String, Object> item = instance.activity.bookList.get(position);

        // QType must be a non-null Integer in the map; unboxing it to int fails otherwise.
        switch ((int)item.get("QType")) {
            case 1:
                instance.activity.navController.navigate(R.id.id_exertype1);
                break;
            case 2:
                instance.activity.navController.navigate(R.id.id_exertype2);
                break;
            case 3:
                instance.activity.navController.navigate(R.id.id_exertype3);
                break;
            case 4:
                instance.activity.navController.navigate(R.id.id_exertype4);
                break;
            case 5:
                instance.activity.navController.navigate(R.id.id_exertype5);
                break;
            case 6:
                instance.activity.navController.navigate(R.id.id_exertype6);
                break;
            case 7:
                instance.activity.navController.navigate(R.id.id_exertype7);
                break;
            case 8:
                instance.activity.navController.navigate(R.id.id_exertype8);
                break;
            case 9:
                instance.activity.navController.navigate(R.id.id_exertype9);
                break;
            case 11:
            case 13:
                instance.activity.navController.navigate(R.id.id_exertype11);
                break;
            // Type 14 navigates to this same fragment, which rebuilds itself from the new
            // listPosition2 in onViewCreated.
            case 14:
                instance.activity.navController.navigate(R.id.id_exertype14);
                break;
            case 15:
                instance.activity.navController.navigate(R.id.id_exertype15);
                break;
            case 16:
                instance.activity.navController.navigate(R.id.id_exertype16);
                break;
            default:
                break;
        }
    }

    //数据成员
    public HashMap<String, Object> exerData;
    public Button prevButton;
    public Button nextButton;
    public ImageView resultIcon;
    /**
     * Shows the peek prompt, the peeked answer or, after scoring, the correct answer.
     */
    public TextView tipsText;
    public LinearLayout letterContainer;
    public TextView questionText;

    /**
     * Created only when the exercise has a non-empty Answer, so it stays null otherwise.
     */
    public PeekTimer peekTimer;
    /**
     * Null when Items or Answer is empty. The touch listeners and checkAnswer then do nothing.
     */
    public BlankState blankState;
    /**
     * Holds the tag of the latest add/remove-wrong-book request, so onDataReceived can drop
     * responses to earlier or unrelated requests.
     */
    public String pendingTag; //传送服务器的任务标识

    //布局响应事件监听
    public LetterTouchListener letterTouchListener;

    /**
     * The inherited cachePath and layoutResId are set before inflating, for use by the base class.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        cachePath = "ExerType14";
        layoutResId = R.layout.fragment_exertype14;
        View view = inflater.inflate(R.layout.fragment_exertype14, container, false);
        return view;
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Validates listPosition2 before touching any view. An out-of-range index or a null entry
        // sends the user back to a list screen.
        boolean reload = false;

        if (activity.listPosition2 < activity.bookList.size()) {
            exerData = activity.bookList.get(activity.listPosition2);
            if (exerData == null)
                reload = true;
        }
        else
            reload = true;

        if (reload) {
            // -200 marks wrong-book mode, which returns to the wrong-book list instead of the
            // exercise start page.
            if (activity.dictationIndex == -200)
                activity.navController.navigate(R.id.id_exerbook);
            else
                activity.navController.navigate(R.id.id_exerstart);
            // Returning here skips super.onViewCreated and all view wiring, so none of the fields
            // below get assigned.
            return;
        }

        // rootView is only read after this call.
        super.onViewCreated(view, savedInstanceState);
        int qid;
        String items, answer;
        int position;

        TextView title = rootView.findViewById(R.id.tvTitle);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        Button returnButton = rootView.findViewById(R.id.btGoback);
        resultIcon = rootView.findViewById(R.id.ivIfdo);
        tipsText = rootView.findViewById(R.id.tvTips);
        letterContainer = rootView.findViewById(R.id.llLetters);
        questionText = rootView.findViewById(R.id.tvQuestion);

        // 返回按钮
        View goBackButton = rootView.findViewById(R.id.ivBack);
        goBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                // pageFlag 0 is the synchronous-practice mode (see the button-area comment below).
                // In that mode back leaves the unit; otherwise it goes to the finish page.
                if (activity.pageFlag == 0) {
                    if (activity.dictationIndex == -200)
                        activity.navController.navigate(R.id.id_exerbook);
                    else
                        activity.navController.navigate(R.id.id_selmeren);
                }
                else
                    activity.navController.navigate(R.id.id_exerfinish);
            }
        });

        // 菜单按钮
        View menuButton = rootView.findViewById(R.id.ivMenu);
        menuButton.setOnClickListener(new exerType14.MenuClickListener());

        int size = activity.bookList.size();
        // The title counter is 1-based: listPosition2 0 out of 10 exercises shows "1/10".
        title.setText(String.format(Locale.CHINESE, "同步测验（单词填空） %d/%d", activity.listPosition2 + 1, size));
        prevButton.setText("上一题");

        if (activity.listPosition2 == 0)
            prevButton.setVisibility(View.INVISIBLE); //不显示
        else
            prevButton.setVisibility(View.VISIBLE); //显示

        // NavClickListener tells finishing from advancing by comparing this exact label text, so
        // the two labels must stay in step with it.
        if (activity.listPosition2 == size - 1)
            nextButton.setText("结束");
        else
            nextButton.setText("继续");

        //重绘按钮区
        Space space = rootView.findViewById(R.id.spGoback);

        if (activity.pageFlag == 0) { //同步练习
            returnButton.setVisibility(View.GONE); //不显示
            space.setVisibility(View.GONE); //不显示
        }
        else {
            returnButton.setVisibility(View.VISIBLE); //显示
            space.setVisibility(View.VISIBLE); //显示

            returnButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.navController.navigate(R.id.id_exerfinish);
                }
            });
        }

        //初始化说明信息
        TextView exerInfo = rootView.findViewById(R.id.tvExerciseInfo);
        exerInfo.setText("    请将单词或句子补充完整，完成后点击确认按钮。");

        //进行下一题
        NavClickListener navClickListener = new NavClickListener();
        prevButton.setOnClickListener(navClickListener);
        nextButton.setOnClickListener(navClickListener);

        //清空、删除、确定按钮和字母按钮的响应
        KeyTouchListener keyTouchListener = new KeyTouchListener();
        letterTouchListener = new LetterTouchListener();

        Button clearButton = rootView.findViewById(R.id.btClear);
        Button deleteButton = rootView.findViewById(R.id.btDel);
        Button okButton = rootView.findViewById(R.id.btOK);

        // KeyTouchListener picks its action by matching these exact label strings.
        clearButton.setText("清空");
        okButton.setText("确定");
        deleteButton.setText("删除");

        clearButton.setOnTouchListener(keyTouchListener);
        deleteButton.setOnTouchListener(keyTouchListener);
        okButton.setOnTouchListener(keyTouchListener);

        //错题本操作
        qid = (Integer) exerData.get("ID");

        // 加入或移出错题本
        Button iconbutton2 = rootView.findViewById(R.id.btAddexercise);

        // In wrong-book mode the button removes the exercise, and it adds it otherwise. Both use
        // the same request, with unitid carrying -200 or the unit index.
        if (activity.dictationIndex == -200) {
            iconbutton2.setText("移出错题本");
            Drawable drawable2 = getResources().getDrawable(R.drawable.ic_remove_word); //在上方添加图标
            drawable2.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            iconbutton2.setCompoundDrawables(null, drawable2, null, null);
        }
        else {
            iconbutton2.setText("加入错题本");
            Drawable drawable2 = getResources().getDrawable(R.drawable.ic_add_word); //在上方添加图标
            drawable2.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            iconbutton2.setCompoundDrawables(null, drawable2, null, null);
        }
        iconbutton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An exercise without a positive ID sends no request.
                if (qid > 0) {
                    activity.showIntro = true;
                    HashMap<String, String> temp = new HashMap<>();
                    temp.put("exerid", String.valueOf(qid));
                    temp.put("unitid", String.valueOf(activity.dictationIndex));
                    JsonRequestTask server = new JsonRequestTask("https://api.wordapp.example/v3/exerdata/addexercise", 77, temp, activity);
                    // The tag is saved before execution so that the response, handled in
                    // onDataReceived under code 77, can be matched to this request.
                    pendingTag = server.requestTag;
                    server.executeOnExecutor(ContentFragment.cachedThreadPool);
                }
            }
        });

        //读取数据
        answer = (String) exerData.get("Answer"); //答案前置
        // The answer is stored as the view's tag, so PeekClickListener can show it without reading
        // exerData.
        if (!TextUtils.isEmpty(answer)) {
            //显示结果
            tipsText.setVisibility(View.VISIBLE);
            tipsText.setText("点击偷看");
            tipsText.setTag(answer);
            tipsText.setOnClickListener(new PeekClickListener());
            // Both arguments are 3000, so the peeked answer stays visible for three seconds.
            peekTimer = new PeekTimer(3000, 3000);
        }
        else
            tipsText.setVisibility(View.GONE);

        items = (String) exerData.get("Items");

        // Both strings are needed; without either one, no BlankState, tiles or restored result
        // exist and the icon keeps its layout default.
        if (!TextUtils.isEmpty(answer) && !TextUtils.isEmpty(items)) {
            //中文一个汉字或标点当做一个单词
            blankState = new BlankState(items, answer);
            String qhtml = blankState.render(0);
            questionText.setText(Html.fromHtml(qhtml));

            //随机添加若干冗余的字母选项，数量由设置决定
            if (blankState != null && letterContainer != null && blankState.template.length() == blankState.answer.length()) {
                String blank;
                String expected;
                LinearLayout row = null;
                letterContainer.removeAllViews();
                ArrayList<String> letters = new ArrayList<>();

                // Collects the expected letter at each blank, keeping duplicates: template "b__k"
                // with answer "book" yields o, o.
                for (position = 0; position < blankState.template.length(); position++) {
                    blank = blankState.template.substring(position, position + 1);
                    expected = blankState.answer.substring(position, position + 1);
                    if (blank.equals("_"))
                        letters.add(expected);
                }

                if (letters.size() > 0) {
                    String letter;
                    int count;

                    // Adds addLetter distinct random extras if the total stays below 26 -
                    // addLetter; otherwise every letter a–z not yet present is added. Example: 2
                    // blanks and addLetter 4: 6 < 22, so count is 6 and four new random letters
                    // are drawn.
                    if ((letters.size() + MainApp.lessonState.addLetter) < (26 - MainApp.lessonState.addLetter)) {
                        count = letters.size() + MainApp.lessonState.addLetter;
                        while (letters.size() < count) {
                            // 'a' plus a double in [0,26) is truncated by the char cast to one of
                            // a–z. Duplicates are redrawn, and the bound above leaves enough
                            // unused letters for the loop to finish.
                            letter = String.valueOf((char)('a' + Math.random() * 26));
                            if (!letters.contains(letter))
                                letters.add(letter);
                        }
                    }
                    else
                        for (int n = 0; n < 26; n++) {
                            letter = String.valueOf((char) ('a' + n));
                            if (!letters.contains(letter))
                                letters.add(letter);
                        }

                    // Shuffling hides which tiles belong to the answer and in what order.
                    Collections.shuffle(letters); //乱序输出

                    //每行按钮个数由屏幕宽度决定，各行数量尽量平均
                    int buttonSize = getResources().getDimensionPixelSize(R.dimen.App_size_dp44) + getResources().getDimensionPixelSize(R.dimen.App_size_dp1) * 2;
                    // Example: screenWidth 1080 px, dp12 = 36, dp44 = 132, dp1 = 3 gives
                    // buttonSize 138 and maxCount (1080 - 72) / 138 = 7.
                    int maxCount = (MainApp.screenWidth - getResources().getDimensionPixelSize(R.dimen.App_size_dp12) * 2) / buttonSize;

                    // Rows are balanced instead of filled greedily: 10 tiles with maxCount 7 give
                    // rows = 2 and average = 5, so two rows of five instead of 7 + 3.
                    int rows = (int) Math.ceil((double) letters.size() / maxCount);
                    int average = (int) Math.ceil((double) letters.size() / rows);

                    for (int i = 0; i < letters.size(); i++) {
                        // A new row starts every average tiles, so row is never null when the
                        // first tile is added at i = 0.
                        if (i % average == 0) {
                            row = new LinearLayout(activity);
                            row.setOrientation(LinearLayout.HORIZONTAL);
                            row.setGravity(Gravity.CENTER);
                            ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            ((LinearLayout.LayoutParams) params).gravity = Gravity.CENTER;
                            row.setLayoutParams(params);
                            letterContainer.addView(row);
                        }
                        TextView textView = new TextView(activity);
                        textView.setGravity(Gravity.CENTER);
                        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp44),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp44));
                        ((LinearLayout.LayoutParams) params).gravity = Gravity.CENTER;
                        ((LinearLayout.LayoutParams) params).setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                        textView.setLayoutParams(params);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                        textView.setText(letters.get(i));
                        textView.setTextColor(getResources().getColor(R.color.colorAndroidText));
                        textView.setBackgroundResource(R.drawable.gradual_blue);
                        // Every tile shares one listener, which reads the letter back from the
                        // tile's own text.
                        textView.setOnTouchListener(letterTouchListener);
                        row.addView(textView);
                    }
                }
            }

            //检查当前习题的完成状况
            if (exerData.containsKey("ExerciseScore5") && ((int) (Integer) exerData.get("ExerciseScore5") >= 0)) {
                int score = (int) (Integer) exerData.get("ExerciseScore5");
                if (score >= 0) {
                    if (score >= 3)
                        resultIcon.setImageLevel(1);
                    else
                        resultIcon.setImageLevel(0);
                }
                else
                    resultIcon.setImageLevel(2);

                // Puts the saved answer back into BlankState and redraws it in check mode, so
                // correct and wrong letters are coloured as they were after scoring.
                String playAnswer = (String) exerData.get("ExerciseAnswer");
                if (playAnswer != null) {
                    blankState.filled = playAnswer;
                    questionText.setText(Html.fromHtml(blankState.render(1)));
                }

                String tips = String.format(Locale.CHINESE, "正确答案：%s", answer);
                tipsText.setText(tips);
            }
            else
                resultIcon.setImageLevel(2);
        }
    }

    /**
     * Reacts only to request code 77. The tag check drops responses that do not match pendingTag.
     */
    @Override
    public void onDataReceived(int rcode, String tag, JSONArray jsonArray, String html, byte[] bytes) {
        String text;

        if (rcode == 77) { //添加/移除错题
            if (!tag.equals(pendingTag))
                return;

            if (activity.dictationIndex == -200)
                text = "移出";
            else
                text = "添加";

            // A body of exactly "OK" counts as success; anything else shows a retry message.
            if (html.equals("OK"))
                text = StringUtils.startBuilder(text).append("错题本成功。").toString();
            else
                text = StringUtils.builderOfTwo("未能正确", text).append("错题本，请稍后再试。").toString();

            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancelling stops onFinish from running against a destroyed view.
        if (peekTimer != null) {
            peekTimer.cancel();
        }
    }

    /**
     * Previous moves back without scoring, and stays on the first exercise at index 0. Next always
     * scores silently first, then advances or finishes depending on the button label.
     */
    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == prevButton) {
                activity.playClickSound();
                if (activity.listPosition2 > 0)
                    activity.listPosition2--;
                navigateToExercise(exerType14.this, activity.listPosition2);
            }
            else if (v == nextButton){
                // Scoring runs before leaving, so skipping an exercise still records -1 and, in
                // unit mode, submits it.
                checkAnswer(exerType14.this, false);
                if (nextButton.getText().equals("继续")) {
                    activity.listPosition2++;
                    navigateToExercise(exerType14.this, activity.listPosition2);
                }
                else if (nextButton.getText().equals("结束"))
                    activity.navController.navigate(R.id.id_exerfinish);
            }
        }
    }

    /**
     * Shows the answer only while the prompt is showing. Clicks during the three-second reveal are
     * ignored.
     */
    public class PeekClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (tipsText.getText().equals("点击偷看")) {
                String tips = (String) v.getTag();
                tipsText.setText(tips);
                if (peekTimer != null) {
                    peekTimer.cancel();
                    // Cancelling before starting restarts the countdown from a full three seconds.
                    peekTimer.start(); //3秒倒计时后变回提示文字
                }
            }
        }
    }

    //顶部菜单按钮的响应事件
    public class MenuClickListener implements View.OnClickListener {
        /**
         * Builds a popup listing every exercise title so the user can jump straight to any
         * exercise.
         */
        @Override
        public void onClick(View v) {
            //创建Menu
            if (activity.bookList == null)
                return;

            activity.playClickSound();
            PopupMenu popmenu = new PopupMenu(activity, v);
            Menu menu = popmenu.getMenu();

            //向Menu中添加选项
            int size = activity.bookList.size();
            for (int i = 0; i < size; i++) {
                String item = (String) activity.bookList.get(i).get("Title");
                // Item ids are the position plus one. The click handler passes offset 1 to
                // StringUtils.menuIndexOf when turning an item back into a position.
                menu.add(Menu.NONE, i + 1, i, item);
            }

            //向Menu中添加事件监听器
            popmenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int position = StringUtils.menuIndexOf(activity, item, 1);
                    // listPosition2 is set before navigating, because the target fragment reads it
                    // in onViewCreated.
                    activity.listPosition2 = position;
                    navigateToExercise(exerType14.this, position);
                    return true;
                }
            });

            popmenu.show(); //显示Menu
        }
    }

    /**
     * Consumes every touch event and swaps backgrounds by hand for press feedback. On release, it
     * writes the tile's letter into the leftmost '_' of filled and records that slot as selected.
     */
    public class LetterTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (blankState == null)
                return true;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_blue_d);
            }
            else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_blue);
            }
            else if (event.getAction() == MotionEvent.ACTION_UP) {
                //把当前选项填入第一个空位，然后更新界面
                v.setBackgroundResource(R.drawable.gradual_blue);
                // The leftmost empty slot is chosen, not the one after selected. After a delete,
                // the next tile fills the hole that was just opened.
                int position = blankState.filled.indexOf("_");

                if (position >= 0) {
                    activity.playClickSound();
                    String letter = ((TextView)v).getText().toString();
                    blankState.selected = position;
                    // Example: filled "b__k" and tile "o" give "bo_k" with selected 1.
                    blankState.filled = blankState.filled.substring(0, position) + letter +
                            blankState.filled.substring(position + 1);
                    questionText.setText(Html.fromHtml(blankState.render(0)));
                }
                else
                    activity.playWrongSound();
            }

            return true;
        }
    }

    /**
     * Clear, delete and confirm share this listener and are told apart by their label text.
     */
    public class KeyTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (blankState == null)
                return true;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_yellow_d);
            }
            else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_yellow);
            }
            else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setBackgroundResource(R.drawable.gradual_yellow);
                String letter = ((Button)v).getText().toString();

                switch (letter) {
                    case "清空":
                        activity.playClickSound();
                        blankState.selected = -1;
                        // Resetting to the template empties every blank, and selected -1 makes
                        // delete do nothing until a letter is placed.
                        blankState.filled = blankState.template;
                        questionText.setText(Html.fromHtml(blankState.render(0)));
                        break;
                    case "删除":
                        activity.playClickSound();
                        // Delete empties the selected slot, then selects the nearest blank
                        // position before it in the template, whether or not that blank is filled.
                        // Example: template "b__k", filled "book", selected 2 gives "bo_k", then
                        // selected 1. The next delete gives "b__k" and -1.
                        if (blankState.selected >= 0) {
                            blankState.filled = blankState.filled.substring(0, blankState.selected) + "_" +
                                    blankState.filled.substring(blankState.selected + 1);
                            questionText.setText(Html.fromHtml(blankState.render(0)));

                            letter = blankState.template.substring(0, blankState.selected);
                            blankState.selected = letter.lastIndexOf("_"); //前一个空位成为当前选中位置，没有则为-1
                        }
                        break;
                    case "确定":
                        // manual is true here, so confirming plays the right or wrong sound,
                        // unlike the silent scoring done by the next button.
                        checkAnswer(exerType14.this, true);
                        break;
                }
            }

            return true;
        }
    }
}
