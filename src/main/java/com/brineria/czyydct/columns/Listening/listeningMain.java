/*
 * Shows one listening exercise taken from the activity's `homeList` at `listPosition2`. It plays a
 * timed segment of an audio file, with a seek bar and an animated speaker icon, and builds the
 * questions from the JSON rows in `stateMap`: fill-in blanks typed on a generated letter keyboard,
 * image choices and text choices. `onViewCreated` must set `stateMap`, the media player, the
 * folders, the views, `questionSlots` and `items` before the first `renderQuestions` call.
 * `renderQuestions` runs again each time the original-text panel is toggled, and carries typed
 * answers across the rebuild. The listeners share `selectedSlot`, `submitted`, `mediaPlayer`,
 * `timer` and `speakerAnimation`. `submitAnswers` grades every slot, writes the scores and the
 * answer string back into `stateMap`, and sends them off in a background request.
 */
package com.brineria.czyydct.columns.Listening;

import app.media.AppUtils;
import app.media.ContentFragment;
import app.media.JsonRequestTask;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.brineria.czyydct.MainActivity;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

public class listeningMain extends ContentFragment {
    public TextView originTextView, progressText;
    public SeekBar audioSeekBar;
    public LinearLayout seekBarLayout;
    public ImageButton playButton;
    public ImageView mainAudioImage;
    public TextView startText, endText;
    public LinearLayout lettersLayout, questionsLayout;
    /**
     * `audioStartMs` is the offset of the current clip inside its file, and `audioDurationMs` is
     * the clip's length. The seek bar runs from 0 to `audioDurationMs`, so the player position is
     * always `audioStartMs + progress`.
     */
    public int audioStartMs, audioDurationMs;
    public AnimationDrawable speakerAnimation;
    public String imageDir, audioDir;
    /**
     * The map for the current exercise from `homeList`. Submitting writes `ListeningScore5`,
     * `ListeningScore100`, `ListeningAnswer` and `Submited` into it, and `renderQuestions` reads
     * them back.
     */
    public HashMap<String, Object> stateMap;
    public MediaPlayer mediaPlayer;
    public ProgressTimer timer;
    /**
     * Set when the `Submited` key is present. In page mode 0 it locks every input listener.
     */
    public boolean submitted;
    /**
     * One slot per blank and one per choice question, in display order. A slot's index is its
     * position in the `;`-separated saved answer string.
     */
    public ArrayList<QuestionSlot> questionSlots;
    /**
     * The slot that the letter keyboard, the action buttons and the tip button act on. It is null
     * when nothing is selected.
     */
    public QuestionSlot selectedSlot;
    public int blankCount;
    public TextView firstBlankView;
    public BlankClickListener blankClickListener;
    /**
     * Each row is a JSON array. Index 1 holds an audio file name, 3 and 4 hold start and end
     * seconds, 5 the question, 6 the options split by CRLF, 8 the answer, 9 the kind flag and 10
     * the translation.
     */
    public JSONArray items;

    /**
     * Rebuilds the whole question area from `items`, recreating every slot and view. Saved
     * submitted answers take priority. Without them, the values typed before the rebuild are
     * copied back when the slot count matches.
     */
    @SuppressLint("ClickableViewAccessibility")
    public final void renderQuestions() {
        String[] arr;
        selectedSlot = null;
        firstBlankView = null;
        blankCount = 0;
        // Captures each slot's current value before the views are dropped. A blank gives its text
        // and a choice gives its chosen letter. The loop at the end of the method restores these.
        ArrayList<String> pending = new ArrayList<>();
        for (QuestionSlot questionSlot : questionSlots) {
            pending.add(questionSlot.view != null ? questionSlot.view.getText().toString() : questionSlot.userInput);
            questionSlot.letterViews.clear();
            questionSlot.letterViews = null;
            questionSlot.view = null;
        }
        questionSlots.clear();
        questionsLayout.removeAllViews();
        // saved answers, one entry per slot
        if (stateMap.containsKey("ListeningScore5") && (Integer) stateMap.get("ListeningScore5") >= 0) {
            // `submitAnswers` ends the string with `;`, and `split` drops trailing empty strings.
            // So "B;;" yields only ["B"], which is why every lookup below checks the index against
            // `arr.length`.
            arr = ((String) stateMap.get("ListeningAnswer")).split(";");
        } else {
            arr = null;
        }
        int length = items.length();
        for (int i = 0; i < length; i++) {
            JSONArray item = items.optJSONArray(i);
            String image = item.optString(1, "");
            String timeStart = item.optString(3, "");
            String timeEnd = item.optString(4, "");
            String question = item.optString(5, "");
            String options = item.optString(6, "");
            String answer = item.optString(8, "");
            // A missing flag gives -1 and the row is skipped. Flag 0 is a blank sentence, 1 an
            // image choice and 2 a text choice. Any other non-negative flag draws only the divider
            // at the end of the loop.
            int flag = item.optInt(9, -1);
            String translate = item.optString(10, "");
            if (flag >= 0 && answer != null) {
                LinearLayout linearLayout = null;
                if (flag == 0) {
                    if (question != null) {
                        if (question.trim().length() == 0) {
                            continue;
                        }
                        // A margin of 8dp, rounded to pixels, is taken off the screen width. With
                        // a density of 2.0 and a 1080px screen, `wr` is 1080 - 16 = 1064px of
                        // usable row width.
                        int maxPx = (int) ((MainApp.density * 8.0F + 0.5F));
                        int wr = MainApp.screenWidth - maxPx;
                        // Splitting on single spaces means a CRLF starts a new row only when it
                        // stands as its own space-separated token.
                        String[] split = question.split(" ");
                        int lenPx = 0;
                        LinearLayout ll = null;
                        LinearLayout linearLayout1 = null;
                        for (String token : split) {
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                            params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
                            params.topMargin = getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
                            params.gravity = Gravity.BOTTOM;
                            // A new row starts for a line-break token, for the first token, or
                            // once the running width `lenPx` has passed `wr`. A line-break token
                            // adds no view of its own.
                            if (token.equals("\r\n") || ll == null || lenPx > wr) {
                                ll = new LinearLayout(this.activity);
                                ll.setOrientation(LinearLayout.HORIZONTAL);
                                ll.setGravity(Gravity.BOTTOM);
                                ll.setLayoutParams(params);
                                lenPx = 0;
                                questionsLayout.addView(ll);
                                if (token.equals("\r\n")) {
                                    continue;
                                }
                            }
                            String tk = token.trim();
                            // Any token containing three underscores becomes a blank, and the rest
                            // of that token's text is not shown. "___." gives just a blank.
                            if (tk.indexOf("___") >= 0) {
                                blankCount++;
                                TextView tv = new TextView(this.activity);
                                // Every blank in the row gets the row's full answer, so a sentence
                                // with two blanks makes two slots with the same answer.
                                QuestionSlot slot = new QuestionSlot(0, tv, answer);
                                questionSlots.add(slot);
                                tv.setTag(slot);
                                if (firstBlankView == null) {
                                    firstBlankView = tv;
                                }
                                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
                                tv.setTextColor(getResources().getColor(R.color.colorAndroidText));
                                tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                                int answeredRight = 0;
                                if (arr != null) {
                                    // The slot just added is the last one, so its index is its
                                    // entry in the saved answer array.
                                    int si = questionSlots.size() - 1;
                                    String listenAnswer = si < arr.length ? arr[si] : "";
                                    // An empty saved entry leaves the blank empty and keeps the
                                    // default text color set above.
                                    if (!listenAnswer.equals("")) {
                                        if (listenAnswer.equals(answer.trim())) {
                                            tv.setTextColor(getResources().getColor(R.color.colorPrimary));
                                            answeredRight = 1;
                                        } else {
                                            tv.setTextColor(getResources().getColor(R.color.colorAccent));
                                            answeredRight = 0;
                                        }
                                        tv.setText(listenAnswer);
                                    }
                                } else {
                                    tv.setTextColor(getResources().getColor(R.color.colorLightBlack));
                                }
                                tv.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                                // The blank is as wide as the answer plus four 'X' characters at
                                // 16sp. This leaves room for typing past the answer length, which
                                // `LetterTouchListener` caps at the answer length plus three.
                                StringBuilder sb = new StringBuilder();
                                sb.append(answer);
                                sb.append("XXXX");
                                float measureText = tv.getPaint().measureText(sb.toString());
                                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams((int) measureText, -2);
                                params2.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
                                params2.gravity = Gravity.BOTTOM;
                                tv.setLayoutParams(params2);
                                tv.setBackgroundResource(R.drawable.layer_edit);

                                // This is the width used for wrapping. It includes the 4dp margins
                                // on both sides as well as the measured text.
                                int blankWidth = (int) (measureText + (getResources().getDimensionPixelSize(R.dimen.App_size_dp4) * 2));
                                if (blankWidth + lenPx > wr) {
                                    ll = new LinearLayout(this.activity);
                                    ll.setOrientation(LinearLayout.HORIZONTAL);
                                    ll.setGravity(Gravity.BOTTOM);
                                    ll.setLayoutParams(params);
                                    lenPx = 0;
                                    questionsLayout.addView(ll);
                                }
                                lenPx += blankWidth;
                                ll.addView(tv);
                                tv.setOnClickListener(blankClickListener);
                                // shows the answer next to blanks that are not answered right
                                if (this.activity.pageFlag > 1 && answeredRight == 0) {
                                    TextView textView = new TextView(this.activity);
                                    textView.setText(answer);
                                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
                                    textView.setPadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                                    textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                                    textView.setBackgroundColor(getResources().getColor(R.color.colorLightText));
                                    textView.setTextColor(-1);
                                    // The hint box is as wide as the wider of the fixed label text
                                    // and the answer plus one 'X', plus 4dp of padding on each
                                    // side.
                                    float measureText2 = textView.getPaint().measureText("点击提示X");
                                    float measureText3 = textView.getPaint().measureText(answer + "X");
                                    int hintWidth = (int) (Math.max(measureText2, measureText3) + getResources().getDimensionPixelSize(R.dimen.App_size_dp4) * 2);
                                    LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(hintWidth, -2);
                                    params4.gravity = Gravity.BOTTOM;
                                    textView.setLayoutParams(params4);
                                    if (hintWidth + lenPx > wr) {
                                        ll = new LinearLayout(this.activity);
                                        ll.setOrientation(LinearLayout.HORIZONTAL);
                                        ll.setGravity(Gravity.BOTTOM);
                                        ll.setLayoutParams(params);
                                        questionsLayout.addView(ll);
                                        lenPx = blankWidth;
                                    } else {
                                        lenPx += hintWidth;
                                    }
                                    ll.addView(textView);
                                }
                            } else {
                                TextView textView2 = new TextView(this.activity);
                                textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
                                textView2.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                                textView2.setPadding(0, 0, 0, 0);
                                LinearLayout.LayoutParams parms3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, -2);
                                parms3.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
                                textView2.setLayoutParams(parms3);
                                textView2.setText(tk);
                                textView2.setTextColor(getResources().getColor(R.color.colorAndroidText));
                                int measureText3 = (int) (textView2.getPaint().measureText(tk) + textView2.getPaddingLeft() + textView2.getPaddingRight() + (getResources().getDimensionPixelSize(R.dimen.App_size_dp4) * 2));
                                if (measureText3 + lenPx > wr) {
                                    ll = new LinearLayout(this.activity);
                                    ll.setOrientation(LinearLayout.HORIZONTAL);
                                    ll.setGravity(Gravity.BOTTOM);
                                    ll.setLayoutParams(params);
                                    lenPx = 0;
                                    questionsLayout.addView(ll);
                                }
                                lenPx += measureText3;
                                ll.addView(textView2);
                            }
                            // Remembers the first row of this sentence, so the audio icon below
                            // can be inserted at its start with index 0.
                            if (linearLayout1 == null) {
                                linearLayout1 = ll;
                            }
                        }
                        // The image field holds an audio file name. The full path goes into the
                        // view's tag, which `AudioClickListener` reads back, while start and end
                        // times travel in the listener itself.
                        if (linearLayout1 != null && !image.equals("")) {
                            String fileName = this.audioDir + image;
                            ImageView imageView = new ImageView(this.activity);
                            LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                            params5.gravity = Gravity.CENTER;
                            imageView.setLayoutParams(params5);
                            linearLayout1.addView(imageView, 0);
                            imageView.setImageResource(R.drawable.animation_playaudio);
                            imageView.setTag(fileName);
                            imageView.setOnClickListener(new AudioClickListener(timeStart, timeEnd));
                        }
                        // Translation lines are added only while the original-text panel is
                        // visible. This is why toggling that panel calls `renderQuestions` again.
                        if (originTextView.getVisibility() == View.VISIBLE) {
                            TextView textView3 = new TextView(this.activity);
                            textView3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
                            LinearLayout.LayoutParams params6 = new LinearLayout.LayoutParams(-1, -2);
                            params6.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
                            textView3.setLayoutParams(params6);
                            textView3.setTextColor(getResources().getColor(R.color.colorLightText));
                            textView3.setText(translate);
                            questionsLayout.addView(textView3);
                        }
                    } else {
                        continue;
                    }
                } else if (flag == 1) {
                    if (options != null) {
                        if (options.trim().length() == 0) {
                            continue;
                        }
                        // A choice slot has no text view, so keyboard input and the clear and
                        // delete buttons do nothing to it. Its option labels are collected in
                        // `letterViews` in option order.
                        QuestionSlot slot = new QuestionSlot(1, null, answer);
                        questionSlots.add(slot);
                        LinearLayout.LayoutParams parms7 = new LinearLayout.LayoutParams(-1, -2);
                        parms7.bottomMargin = getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
                        parms7.topMargin = getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
                        parms7.gravity = Gravity.BOTTOM;
                        LinearLayout linearLayout2 = new LinearLayout(this.activity);
                        linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
                        linearLayout2.setLayoutParams(parms7);
                        questionsLayout.addView(linearLayout2);
                        if (!image.equals("")) {
                            String fileName2 = this.audioDir + image;
                            ImageView imageView2 = new ImageView(this.activity);
                            LinearLayout.LayoutParams params8 = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                            params8.gravity = Gravity.CENTER;
                            imageView2.setLayoutParams(params8);
                            linearLayout2.addView(imageView2);
                            imageView2.setImageResource(R.drawable.animation_playaudio);
                            imageView2.setTag(fileName2);
                            imageView2.setOnClickListener(new AudioClickListener(timeStart, timeEnd));
                        }
                        if (question.trim().length() > 0) {
                            LinearLayout.LayoutParams params9 = new LinearLayout.LayoutParams(-1, -2);
                            params9.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
                            TextView tv5 = new TextView(this.activity);
                            tv5.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
                            tv5.setLayoutParams(params9);
                            tv5.setText(question);
                            tv5.setTextColor(getResources().getColor(R.color.colorAndroidText));
                            linearLayout2.addView(tv5);
                            if (originTextView.getVisibility() == View.VISIBLE) {
                                TextView textView4 = new TextView(this.activity);
                                textView4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
                                textView4.setLayoutParams(params9);
                                textView4.setTextColor(getResources().getColor(R.color.colorLightText));
                                textView4.setText(translate);
                                questionsLayout.addView(textView4);
                            }
                        }
                        OptionTouchListener cl = new OptionTouchListener();
                        // Each CRLF-separated option is an image file name looked up under
                        // `imageDir`.
                        String[] opt = options.split("\r\n");
                        int optLen = opt.length;
                        int optIndex = 0;
                        while (optIndex < optLen) {
                            // two image options per row
                            if (optIndex % 2 == 0) {
                                LinearLayout.LayoutParams params10 = new LinearLayout.LayoutParams(-1, -2);
                                params10.bottomMargin = getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
                                params10.topMargin = getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
                                params10.gravity = Gravity.CENTER;
                                // The row layout is created only at even indexes and is reused for
                                // the following odd one. Three options give rows [A, B] and [C].
                                linearLayout = new LinearLayout(this.activity);
                                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                                linearLayout.setGravity(Gravity.CENTER);
                                linearLayout.setLayoutParams(params10);
                                questionsLayout.addView(linearLayout);
                            }
                            LinearLayout.LayoutParams parms11 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            parms11.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp8), getResources().getDimensionPixelSize(R.dimen.App_size_dp8), getResources().getDimensionPixelSize(R.dimen.App_size_dp8), getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                            parms11.gravity = Gravity.CENTER;
                            LinearLayout linearLayout3 = new LinearLayout(this.activity);
                            linearLayout3.setOrientation(LinearLayout.VERTICAL);
                            linearLayout3.setGravity(Gravity.CENTER);
                            linearLayout3.setLayoutParams(parms11);
                            linearLayout.addView(linearLayout3);
                            // Each option container carries the slot, so `OptionTouchListener` can
                            // find it through the label's parent.
                            linearLayout3.setTag(slot);
                            ImageView imageView3 = new ImageView(this.activity);
                            LinearLayout.LayoutParams params12 = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp128), getResources().getDimensionPixelSize(R.dimen.App_size_dp96));
                            params12.gravity = Gravity.CENTER;
                            imageView3.setLayoutParams(params12);
                            imageView3.setBackgroundResource(R.drawable.gradual_bluefull);
                            File file = new File(this.imageDir + opt[optIndex]);
                            // When the image file is missing, a placeholder bitmap of the same
                            // 128x96dp size is shown instead.
                            if (file.exists()) {
                                imageView3.setImageURI(Uri.fromFile(file));
                            } else {
                                imageView3.setImageBitmap(AppUtils.createDrawableBitmap(this.activity, R.drawable.img_load_failure, getResources().getDimensionPixelSize(R.dimen.App_size_dp128), getResources().getDimensionPixelSize(R.dimen.App_size_dp96), false));
                            }
                            imageView3.setScaleType(ImageView.ScaleType.FIT_XY);
                            linearLayout3.addView(imageView3);
                            TextView textView5 = new TextView(this.activity);
                            LinearLayout.LayoutParams params13 = new LinearLayout.LayoutParams(-1, -2);
                            params13.gravity = Gravity.CENTER;
                            textView5.setLayoutParams(params13);
                            textView5.setGravity(Gravity.CENTER);
                            // The option index becomes a capital letter: 0 gives 'A' and 1 gives
                            // 'B'. The same mapping is used for answers, saved input and grading.
                            String letter = "" + (char) (optIndex + 65);
                            textView5.setText(letter);
                            textView5.setTextColor(getResources().getColor(R.color.colorAndroidText));
                            textView5.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0F);
                            textView5.setPadding(0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                            // A transparent 20x32dp drawable is used on the right, and as the
                            // default on the left, so labels keep the same width whether or not an
                            // icon is shown.
                            Drawable rf = ContextCompat.getDrawable(this.activity, R.drawable.shape_none);
                            if (rf != null) {
                                rf.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
                            }
                            textView5.setOnTouchListener(cl);
                            textView5.setTag(Integer.valueOf(optIndex));
                            slot.letterViews.add(textView5);
                            linearLayout3.addView(textView5);
                            Drawable leftDrawable;
                            // With saved answers, the chosen letter gets a lighter background and
                            // a right or wrong icon. An unchosen correct letter gets the key icon.
                            // All other letters stay plain.
                            if (arr != null) {
                                int si2 = questionSlots.size() - 1;
                                String listenAnswer2 = si2 < arr.length ? arr[si2] : "";
                                if (listenAnswer2.equals(letter)) {
                                    slot.userInput = listenAnswer2;
                                    textView5.setBackgroundResource(R.drawable.gradual_lblue);
                                    Drawable asw = ContextCompat.getDrawable(this.activity, listenAnswer2.equals(answer.trim()) ? R.drawable.ic_right : R.drawable.ic_wrong);
                                    if (asw != null) {
                                        asw.setBounds(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp16) + getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                                    }
                                    leftDrawable = asw;
                                    textView5.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                                } else {
                                    textView5.setBackgroundResource(R.drawable.gradual_blue);
                                    if (letter.equals(answer.trim())) {
                                        leftDrawable = ContextCompat.getDrawable(this.activity, R.drawable.ic_key_answer);
                                        if (leftDrawable != null) {
                                            leftDrawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                                        }
                                    } else {
                                        leftDrawable = rf;
                                    }
                                    textView5.setCompoundDrawablePadding(0);
                                }
                            } else {
                                textView5.setBackgroundResource(R.drawable.gradual_blue);
                                textView5.setCompoundDrawablePadding(0);
                                leftDrawable = rf;
                            }
                            textView5.setCompoundDrawables(leftDrawable, null, rf, null);
                            optIndex++;
                        }
                    } else {
                        continue;
                    }
                } else if (flag == 2) {
                    // Works like the image-choice branch, except that the options are text lines
                    // stacked in one vertical container tagged with the slot.
                    if (options != null) {
                        if (options.trim().length() == 0) {
                            continue;
                        }
                        QuestionSlot slot = new QuestionSlot(2, null, answer);
                        questionSlots.add(slot);
                        LinearLayout.LayoutParams params14 = new LinearLayout.LayoutParams(-1, -2);
                        params14.bottomMargin = getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
                        params14.topMargin = getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
                        params14.gravity = Gravity.BOTTOM;
                        LinearLayout ll21 = new LinearLayout(this.activity);
                        ll21.setOrientation(LinearLayout.HORIZONTAL);
                        ll21.setLayoutParams(params14);
                        questionsLayout.addView(ll21);
                        if (!image.equals("")) {
                            String fileName3 = this.audioDir + image;
                            ImageView imageView4 = new ImageView(this.activity);
                            LinearLayout.LayoutParams params15 = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                            params15.gravity = Gravity.CENTER;
                            imageView4.setLayoutParams(params15);
                            ll21.addView(imageView4);
                            imageView4.setImageResource(R.drawable.animation_playaudio);
                            imageView4.setTag(fileName3);
                            imageView4.setOnClickListener(new AudioClickListener(timeStart, timeEnd));
                        }
                        if (question.trim().length() > 0) {
                            LinearLayout.LayoutParams parms16 = new LinearLayout.LayoutParams(-1, -2);
                            parms16.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0);
                            TextView textView6 = new TextView(this.activity);
                            textView6.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
                            textView6.setLayoutParams(parms16);
                            textView6.setText(question);
                            textView6.setTextColor(getResources().getColor(R.color.colorAndroidText));
                            ll21.addView(textView6);
                            if (originTextView.getVisibility() == View.VISIBLE) {
                                TextView textView7 = new TextView(this.activity);
                                textView7.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
                                textView7.setLayoutParams(parms16);
                                textView7.setTextColor(getResources().getColor(R.color.colorLightText));
                                textView7.setText(translate);
                                questionsLayout.addView(textView7);
                            }
                        }
                        int dp4px = getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                        LinearLayout.LayoutParams params17 = new LinearLayout.LayoutParams(-1, -2);
                        params17.setMargins(dp4px, dp4px, dp4px, dp4px);
                        LinearLayout linearLayout4 = new LinearLayout(this.activity);
                        linearLayout4.setOrientation(LinearLayout.VERTICAL);
                        linearLayout4.setLayoutParams(params17);
                        // The 48dp right padding keeps option rows clear of the right edge,
                        // leaving space beside the compound drawables.
                        linearLayout4.setPadding(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp48), 0);
                        questionsLayout.addView(linearLayout4);
                        linearLayout4.setTag(slot);
                        OptionTouchListener cl4 = new OptionTouchListener();
                        String[] opt4 = options.split("\r\n");
                        int opti = 0;
                        for (String opt5 : opt4) {
                            TextView textView8 = new TextView(this.activity);
                            LinearLayout.LayoutParams params18 = new LinearLayout.LayoutParams(-1, -2);
                            params18.setMargins(0, dp4px, 0, dp4px);
                            textView8.setLayoutParams(params18);
                            textView8.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                            textView8.setText(opt5);
                            textView8.setTextColor(-16777216);
                            textView8.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
                            textView8.setPadding(0, dp4px, dp4px, dp4px);
                            Drawable rf2 = ContextCompat.getDrawable(this.activity, R.drawable.shape_none);
                            if (rf2 != null) {
                                rf2.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
                            }
                            textView8.setOnTouchListener(cl4);
                            textView8.setTag(Integer.valueOf(opti));
                            slot.letterViews.add(textView8);
                            linearLayout4.addView(textView8);
                            Drawable lf2;
                            if (arr != null) {
                                int si3 = questionSlots.size() - 1;
                                String listenAnswer3 = si3 < arr.length ? arr[si3] : "";
                                // This is the same index-to-letter mapping as the image choices.
                                // Option 0 is compared as "A".
                                String letter = "" + (char) (opti + 65);
                                if (listenAnswer3.equals(letter)) {
                                    slot.userInput = listenAnswer3;
                                    textView8.setBackgroundResource(R.drawable.gradual_lblue);
                                    Drawable asw2 = ContextCompat.getDrawable(this.activity, listenAnswer3.equals(answer.trim()) ? R.drawable.ic_right : R.drawable.ic_wrong);
                                    if (asw2 != null) {
                                        asw2.setBounds(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp16) + getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                                    }
                                    lf2 = asw2;
                                    textView8.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                                } else {
                                    textView8.setBackgroundResource(R.drawable.gradual_blue);
                                    if (letter.equals(answer.trim())) {
                                        lf2 = ContextCompat.getDrawable(this.activity, R.drawable.ic_key_answer);
                                        if (lf2 != null) {
                                            lf2.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                                        }
                                    } else {
                                        lf2 = rf2;
                                    }
                                    textView8.setCompoundDrawablePadding(0);
                                }
                            } else {
                                textView8.setBackgroundResource(R.drawable.gradual_blue);
                                textView8.setCompoundDrawablePadding(0);
                                lf2 = rf2;
                            }
                            textView8.setCompoundDrawables(lf2, null, rf2, null);
                            opti++;
                        }
                    } else {
                        continue;
                    }
                }
                // A thin divider follows every row with a non-negative flag that was not skipped
                // by one of the `continue` statements above.
                View v = new View(this.activity);
                LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                params3.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp8), getResources().getDimensionPixelSize(R.dimen.App_size_dp4), getResources().getDimensionPixelSize(R.dimen.App_size_dp12));
                v.setLayoutParams(params3);
                v.setBackgroundColor(getResources().getColor(R.color.colorLightText));
                questionsLayout.addView(v);
            }
        }
        // Typed values are carried over only when nothing was submitted and the rebuild produced
        // the same number of slots. On the first render `pending` is empty, so nothing is restored
        // unless there are no slots at all.
        if (arr == null && pending.size() == questionSlots.size()) {
            for (int k = 0; k < pending.size(); k++) {
                QuestionSlot slot = questionSlots.get(k);
                if (slot.view != null) {
                    slot.view.setText(pending.get(k));
                } else {
                    slot.userInput = pending.get(k);
                    for (int j = 0; j < slot.letterViews.size(); j++) {
                        // For a choice slot, only the background shows the restored pick. The
                        // icons stay as `renderQuestions` set them.
                        slot.letterViews.get(j).setBackgroundResource(slot.userInput.equals("" + (char) (j + 65)) ? R.drawable.gradual_lblue : R.drawable.gradual_blue);
                    }
                }
            }
        }
    }

    /**
     * Records the cache key and layout id in the base-class fields, then inflates the listening
     * layout without attaching it to the container.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.cachePath = "ListeningMain";
        this.layoutResId = R.layout.fragment_listenmain;
        return inflater.inflate(R.layout.fragment_listenmain, container, false);
    }

    /**
     * Stops and releases the player and cancels the progress timer. Nulling them makes later
     * callbacks from `AudioClickListener` and `ProgressTimer` return early instead of touching
     * released objects.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MediaPlayer mediaPlayer = this.mediaPlayer;
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                this.mediaPlayer.stop();
            }
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        CountDownTimer countDownTimer = this.timer;
        if (countDownTimer != null) {
            countDownTimer.cancel();
            this.timer = null;
        }
    }

    /**
     * Binds the screen for the exercise at `listPosition2`. It sets up the player and folders, the
     * mode-specific controls and navigation, renders the questions, and then starts the exercise's
     * main audio clip.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        int actID;
        boolean state = false;
        // `stateMap` is assigned inside this condition. An out-of-range position or a null entry
        // navigates away before `super.onViewCreated`, choosing the destination by whether
        // `wordCardIndex` equals -200.
        if (this.activity.listPosition2 >= this.activity.homeList.size() || (this.stateMap = this.activity.homeList.get(this.activity.listPosition2)) == null) {
            state = true;
        }
        if (state) {
            if (this.activity.wordCardIndex == -200) {
                actID = R.id.id_exerbook;
            } else {
                actID = R.id.id_listenstart;
            }
            this.activity.navController.navigate(actID);
            return;
        }
        super.onViewCreated(view, savedInstanceState);
        // A fresh player is created for each view. Playback errors go through `stopPlayback`, so
        // the timer and the animation are reset too.
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setOnErrorListener(new PlaybackErrorListener());
        // Images and audio live in per-book folders under the app's files directory. If a folder
        // cannot be created, the method returns with no views bound.
        this.imageDir = MainApp.filesDir + "/book" + MainApp.lessonState.selectedId + "/img/";
        this.audioDir = MainApp.filesDir + "/book" + MainApp.lessonState.selectedId + "/audio/";
        File file = new File(this.imageDir);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                return;
            }
        }
        File file2 = new File(this.audioDir);
        if (!file2.exists()) {
            if (!file2.mkdirs()) {
                return;
            }
        }
        TextView tvExerCount = (TextView) rootView.findViewById(R.id.tvExerCount);
        TextView tvIllustration = (TextView) rootView.findViewById(R.id.tvIllustration);
        TextView tvOriginText = (TextView) rootView.findViewById(R.id.tvOriginText);
        this.originTextView = (TextView) rootView.findViewById(R.id.tvShowText);
        View vvShowText = (View) rootView.findViewById(R.id.vvShowText);
        this.audioSeekBar = (SeekBar) rootView.findViewById(R.id.sbAudio);
        this.seekBarLayout = (LinearLayout) rootView.findViewById(R.id.llSeekBar);
        this.playButton = (ImageButton) rootView.findViewById(R.id.ibtPalyAudio);
        this.mainAudioImage = (ImageView) rootView.findViewById(R.id.ivPlaymain);
        this.startText = (TextView) rootView.findViewById(R.id.tvStart);
        this.endText = (TextView) rootView.findViewById(R.id.tvEnd);
        this.progressText = (TextView) rootView.findViewById(R.id.tvProgress);
        this.lettersLayout = (LinearLayout) rootView.findViewById(R.id.llLetters);
        Button btShowModal = (Button) rootView.findViewById(R.id.btShowModal);
        this.questionsLayout = (LinearLayout) rootView.findViewById(R.id.llQuestions);
        ActionButtonListener atl = new ActionButtonListener();
        Button btClear = (Button) rootView.findViewById(R.id.btClear);
        Button btDel = (Button) rootView.findViewById(R.id.btDel);
        Button btOk = (Button) rootView.findViewById(R.id.btOK);
        Button btTips = (Button) rootView.findViewById(R.id.btTips);
        // One listener serves all three buttons and tells them apart by their label text.
        btClear.setOnTouchListener(atl);
        btDel.setOnTouchListener(atl);
        btOk.setOnTouchListener(atl);
        final Button btNextSection = (Button) rootView.findViewById(R.id.btNextSection);
        Button btPreSection = (Button) rootView.findViewById(R.id.btPreSection);
        // The next button is shown whenever the position is inside the list. On the last item it
        // is relabelled, and its click goes to the finish screen instead of advancing.
        final int homeCount = this.activity.homeList.size();
        if (this.activity.listPosition2 < homeCount) {
            btNextSection.setVisibility(View.VISIBLE);
            if (this.activity.listPosition2 == homeCount - 1) {
                btNextSection.setText("结束");
            }
        } else {
            btNextSection.setVisibility(View.INVISIBLE);
        }
        final int finalHomeCount = homeCount;
        btNextSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity.listPosition2 < finalHomeCount) {
                    activity.playClickSound();
                    // Leaving an unsubmitted exercise submits it first, so every visited item gets
                    // its scores written and sent.
                    if (!submitted) {
                        submitAnswers(listeningMain.this);
                    }
                    if (activity.listPosition2 == finalHomeCount - 1) {
                        activity.navController.navigate(R.id.id_listenfinish);
                        return;
                    }
                    MainActivity mainActivity = activity;
                    // The position is bumped before navigating to this same destination, which
                    // rebuilds the fragment for the next item.
                    mainActivity.listPosition2++;
                    mainActivity.navController.navigate(R.id.id_listenmain);
                }
            }
        });
        if (this.activity.listPosition2 > 0) {
            btPreSection.setVisibility(View.VISIBLE);
        } else {
            btPreSection.setVisibility(View.INVISIBLE);
        }
        btPreSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity mainActivity = activity;
                if (mainActivity.listPosition2 > 0) {
                    mainActivity.listPosition2--;
                    activity.navController.navigate(R.id.id_listenmain);
                }
            }
        });
        int hid = this.activity.homeList.size();
        // The counter is one-based, so the first of five items shows "1/5".
        tvExerCount.setText(String.format(Locale.CHINESE, "%d/%d", Integer.valueOf(this.activity.listPosition2 + 1), Integer.valueOf(hid)));
        Drawable rf2;
        StringBuilder cn;
        int i;
        // Page mode 0 hides the seek bar, the play button and the original text. Any other mode
        // shows the player controls and the original-text toggle, and differs only in the label
        // and icon of the mode button.
        int i2 = this.activity.pageFlag;
        if (i2 == 0) {
            this.audioSeekBar.setVisibility(View.GONE);
            this.seekBarLayout.setVisibility(View.GONE);
            this.playButton.setVisibility(View.GONE);
            tvOriginText.setText("");
            this.originTextView.setVisibility(View.GONE);
            vvShowText.setVisibility(View.GONE);
            rf2 = ContextCompat.getDrawable(this.activity, R.drawable.ic_state_exam);
            if (rf2 != null) {
                rf2.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp16), getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
            }
            btShowModal.setCompoundDrawablesRelative(null, null, rf2, null);
            btShowModal.setText("考试模式");
        } else if (i2 == 1) {
            rf2 = ContextCompat.getDrawable(this.activity, R.drawable.ic_state_exer);
            if (rf2 != null) {
                rf2.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp16), getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
            }
            btShowModal.setCompoundDrawablesRelative(null, null, rf2, null);
            btShowModal.setText("练习模式");
            this.audioSeekBar.setVisibility(View.VISIBLE);
            this.seekBarLayout.setVisibility(View.VISIBLE);
            this.playButton.setVisibility(View.VISIBLE);
            this.playButton.setOnClickListener(new PlayToggleListener());
            this.audioSeekBar.setOnSeekBarChangeListener(new SeekBarListener());
            tvOriginText.setText("查看原文，再点收起");
            // The panel shows the original text, a CRLF, then the translation, and starts hidden.
            cn = new StringBuilder();
            cn.append((String) this.stateMap.get("OriginText"));
            cn.append("\r\n");
            cn.append((String) this.stateMap.get("TextCN"));
            String cnb2 = cn.toString();
            this.originTextView.setText(cnb2);
            this.originTextView.setVisibility(View.GONE);
            vvShowText.setVisibility(View.GONE);
            // Flips both the text and its separator, then re-renders so that the per-question
            // translation lines match the new visibility.
            tvOriginText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int visibility = View.GONE;
                    if (originTextView.getVisibility() == View.GONE) {
                        visibility = View.VISIBLE;
                    }
                    originTextView.setVisibility(visibility);
                    vvShowText.setVisibility(visibility);
                    renderQuestions();
                }
            });
        } else {
            rf2 = ContextCompat.getDrawable(this.activity, R.drawable.ic_state_check);
            if (rf2 != null) {
                rf2.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp16), getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
            }
            btShowModal.setCompoundDrawablesRelative(null, null, rf2, null);
            btShowModal.setText("检查模式");
            this.audioSeekBar.setVisibility(View.VISIBLE);
            this.seekBarLayout.setVisibility(View.VISIBLE);
            this.playButton.setVisibility(View.VISIBLE);
            this.playButton.setOnClickListener(new PlayToggleListener());
            this.audioSeekBar.setOnSeekBarChangeListener(new SeekBarListener());
            tvOriginText.setText("查看原文，再点收起");
            cn = new StringBuilder();
            cn.append((String) this.stateMap.get("OriginText"));
            cn.append("\r\n");
            cn.append((String) this.stateMap.get("TextCN"));
            String cnb3 = cn.toString();
            this.originTextView.setText(cnb3);
            this.originTextView.setVisibility(View.GONE);
            vvShowText.setVisibility(View.GONE);
            tvOriginText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int visibility = View.GONE;
                    if (originTextView.getVisibility() == View.GONE) {
                        visibility = View.VISIBLE;
                    }
                    originTextView.setVisibility(visibility);
                    vvShowText.setVisibility(visibility);
                    renderQuestions();
                }
            });
        }
        // Only the presence of the key matters. Its value is ignored.
        this.submitted = this.stateMap.containsKey("Submited");
        this.blankClickListener = new BlankClickListener();
        this.questionSlots = new ArrayList<>();
        // `items` and `questionSlots` must be set before this first render, since
        // `renderQuestions` reads both.
        this.items = (JSONArray) stateMap.get("Items");
        this.selectedSlot = null;
        renderQuestions();
        String cnb4 = (String) this.stateMap.get("Illustration");
        // `ItemCount` is optional and counts as 0. The sub-question count is added to the
        // illustration text only when it is above 1.
        Object sub = this.stateMap.get("ItemCount");
        if (sub != null) {
            i = (Integer) sub;
        } else {
            i = 0;
        }
        int itemCount = i;
        if (this.firstBlankView != null) {
            btClear.setVisibility(View.VISIBLE);
            btDel.setVisibility(View.VISIBLE);
            cn = new StringBuilder();
            cn.append(cnb4);
            cn.append("\r\n");
            cn.append("请点击空格，再填空。");
            cnb4 = cn.toString();
            if (itemCount > 1) {
                StringBuilder sb2 = new StringBuilder();
                sb2.append(cnb4);
                sb2.append("本题共");
                sb2.append(itemCount);
                sb2.append("小题。");
                cnb4 = sb2.toString();
            }
            // With exactly one blank, it is selected at once so the keyboard appears without a
            // tap. Page modes 10 and above skip this.
            if (this.blankCount == 1) {
                if (this.activity.pageFlag < 10) {
                    this.blankClickListener.onClick(this.firstBlankView);
                }
            }
        } else {
            btClear.setVisibility(View.GONE);
            btDel.setVisibility(View.GONE);
            if (itemCount > 1) {
                StringBuilder sb4 = new StringBuilder();
                sb4.append(cnb4);
                sb4.append("\r\n本题共");
                sb4.append(itemCount);
                sb4.append("小题。");
                cnb4 = sb4.toString();
            }
        }
        btTips.setVisibility(View.GONE);
        // Below mode 10, a tip button appears only in mode 1 when there are blanks, and it toasts
        // the selected slot's answer. From mode 10 upward, the button becomes a back button to the
        // finish screen.
        if (this.activity.pageFlag < 10) {
            if (this.activity.pageFlag == 1 && this.firstBlankView != null) {
                btTips.setText("提示");
                btTips.setTextColor(-1);
                btTips.setBackgroundResource(R.drawable.gradual_yellow);
                btTips.setVisibility(View.VISIBLE);
                btTips.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selectedSlot == null) {
                            return;
                        }
                        Toast.makeText(activity, selectedSlot.answer, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } else {
            btTips.setText("返回");
            btTips.setBackgroundResource(R.drawable.selector_button_app);
            btTips.setVisibility(View.VISIBLE);
            btTips.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.navController.navigate(R.id.id_listenfinish);
                }
            });
        }
        tvIllustration.setText(cnb4);
        String mp3 = (String) stateMap.get("Mp3");
        String timeStart = (String) stateMap.get("TimeStart");
        String timeEnd = (String) stateMap.get("TimeEnd");
        // Without an `Mp3` entry the tag stays unset. The immediate click below then returns at
        // the listener's path check, so nothing plays.
        if (mp3 != null) {
            String fileName5 = this.audioDir + mp3;
            this.mainAudioImage.setTag(fileName5);
        }
        AudioClickListener acl2 = new AudioClickListener(timeStart, timeEnd);
        this.mainAudioImage.setOnClickListener(acl2);
        // Clicking programmatically starts the main clip as soon as the screen opens, using the
        // exercise-level start and end times.
        acl2.onClick(this.mainAudioImage);
    }

    /**
     * Resets the timer, the animation and the play icon when the player reports an error.
     * Returning false leaves the error unhandled, as `MediaPlayer` defines it.
     */
    public class PlaybackErrorListener implements MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            listeningMain.stopPlayback(listeningMain.this);
            return false;
        }
    }

    /**
     * Kind 0 is a blank, 1 an image choice and 2 a text choice. Only blanks have `view`. For
     * choices, `userInput` holds the chosen letter. For blanks, it is filled from the text when
     * submitting, and it starts as an empty string so grading never meets null.
     */
    public static class QuestionSlot {
        public final int kind;
        public final String answer;
        public String userInput;
        public TextView view;
        public ArrayList<TextView> letterViews;

        public QuestionSlot(int kind, TextView textView, String answer) {
            this.letterViews = new ArrayList<>();
            this.kind = kind;
            this.view = textView;
            this.answer = answer;
            userInput = "";
        }
    }

    /**
     * Plays the segment between `startTime` and `endTime`, in seconds, of the file whose path is
     * the clicked view's tag. It animates the view's speaker drawable and drives the seek bar and
     * time labels.
     */
    public class AudioClickListener implements View.OnClickListener {
        public String startTime;
        public String endTime;

        @Override
        public void onClick(View view) {
            if (mediaPlayer == null) {
                return;
            }
            String path = (String) view.getTag();
            // A path shorter than three characters is treated as absent and ignored.
            if (path == null || path.length() < 3) {
                return;
            }
            // Any clip already playing is stopped, and its speaker animation is returned to frame
            // 0 before the new view's animation is taken over.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                if (speakerAnimation != null) {
                    speakerAnimation.selectDrawable(0);
                    speakerAnimation.stop();
                }
            }
            if (view instanceof ImageView) {
                ImageView imageView = (ImageView) view;
                // For an image view the drawable itself must be an `AnimationDrawable`. For a text
                // view it is the left compound drawable.
                speakerAnimation = (AnimationDrawable) imageView.getDrawable();
            } else if (view instanceof TextView) {
                TextView textView = (TextView) view;
                speakerAnimation = (AnimationDrawable) textView.getCompoundDrawables()[0];
            } else {
                return;
            }
            if (speakerAnimation != null) {
                speakerAnimation.start();
            }
            try {
                // The player is reset before each new data source, because `setDataSource` is not
                // allowed on a player that has been started or stopped. `prepare` loads the file
                // synchronously.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepare();
            } catch (IOException e) {
                if (speakerAnimation != null) {
                    speakerAnimation.selectDrawable(0);
                    speakerAnimation.stop();
                }
                e.printStackTrace();
            }
            double endSeconds = 0.0d;
            double startSeconds = 0.0d;
            // Times are decimal seconds as strings, and unparsable values stay 0. For example,
            // "12.5" becomes 12500 ms.
            if (!TextUtils.isEmpty(startTime)) {
                try {
                    startSeconds = Double.parseDouble(startTime);
                } catch (Exception e) {
                    startSeconds = 0.0d;
                }
            }
            if (!TextUtils.isEmpty(endTime)) {
                try {
                    endSeconds = Double.parseDouble(endTime);
                } catch (Exception e) {
                }
            }
            audioStartMs = (int) (startSeconds * 1000.0d);
            // Start "12.5" and end "20.25" give `audioStartMs` 12500 and `audioDurationMs` 7750.
            // An end at or near 0 means the clip runs to the file's end: duration minus start.
            audioDurationMs = endSeconds > 0.001d ? (int) ((endSeconds - startSeconds) * 1000.0d) : mediaPlayer.getDuration() - audioStartMs;
            startText.setText("0:00.000");
            progressText.setText("0:00.000");
            // The label format is m:ss.mmm. A duration of 7750 gives 7 seconds and 0 minutes, so
            // the label reads "0:07.750".
            int seconds = audioDurationMs / 1000;
            int minutes = seconds / 60;
            endText.setText(String.format(Locale.CHINESE, "%d:%02d.%03d", Integer.valueOf(minutes), Integer.valueOf(seconds - minutes * 60), Integer.valueOf(audioDurationMs % 1000)));
            audioSeekBar.setMax(audioDurationMs);
            audioSeekBar.setProgress(0);
            // The player seeks to the clip start, and `playFrom` gets the clip length so the
            // progress timer finishes exactly at the clip end.
            mediaPlayer.seekTo(audioStartMs);
            playFrom(listeningMain.this, audioDurationMs);
        }

        public AudioClickListener(String startTime, String endTime) {
            super();
            this.startTime = startTime;
            this.endTime = endTime;
        }
    }

    /**
     * Selects a tapped blank and builds an on-screen keyboard for it. The keyboard holds the
     * answer's distinct characters, padded with random extras and shuffled.
     */
    public class BlankClickListener implements View.OnClickListener {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public void onClick(View view) {
            // Tapping the blank that is already selected does nothing, so its keyboard is not
            // reshuffled.
            if (selectedSlot != null && selectedSlot.view == view) {
                return;
            }
            if ((activity.pageFlag == 0 && submitted) || activity.pageFlag == 10) {
                return;
            }
            // The previous blank's highlight is cleared before switching, so only one blank ever
            // shows the editing background.
            if (!(selectedSlot == null || selectedSlot.view == null)) {
                selectedSlot.view.setBackgroundResource(R.drawable.layer_edit);
            }
            TextView textView = (TextView) view;
            selectedSlot = (QuestionSlot) textView.getTag();
            textView.setTextColor(-16777216);
            textView.setBackgroundResource(R.drawable.layer_editing);
            lettersLayout.removeAllViews();
            // letter keyboard: the answer's letters, some random digits and letters, shuffled
            String str = selectedSlot.answer.trim();
            int length = str.length();
            if (length > 0) {
                ArrayList arrayList = new ArrayList();
                int hasDigit = 0;
                for (int pos = 0; pos < length; pos++) {
                    int next = pos + 1;
                    String substring = str.substring(pos, next);
                    if (!arrayList.contains(substring)) {
                        arrayList.add(substring);
                    }
                    if (Character.isDigit(str.charAt(pos))) {
                        hasDigit = 1;
                    }
                }
                // When the answer contains a digit, up to three further distinct random digits are
                // added. The cap of 50 tries keeps the loop bounded if no new digit turns up.
                if (hasDigit != 0) {
                    int added = 0;
                    int tries = 0;
                    while (added < 3 && tries < 50) {
                        tries++;
                        String digit = String.valueOf((char) ((int) ((Math.random() * 10.0d) + 48.0d)));
                        if (!arrayList.contains(digit)) {
                            arrayList.add(digit);
                            added++;
                        }
                    }
                }
                // The target is the current key count plus `addLetter`. With 4 keys and an
                // `addLetter` of 6, the target is 10, which is under 26 - 6 = 20, so random
                // lowercase letters are added until 10 keys or 50 tries. Otherwise every missing
                // lowercase letter is added.
                int size = arrayList.size() + MainApp.lessonState.addLetter;
                if (size < 26 - MainApp.lessonState.addLetter) {
                    int tries = 0;
                    while (arrayList.size() < size && tries < 50) {
                        tries++;
                        String letter = String.valueOf((char) ((int) ((Math.random() * 26.0d) + 97.0d)));
                        if (!arrayList.contains(letter)) {
                            arrayList.add(letter);
                        }
                    }
                } else {
                    for (int k = 0; k < 26; k++) {
                        String letter = String.valueOf((char) (k + 97));
                        if (!arrayList.contains(letter)) {
                            arrayList.add(letter);
                        }
                    }
                }
                Collections.shuffle(arrayList);
                int dimensionPixelSize = getResources().getDimensionPixelSize(R.dimen.App_size_dp36);
                int cellWidth = dimensionPixelSize + (getResources().getDimensionPixelSize(R.dimen.App_size_dp1) * 2);
                // Keys are spread evenly over rows. For example, a 1080px screen with 36dp = 108px
                // and 1dp = 3px gives cells of 114px and 9 per row. Ten keys then need 2 rows of 5
                // columns, rather than 9 and 1.
                int perRow = (MainApp.screenWidth - (getResources().getDimensionPixelSize(R.dimen.App_size_dp1) * 2)) / cellWidth;
                int rows = (int) Math.ceil(((double) arrayList.size()) / ((double) perRow));
                int columns = (int) Math.ceil(((double) arrayList.size()) / ((double) rows));
                LetterTouchListener letterTouchListener = new LetterTouchListener();
                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(-1, -2);
                params2.gravity = Gravity.CENTER;
                LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp36), getResources().getDimensionPixelSize(R.dimen.App_size_dp36));
                params3.gravity = Gravity.CENTER;
                params3.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1), getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                LinearLayout linearLayout = null;
                for (int k = 0; k < arrayList.size(); k++) {
                    // A new centred row starts every `columns` keys. So `linearLayout` is always
                    // set by the first iteration, where k is 0.
                    if (k % columns == 0) {
                        LinearLayout linearLayout2 = new LinearLayout(activity);
                        linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
                        linearLayout2.setGravity(Gravity.CENTER);
                        linearLayout2.setLayoutParams(params2);
                        lettersLayout.addView(linearLayout2);
                        linearLayout = linearLayout2;
                    }
                    TextView textView2 = new TextView(activity);
                    textView2.setGravity(Gravity.CENTER);
                    textView2.setLayoutParams(params3);
                    textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
                    textView2.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    textView2.setText((CharSequence) arrayList.get(k));
                    textView2.setBackgroundResource(R.drawable.gradual_blue);
                    textView2.setOnTouchListener(letterTouchListener);
                    textView2.setTextColor(-16777216);
                    linearLayout.addView(textView2);
                }
                lettersLayout.invalidate();
            }
        }
    }

    /**
     * Appends a pressed key's character to the selected blank. It consumes the touch even when no
     * blank is selected, and lets the touch through only when input is locked.
     */
    public class LetterTouchListener implements View.OnTouchListener {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
            if (selectedSlot == null) {
                return true;
            }
            if (selectedSlot.view == null) {
                return true;
            }
            if ((activity.pageFlag == 0 && submitted) || activity.pageFlag == 10) {
                return false;
            }
            // Action 0 is DOWN and shows the pressed background. Action 1, UP, and action 3,
            // CANCEL, both restore the background and append the key.
            if (event.getAction() == 0) {
                v.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (event.getAction() == 1 || event.getAction() == 3) {
                v.setBackgroundResource(R.drawable.gradual_blue);
                String letter = ((TextView) v).getText().toString();
                String curtext = selectedSlot.view.getText().toString();
                // Text may grow to the answer length plus three. For "apple", that is up to 8
                // characters, and further presses only play the wrong sound.
                if (curtext.length() < selectedSlot.answer.length() + 3) {
                    activity.playClickSound();
                    TextView blank = selectedSlot.view;
                    StringBuilder sb = new StringBuilder();
                    sb.append(curtext);
                    sb.append(letter);
                    blank.setText(sb.toString());
                } else {
                    activity.playWrongSound();
                }
            }
            return true;
        }
    }

    /**
     * Records a choice for the slot tagged on the option's parent container. It highlights the
     * chosen label and clears any right, wrong or key icons.
     */
    public class OptionTouchListener implements View.OnTouchListener {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent event) {
            LinearLayout parent = (LinearLayout) view.getParent();
            if (parent == null) {
                return true;
            }
            selectedSlot = (QuestionSlot) parent.getTag();
            if (selectedSlot == null) {
                return true;
            }
            if ((activity.pageFlag == 0 && submitted) || activity.pageFlag == 10) {
                return false;
            }
            if (event.getAction() == 0) {
                view.setBackgroundResource(R.drawable.gradual_blue_d);
            } else if (event.getAction() == 1 || event.getAction() == 3) {
                // The label's tag is its option index, which becomes the stored letter. Index 2 is
                // stored as "C".
                int intValue = (Integer) view.getTag();
                QuestionSlot slot = selectedSlot;
                StringBuilder sb = new StringBuilder();
                sb.append("");
                sb.append((char) (intValue + 65));
                slot.userInput = sb.toString();
                Drawable rf = ContextCompat.getDrawable(activity, R.drawable.shape_none);
                if (rf != null) {
                    rf.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
                }
                for (int i = 0; i < selectedSlot.letterViews.size(); i++) {
                    TextView textView = selectedSlot.letterViews.get(i);
                    textView.setBackgroundResource(i != intValue ? R.drawable.gradual_blue : R.drawable.gradual_lblue);
                    textView.setCompoundDrawablePadding(0);
                    textView.setCompoundDrawables(rf, null, rf, null);
                }
            }
            return true;
        }
    }

    /**
     * Runs the action buttons by their label. The first case empties the selected blank, the
     * second drops its last character, and the third submits and locks. All of them require a
     * selected slot.
     */
    public class ActionButtonListener implements View.OnTouchListener {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent event) {
            if (selectedSlot == null) {
                return true;
            }
            if ((activity.pageFlag == 0 && submitted) || activity.pageFlag == 10) {
                return false;
            }
            if (event.getAction() == 0) {
                view.setBackgroundResource(R.drawable.gradual_yellow_d);
            } else if (event.getAction() == 1 || event.getAction() == 3) {
                view.setBackgroundResource(R.drawable.gradual_yellow);
                String label = ((Button) view).getText().toString();
                switch (label) {
                    case "清空":
                        // Clearing and deleting work only on blanks. For a selected choice slot
                        // they return without a sound.
                        if (selectedSlot.view == null) {
                            return true;
                        }
                        activity.playClickSound();
                        selectedSlot.view.setText("");
                        break;
                    case "删除": {
                        if (selectedSlot.view == null) {
                            return true;
                        }
                        activity.playClickSound();
                        String text = selectedSlot.view.getText().toString();
                        if (text.length() > 0) {
                            selectedSlot.view.setText(text.substring(0, text.length() - 1));
                        }
                        break;
                    }
                    case "确认":
                        activity.playClickSound();
                        // `submitAnswers` clears `selectedSlot` itself. `submitted` is set
                        // afterwards, so the lock applies from the next touch.
                        submitAnswers(listeningMain.this);
                        submitted = true;
                        break;
                    default:
                        break;
                }
            }
            return true;
        }
    }

    /**
     * Toggles the current clip. A pause leaves the seek bar where it is, and resuming plays from
     * there.
     */
    public class PlayToggleListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (mediaPlayer.isPlaying()) {
                listeningMain.stopPlayback(listeningMain.this);
                return;
            }
            if (speakerAnimation != null) {
                speakerAnimation.start();
            }
            int progress = audioSeekBar.getProgress();
            // played to the end: start over
            if (progress == audioDurationMs) {
                progressText.setText("0:00.000");
                audioSeekBar.setProgress(0);
                progress = 0;
            }
            // The seek target is the absolute position in the file. The remaining time, duration
            // minus progress, bounds the new timer.
            mediaPlayer.seekTo(audioStartMs + progress);
            playFrom(listeningMain.this, audioDurationMs - progress);
        }
    }

    /**
     * Dragging pauses playback. Releasing resumes from the chosen point for the rest of the clip.
     * Every progress change, whether from the user or the timer, updates the elapsed label.
     */
    public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int progress = seekBar.getProgress();
            mediaPlayer.seekTo(audioStartMs + progress);
            playFrom(listeningMain.this, audioDurationMs - progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            stopPlayback(listeningMain.this);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int seconds = progress / 1000;
            int minutes = seconds / 60;
            progressText.setText(String.format(Locale.CHINESE, "%d:%02d.%03d", Integer.valueOf(minutes), Integer.valueOf(seconds - minutes * 60), Integer.valueOf(progress % 1000)));
        }
    }

    /**
     * Polls the player position every 17 ms while a clip plays. The total time matches the clip's
     * remaining length, so `onFinish` marks the clip end.
     */
    public class ProgressTimer extends CountDownTimer {
        public ProgressTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The checks on the activity, the player and `timer` keep ticks from touching a
            // released player or an abandoned timer after the view is destroyed or playback is
            // stopped.
            if (activity.isFinishing()) {
                return;
            }
            if (mediaPlayer == null) {
                return;
            }
            if (timer == null) {
                return;
            }
            // The position is made relative to the clip start, so it is on the same scale as the
            // seek bar.
            int currentPosition = mediaPlayer.getCurrentPosition() - listeningMain.this.audioStartMs;
            int seconds = currentPosition / 1000;
            int minutes = seconds / 60;
            progressText.setText(String.format(Locale.CHINESE, "%d:%02d.%03d", Integer.valueOf(minutes), Integer.valueOf(seconds - minutes * 60), Integer.valueOf(currentPosition % 1000)));
            audioSeekBar.setProgress(currentPosition);
        }

        @Override
        public void onFinish() {
            if (activity.isFinishing()) {
                return;
            }
            if (mediaPlayer == null) {
                return;
            }
            if (timer == null) {
                return;
            }
            stopPlayback(listeningMain.this);
            // The elapsed label copies the end label, and the bar is set to its maximum.
            // `PlayToggleListener` reads that state as "restart from 0".
            progressText.setText(endText.getText());
            audioSeekBar.setProgress(audioDurationMs);
        }
    }

    /**
     * Starts the player, shows the pause icon, and replaces any running timer with a new one
     * lasting `duration` ms. A duration of zero or less does nothing.
     */
    public static void playFrom(listeningMain listeningMain, long duration) {
        if (duration > 0) {
            listeningMain.mediaPlayer.start();
            listeningMain.playButton.setImageResource(R.drawable.ic_pause);
            if (listeningMain.timer != null) {
                listeningMain.timer.cancel();
                listeningMain.timer = null;
            }
            ProgressTimer progressTimer = listeningMain.new ProgressTimer(duration, 17);
            listeningMain.timer = progressTimer;
            progressTimer.start();
        }
    }

    /**
     * Pauses rather than stops, so the player stays prepared and a later `seekTo` and `start` can
     * resume it. Also cancels the timer, resets the speaker animation to its first frame, and
     * restores the play icon.
     */
    public static void stopPlayback(listeningMain listeningMain) {
        if (listeningMain.timer != null) {
            listeningMain.timer.cancel();
            listeningMain.timer = null;
        }
        if (listeningMain.speakerAnimation != null) {
            listeningMain.speakerAnimation.selectDrawable(0);
            listeningMain.speakerAnimation.stop();
        }
        if (listeningMain.mediaPlayer != null && listeningMain.mediaPlayer.isPlaying()) {
            listeningMain.mediaPlayer.pause();
        }
        listeningMain.playButton.setImageResource(R.drawable.ic_bottom_play);
    }

    /**
     * Grades every slot, marks the results on screen, writes the scores and the answers into
     * `stateMap`, and sends them in a background request. It then clears the keyboard.
     */
    public static void submitAnswers(listeningMain listeningMain) {
        int score5;
        int score100;
        QuestionSlot current = listeningMain.selectedSlot;
        if (current != null) {
            if (current.view != null) {
                listeningMain.selectedSlot.view.setBackgroundResource(R.drawable.layer_edit);
            }
            listeningMain.selectedSlot = null;
        }
        int size = listeningMain.questionSlots.size();
        StringBuilder sb = new StringBuilder();
        int rightCount = 0;
        for (QuestionSlot next : listeningMain.questionSlots) {
            int kind = next.kind;
            // Choice slots are marked on all their option labels: the picked one gets a right or
            // wrong icon, and an unpicked correct one gets the key icon.
            if (kind == 1 || kind == 2) {
                Drawable drawable = ContextCompat.getDrawable(listeningMain.activity, R.drawable.shape_none);
                if (drawable != null) {
                    drawable.setBounds(0, 0, listeningMain.getResources().getDimensionPixelSize(R.dimen.App_size_dp20), listeningMain.getResources().getDimensionPixelSize(R.dimen.App_size_dp32));
                }
                for (int k = 0; k < next.letterViews.size(); k++) {
                    TextView textView = next.letterViews.get(k);
                    String letter = "" + (char) (k + 65);
                    Drawable ra;
                    if (next.userInput.equals(letter)) {
                        ra = ContextCompat.getDrawable(listeningMain.activity, next.userInput.equals(next.answer) ? R.drawable.ic_right : R.drawable.ic_wrong);
                        if (ra != null) {
                            int dimensionPixelSize2 = listeningMain.getResources().getDimensionPixelSize(R.dimen.App_size_dp4);
                            ra.setBounds(dimensionPixelSize2, 0, listeningMain.getResources().getDimensionPixelSize(R.dimen.App_size_dp16) + dimensionPixelSize2, listeningMain.getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                        }
                        textView.setCompoundDrawablePadding(listeningMain.getResources().getDimensionPixelSize(R.dimen.App_size_dp4));
                    } else {
                        if (next.answer.equals(letter)) {
                            ra = ContextCompat.getDrawable(listeningMain.activity, R.drawable.ic_key_answer);
                            if (ra != null) {
                                ra.setBounds(0, 0, listeningMain.getResources().getDimensionPixelSize(R.dimen.App_size_dp20), listeningMain.getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                            }
                        } else {
                            ra = drawable;
                        }
                        textView.setCompoundDrawablePadding(0);
                    }
                    textView.setCompoundDrawables(ra, null, drawable, null);
                }
            } else if (next.kind == 0) {
                if (next.view != null) {
                    // A blank's typed text becomes its `userInput` here, and so goes into the
                    // answer string.
                    next.userInput = next.view.getText().toString();
                    if (next.answer.equals(next.userInput.trim())) {
                        next.view.setTextColor(listeningMain.getResources().getColor(R.color.colorRight));
                    } else {
                        next.view.setTextColor(listeningMain.getResources().getColor(R.color.colorWrong));
                    }
                }
            }
            // A slot counts as right when its answer equals its trimmed input. A blank typed as "
            // apple " matches "apple".
            if (next.answer.equals(next.userInput.trim())) {
                rightCount++;
            }
            // Each value is followed by `;`. Inputs "B", "apple" and "" give "B;apple;;", in the
            // slot order that `renderQuestions` reads back.
            sb.append(next.userInput);
            sb.append(";");
        }
        if (size > 0) {
            // `score5` is the share of right slots on a 0 to 5 scale, rounded. Three right out of
            // four gives round(3.75) = 4. With no slots, both scores are 0.
            score5 = (int) Math.round(rightCount * 5.0 / size);
        } else {
            score5 = 0;
        }
        if (size > 0) {
            score100 = (int) Math.round(rightCount * 1000.0 / size);
        } else {
            score100 = 0;
        }
        // These keys make a later `renderQuestions` show the saved answers, since a non-negative
        // `ListeningScore5` switches on restore mode.
        listeningMain.stateMap.put("ListeningScore5", Integer.valueOf(score5));
        listeningMain.stateMap.put("ListeningScore100", Integer.valueOf(score100));
        listeningMain.stateMap.put("ListeningAnswer", sb.toString());
        listeningMain.stateMap.put("Submited", 1);
        // `ListenID` is optional and is sent as 0 when absent.
        int listenid = listeningMain.stateMap.containsKey("ListenID") ? (Integer) listeningMain.stateMap.get("ListenID") : 0;
        String url = "https://api.example/v3/userdata/submitlisten";
        HashMap<String, String> pm = new HashMap<>();
        pm.put("unitid", String.valueOf(listeningMain.activity.wordCardIndex));
        pm.put("exerindex", String.valueOf(listeningMain.activity.listPosition2));
        pm.put("exerid", String.valueOf(listenid));
        pm.put("score5", String.valueOf(score5));
        pm.put("score100", String.valueOf(score100));
        pm.put("answer", sb.toString());
        JsonRequestTask task = new JsonRequestTask(url, 86, pm, listeningMain.activity);
        // The request runs on the base class's shared cached thread pool, so this method returns
        // without waiting for the result.
        task.executeOnExecutor(ContentFragment.cachedThreadPool, new String[0]);
        listeningMain.lettersLayout.removeAllViews();
    }
}
