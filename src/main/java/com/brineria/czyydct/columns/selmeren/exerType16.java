/*
 * Shows one cloze-test item from the activity's bookList at index listPosition2, builds an option
 * list for each blank from the entry's '^'-separated strings, and grades the chosen options.
 * onViewCreated reads exerData and restores earlier marks when ExerciseScore5 and ExerciseAnswer
 * are present. It also tags each blank's option container with a QuestionHolder.
 * OptionTouchListener records picks into those holders, and submitAnswers walks the containers to
 * score, mark and store results in exerData, posting them when dictationIndex is positive. Moving
 * between items goes through navigateToQuestion, which picks a page by the entry's QType;
 * listPosition2 on the activity is the shared cursor.
 */
package com.brineria.czyydct.columns.selmeren;

import app.text.StringUtils;
import app.media.AppUtils;
import app.media.ContentFragment;
import app.media.JsonRequestTask;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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
import androidx.navigation.NavController;

import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

// 16.同步测验（完形填空）
public class exerType16 extends ContentFragment {

    /**
     * Current bookList entry. submitAnswers writes ExerciseScore5, ExerciseAnswer and Submited
     * into this same map, so rebuilding the view for that entry later restores the graded marks.
     */
    public HashMap<String,Object>   exerData;
    /**
     * Tag of the latest add/remove request. onDataReceived drops token 77 replies whose tag
     * differs, so a reply to an earlier tap raises no toast.
     */
    public String                   pendingRequestTag;
    public Button                   preButton;
    public Button                   nextButton;
    public ImageView                resultIcon;
    /**
     * For each blank this holds a number TextView, a LinearLayout of options tagged with a
     * QuestionHolder, an optional note TextView and a separator. submitAnswers finds blanks by
     * picking out only the LinearLayout children.
     */
    public LinearLayout             questionsLayout;

    /**
     * Per-blank state, stored as the tag of that blank's option LinearLayout. Both the touch
     * listener and submitAnswers reach it through getTag.
     */
    public static class QuestionHolder {
        /**
         * Option views in display order, so list index n matches the letter 'A'+n and the Integer
         * tag on each view.
         */
        public ArrayList<TextView> options = new ArrayList<>();
        /**
         * Zero-based index of the correct option parsed from Answer; stays -1 when that entry is
         * missing or unparsable.
         */
        public int answer = -1;
        /**
         * Explanation view. It is null when the blank's note is 3 characters or shorter, and is
         * made visible on submit.
         */
        public TextView noteView = null;
        /**
         * Zero-based chosen option, or -1 when nothing is picked; -1 is written into
         * ExerciseAnswer as is.
         */
        public int selected = -1;
    }

//    Data Request Result Process
    @Override
    public void onDataReceived(int token, String tag, JSONArray result, String feedback,
                               byte[] bitmap) {
        String strop;

        // Only token 77 is handled, which is the mistake-book request built in onViewCreated.
        // Other tokens, such as the submit request (29), get no feedback here.
        if (token == 77) {
            if (! tag.equals(this.pendingRequestTag)) return;

            // The toast verb follows the same dictationIndex == -200 test that labelled the
            // button, so the message matches the action taken.
            strop = (this.activity.dictationIndex == -200) ? "移出" : "添加";
            if (feedback.equals("OK"))
                Toast.makeText(activity, strop + "错题本成功。", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(activity, "未能正确" + strop + "错题本，请稍后再试。",
                        Toast.LENGTH_SHORT).show();
        }
    }

//    Life Cycle
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Set on the base class before inflating, so its onViewCreated sees this page's cache name
        // and layout.
        this.cachePath = "ExerType16";
        this.layoutResId = R.layout.fragment_exertype16;

        return inflater.inflate(R.layout.fragment_exertype16, container, false);
    }

    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        TextView                    prompt;
        TextView                title;
        TextView                okPrompt;
        Button                   addButton;
        Button                   backButton;
        Space                   spButton;
        View                    sepView;
        LinearLayout.LayoutParams lparams;
        LinearLayout            questionLayout;
        TextView                questionView;
        Drawable                dnone;
        OptionTouchListener     optionListener;
        String                  pvalue;
        Drawable                dcommon;
        QuestionHolder          sholder;
        String                  svalue;
        String                  avalue;
        String[]                sanswer;
        String                  prompts;
        String                  hprompt;
        int                     exerId;
        Drawable                drawable4;
        PrevNextClickListener   prenextListener;
        String                  sexer;
        String                  nvalue;
        int                     n;
        String[]                anote;
        String[]                aoption;
        String[]                aanswer;
        String[]                aitems;
        boolean                 iexer;
        int                     items;
        String                  soption;
        int                     iselect;
        int                     sitem;
        int                     ilist;

        // Guards the bookList lookup. An index past the end or a null entry sends the user back to
        // the book or start page and skips super.onViewCreated, so nothing below runs.
        if ((this.activity.listPosition2 >= this.activity.bookList.size()) ||
                ((this.exerData = this.activity.bookList.get(this.activity.listPosition2))
                        == null)) {
            if (this.activity.dictationIndex == -200)
                this.activity.navController.navigate(R.id.id_exerbook);
            else
                this.activity.navController.navigate(R.id.id_exerstart);
            return;
        }

        // The rootView lookups below run only after this base call.
        super.onViewCreated(view, savedInstanceState);
        
        title = this.rootView.findViewById(R.id.tvTitle);
        this.preButton = this.rootView.findViewById(R.id.btPre);
        this.nextButton = this.rootView.findViewById(R.id.btNxt);
        backButton = this.rootView.findViewById(R.id.btGoback);
        this.resultIcon = this.rootView.findViewById(R.id.ivIfdo);
        this.questionsLayout = this.rootView.findViewById(R.id.llQuestions);
        // Top-left back: with pageFlag 0 it leaves to the book page or the unit list, otherwise it
        // goes to the finish page.
        this.rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exerType16.this.activity.playClickSound();
                    if (exerType16.this.activity.pageFlag == 0)
                        exerType16.this.activity.navController.navigate(
                                (exerType16.this.activity.dictationIndex == -200) ?
                                        R.id.id_exerbook : R.id.id_selmeren
                        );
                    else
                        exerType16.this.activity.navController.navigate(R.id.id_exerfinish);
                }});
        this.rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());

        ilist = this.activity.bookList.size();
        // Example: listPosition2 0 of 12 entries shows "1/12".
        title.setText(String.format(Locale.CHINESE, "同步测验（完形填空） %d/%d",
                this.activity.listPosition2 + 1, ilist));
        this.preButton.setText("上一题");
        if (this.activity.listPosition2 == 0)
            this.preButton.setVisibility(View.INVISIBLE);
        else
            this.preButton.setVisibility(View.VISIBLE);
        // PrevNextClickListener compares the button text to choose between advancing ("继续") and
        // finishing ("结束"), so these strings must stay in step with that listener.
        this.nextButton.setText((this.activity.listPosition2 == (ilist - 1)) ? "结束" : "继续");
        spButton = this.rootView.findViewById(R.id.spGoback);
        // The separate go-back button and its spacer only appear when pageFlag is nonzero.
        if (this.activity.pageFlag == 0) {
            backButton.setVisibility(View.GONE);
            spButton.setVisibility(View.GONE);
        } else {
            backButton.setVisibility(View.VISIBLE);
            spButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exerType16.this.activity.navController.navigate(R.id.id_exerfinish);
                }
            });
        }
        prompt = this.rootView.findViewById(R.id.tvExerciseInfo);
        prompt.setText("    请为空格处选择最恰当的选项完成文章。");
        prenextListener = new PrevNextClickListener();
        this.preButton.setOnClickListener(prenextListener);
        this.nextButton.setOnClickListener(prenextListener);

        okPrompt = this.rootView.findViewById(R.id.btOK);
        okPrompt.setText("确认");
        // A touch listener rather than a click listener, so OkButtonTouchListener draws the
        // pressed background itself.
        okPrompt.setOnTouchListener(new OkButtonTouchListener());

        // Unboxed once here and captured by the click handler below; an ID of 0 or less makes that
        // handler send nothing.
        exerId = (Integer)this.exerData.get("ID");
        addButton = this.rootView.findViewById(R.id.btAddexercise);
        // The same -200 test decides the label, the icon and the toast wording for the
        // mistake-book button.
        if (this.activity.dictationIndex == -200) {
            addButton.setText("移出错题本");
            drawable4 = getResources().getDrawable(R.drawable.ic_remove_word);
        } else {
            addButton.setText("加入错题本");
            drawable4 = getResources().getDrawable(R.drawable.ic_add_word);
        }
        // setCompoundDrawables needs explicit bounds, so both sides are set to the 24dp dimension.
        drawable4.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24),
                getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
        addButton.setCompoundDrawables(null, drawable4, null, null);
        addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JsonRequestTask             jsonTask;
                    HashMap<String, String>     params;
                    final int                   finalExerId = exerId;

                    if (finalExerId <= 0) return;

                    // This flag is set on the activity before the request starts.
                    exerType16.this.activity.showIntro = true;
                    params = new HashMap<>();
                    params.put("exerid", String.valueOf(finalExerId));
                    params.put("unitid", String.valueOf(exerType16.this.activity.dictationIndex));
                    // Token 77 routes the reply to onDataReceived above. unitid carries
                    // dictationIndex, so -200 reaches the server too.
                    jsonTask = new JsonRequestTask("https://app.example/v3/exerdata/"
                                                           + "addexercise",
                            77, params, exerType16.this.activity);
                    exerType16.this.pendingRequestTag = jsonTask.requestTag;
                    // Runs on the shared cached pool, so the reply arrives asynchronously after
                    // onClick returns.
                    jsonTask.executeOnExecutor(ContentFragment.cachedThreadPool);
                }});

        prompt = this.rootView.findViewById(R.id.tvPrompt);
        prompts = (String)this.exerData.get("Prompt");
        if (! TextUtils.isEmpty(prompts)) {
            // Each run of five underscores becomes a highlighted span before HTML parsing, so the
            // blanks stand out in the passage.
            hprompt = prompts.replace("_____",
                    "<span style=\"background-color: #BDFD60;\">_____</span>");
            prompt.setText(Html.fromHtml(hprompt));
            final TextView finalPrompt = prompt;
            // Limit the passage to 30% of the screen height and make it scrollable
            prompt.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Removed first so the height cap runs once, on the first layout pass,
                            // and setHeight does not trigger it again.
                            finalPrompt.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            int promptHeight = finalPrompt.getMeasuredHeight();
                            // Example: with screenHeight 2000 px the cap is 600 px. A passage
                            // measuring 900 px is cut to 600 and made scrollable; one of 500 px is
                            // left alone.
                            int maxHeight = (int)(MainApp.screenHeight * 0.3);
                            if (promptHeight > maxHeight) {
                                finalPrompt.setHeight(maxHeight);
                                // LinkMovementMethod extends ScrollingMovementMethod, so the
                                // fixed-height TextView scrolls its text by touch.
                                finalPrompt.setMovementMethod(LinkMovementMethod.getInstance());
                            }
                        }
                    }
            );
        }

        // Items holds one entry per blank separated by '^', and each entry's options are separated
        // by CRLF. Answer and Note are '^'-separated in the same order.
        svalue = (String)this.exerData.get("Items");
        avalue = (String)this.exerData.get("Answer");
        nvalue = (String)this.exerData.get("Note");
        // Without items or answers no blanks are built, leaving only the passage and buttons; an
        // empty Note is allowed.
        if (TextUtils.isEmpty(svalue) || TextUtils.isEmpty(avalue) || (nvalue == null)) return;

        iexer = false;
        sanswer = null;
        // A stored score means this entry was answered before. A score of 3 or more shows level 1,
        // below 3 shows level 0, and no score shows level 2; the stored picks then drive the marks
        // below.
        if (this.exerData.containsKey("ExerciseScore5") &&
                ((Integer)this.exerData.get("ExerciseScore5") >= 0)) {
            n = (int)this.exerData.get("ExerciseScore5");
            if (n >= 0) {
                if (n >= 3) {
                    this.resultIcon.setImageLevel(1);
                } else {
                    this.resultIcon.setImageLevel(0);
                }
                sexer = (String) this.exerData.get("ExerciseAnswer");
                if (sexer != null) {
                    // Example: "0^2^-1" gives picks A and C for the first two blanks and none for
                    // the third.
                    sanswer = sexer.split("\\^");
                    iexer = true;
                }
            } else {
                this.resultIcon.setImageLevel(2);
            }
        } else
            this.resultIcon.setImageLevel(2);

        // Reused as the vertical margin and padding of options and notes.
        items = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);

        optionListener = new OptionTouchListener();
        // The blank count comes from aoption; aanswer, anote and sanswer are each checked against
        // their own lengths before indexing.
        aoption = svalue.split("\\^");
        aanswer = avalue.split("\\^");
        anote = nvalue.split("\\^");
        for (sitem = 0; sitem < aoption.length; ++ sitem) {
            sholder = new QuestionHolder();

            questionView = new TextView(this.activity);
            questionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            lparams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            lparams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                    0,
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                    0);
            questionView.setLayoutParams(lparams);
            questionView.setTextColor(getResources().getColor(R.color.colorAndroidText));
            // Example: the third blank is labelled "(3).".
            questionView.setText("(" + (sitem + 1) + ").");
            this.questionsLayout.addView(questionView);

            questionLayout = new LinearLayout(this.activity);
            questionLayout.setOrientation(LinearLayout.VERTICAL);
            questionLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            // OptionTouchListener reads this tag back through an option's parent, and
            // submitAnswers reads it through this container.
            questionLayout.setTag(sholder);
            // Right padding keeps option rows 72dp clear of the right edge.
            questionLayout.setPadding(0, 0,
                    getResources().getDimensionPixelSize(R.dimen.App_size_dp72), 0);
            this.questionsLayout.addView(questionLayout);

            // An out-of-range index yields a null option. That skips building options for the
            // blank, while its empty container stays in place.
            if (sitem < aanswer.length) {
                soption = aoption[sitem];
            } else
                soption = null;

            if (! TextUtils.isEmpty(soption)) {
                // parseIntOrDefault turns unparsable numbers into -1.
                sholder.answer = AppUtils.parseIntOrDefault(aanswer[sitem], -1);
                if (iexer && (sitem < sanswer.length))
                    iselect = AppUtils.parseIntOrDefault(sanswer[sitem], -1);
                else
                    iselect = -1;
                // Loading the saved pick in advance lets an unchanged resubmission score the same
                // as before.
                sholder.selected = iselect;

                // Transparent spacer with fixed bounds. It is the right drawable of every option
                // and the left one wherever no mark shows, so all rows share the same height and
                // text start.
                dnone = ContextCompat.getDrawable(this.activity, R.drawable.shape_none);
                if (dnone != null)
                    dnone.setBounds(0, 0,
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp20),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp32));

                aitems = soption.split("\r\n");
                for (n = 0; n < aitems.length; ++ n) {
                    // Example: n 2 with text "went" gives "C. went".
                    pvalue = "" + ((char)('A' + n)) + ". " + aitems[n];
                    questionView = new TextView(this.activity);
                    lparams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    lparams.setMargins(0, items, 0, items);
                    questionView.setLayoutParams(lparams);
                    questionView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    questionView.setText(pvalue);
                    questionView.setTextColor(Color.BLACK);
                    questionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    questionView.setPadding(0, items, items, items);
                    // One shared listener serves all options and tells them apart by the Integer
                    // tag set next.
                    questionView.setOnTouchListener(optionListener);
                    questionView.setTag(n);
                    sholder.options.add(questionView);
                    questionLayout.addView(questionView);

                    // With saved answers, the picked option gets the light-blue background and a
                    // right or wrong mark. The correct option, if not picked, gets the key icon
                    // and the rest get the spacer; without saved answers every option starts
                    // plain.
                    if (iexer) {
                        if (iselect == n) {
                            questionView.setBackgroundResource(R.drawable.gradual_lblue);
                            if (iselect == sholder.answer)
                                dcommon = ContextCompat.getDrawable(this.activity, R.drawable.ic_right);
                            else
                                dcommon = ContextCompat.getDrawable(this.activity, R.drawable.ic_wrong);
                            // Bounds run from 4dp to 20dp horizontally, so the 16dp mark sits 4dp
                            // in from the edge.
                            if (dcommon != null)
                                dcommon.setBounds(
                                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                        0,
                                        getResources().getDimensionPixelSize(R.dimen.App_size_dp16) +
                                                getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                                        getResources().getDimensionPixelSize(R.dimen.App_size_dp16)
                                );
                            questionView.setCompoundDrawablePadding(
                                    getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                        } else {
                            questionView.setBackgroundResource(R.drawable.gradual_blue);
                            if (n == sholder.answer) {
                                dcommon = ContextCompat.getDrawable(this.activity, R.drawable.ic_key_answer);
                                if (dcommon != null)
                                    dcommon.setBounds(0, 0,
                                            getResources().getDimensionPixelSize(R.dimen.App_size_dp20),
                                            getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                            } else
                                dcommon = dnone;
                            questionView.setCompoundDrawablePadding(0);
                        }
                    }else {
                        questionView.setBackgroundResource(R.drawable.gradual_blue);
                        questionView.setCompoundDrawablePadding(0);
                        dcommon = dnone;
                    }
                    // The left slot shows the mark or the spacer; the right slot always shows the
                    // spacer.
                    questionView.setCompoundDrawables(dcommon, null, dnone, null);
                }

                // The Explanation
                if ((sitem < anote.length) &&
                        ((sitem < anote.length) && (anote[sitem].length() > 3))) {
                    questionView = new TextView(this.activity);
                    if (iexer)
                        questionView.setVisibility(View.VISIBLE);
                    else
                        questionView.setVisibility(View.GONE);

                    lparams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    lparams.setMargins(0, items, 0, items);
                    questionView.setLayoutParams(lparams);
                    questionView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    questionView.setText(Html.fromHtml(anote[sitem]));
                    questionView.setPadding(0, items, items, items);
                    sholder.noteView = questionView;
                    // Added to the outer layout, not the option container, so submitAnswers does
                    // not count it as a blank.
                    this.questionsLayout.addView(questionView);
                }
            }

            // Separators go between blanks only, none after the last. As plain Views they are
            // skipped by submitAnswers too.
            if (sitem != (aoption.length - 1)) {
                sepView = new View(this.activity);
                lparams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp1)
                );
                lparams.setMargins(
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp8),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp12)
                );
                sepView.setLayoutParams(lparams);
                sepView.setBackgroundColor(getResources().getColor(R.color.colorLightText));
                questionsLayout.addView(sepView);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

//    Exer Type 16 Processing
    public static void navigateToQuestion(exerType16 fragment, int p) {
        NavController   nav;

        // Reads QType of entry p and navigates to the matching exercise page, with 11 and 13
        // sharing one page. Any other value, such as 10 or 12, leaves the current page showing,
        // and p must be a valid bookList index.
        switch ((int)fragment.activity.bookList.get(p).get("QType")) {
            case 1:
                nav = fragment.activity.navController;
                nav.navigate(R.id.id_exertype1);
                break;
            case 2:
                nav = fragment.activity.navController;
                nav.navigate(R.id.id_exertype2);
                break;
            case 3:
                nav = fragment.activity.navController;
                nav.navigate(R.id.id_exertype3);
                break;
            case 4:
                nav = fragment.activity.navController;
                nav.navigate(R.id.id_exertype4);
                break;
            case 5:
                nav = fragment.activity.navController;
                nav.navigate(R.id.id_exertype5);
                break;
            case 6:
                nav = fragment.activity.navController;
                nav.navigate(R.id.id_exertype6);
                break;
            case 7:
                nav = fragment.activity.navController;
                nav.navigate(R.id.id_exertype7);
                break;
            case 8:
                nav = fragment.activity.navController;
                nav.navigate(R.id.id_exertype8);
                break;
            case 9:
                nav = fragment.activity.navController;
                nav.navigate(R.id.id_exertype9);
                break;
            case 11:
            case 13:
                nav = fragment.activity.navController;
                nav.navigate(R.id.id_exertype11);
                break;
            case 14:
                nav = fragment.activity.navController;
                nav.navigate(R.id.id_exertype14);
                break;
            case 15:
                nav = fragment.activity.navController;
                nav.navigate(R.id.id_exertype15);
                break;
            case 16:
                nav = fragment.activity.navController;
                nav.navigate(R.id.id_exertype16);
                break;
        }
    }

    /**
     * Grades every blank on screen, redraws the marks and reveals the notes. It then stores the
     * score and answer string in exerData and, when dictationIndex is positive, flags the record
     * and posts the result. flag only controls the sound: Confirm passes true, Next passes false.
     */
    public static void submitAnswers(exerType16 e, boolean flag) {
        View            childView;
        QuestionHolder  sholder;
        StringBuilder   sbuffer;
        Drawable        dcommon;
        Drawable        dnone;
        String          svalue;
        TextView        questionView;
        int             items;
        int             ireview;
        int             iquestion;
        int             iright;

        iquestion = 0;
        iright = 0;
        sbuffer = new StringBuilder();
        for (items = 0; items < e.questionsLayout.getChildCount(); ++ items) {
            childView = e.questionsLayout.getChildAt(items);
            // Only option containers are LinearLayouts; number labels, notes and separators are
            // skipped, so iquestion counts blanks.
            if (! (childView instanceof LinearLayout)) continue;

            ++ iquestion;
            sholder = (QuestionHolder)(childView.getTag());
            dnone = ContextCompat.getDrawable(e.activity, R.drawable.shape_none);
            if (dnone != null)
                dnone.setBounds(0, 0,
                        e.getResources().getDimensionPixelSize(R.dimen.App_size_dp20),
                        e.getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
            for (ireview = 0; ireview < sholder.options.size(); ++ ireview) {
                questionView = sholder.options.get(ireview);
                // Uses the same marking rules as the restore path in onViewCreated, so a submitted
                // page and a reopened one look alike.
                if (sholder.selected == ireview) {
                    if (sholder.selected == sholder.answer)
                        dcommon =
                                ContextCompat.getDrawable(e.activity, R.drawable.ic_right);
                    else
                        dcommon =
                                ContextCompat.getDrawable(e.activity, R.drawable.ic_wrong);
                    if (dcommon != null)
                        dcommon.setBounds(
                            e.getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                            0,
                            e.getResources().getDimensionPixelSize(R.dimen.App_size_dp16) +
                                    e.getResources().getDimensionPixelSize(R.dimen.App_size_dp4),
                            e.getResources().getDimensionPixelSize(R.dimen.App_size_dp16)
                        );
                    questionView.setCompoundDrawablePadding(
                            e.getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                } else {
                    if (sholder.answer == ireview) {
                        dcommon =
                                ContextCompat.getDrawable(e.activity, R.drawable.ic_key_answer);
                        if (dcommon != null)
                            dcommon.setBounds(0, 0,
                                    e.getResources().getDimensionPixelSize(R.dimen.App_size_dp20),
                                    e.getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                    } else
                        dcommon = dnone;
                    questionView.setCompoundDrawablePadding(0);
                }
                questionView.setCompoundDrawables(dcommon, null, dnone, null);
            }
            // A blank counts as right only when its pick equals its parsed answer index.
            if (sholder.selected == sholder.answer) ++ iright;
            if (sholder.noteView != null)
                sholder.noteView.setVisibility(View.VISIBLE);
            // Unanswered blanks append -1, which keeps positions aligned with Items when the
            // string is read back.
            sbuffer.append(sholder.selected).append("^");
        }

        // Example: 3 right out of 4 gives round(3.75) = 4 for score5 and round(750.0) = 750 for
        // the score100 parameter. 1 right out of 4 gives round(1.25) = 1.
        if (iquestion > 0)
            items = (int)Math.round((double)iright * 5.0d / iquestion);
        else
            items = 0;
        if (iquestion > 0)
            ireview = (int)Math.round((double)iright * 1000.0d / iquestion);
        else
            ireview = 0;

        // A score of 3 or more shows level 1 and plays the right sound when flag is set. A lower
        // score shows level 0 and plays the wrong sound.
        if (items >= 0) {
            if (items >= 3) {
                e.resultIcon.setImageLevel(1);
                if (flag) e.activity.playRightSound();
            } else {
                e.resultIcon.setImageLevel(0);
                if (flag) e.activity.playWrongSound();
            }
        } else
            e.resultIcon.setImageLevel(2);

        // Drops the trailing '^'. For example, picks 0, 2 and -1 become "0^2^-1", the form
        // onViewCreated splits when the item is reopened.
        svalue = (sbuffer.length() > 0) ? sbuffer.substring(0, sbuffer.length() - 1) : "";
        e.exerData.put("ExerciseScore5", items);
        e.exerData.put("ExerciseAnswer", svalue);

        // Marks the activity's record at listPosition as changed, but only when recordsG exists
        // and dictationIndex is positive.
        if (e.activity.recordsG != null) {
            if ((e.activity.listPosition >= 0) &&
                    (e.activity.dictationIndex > 0))
                e.activity.recordsG.get(e.activity.listPosition).put("DataUpdate", 1);
        }
        // The submit request uses token 29 and is not waited on, since onDataReceived ignores that
        // token.
        if (e.activity.dictationIndex > 0) {
            iquestion = (int)e.exerData.get("ID");
            HashMap<String, String> params = new HashMap<>();
            params.put("unitid", String.valueOf(e.activity.dictationIndex));
            params.put("exerindex", String.valueOf(e.activity.listPosition2));
            params.put("exerid", String.valueOf(iquestion));
            params.put("score5", String.valueOf(items));
            params.put("score100", String.valueOf(ireview));
            params.put("answer", svalue);
            new JsonRequestTask("https://app.example/v3/exerdata/submitexer",
                    29, params, e.activity).executeOnExecutor(cachedThreadPool);
        }
        // Written on every call, including the silent ones from the Next button.
        e.exerData.put("Submited", 1);
    }

//    Touch & Click Processing
    public class PrevNextClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            NavController   nav;
            // Previous stops at index 0 but still navigates, reloading the first item. Next always
            // grades first without sound, so answers are saved before leaving. It then advances or
            // finishes depending on the button text set in onViewCreated.
            if (v == exerType16.this.preButton) {
                exerType16.this.activity.playClickSound();
                if (exerType16.this.activity.listPosition2 > 0)
                    -- exerType16.this.activity.listPosition2;
                exerType16.navigateToQuestion(exerType16.this, exerType16.this.activity.listPosition2);
            }else if (v == exerType16.this.nextButton) {
                exerType16.submitAnswers(exerType16.this, false);
                if (exerType16.this.nextButton.getText().equals("继续")) {
                    ++ exerType16.this.activity.listPosition2;
                    exerType16.navigateToQuestion(exerType16.this,
                            exerType16.this.activity.listPosition2);
                } else if (exerType16.this.nextButton.getText().equals("结束")) {
                    nav = exerType16.this.activity.navController;
                    nav.navigate(R.id.id_exerfinish);
                }
            }
        }
    }

    /**
     * Handles touches on option rows and draws the pressed background itself. It consumes every
     * event, so no click fires. Its fields are scratch state overwritten on each event.
     */
    public class OptionTouchListener implements View.OnTouchListener {
        QuestionHolder  sholder;

        int             ireview;
        LinearLayout    questionLayout;
        Drawable        drawable;
        TextView        questionView;
   
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            questionView = (TextView)v;
            questionLayout = (LinearLayout)questionView.getParent();
            // A view detached from its container, or one whose container has no holder, is ignored
            // while still consuming the event.
            if (questionLayout == null) return true;

            sholder = (QuestionHolder)(questionLayout.getTag());
            if (sholder == null) return true;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                questionView.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                // On cancel, the row returns to light blue if it is the current pick and to plain
                // blue otherwise.
                questionView.setBackgroundResource(
                        ((int)questionView.getTag() == sholder.selected) ?
                                R.drawable.gradual_lblue : R.drawable.gradual_blue);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Picking again only changes selected; grading waits for Confirm or Next.
                sholder.selected = (int)questionView.getTag();
                drawable =
                        ContextCompat.getDrawable(
                                exerType16.this.activity, R.drawable.shape_none);
                if (drawable != null)
                    drawable.setBounds(0, 0,
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp20),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
                for (ireview = 0; ireview < sholder.options.size(); ++ ireview) {
                    questionView = sholder.options.get(ireview);
                    if (ireview != sholder.selected) {
                        questionView.setBackgroundResource(R.drawable.gradual_blue);
                        questionView.setCompoundDrawablePadding(0);
                    } else {
                        questionView.setBackgroundResource(R.drawable.gradual_lblue);
                        questionView.setCompoundDrawablePadding(0);
                    }
                    // Both sides get the spacer, which clears any earlier right, wrong or key
                    // marks until the next submit.
                    questionView.setCompoundDrawables(drawable, null, drawable, null);
                }
            }
            return true;
        }
    }

    /**
     * Confirm button: it draws its own pressed background and, on release, submits with sound when
     * its text is "确认". Any other text does nothing.
     */
    public class OkButtonTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            String  strings;
    
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                v.setBackgroundResource(R.drawable.gradual_yellow_d);
            else if (event.getAction() == MotionEvent.ACTION_CANCEL)
                v.setBackgroundResource(R.drawable.gradual_yellow);
            else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setBackgroundResource(R.drawable.gradual_yellow);
                
                strings = ((Button)v).getText().toString();
                switch (strings) {
                    case "确认":
                        exerType16.this.activity.playClickSound();
                        exerType16.submitAnswers(exerType16.this, true);
                        break;
                }
            }
            return true;
        }
    }

    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            PopupMenu           popupMenu;

            // With a null list no menu is shown and no sound plays.
            if (exerType16.this.activity.bookList == null) return;

            exerType16.this.activity.playClickSound();

            popupMenu = new PopupMenu(exerType16.this.activity, v);
            Menu menu = popupMenu.getMenu();
            int size = exerType16.this.activity.bookList.size();
            // Lists every bookList title in order, each with item id i+1 and order i.
            for (int i = 0; i < size; ++i) {
                String title = (String) exerType16.this.activity.bookList.get(i).get("Title");
                menu.add(0, i + 1, i, title);
            }

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The returned index is written to listPosition2 before navigating, so the
                    // target page reads the chosen entry.
                    int n = StringUtils.menuIndexOf(exerType16.this.activity, item, 1);
                    exerType16.this.activity.listPosition2 = n;
                    exerType16.navigateToQuestion(exerType16.this, n);
                    return true;
                }});

            popupMenu.show();
        }
    }
}
