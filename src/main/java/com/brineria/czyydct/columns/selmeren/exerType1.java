/*
 * Shows one multiple-choice question, taken from the activity's shared bookList at position
 * listPosition2. It builds one tappable row per option and grades each pick at once, with a right
 * or wrong icon on the chosen row and a key icon on the correct one. attemptCount and wrongCount
 * grow with each pick and each hint use. The next button turns them into a score, stores it in the
 * question map and, when dictationIndex is positive, posts it to the server before moving on. Each
 * move reads or writes activity.listPosition2 and goes through navigateToQuestion, which chooses
 * the destination from the target question's QType. A separate button sends the exercise id with
 * request code 77, and onDataReceived shows that request's outcome in a toast.
 */
package com.brineria.czyydct.columns.selmeren;

import app.text.StringUtils;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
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
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.navigation.NavController;

import app.media.AppUtils;
import app.media.ContentFragment;
import app.media.JsonRequestTask;

import com.brineria.czyydct.MainActivity;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

/**
 * The questionData map read here is written back with ExerciseScore5, ExerciseAnswer and Submited,
 * so a later visit to the same position restores the earlier pick in onViewCreated.
 */
public class exerType1 extends ContentFragment {
    public LinearLayout itemsLayout;
    public ImageView resultIcon;
    public Button prevButton;
    public Button nextButton;
    public TextView tipsView;

    /**
     * Counts every option release and every hint reveal; it is the divisor in the next button's
     * score.
     */
    public int attemptCount;
    /**
     * Counts wrong picks and hint reveals, so each hint costs the same share of the 40-point part
     * as a wrong pick.
     */
    public int wrongCount;
    /**
     * Zero-based option index matching the tag on each option row; -1 means nothing picked on this
     * visit.
     */
    public int selectedIndex;
    public HashMap<String, Object> questionData;
    public TipCountDownTimer tipTimer;
    /**
     * Tag of the latest request from the exercise-list button, used to drop responses that belong
     * to other requests.
     */
    public String requestTag;

    /**
     * Opens a popup listing every question title, so the user can jump straight to any position.
     */
    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Without bookList there is nothing to list, so the click does nothing, not even the
            // sound.
            if (activity.bookList == null) return;

            activity.playClickSound();

            PopupMenu popup = new PopupMenu(activity, v);
            Menu menu = popup.getMenu();
            int count = activity.bookList.size();

            for (int i = 0; i < count; i++) {
                String textTitle = (String) activity.bookList.get(i).get("Title");
                // Item ids start at 1 with order i; the listener then maps the id back to a
                // zero-based position through menuIndexOf with base 1.
                menu.add(0, i + 1, i, textTitle);
            }

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int i = StringUtils.menuIndexOf(activity, item, 1);

                    // The position is stored before navigating because the new fragment reads
                    // listPosition2 in onViewCreated.
                    activity.listPosition2 = i;
                    navigateToQuestion(exerType1.this, i);
                    return true;
                }
            });
            popup.show();
        }
    }

    /**
     * One listener serves both the previous and next buttons and tells them apart by identity.
     */
    public class NavClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            double value;
            int score, index;

            if (v == prevButton) {
                activity.playClickSound();
                index = activity.listPosition2;
                // Clamps at the first question. The previous button is hidden there anyway, so
                // this only guards a stray click.
                if (index > 0) {
                    activity.listPosition2 = index - 1;
                }

                navigateToQuestion(exerType1.this, activity.listPosition2);
            } else if (v == nextButton) {
                // selectedIndex is -1 when no option was picked, and then -1 is stored as the
                // score.
                if (selectedIndex >= 0) {
                    // 60 points for the right option plus up to 40 for the share of tries that were not wrong
                    String textAnswer = (String) questionData.get("Answer");
                    if (!TextUtils.isEmpty(textAnswer) && textAnswer.equals(String.valueOf(selectedIndex))) {
                        value = 60;
                    } else {
                        value = 0;
                    }
                    // Example: right on the first pick gives attemptCount 1 and wrongCount 0, so
                    // 60 + 40 = 100. A wrong pick and then the right one gives 60 + 40·(2−1)/2 =
                    // 80. Using the hint and then picking right also gives 80.
                    value += 40.0 * (attemptCount - wrongCount) / attemptCount;
                    score = AppUtils.scoreToLevel(value);
                } else {
                    score = -1;
                }

                activity.playClickSound();
                // Only a question with no stored score, or a negative one, is scored. A question
                // answered on an earlier visit keeps its first result, while one skipped with -1
                // can still be scored later.
                if (!questionData.containsKey("ExerciseScore5") || (Integer) questionData.get("ExerciseScore5") < 0) {
                    questionData.put("ExerciseScore5", score);
                    questionData.put("ExerciseAnswer", String.valueOf(selectedIndex));
                    // Flags the current record in recordsG for update, but only for positive
                    // dictationIndex with a valid listPosition, the same mode in which the score
                    // is posted.
                    if (activity.recordsG != null && activity.listPosition >= 0 && activity.dictationIndex > 0) {
                        activity.recordsG.get(activity.listPosition).put("DataUpdate", 1);
                    }

                    if (activity.dictationIndex > 0) {
                        // The question's ID is reused through the index variable as the exercise
                        // id sent to the server.
                        index = (Integer) questionData.get("ID");

                        HashMap<String, String> params = new HashMap<>();
                        params.put("unitid", String.valueOf(activity.dictationIndex));
                        params.put("exerindex", String.valueOf(activity.listPosition2));
                        params.put("exerid", String.valueOf(index));
                        params.put("score5", String.valueOf(score));
                        // This question type sends its result only as score5, which is the level
                        // from scoreToLevel; score100 is fixed at zero.
                        params.put("score100", "0");
                        params.put("answer", String.valueOf(selectedIndex));

                        JsonRequestTask submitTask = new JsonRequestTask(
                                "https://api.quizhost.example/v3/exerdata/submitexer",
                                29,
                                params,
                                activity);

                        // Runs on the fragment's cachedThreadPool. The reply is delivered with
                        // code 29, which onDataReceived here does not handle.
                        submitTask.executeOnExecutor(cachedThreadPool);
                    }

                    questionData.put("Submited", 1);
                }

                // The label was set in onViewCreated: the last question gets the finish label and
                // all others get the continue label. Comparing it picks between advancing and
                // opening the finish screen.
                if (nextButton.getText().equals("继续")) {
                    activity.listPosition2++;
                    navigateToQuestion(exerType1.this, activity.listPosition2);
                } else if (nextButton.getText().equals("结束")) {
                    activity.navController.navigate(R.id.id_exerfinish);
                }
            }
        }
    }

    /**
     * Restores the tips view to its idle label once the 3000 ms set in onViewCreated have passed.
     * That label is the one TipClickListener waits for, so a hint can be revealed again only after
     * the timer runs out.
     */
    public class TipCountDownTimer extends CountDownTimer {
        public TipCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) { }

        @Override
        public void onFinish() {
            // Checks that the fragment is still attached and the view exists, since the timer can
            // finish after the user has left.
            if (getActivity() != null && tipsView != null) {
                tipsView.setText("点击提示");
            }
        }
    }

    /**
     * Reveals the hint text after '^' in the question and charges it as one attempt and one wrong.
     */
    public class TipClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String textQuestion;
            int indexTip;

            // A tap while the hint is showing does nothing, so each reveal counts once until the
            // timer restores the idle label.
            if (tipsView.getText().equals("点击提示")) {
                attemptCount += 1;
                wrongCount += 1;

                textQuestion = (String) questionData.get("Question");
                if (!TextUtils.isEmpty(textQuestion)) {
                    // Without '^', indexOf gives -1 and the whole question would show. The
                    // listener is only attached when a non-blank hint follows '^'.
                    indexTip = textQuestion.indexOf("^") + 1;
                    textQuestion = textQuestion.substring(indexTip);
                }
                tipsView.setText(textQuestion);
                // Cancel before start restarts the 3-second window from this tap.
                tipTimer.cancel();
                tipTimer.start();
            }
        }
    }

    /**
     * Handles the pressed look and the grading of option rows itself. It returns true for every
     * event, so the rows need no click listener.
     */
    public class AnswerTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int result;
            Drawable drawable1;
            TextView item1, item2;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                // On cancel the row goes back to the selected background if it is the current
                // pick, otherwise to the plain one.
                v.setBackgroundResource((Integer) v.getTag() == selectedIndex ? R.drawable.gradual_lblue : R.drawable.gradual_blue);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Each release counts as an attempt, even when the same option is picked again.
                attemptCount += 1;
                item1 = (TextView) v;
                selectedIndex = (Integer) v.getTag();
                String textAnswer = (String) questionData.get("Answer");

                result = itemsLayout.getChildCount();
                // Resets every other row and marks the correct one with the key icon, so a wrong
                // pick also reveals the answer.
                for (int i = 0; i < result; i++) {
                    if (i != selectedIndex) {
                        item2 = (TextView) itemsLayout.getChildAt(i);
                        item2.setBackgroundResource(R.drawable.gradual_blue);
                        if (!TextUtils.isEmpty(textAnswer) && textAnswer.equals(String.valueOf(i))) {
                            drawable1 = ContextCompat.getDrawable(activity, R.drawable.ic_key_answer);
                        } else {
                            drawable1 = ContextCompat.getDrawable(activity, R.drawable.shape_none);
                        }

                        // The empty drawable gets the same 24dp bounds as the key icon, so the
                        // option text stays aligned whether or not an icon is shown.
                        if (drawable1 != null) {
                            drawable1.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                        }
                        item2.setCompoundDrawables(drawable1, null, null, null);
                        item2.setCompoundDrawablePadding(0);
                    }
                }

                if (!TextUtils.isEmpty(textAnswer) && textAnswer.equals(String.valueOf(selectedIndex))) {
                    resultIcon.setImageLevel(1);
                    activity.playRightSound();
                    drawable1 = ContextCompat.getDrawable(activity, R.drawable.ic_right);
                } else {
                    resultIcon.setImageLevel(0);
                    activity.playWrongSound();
                    drawable1 = ContextCompat.getDrawable(activity, R.drawable.ic_wrong);
                    // Only wrong picks raise wrongCount. Picking the right option again adds an
                    // attempt without a penalty.
                    wrongCount += 1;
                }
                if (drawable1 != null) {
                    // The result icon is 16dp square and shifted 4dp right, with 8dp padding set
                    // below, unlike the 24dp key icon on other rows.
                    drawable1.setBounds(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp16) + getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                }
                item1.setCompoundDrawables(drawable1, null, null, null);
                item1.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                item1.setBackgroundResource(R.drawable.gradual_lblue);
            }
            return true;
        }
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // cachePath and layoutResId are fields of ContentFragment, set here before inflating.
        cachePath = "ExerType1";
        layoutResId = R.layout.fragment_exertype1;
        return inflater.inflate(layoutResId, container, false);
    }

    @Override
    public void onDataReceived(int action, String tag, JSONArray jsonArray, String result, byte[] data) {
        String textPrearm;
        switch (action) {
            case 77:
                // Only the reply to the request this fragment last sent is shown; others with the
                // same code are ignored.
                if (!tag.equals(requestTag)) return;
                // The -200 branch matches the removal wording that onViewCreated puts on the same
                // button.
                if (activity.dictationIndex == -200) {
                    textPrearm = "移出";
                } else {
                    textPrearm = "添加";
                }
                // Any result other than "OK" gives the failure message.
                if (result.equals("OK")) {
                    result = StringUtils.startBuilder(textPrearm)
                            .append("错题本成功。")
                            .toString();
                } else {
                    result = StringUtils.builderOfTwo("未能正确", textPrearm)
                            .append("错题本，请稍后再试。")
                            .toString();
                }
                Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops a running hint timer so it does not fire into a destroyed view.
        if (tipTimer != null) tipTimer.cancel();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        String textQuestion;
        TextView textTitle;
        int i, index;
        boolean trigger;
        String[] array1;
        Button btn;
        Drawable drawable;

        // An out-of-range position or a null entry leaves at once, going back to a start screen
        // chosen by dictationIndex, and skips the rest of setup, including the super call.
        if (activity.listPosition2 >= activity.bookList.size()
                || (questionData = activity.bookList.get(activity.listPosition2)) == null) {
            if (activity.dictationIndex == -200) {
                activity.navController.navigate(R.id.id_exerbook);
            } else {
                activity.navController.navigate(R.id.id_exerstart);
            }
            return;
        }

        // The view lookups below go through rootView, which is only read after this call.
        super.onViewCreated(view, savedInstanceState);

        textTitle = rootView.findViewById(R.id.tvTitle);

        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        btn = rootView.findViewById(R.id.btGoback);
        resultIcon = rootView.findViewById(R.id.ivIfdo);
        // The counters restart on every visit, so a score earned here reflects only this visit's
        // picks and hints.
        attemptCount = 0;
        wrongCount = 0;
        selectedIndex = -1;

        rootView.findViewById(R.id.ivBack)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.playClickSound();
                        MainActivity mainApp = activity;
                        // With pageFlag 0 back leaves to a list chosen by dictationIndex;
                        // otherwise it goes to the finish screen, like the extra go-back button
                        // below.
                        if (mainApp.pageFlag == 0) {
                            int i = mainApp.dictationIndex;
                            NavController navController = mainApp.navController;
                            if (i == -200) {
                                navController.navigate(R.id.id_exerbook);
                            } else {
                                navController.navigate(R.id.id_selmeren);
                            }
                        } else {
                            mainApp.navController.navigate(R.id.id_exerfinish);
                        }
                    }
                });

        rootView.findViewById(R.id.ivMenu)
                .setOnClickListener(new MenuClickListener());

        i = activity.bookList.size();
        // Shows a one-based position: index 0 of 10 appears as 1/10.
        textTitle.setText(String.format(Locale.CHINESE, "同步测验（选择题） %d/%d", activity.listPosition2 + 1, i));

        prevButton.setText("上一题");
        if (activity.listPosition2 == 0) {
            prevButton.setVisibility(View.INVISIBLE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
        }
        // The finish label on the last question is what NavClickListener checks to open the finish
        // screen instead of advancing.
        if (activity.listPosition2 == i - 1) {
            nextButton.setText("结束");
        } else {
            nextButton.setText("继续");
        }

        Space space2 = rootView.findViewById(R.id.spGoback);
        // The extra go-back button and its spacer are hidden entirely when pageFlag is 0, so they
        // take no room.
        if (activity.pageFlag == 0) {
            btn.setVisibility(View.GONE);
            space2.setVisibility(View.GONE);
        } else {
            btn.setVisibility(View.VISIBLE);
            space2.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.navController.navigate(R.id.id_exerfinish);
                }
            });
        }

        String imageName = (String) questionData.get("Media");
        ImageView imageView = rootView.findViewById(R.id.ivExercise);
        TextView textInfo = rootView.findViewById(R.id.tvExerciseInfo);
        // Media names of two characters or fewer count as no image.
        if (imageName != null && imageName.length() > 2) {
            textInfo.setText("    请根据题干和图片，选出正确的选项。");

            // Image width is the screen width less 152dp, rounded, and its height is 75% of that.
            // Example: 1080 px at density 3 gives 1080 − 456 = 624 wide and 468 high.
            i = MainApp.screenWidth - (int) (152 * MainApp.density + 0.5f);
            index = (int) (i * 0.75);
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            p.height = index;
            imageView.setLayoutParams(p);
            // The image is looked up under the selected book's img folder. When it is missing, a
            // failure bitmap of the same size is shown.
            File file = new File(MainApp.filesDir + "/book" + MainApp.lessonState.selectedId + "/img/" + imageName);
            if (file.exists()) {
                imageView.setImageURI(Uri.fromFile(file));
            } else {
                Bitmap bitmap = AppUtils.createDrawableBitmap(activity, R.drawable.img_load_failure, i, index, false);
                imageView.setImageBitmap(bitmap);
            }
        } else {
            textInfo.setText("请根据题干，选出正确的选项。");
            imageView.setVisibility(View.GONE);
        }

        TextView textViewQ = rootView.findViewById(R.id.tvQuestion);
        trigger = false;
        String s = (String) questionData.get("Question");
        if (!TextUtils.isEmpty(s)) {
            // Only the part before '^' is the visible stem. Each blank written as three
            // underscores is shown highlighted through Html.fromHtml.
            textQuestion = s.indexOf("^") < 0 ? s : s.substring(0, s.indexOf("^"));
            textQuestion = textQuestion.replace("___", "<span style=\"background-color: #BDFD60;\">_____</span>");
            textViewQ.setText(Html.fromHtml(textQuestion));
            // the text after '^' is the hint
            trigger = s.indexOf("^") >= 0 && !TextUtils.isEmpty(s.substring(s.indexOf("^") + 1).trim());
        } else {
            textViewQ.setText("");
        }

        tipsView = rootView.findViewById(R.id.tvTips);
        if (trigger) {
            tipsView.setVisibility(View.VISIBLE);
            tipsView.setOnClickListener(new TipClickListener());
            // The timer is created only when a hint exists. Otherwise tipTimer stays null and the
            // tips view gets no listener.
            tipTimer = new TipCountDownTimer(3000, 3000);
        } else {
            tipsView.setVisibility(View.INVISIBLE);
        }

        AnswerTouchListener onAnswerTouch = new AnswerTouchListener();
        itemsLayout = rootView.findViewById(R.id.llItems);
        String s1 = (String) questionData.get("Items");
        if (s1 != null && s1.trim().length() > 0) {
            // Options are split on CRLF. Row i gets the letter from 65 + i, so the first is "A. ",
            // and tag i, which is compared with the Answer string.
            array1 = s1.split("\r\n");
            for (i = 0; i < array1.length; i++) {
                s1 = array1[i];
                s1 = (char) (65 + i) + ". " + s1;
                TextView checkbox = new TextView(activity);
                checkbox.setGravity(Gravity.START);

                int p = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                checkbox.setPadding(p, 0, p, 0);
                LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                p2.gravity = Gravity.START;
                p2.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                checkbox.setLayoutParams(p2);
                checkbox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

                // This second padding call replaces the horizontal padding set a few lines above,
                // leaving 4dp only at the top and bottom.
                p = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                checkbox.setPadding(0, p, 0, p);
                checkbox.setText(s1);
                checkbox.setTextColor(getResources().getColor(R.color.colorAndroidText));
                checkbox.setBackgroundResource(R.drawable.gradual_blue);

                // Each row starts with an empty 24dp drawable so its text lines up with rows that
                // later show the key icon.
                drawable = ContextCompat.getDrawable(activity, R.drawable.shape_none);
                if (drawable != null) {
                    drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                }
                checkbox.setCompoundDrawablePadding(0);
                checkbox.setCompoundDrawables(drawable, null, null, null);
                checkbox.setOnTouchListener(onAnswerTouch);
                checkbox.setTag(i);

                itemsLayout.addView(checkbox);
            }
        }

        // A stored score of zero or more means the question was answered before. The pick and the
        // icons are redrawn from questionData rather than from the counters.
        if (questionData.containsKey("ExerciseScore5")
                && (Integer) questionData.get("ExerciseScore5") >= 0) {
            i = (Integer) questionData.get("ExerciseScore5");
            if (i >= 0) {
                // Stored levels of 3 or more show the right icon; lower levels show the wrong one.
                if (i >= 3) {
                    resultIcon.setImageLevel(1);
                } else {
                    resultIcon.setImageLevel(0);
                }
            } else {
                resultIcon.setImageLevel(2);
            }
            // Restoring selectedIndex lets the next button reuse the earlier pick, and
            // ExerciseAnswer holds it as a decimal string.
            selectedIndex = Integer.parseInt((String) questionData.get("ExerciseAnswer"));
            for (i = 0; i < itemsLayout.getChildCount(); i++) {
                s1 = (String) questionData.get("Answer");
                if (s1 != null) {
                    s1 = s1.trim();
                } else {
                    // A null Answer becomes "-1", which matches no row tag, so no row is marked as
                    // correct.
                    s1 = "-1";
                }
                if (i == selectedIndex) {
                    TextView tx = (TextView) itemsLayout.getChildAt(i);
                    if (s1.equals(String.valueOf(selectedIndex))) {
                        drawable = ContextCompat.getDrawable(activity, R.drawable.ic_right);
                    } else {
                        drawable = ContextCompat.getDrawable(activity, R.drawable.ic_wrong);
                    }
                    if (drawable != null) {
                        drawable.setBounds(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp16) + getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                    }
                    tx.setCompoundDrawables(drawable, null, null, null);
                    tx.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                    tx.setBackgroundResource(R.drawable.gradual_lblue);
                } else if (s1.equals(String.valueOf(i))) {
                    TextView tx = (TextView) itemsLayout.getChildAt(i);
                    drawable = ContextCompat.getDrawable(activity, R.drawable.ic_key_answer);
                    if (drawable != null) {
                        drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                    }
                    tx.setCompoundDrawablePadding(0);
                    tx.setCompoundDrawables(drawable, null, null, null);
                }
            }
        } else {
            // Image level 2 is the state for a question not yet answered.
            resultIcon.setImageLevel(2);
        }

        int exerciseId = (Integer) questionData.get("ID");

        Button button1 = rootView.findViewById(R.id.btAddexercise);
        // The same button reads as removal when dictationIndex is -200, and onDataReceived words
        // its toast the same way.
        if (activity.dictationIndex == -200) {
            button1.setText("移出错题本");
            drawable = getResources().getDrawable(R.drawable.ic_remove_word);
        } else {
            button1.setText("加入错题本");
            drawable = getResources().getDrawable(R.drawable.ic_add_word);
        }
        drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
        button1.setCompoundDrawables(null, drawable, null, null);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ids of zero or less send no request.
                if (exerciseId > 0) {
                    activity.showIntro = true;
                    HashMap<String, String> params = new HashMap<>();
                    params.put("exerid", String.valueOf(exerciseId));
                    params.put("unitid", String.valueOf(activity.dictationIndex));

                    JsonRequestTask exerTask = new JsonRequestTask(
                            "https://api.quizhost.example/v3/exerdata/addexercise",
                            77,
                            params,
                            activity);
                    // The tag is saved before execution so the reply can be matched in
                    // onDataReceived.
                    requestTag = exerTask.requestTag;
                    exerTask.executeOnExecutor(cachedThreadPool);
                }
            }
        });

        NavClickListener onNavClick = new NavClickListener();
        prevButton.setOnClickListener(onNavClick);
        nextButton.setOnClickListener(onNavClick);
    }

    /**
     * Navigates to the screen for the question at index by its QType. QTypes 11 and 13 share one
     * screen, and values with no case, such as 10 or 12, leave the user where they are.
     */
    public static void navigateToQuestion(exerType1 fragment, int index) {
        int qType = (Integer) fragment.activity.bookList.get(index).get("QType");
        switch (qType) {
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
