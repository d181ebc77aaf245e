/*
 * Shows one hint-fill-in exercise, the bookList entry at listPosition2. Question lines are split
 * on ^ and words on spaces; each ___ token becomes a tappable Blank sized to its longest accepted
 * answer, and the other words become wrapped rows of text. Selecting a blank rebuilds a shuffled
 * letter keypad from that blank's answer letters plus random filler letters. Letter touches append
 * to the selected blank, and the clear, delete and confirm keys edit or grade it. submitAnswers
 * grades every blank, writes ExerciseScore5, ExerciseAnswer and Submited into the shared exerData
 * map, and posts the result when dictationIndex is positive, so reopening the page redraws the
 * earlier answers.
 */
package com.brineria.czyydct.columns.selmeren;

import app.text.StringUtils;

import android.annotation.SuppressLint;
import android.graphics.Paint;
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

import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

/**
 * 测验 - 提示填空题
 */
public class exerType9 extends ContentFragment {

    /**
     * Position of the first exercise in bookList. At this position the previous button is hidden,
     * and the previous button never moves listPosition2 below it.
     */
    public static final int FIRST_INDEX = 0;

    /**
     * The bookList entry for this page. submitAnswers writes its results into this same map, so a
     * later onViewCreated on the same list finds them again.
     */
    public HashMap<String, Object> exerData;       // 测验数据
    public Button prevButton;
    public Button nextButton;
    public ImageView statusIcon;                   // 检查结果
    public TextView tipsText;                      // 提示文本
    public LinearLayout letterContainer;           // 字母展示区域

    /**
     * Built in onViewCreated in question order. Each Blank.index equals its position here, and the
     * n-th blank is paired with the n-th answer.
     */
    public ArrayList<Blank> blanks;                // 所有填空方块
    /**
     * Index into blanks that receives letter and keypad input. selectBlank(0) sets it even when
     * there are no blanks, so every listener checks it against the size of blanks before use.
     */
    public int selectedIndex;                      // 当前选中的填空方块下标

    public LetterTouchListener letterTouchListener; // 字母点击事件
    /**
     * Created only when the entry has a Prompt. It stays null otherwise, so every use checks it
     * first.
     */
    public HintTimer hintTimer;                     // 显示提示的计时器

    /**
     * Request tag of the latest mistake-book request. onDataReceived drops any response whose
     * serial number differs, for example one from an earlier tap.
     */
    public String pendingRequestKey;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        cachePath = "ExerType9";
        layoutResId = R.layout.fragment_exertype9;    // 告诉父类加载
        return inflater.inflate(R.layout.fragment_exertype9, container, false);    // 告诉系统加载
    }

    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        // 参数无效
        if ((activity.listPosition2 >= activity.bookList.size()) ||
                ((exerData = activity.bookList.get(activity.listPosition2)) == null))
        {
            // Reached when listPosition2 is past the end of bookList or its entry is null. The
            // assignment inside the condition is what fills exerData for the rest of the method. A
            // dictationIndex of -200 leads to the book page; any other value leads to the start
            // page.
            activity.navController.navigate((activity.dictationIndex == -200 ?
                    R.id.id_exerbook : R.id.id_exerstart));
            // Returns before super.onViewCreated, so none of the views, listeners or blanks below
            // are set up on this path.
            return;
        }

        // Called only after the guard; every rootView lookup below comes after it.
        super.onViewCreated(view, savedInstanceState);

        TextView title = rootView.findViewById(R.id.tvTitle);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        Button gobackButton = rootView.findViewById(R.id.btGoback);
        statusIcon = rootView.findViewById(R.id.ivIfdo);

        LinearLayout questionLayout = rootView.findViewById(R.id.llQuestions);
        tipsText = rootView.findViewById(R.id.tvTips);
        View viewBack = rootView.findViewById(R.id.ivBack);
        letterContainer = rootView.findViewById(R.id.llLetters);
        View menuButton = rootView.findViewById(R.id.ivMenu);

        View.OnClickListener menuClickListener = new MenuClickListener();
        View.OnClickListener navClickListener = new NavClickListener();
        viewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                activity.playClickSound();
                // With pageFlag 0, back goes to the list page, or to the book page when
                // dictationIndex is -200. Any other pageFlag leads to the finish page.
                if (activity.pageFlag == 0) {
                    activity.navController.navigate((activity.dictationIndex == -200 ?
                            R.id.id_exerbook : R.id.id_selmeren));
                } else {
                    activity.navController.navigate(R.id.id_exerfinish);
                }
            }
        });
        menuButton.setOnClickListener(menuClickListener);               // 菜单按钮

        int maxCount = activity.bookList.size();
        // Positions are shown one-based: listPosition2 0 with 5 entries reads 1/5.
        title.setText(String.format(Locale.CHINESE,"同步测验（提示填空） %d/%d", activity.listPosition2 + 1, maxCount));

        prevButton.setText("上一题");
        if (activity.listPosition2 == FIRST_INDEX) {
            prevButton.setVisibility(View.INVISIBLE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
        }
        // The label doubles as state. NavClickListener compares it with 继续 and 结束 to decide
        // whether to advance or finish, so these texts must stay in step.
        nextButton.setText((activity.listPosition2 == maxCount - 1 ? "结束" : "继续"));

        Space spaceGoback = rootView.findViewById(R.id.spGoback);
        // The extra finish button and its spacer appear only when pageFlag is not 0. That is the
        // same case in which back also leads to the finish page.
        if (activity.pageFlag == 0) {
            gobackButton.setVisibility(View.GONE);
            spaceGoback.setVisibility(View.GONE);
        } else {
            gobackButton.setVisibility(View.VISIBLE);
            spaceGoback.setVisibility(View.VISIBLE);
            gobackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    activity.navController.navigate(R.id.id_exerfinish);
                }
            });
        }

        TextView info = rootView.findViewById(R.id.tvExerciseInfo);
        info.setText((String) exerData.get("Instruction") + "点击对应空格后填写，完成后点击确认按钮。");

        prevButton.setOnClickListener(navClickListener);
        nextButton.setOnClickListener(navClickListener);

        // Both touch listeners read blanks and selectedIndex when a touch happens, so they can be
        // created before the blank list exists.
        View.OnTouchListener keyboardTouchListener = new KeypadTouchListener();
        letterTouchListener = new LetterTouchListener();

        Button clearButton = rootView.findViewById(R.id.btClear);
        Button delButton = rootView.findViewById(R.id.btDel);
        Button okButton = rootView.findViewById(R.id.btOK);

        // KeypadTouchListener chooses its action by these exact labels. Changing a text here needs
        // the matching case changed there.
        clearButton.setText("清空");
        okButton.setText("确定");
        delButton.setText("删除");

        clearButton.setOnTouchListener(keyboardTouchListener);
        delButton.setOnTouchListener(keyboardTouchListener);
        okButton.setOnTouchListener(keyboardTouchListener);

        // Captured as an effectively final local by the click listener below.
        int exerId = (int) exerData.get("ID");

        Button btnExercise = rootView.findViewById(R.id.btAddexercise);
        // A dictationIndex of -200 turns the button into the remove action. The same test picks
        // the toast wording in onDataReceived.
        if (activity.dictationIndex == -200) {
            btnExercise.setText("移出错题本");
            Drawable mistakeDrawable = getResources().getDrawable(R.drawable.ic_remove_word);
            mistakeDrawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btnExercise.setCompoundDrawables(null, mistakeDrawable, null, null);
        } else {
            btnExercise.setText("加入错题本");
            Drawable mistakeDrawable = getResources().getDrawable(R.drawable.ic_add_word);
            mistakeDrawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            btnExercise.setCompoundDrawables(null, mistakeDrawable, null, null);
        }
        btnExercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Only a positive ID sends a request. The task's tag is stored before the task
                // starts, so the response can be matched to it.
                if (exerId > 0) {
                    activity.showIntro = true;

                    HashMap<String, String> params = new HashMap<>();
                    params.put("exerid", String.valueOf(exerId));
                    params.put("unitid", String.valueOf(activity.dictationIndex));

                    String url = "https://api.exercise.example/v3/exerdata/addexercise";
                    // Action id 77 is the value onDataReceived switches on to handle this
                    // response.
                    JsonRequestTask task = new JsonRequestTask(url, 77, params, activity);
                    pendingRequestKey = task.requestTag;
                    task.executeOnExecutor(cachedThreadPool);
                }
            }
        });

        String prompt = (String) exerData.get("Prompt");
        // With no prompt, the hint area is hidden and hintTimer stays null.
        if (!TextUtils.isEmpty(prompt)) {
            // Any ^ in the prompt is shown as /. The text is kept in the view's tag and is only
            // swapped in when the placeholder is tapped.
            prompt = prompt.replace("^", "/");
            tipsText.setVisibility(View.VISIBLE);
            tipsText.setText("点击提示");
            tipsText.setTag(prompt);
            tipsText.setOnClickListener(new PromptClickListener());
            // Duration and interval are both 3000 ms, so onFinish puts the placeholder back three
            // seconds after each start.
            hintTimer = new HintTimer(3000, 3000);
        } else {
            tipsText.setVisibility(View.GONE);
        }

        // 获取所有填空及答案
        blanks = new ArrayList<>();
        String ansString = (String) exerData.get("Answer");
        String queString = (String) exerData.get("Question");
        if (!TextUtils.isEmpty(ansString) && !TextUtils.isEmpty(queString)) {
            // Answers and question lines both use ^ as the separator. The n-th ___ counted across
            // all lines takes answers[n].
            String[] answers = ansString.split("\\^");
            String[] lines = queString.split("\\^");
            for (String line : lines) {
                // Width limit for one row: the screen width minus 64dp, rounded to pixels.
                // currentWidth and llFill are reset for every question line, so each line starts
                // on a new row.
                int widthLimit = MainApp.screenWidth - (int) (MainApp.density * 64.0f + 0.5f);
                int currentWidth = 0;

                LinearLayout llFill = null;
                // Words are split on single spaces. A ___ must stand as its own word to become a
                // blank; for example, ___, with a comma stays plain text.
                String[] words = line.split(" ");
                for (String word : words) {
                    if (word.equals("___")) {
                        int index = blanks.size();
                        // A ___ token beyond the number of answers gets neither a Blank nor a
                        // view, so it drops out of the sentence.
                        if (index < answers.length) {
                            final Blank blank = new Blank();
                            blank.answer = answers[index];
                            blank.longestLength = 0;
                            blank.longest = "";
                            // Alternatives within one answer are separated by /. For example,
                            // colour/color gives the options colour and color. The longest, colour
                            // with length 6, wins because the test is strictly greater, so on a
                            // tie the first option is kept. That length sets the box width and the
                            // typing cap in LetterTouchListener.
                            blank.options = blank.answer.split("/");
                            for (String option : blank.options) {
                                if (option.length() > blank.longestLength) {
                                    blank.longestLength = option.length();
                                    blank.longest = option;
                                }
                            }
                            // Taken from blanks.size() just before add, so it equals the blank's
                            // position in the list.
                            blank.index = blanks.size();
                            blanks.add(blank);

                            blank.view = new TextView(activity);
                            blank.view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
                            blank.view.setTextColor(getResources().getColor(R.color.colorLightBlack));
                            blank.view.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                            blank.view.setGravity(Gravity.CENTER);
                            Paint paint = blank.view.getPaint();
                            // Box width is the longest option plus four X characters of room,
                            // measured with the view's own 16sp paint.
                            float length = paint.measureText(blank.longest + "XXXX");
                            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams((int) length, LinearLayout.LayoutParams.WRAP_CONTENT);
                            llp.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp2), 0,
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp2),
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                            llp.gravity = Gravity.CENTER;
                            blank.view.setLayoutParams(llp);

                            // A blank takes its width plus dp4 on each side. If this would pass
                            // widthLimit, or no row exists yet for this line, a new horizontal row
                            // starts and the running width restarts at this item's width.
                            int totalLength = currentWidth + (int) (length + getResources().getDimensionPixelSize(R.dimen.App_size_dp4) * 2);
                            if ((llFill == null) || (totalLength > widthLimit)) {
                                llFill = new LinearLayout(activity);
                                llFill.setOrientation(LinearLayout.HORIZONTAL);
                                llFill.setGravity(Gravity.LEFT);
                                llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                llp.gravity = Gravity.LEFT;
                                llFill.setLayoutParams(llp);
                                currentWidth = (int) (length + getResources().getDimensionPixelSize(R.dimen.App_size_dp4) * 2);
                                questionLayout.addView(llFill);
                            } else {
                                currentWidth = totalLength;
                            }
                            llFill.addView(blank.view);

                            blank.view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v)
                                {
                                    // Uses the blank's fixed index, so a tap highlights this box
                                    // and rebuilds the keypad for it.
                                    selectBlank(blank.index);
                                }
                            });
                        }
                    } else {
                        TextView textView = new TextView(activity);
                        textView.setGravity(Gravity.CENTER);
                        textView.setPadding(0, 0, 0, 0);
                        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        llp.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp2), 0,
                                getResources().getDimensionPixelSize(R.dimen.App_size_dp2), 0);
                        llp.gravity = Gravity.BOTTOM;
                        textView.setLayoutParams(llp);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
                        textView.setText(word);
                        textView.setGravity(Gravity.BOTTOM);
                        textView.setTextColor(getResources().getColor(R.color.colorAndroidText));

                        // Plain words are measured like blanks: text width plus padding plus two
                        // dp4. They wrap by the same rule, so words and blanks share one running
                        // width per row.
                        int length = (int) (textView.getPaint().measureText(word) + textView.getPaddingLeft() +
                                textView.getPaddingRight() + getResources().getDimensionPixelSize(R.dimen.App_size_dp4) * 2);
                        int totalWidth = currentWidth + length;
                        if ((llFill == null) || (totalWidth > widthLimit)) {
                            llFill = new LinearLayout(activity);
                            llFill.setOrientation(LinearLayout.HORIZONTAL);
                            llFill.setGravity(Gravity.LEFT);
                            llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            llp.gravity = Gravity.LEFT;
                            llFill.setLayoutParams(llp);
                            currentWidth = length;
                            questionLayout.addView(llFill);
                        } else {
                            currentWidth = totalWidth;
                        }
                        llFill.addView(textView);
                    }
                }

                // A one-pixel grey divider closes each question line.
                View view2 = new View(activity);
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                int topPadding = getResources().getDimensionPixelSize(R.dimen.App_size_dp1);
                llp.setMargins(0, topPadding, 0,
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                view2.setLayoutParams(llp);
                view2.setBackgroundColor(getResources().getColor(R.color.colorSplitGray));
                questionLayout.addView(view2);
            }

            // Selects the first blank so the keypad shows its letters. With no blanks, selectBlank
            // returns before touching the keypad.
            selectBlank(FIRST_INDEX);
            // 如已经提交，显示结果
            if (exerData.containsKey("ExerciseScore5") && ((int) exerData.get("ExerciseScore5") >= 0)) {
                int score5 = (int) exerData.get("ExerciseScore5");
                if (score5 >= 0) {
                    // Image level 1 for a score of 3 or more out of 5, 0 below that, and 2 when
                    // there is no result. submitAnswers uses the same mapping.
                    if (score5 >= 3) {
                        statusIcon.setImageLevel(1);
                    } else {
                        statusIcon.setImageLevel(0);
                    }
                } else {
                    statusIcon.setImageLevel(2);
                }
                if (blanks != null) {
                    String userAnswers = (String) exerData.get("ExerciseAnswer");
                    if (userAnswers != null) {
                        // The -1 limit keeps trailing empty strings, so an empty last blank still
                        // counts: a^ yields two entries. Answers are restored only when their
                        // count equals the number of blanks.
                        String[] uas = userAnswers.split("\\^", -1);
                        if (blanks.size() == uas.length) {
                            for (int i = 0; i < blanks.size(); i++) {
                                Blank blank1 = blanks.get(i);
                                String ua = uas[i];
                                // Each restored answer is shown in bold and coloured by
                                // Blank.matches, the same test used when grading.
                                blank1.view.setText(Html.fromHtml("<b>" + ua + "</b>"));
                                if (blank1.matches(ua)) {
                                    blank1.view.setTextColor(getResources().getColor(R.color.colorRight));
                                } else {
                                    blank1.view.setTextColor(getResources().getColor(R.color.colorWrong));
                                }
                            }
                        }
                    }
                    // For example, an Answer of a^b/c is shown as 【a】【b/c】.
                    String correct = "【" + ansString.replace("^", "】【") + "】";
                    correct = String.format(Locale.CHINESE,"正确答案：%s", correct);
                    tipsText.setText(correct);
                }
            } else {
                statusIcon.setImageLevel(2);
            }
        }
    }

    // 网络请求结果
    @Override
    public void onDataReceived(int actionId, String serialNumber, JSONArray jsonArray, String status, byte[] data)
    {
        String text;

        switch (actionId) {
            case 77:
                // A response for action 77 counts only when its serial matches the latest request
                // tag. Other action ids are not handled here.
                if (!serialNumber.equals(pendingRequestKey)) {
                    break;
                }

                // The wording follows the same dictationIndex -200 test as the button label. Any
                // status other than OK gives the failure text.
                text = (activity.dictationIndex == -200 ? "移出" : "添加");
                if (status.equals("OK")) {
                    text = "" + text + "错题本成功。";
                } else {
                    text = "未能正确" + text + "错题本，请稍后再试。";
                }
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Stops a pending countdown so it does not fire after the view is gone.
        if (hintTimer != null) {
            hintTimer.cancel();
        }
    }

    // 跳转到套题里的题目
    public static void navigateToExercise(exerType9 fragment, int index)
    {
        // Reads the QType of the target entry and navigates to the page for that type. Types 11
        // and 13 share one page, and a type not listed leaves the current page in place. This
        // page's own onViewCreated reads its entry from listPosition2, so callers set that field
        // before calling.
        HashMap<String,Object> se2 = fragment.activity.bookList.get(index);
        int exerType = (int) se2.get("QType");
        switch (exerType) {
            case 1:
                fragment.activity.navController.navigate(R.id.id_exertype1);
                break;
            case 3:
                fragment.activity.navController.navigate(R.id.id_exertype3);
                break;
            case 8:
                fragment.activity.navController.navigate(R.id.id_exertype8);
                break;
            case 4:
                fragment.activity.navController.navigate(R.id.id_exertype4);
                break;
            case 5:
                fragment.activity.navController.navigate(R.id.id_exertype5);
                break;
            case 7:
                fragment.activity.navController.navigate(R.id.id_exertype7);
                break;
            case 2:
                fragment.activity.navController.navigate(R.id.id_exertype2);
                break;
            case 6:
                fragment.activity.navController.navigate(R.id.id_exertype6);
                break;
            case 14:
                fragment.activity.navController.navigate(R.id.id_exertype14);
                break;
            case 9:
                // Type 9 leads to a page of this same kind.
                fragment.activity.navController.navigate(R.id.id_exertype9);
                break;
            case 15:
                fragment.activity.navController.navigate(R.id.id_exertype15);
                break;
            case 11:
            case 13:
                fragment.activity.navController.navigate(R.id.id_exertype11);
                break;
            case 16:
                fragment.activity.navController.navigate(R.id.id_exertype16);
                break;
        }
    }

    // 选中填空事件
    public final void selectBlank(int index)
    {
        // Does nothing until the blank list and the letter container exist.
        if (blanks == null) {
            return;
        }
        if (letterContainer == null) {
            return;
        }

        // Records the index even when it is out of range. In that case the loop highlights no
        // blank and the method returns early, leaving the old keypad in place.
        selectedIndex = index;
        Blank selectedBlank = null;
        for (int i = 0; i < blanks.size(); i++) {
            Blank blank = blanks.get(i);
            if (i == index) {
                // The chosen box gets the editing background; every other box gets the plain one.
                blank.view.setBackgroundResource(R.drawable.layer_editing);
                selectedBlank = blank;
            } else {
                blank.view.setBackgroundResource(R.drawable.layer_edit);
            }
        }
        if (selectedBlank == null) {
            return;
        }

        letterContainer.removeAllViews();

        // Keys come from the raw answer, trimmed and with every / removed, so all options
        // contribute. Inner spaces and uppercase characters become keys as they are.
        String ans = selectedBlank.answer;
        ans = ans.trim();
        ans = ans.replace("/", "");
        int len = ans.length();
        if (len > 0) {
            ArrayList<String> letters = new ArrayList<>();
            for (int i = 0; i < len; i++) {
                String sub = ans.substring(i, i + 1);
                // Duplicates are dropped: colour/color yields c, o, l, u, r.
                if (!letters.contains(sub)) {
                    letters.add(sub);
                }
            }
            // Target key count is the unique answer characters plus addLetter filler. For example,
            // 5 characters with addLetter 4 aims for 9 keys.
            int min = letters.size() + MainApp.lessonState.addLetter;    // 至少展示的字母数
            // Random filler is used only while the target stays below 26 minus addLetter.
            // Otherwise every missing lowercase letter a to z is added in one pass.
            if (min < 26 - MainApp.lessonState.addLetter) {
                while (letters.size() < min) {
                    // 97 is the code of 'a', so this picks a random lowercase letter. Repeats are
                    // skipped, and the loop runs until the target count is reached.
                    int n = (int) (Math.random() * 26 + 97);
                    String lt = (char) n + "";
                    if (!letters.contains(lt)) {
                        letters.add(lt);
                    }
                }
            } else {
                for (int i = 0; i < 26; i++) {
                    String lt = (char) (97 + i) + "";
                    if (!letters.contains(lt)) {
                        letters.add(lt);
                    }
                }
            }
            // 打乱位置
            ArrayList<String> nlts = new ArrayList<>();
            // Shuffled so the answer's letters do not appear in order.
            Collections.shuffle(letters);
            for (int i = 0; i < letters.size(); i++) {
                nlts.add(letters.get(i));
            }

            // 每个字母方块占用的宽度
            int btnSize = getResources().getDimensionPixelSize(R.dimen.App_size_dp44);
            // Each key takes 44dp plus 1dp of margin on both sides.
            btnSize += getResources().getDimensionPixelSize(R.dimen.App_size_dp1) * 2;
            // 每行最多字符数
            int count = (MainApp.screenWidth - getResources().getDimensionPixelSize(R.dimen.App_size_dp12) * 2) / btnSize;

            // Rows are evened out. For example, 12 keys with room for 7 per row need 2 rows; count
            // then becomes 6, giving two rows of 6 instead of 7 and 5.
            int line = (int) Math.ceil(nlts.size() / (double) count);   // 最少需要行数
            count = (int) Math.ceil(nlts.size() / (double) line);       // 每行的个数

            LinearLayout llLine = null;
            for (int i = 0; i < nlts.size(); i++) {
                // A new centred row starts after every count keys.
                if (i % count == 0) {
                    llLine = new LinearLayout(activity);
                    llLine.setOrientation(LinearLayout.HORIZONTAL);
                    llLine.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    llp.gravity = Gravity.CENTER;
                    llLine.setLayoutParams(llp);
                    letterContainer.addView(llLine);
                }

                TextView letterButton = new TextView(activity);
                letterButton.setGravity(Gravity.CENTER);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp44),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp44));
                layoutParams.gravity = Gravity.CENTER;
                layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                letterButton.setLayoutParams(layoutParams);
                letterButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
                letterButton.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                letterButton.setText(nlts.get(i));
                letterButton.setTextColor(getResources().getColor(R.color.colorAndroidText));
                letterButton.setBackgroundResource(R.drawable.gradual_blue);
                // All keys share one listener, which reads the key's own text on release.
                letterButton.setOnTouchListener(letterTouchListener);
                llLine.addView(letterButton);
            }
        }
    }

    // 点击查看提示的事件响应
    public class PromptClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v)
        {
            // Reveals the prompt only while the placeholder is shown. After grading, the tips view
            // holds the correct answer, so taps then do nothing.
            if (tipsText.getText().equals("点击提示")) {
                String prompt = (String) v.getTag();
                tipsText.setText(prompt);
                if (hintTimer != null) {
                    // Cancelling and then starting restarts the three-second countdown from the
                    // full duration.
                    hintTimer.cancel();
                    hintTimer.start();
                }
            }
        }
    }

    // 跳转到选择的菜单项目事件
    private class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        @Override
        public boolean onMenuItemClick(MenuItem item)
        {
            // 获取 item 序号
            int index = StringUtils.menuIndexOf(activity, item, 1);
            // Menu items were added with id position plus one, and the helper is given that offset
            // of 1. The resulting index becomes listPosition2 before navigating.
            activity.listPosition2 = index;
            exerType9 this2 = exerType9.this;
            navigateToExercise(this2, index);
            return true;
        }
    }

    // 提示填空题里的填空
    public static class Blank {
        public TextView view;
        /**
         * Raw answer as stored in the data, possibly holding several options separated by /.
         */
        public String answer;
        public int index;
        public String longest;
        /**
         * Length of the longest option. LetterTouchListener allows typing up to this length plus 2
         * characters.
         */
        public int longestLength;
        public String[] options;

        /**
         * Exact, case-sensitive comparison against each option. Text with extra spaces or a
         * different case counts as not matching.
         */
        public boolean matches(String anser)
        {
            for (String option : options) {
                if (option.equals(anser)) {
                    return true;
                }
            }
            return false;
        }
    }

    // 菜单按钮点击事件
    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v)
        {
            // Without a book list no menu is built.
            if (activity.bookList == null) {
                return;
            }

            activity.playClickSound();
            PopupMenu popupMenu = new PopupMenu(activity, v);
            Menu menu = popupMenu.getMenu();
            int count = activity.bookList.size();
            for (int i = 0; i < count; i++) {
                HashMap<String, Object> map = activity.bookList.get(i);
                String title = (String)map.get("Title");
                // Item id is the position plus one and the order is the position, so the menu
                // lists exercises in bookList order under their Title.
                menu.add(Menu.NONE, i + 1, i, title);
            }
            popupMenu.setOnMenuItemClickListener(new MenuItemClickListener());
            popupMenu.show();
        }
    }

    // 字母键按动事件
    public class LetterTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            Blank blank;

            if (blanks == null) {
                return true;
            }
            // Touches are consumed but ignored when no valid blank is selected.
            if (!((selectedIndex >= 0) && (selectedIndex < blanks.size()))) {
                return true;
            }
            blank = blanks.get(selectedIndex);

            // Press and cancel only swap the key background; input happens on release.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_blue);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setBackgroundResource(R.drawable.gradual_blue);
                String letter = ((TextView) v).getText().toString();
                String que = blank.view.getText().toString();
                // Typing stops two characters past the longest option, so 8 characters for colour.
                // Any further letter plays the wrong sound instead of being added.
                if (que.length() < blank.longestLength + 2) {
                    activity.playClickSound();
                    que = que + letter;
                    // Text is wrapped in bold through Html.fromHtml. getText().toString() returns
                    // it as plain text, so later reads see the letters without tags.
                    blank.view.setText(Html.fromHtml("<b>" + que + "</b>"));
                } else {
                    activity.playWrongSound();
                }
            }
            // Returning true claims the whole gesture, so ACTION_UP reaches this listener.
            return true;
        }
    }

    // 键盘按钮点击事件
    public class KeypadTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            Blank blank;
            String label;

            if (blanks == null) {
                return true;
            }
            if (!((selectedIndex >= 0) && (selectedIndex < blanks.size()))) {
                return true;
            }
            blank = blanks.get(selectedIndex);
            // The action is chosen by the button's label, as set in onViewCreated.
            label = ((Button) v).getText().toString();

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_yellow_d);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(R.drawable.gradual_yellow);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setBackgroundResource(R.drawable.gradual_yellow);
                switch (label) {
                    case "清空":
                        activity.playClickSound();
                        // Clearing also resets the colour left by an earlier grading.
                        blank.view.setText("");
                        blank.view.setTextColor(getResources().getColor(R.color.colorLightBlack));
                        break;
                    case "删除":
                        activity.playClickSound();
                        String que = blank.view.getText().toString();
                        int length = que.length();
                        if (length > 0) {
                            // Drops the last character and re-applies bold; an empty box is left
                            // as it is.
                            que = que.substring(0, length - 1);
                            blank.view.setText(Html.fromHtml("<b>" + que + "</b>"));
                        }
                        break;
                    case "确定":
                        // Confirm grades with isClick true, so the right or wrong sound plays.
                        submitAnswers(exerType9.this, true);
                        break;
                }
            }
            return true;
        }
    }

    // 上一题/下一题按钮点击事件
    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v)
        {
            if (v == prevButton) {
                activity.playClickSound();
                // At the first exercise the index stays the same, and the current page is
                // navigated to again.
                int index = activity.listPosition2;
                if (index > FIRST_INDEX) {
                    --index;
                    activity.listPosition2 = index;
                }

                exerType9 this2 = exerType9.this;
                navigateToExercise(this2, index);
            } else if (v == nextButton) {
                // Every forward move grades first, silently because isClick is false; only then
                // does the label decide where to go.
                submitAnswers(exerType9.this, false);
                if (nextButton.getText().equals("继续")) {
                    // The increment writes listPosition2 back before navigating. 继续 is only shown
                    // when this is not the last entry, so the new index stays inside bookList.
                    int index = ++exerType9.this.activity.listPosition2;
                    navigateToExercise(exerType9.this, index);
                } else if (nextButton.getText().equals("结束")) {
                    activity.navController.navigate(R.id.id_exerfinish);
                }
            }
        }
    }

    // 提交答案
    public static void submitAnswers(exerType9 t, boolean isClick)
    {
        // Skipped entirely when there are no blanks, so nothing is stored or sent.
        if (t.blanks != null && t.blanks.size() > 0) {
            int ok = 0;
            String ansString = "";
            for (Blank blank : t.blanks) {
                // Each blank's displayed text is taken as its answer. Empty blanks become empty
                // fields, so cat, empty, dog gives cat^^dog, which the -1 split in onViewCreated
                // reads back as three entries.
                String que = blank.view.getText().toString();
                ansString += que + "^";
                if (blank.matches(que)) {
                    ok++;
                    blank.view.setTextColor(t.getResources().getColor(R.color.colorRight));
                } else {
                    blank.view.setTextColor(t.getResources().getColor(R.color.colorWrong));
                }
            }
            // Removes the ^ appended after the last blank.
            ansString = ansString.substring(0, ansString.length() - 1);
            // For example, 2 of 3 right gives 200/3 = 66, and score5 is 66/20 = 3, which shows
            // level 1 and plays the right sound. 1 of 3 gives 33 and score5 1.
            int score100 = Math.round((100 * ok) / t.blanks.size());
            int score5 = score100 / 20;
            // Stored in exerData, which onViewCreated reads to redraw the result when the page is
            // shown again.
            t.exerData.put("ExerciseScore5", score5);
            t.exerData.put("ExerciseAnswer", ansString);

            String correct = (String) t.exerData.get("Answer");
            if (correct != null) {
                // Same 【】 format as the key shown on restore.
                correct = "【" + correct.replace("^", "】【") + "】";
                correct = String.format(Locale.CHINESE,"正确答案：%s", correct);
                t.tipsText.setText(correct);
            }
            if (score5 >= 0) {
                if (score5 >= 3) {
                    t.statusIcon.setImageLevel(1);
                    if (isClick) {
                        t.activity.playRightSound();
                    }
                } else {
                    t.statusIcon.setImageLevel(0);
                    if (isClick) {
                        t.activity.playWrongSound();
                    }
                }
            } else {
                t.statusIcon.setImageLevel(2);
            }

            // 标记当前记录的数据已更新
            if ((t.activity.recordsG != null) && (t.activity.listPosition >= 0)) {
                if (t.activity.dictationIndex > 0) {
                    HashMap<String, Object> recordsF = t.activity.recordsG.get(t.activity.listPosition);
                    recordsF.put("DataUpdate", 1);
                }
            }

            // 提交数据
            if (t.activity.dictationIndex > 0) {
                int exerid = (int) t.exerData.get("ID");
                HashMap<String, String> params = new HashMap<>();
                params.put("unitid", String.valueOf(t.activity.dictationIndex));
                params.put("exerindex", String.valueOf(t.activity.listPosition2));
                params.put("exerid", String.valueOf(exerid));
                params.put("score5", String.valueOf(score5));
                params.put("score100", String.valueOf(score100));
                params.put("answer", String.valueOf(ansString));

                String url = "https://api.exercise.example/v3/exerdata/submitexer";
                JsonRequestTask task = new JsonRequestTask(url, 29, params, t.activity);
                task.executeOnExecutor(cachedThreadPool);
            }

            // Marked as submitted whether or not anything was posted.
            t.exerData.put("Submited", 1);
        }
    }

    // 提示显示一段时间后恢复为“点击提示”的计时器
    public class HintTimer extends CountDownTimer {

        public HintTimer(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Left empty; with equal duration and interval, only onFinish does any work.
         */
        @Override
        public void onTick(long millisUntilFinished)
        {
        }

        @Override
        public void onFinish() {
            // Puts the placeholder back only while the fragment is still attached to an activity
            // and the tips view exists.
            if (getActivity() != null) {
                if (tipsText != null) {
                    tipsText.setText("点击提示");
                }
            }
        }
    }
}
