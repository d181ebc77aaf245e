/*
 * Shows one image-choice question, taken from activity.bookList at listPosition2. It lays out the
 * "Items" images two per row, auto-plays the question audio and grades a tapped image against the
 * position written before '^' in "Answer". When an image is tapped, AnswerTouchListener stamps a
 * right or wrong icon on it and a key icon on the correct image. When the question already has a
 * score, onViewCreated redraws the same marks from the stored "ExerciseAnswer". NavClickListener
 * scores the question once, writes the result into the shared question map, may submit it with
 * JsonRequestTask, and moves on through jumpToQuestion, which picks a destination from the next
 * question's "QType". attemptCount, errorCount and selectedIndex are shared by the listeners and
 * reset in onViewCreated.
 */
package com.brineria.czyydct.columns.selmeren;

import app.text.StringUtils;
import app.media.AppUtils;
import app.media.ContentFragment;
import app.media.JsonRequestTask;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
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
import androidx.navigation.NavController;

import com.brineria.czyydct.MainActivity;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

// 图片选择题
public class exerType2 extends ContentFragment {
    /**
     * Directory prefix ending in "/img/"; image file names from itemFiles are appended to it
     * directly.
     */
    public String imageDir;
    public Button prevButton;
    public Button nextButton;
    public ImageView audioView;
    /**
     * Created in onViewCreated and released and nulled in onDestroyView; AudioPlayListener does
     * nothing while it is null.
     */
    public MediaPlayer mediaPlayer;
    public ImageView resultIcon;
    public TextView tipsView;
    /**
     * Created at the end of onViewCreated; TipClickListener restarts it each time a hint is shown.
     */
    public TipTimer tipTimer;
    /**
     * Counts every image release and every hint request; together with errorCount it sets the
     * 40-point part of the score in NavClickListener.
     */
    public int attemptCount;
    /**
     * Counts wrong taps and hints; each one lowers the (attemptCount - errorCount) share of the
     * score.
     */
    public int errorCount;
    public LinearLayout questionsLayout;
    /**
     * Image file names split from "Items"; index i is both the file and the grid position i,
     * counted left to right and top to bottom.
     */
    public String[] itemFiles;
    /**
     * The live map from activity.bookList; the score, answer and "Submited" written here stay in
     * the shared list for the other screens.
     */
    public HashMap<String, Object> questionData;
    /**
     * Grid position of the last tapped image; -1 means nothing has been chosen yet, and then the
     * next button skips scoring.
     */
    public int selectedIndex;

    /**
     * requestTag of the last add/remove request; onDataReceived ignores responses that carry any
     * other tag.
     */
    public String pendingTag;
    /**
     * After 3 s, puts the tips view back to its idle text "点击提示". TipClickListener only shows a
     * hint while that exact text is present, so each hint stays visible until the timer finishes.
     */
    public class TipTimer extends CountDownTimer {
        public TipTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished)
        {
            return;
        }

        @Override
        public void onFinish()
        {
            // The timer can finish after the fragment has left its activity; touching tipsView
            // then is skipped.
            if (getActivity() == null) {
                return;
            }

            tipsView.setText("点击提示");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets the ContentFragment fields before the layout is inflated.
        cachePath = "ExerType2";
        layoutResId = R.layout.fragment_exertype2;

        return inflater.inflate(layoutResId, container, false);
    }

    @Override
    public void onDataReceived(int responseCode, String flag, JSONArray responseBody, String message, byte[] iconByte)
    {
        // Only code 77 is handled, the same code the add/remove button passes to its
        // JsonRequestTask; other responses, including the code-29 score submission, are ignored
        // here.
        if (responseCode == 77)
        {
            // Drops a response from an earlier request once a newer request has replaced
            // pendingTag.
            if (!flag.equals(pendingTag))
                return;

            String removeTag;
            // Uses the same -200 test as the button label, so the toast verb matches what the
            // button said.
            if (activity.dictationIndex == -200) {
                removeTag = "移出";
            } else {
                removeTag = "添加";
            }

            String text;
            // Any message other than "OK" produces the retry toast.
            if (message.equals("OK"))
                text = StringUtils.startBuilder(removeTag)+"错题本成功。";
            else
                text = StringUtils.builderOfTwo("未能正确", removeTag)+"错题本，请稍后再试。";

            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Stops and releases the player, then nulls it so a late audio click finds no player.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();

            mediaPlayer.release();
            mediaPlayer = null;
        }

        // Cancelling keeps onFinish from writing to tipsView after the view is gone.
        if (tipTimer != null)
            tipTimer.cancel();
    }

    /**
     * Navigates to the screen for the "QType" of bookList[questionIndex]. Types 11 and 13 share
     * one destination. A type with no case, such as 10 or 12, does nothing, so the current screen
     * stays.
     */
    public static void jumpToQuestion(exerType2 exerType2Fragment, int questionIndex)
    {
        HashMap<String, Object> questionMap;

        questionMap = exerType2Fragment.activity.bookList.get(questionIndex);
        switch ((int)questionMap.get("QType"))
        {
            case 1:
                exerType2Fragment.activity.navController.navigate(R.id.id_exertype1);
                break;
            case 2:
                exerType2Fragment.activity.navController.navigate(R.id.id_exertype2);
                break;
            case 3:
                exerType2Fragment.activity.navController.navigate(R.id.id_exertype3);
                break;
            case 4:
                exerType2Fragment.activity.navController.navigate(R.id.id_exertype4);
                break;
            case 5:
                exerType2Fragment.activity.navController.navigate(R.id.id_exertype5);
                break;
            case 6:
                exerType2Fragment.activity.navController.navigate(R.id.id_exertype6);
                break;
            case 7:
                exerType2Fragment.activity.navController.navigate(R.id.id_exertype7);
                break;
            case 8:
                exerType2Fragment.activity.navController.navigate(R.id.id_exertype8);
                break;
            case 9:
                exerType2Fragment.activity.navController.navigate(R.id.id_exertype9);
                break;
            case 11:
            case 13:
                exerType2Fragment.activity.navController.navigate(R.id.id_exertype11);
                break;
            case 14:
                exerType2Fragment.activity.navController.navigate(R.id.id_exertype14);
                break;
            case 15:
                exerType2Fragment.activity.navController.navigate(R.id.id_exertype15);
                break;
            case 16:
                exerType2Fragment.activity.navController.navigate(R.id.id_exertype16);
                break;
        }
    }

    /**
     * Opens a popup that lists every question title so the user can jump to any question directly.
     */
    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view)
        {
            int menuItemCount;
            String menuItemTitle;
            PopupMenu popupMenu;
            Menu menu;

            if (activity.bookList == null)
                return;

            activity.playClickSound();

            popupMenu = new PopupMenu(activity, view);
            menu = popupMenu.getMenu();
            menuItemCount = activity.bookList.size();
            // The pre-increment inside add gives the title at bookList index k the item id k+1 and
            // the order k, so the ids run from 1 to size.
            for (int menuIndex = 0; menuIndex < menuItemCount; ) {
                menuItemTitle = (String) activity.bookList.get(menuIndex).get("Title");
                menu.add(0, ++menuIndex, menuIndex - 1, menuItemTitle);
            }

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    int index = StringUtils.menuIndexOf(activity, menuItem, 1);
                    // listPosition2 must be set before navigating, because the new screen's
                    // onViewCreated reads it to pick its question.
                    activity.listPosition2 = index;

                    jumpToQuestion(exerType2.this, index);

                    return true;
                }
            });
            popupMenu.show();
        }
    }


    /**
     * Gives press feedback on each answer image and grades the question when the finger is
     * released.
     */
    public class AnswerTouchListener implements View.OnTouchListener {

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent motionEvent) {

            // DOWN shows the pressed background; CANCEL and UP restore the normal one.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                view.setBackgroundResource(R.drawable.gradual_bluefull_d);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                view.setBackgroundResource(R.drawable.gradual_bluefull);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                Bitmap itemBitmap;
                Bitmap statusBitmap;
                int questionViewWidth;
                int questionViewHeight;
                int imageIconWidth;
                int imageIconHeight;
                int itemIndex;
                int answerValue;

                // Every release counts as an attempt, so changing the choice or tapping again
                // lowers the score later.
                ++attemptCount;
                selectedIndex = (int)view.getTag();
                view.setBackgroundResource(R.drawable.gradual_bluefull);
                itemBitmap = null;
                // The tag is the grid position i set in onViewCreated.
                itemIndex = questionViewHeight = (int) ((ImageView) view).getTag();
                // Decoding afresh from the file, instead of reusing the drawable, drops any icon
                // an earlier tap stamped on this image.
                if (itemIndex >= 0 && itemIndex < itemFiles.length)
                    itemBitmap = BitmapFactory.decodeFile(imageDir + itemFiles[itemIndex]);

                // If the file is missing or cannot be decoded, the tap still counts and sets
                // selectedIndex, but nothing is graded or drawn.
                if (itemBitmap == null)
                    return true;

                questionViewWidth = itemBitmap.getWidth();
                questionViewHeight = itemBitmap.getHeight();

                int iconBaseWidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp120);
                int iconBaseHeight = getResources().getDimensionPixelSize(R.dimen.App_size_dp88);
                // Icon width works out to about one sixth of the bitmap width. For example, with a
                // 240 px base width, a 176 px base height and a 600x450 bitmap, the scale is 40,
                // so the width is 600/240*40 = 100 and the height is 450/176*40 = 102.
                double iconScale = iconBaseWidth / 6.0;
                imageIconWidth = (int) (questionViewWidth * 1.0 / iconBaseWidth * iconScale);
                imageIconHeight = (int) (questionViewHeight * 1.0 / iconBaseHeight * iconScale);

                String str;
                Integer answerIndex;

                // The text before the first '^' in "Answer" is the correct grid position. A
                // missing "Answer" gives -1, which matches no position, so every tap is wrong.
                str = (String)questionData.get("Answer");
                if (str != null) {
                    int index = str.indexOf("^");
                    str = str.substring(0, index);
                } else
                    str = "-1";

                answerIndex = Integer.parseInt(str);

                statusBitmap = null;

                answerValue = answerIndex;
                // Right sets resultIcon level 1 and plays the right sound; wrong sets level 0,
                // plays the wrong sound and adds an error.
                if (answerValue == selectedIndex) {
                    resultIcon.setImageLevel(1);

                    activity.playRightSound();
                    statusBitmap = AppUtils.createDrawableBitmap(activity, R.drawable.ic_right, imageIconWidth, imageIconHeight, false);
                } else {
                    resultIcon.setImageLevel(0);
                    activity.playWrongSound();
                    statusBitmap = AppUtils.createDrawableBitmap(activity, R.drawable.ic_wrong, imageIconWidth, imageIconHeight, false);
                    errorCount++;
                }

                if (statusBitmap != null) {
                    // Canvas can only draw on a mutable bitmap, so a decoded immutable one is
                    // copied first.
                    if (!itemBitmap.isMutable()) {
                        itemBitmap = itemBitmap.copy(Bitmap.Config.ARGB_8888, true);
                    }
                    Canvas canvas = new Canvas(itemBitmap);
                    canvas.save();
                    // The status icon sits 4 px in from the top-left corner of the chosen image.
                    canvas.drawBitmap(statusBitmap, 4.0f, 4.0F, new Paint());
                }
                ((ImageView) view).setImageBitmap(itemBitmap);

                int rowLayoutCount;
                int childCount;
                int itemPosition;
                ImageView imageView;
                LinearLayout linearLayout;
                Bitmap keyBitmap;

                // Redraws every other image, so marks left by an earlier tap are cleared and only
                // the correct image gets the key icon.
                rowLayoutCount = questionsLayout.getChildCount();
                for (int row = 0; row < rowLayoutCount; row++) {
                    linearLayout = (LinearLayout) questionsLayout.getChildAt(row);
                    childCount = linearLayout.getChildCount();

                    for (int column = 0; column < childCount; column++) {
                        // Position row*2+column matches the two-per-row grid built in
                        // onViewCreated.
                        itemPosition = row * 2 + column;
                        // The chosen image keeps the bitmap just stamped above.
                        if (itemPosition == selectedIndex)
                            continue;

                        imageView = (ImageView) linearLayout.getChildAt(column);

                        answerValue = answerIndex;
                        // When the chosen image is itself the answer, it is skipped above, so the
                        // key icon only appears after a wrong choice.
                        if (itemPosition == answerValue) {

                            itemIndex = (int) imageView.getTag();

                            itemBitmap = null;
                            if (itemIndex >= 0 && itemIndex < itemFiles.length)
                                itemBitmap = BitmapFactory.decodeFile(imageDir + itemFiles[itemIndex]);

                            if (itemBitmap == null)
                                continue;

                            keyBitmap = null;
                            questionViewWidth = itemBitmap.getWidth();
                            questionViewHeight = itemBitmap.getHeight();

                            iconBaseWidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp120);
                            iconBaseHeight = getResources().getDimensionPixelSize(R.dimen.App_size_dp88);
                            // The key icon is about a quarter of the bitmap width; a 600 px wide
                            // image gets a 150 px wide key.
                            iconScale = iconBaseWidth / 4.0;
                            imageIconWidth = (int) (questionViewWidth * 1.0 / iconBaseWidth * iconScale);
                            imageIconHeight = (int) (questionViewHeight * 1.0 / iconBaseHeight * iconScale);

                            keyBitmap = AppUtils.createDrawableBitmap(activity, R.drawable.ic_key_answer, imageIconWidth, imageIconHeight, false);
                            if (keyBitmap != null) {
                                if (!itemBitmap.isMutable()) {
                                    itemBitmap = itemBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                }
                                Canvas keyCanvas = new Canvas(itemBitmap);
                                keyCanvas.save();
                                keyCanvas.drawBitmap(keyBitmap, 0f, 0f, new Paint());
                            }
                            imageView.setImageBitmap(itemBitmap);
                        } else {
                            // Images that are neither chosen nor correct are reloaded plain from
                            // their file, or shown as the load-failure image.
                            File imageFile = new File(imageDir + itemFiles[itemPosition]);
                            if (imageFile.exists())
                                imageView.setImageURI(Uri.fromFile(imageFile));
                            else
                                imageView.setImageBitmap(AppUtils.createDrawableBitmap(activity, R.drawable.img_load_failure,
                                        getResources().getDimensionPixelSize(R.dimen.App_size_dp120), getResources().getDimensionPixelSize(R.dimen.App_size_dp88), false));
                        }
                    }
                }
            }

            // Returning true consumes every event on the answer images, so no click handling runs
            // for them.
            return true;
        }
    }

    /**
     * Shows the hint text in place of the idle text; each hint counts as one attempt and one
     * error.
     */
    public class TipClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view)
        {
            String text;

            if (tipsView.getText().equals("点击提示")) {

                ++attemptCount;
                ++errorCount;

                text = (String)questionData.get("Question");
                if (!TextUtils.isEmpty(text)) {
                    int index = text.indexOf("^");
                    // The hint is the "Question" text after the first '^'; the part before it is
                    // shown as the question itself.
                    text = text.substring(index + 1);
                    tipsView.setText(text);
                }

                // Cancel then start restarts the full 3-second countdown.
                tipTimer.cancel();
                tipTimer.start();
            }
        }
    }


    public class NavClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            int score = -1;
            double rightScore = 0;
            String str;
            Integer answerIndex;
            int answerValue;

            // Previous moves listPosition2 back by one but never below 0, then reloads by that
            // question's type.
            if (view == prevButton) {
                activity.playClickSound();

                if (activity.listPosition2 > 0)
                    --activity.listPosition2;

                jumpToQuestion(exerType2.this, activity.listPosition2);
            }
            else if (view == nextButton) {
                // With no image chosen, score stays -1.
                if (selectedIndex >= 0) {
                    str = (String)questionData.get("Answer");
                    if (str != null) {
                        int index = str.indexOf("^");
                        str = str.substring(0, index);
                    } else
                        str = "-1";

                    answerIndex = Integer.parseInt(str);

                    answerValue = answerIndex;
                    if (answerValue == selectedIndex)
                        rightScore = 60;

                    // Score = (attemptCount - errorCount) * 40 / attemptCount, plus 60 if the
                    // final choice is right. For example, one wrong tap and then a right one gives
                    // 1*40/2 + 60 = 80; a right first tap gives 40 + 60 = 100. The sum goes to
                    // scoreToLevel.
                    score = AppUtils.scoreToLevel((attemptCount - errorCount) * 40.0 / attemptCount + rightScore);
                }

                activity.playClickSound();

                // A result is recorded only while no non-negative "ExerciseScore5" is stored.
                // Storing -1 when nothing was chosen leaves the question open for a later visit.
                if (!questionData.containsKey("ExerciseScore5") || (int)questionData.get("ExerciseScore5") < 0) {
                    questionData.put("ExerciseScore5", score);
                    questionData.put("ExerciseAnswer", String.valueOf(selectedIndex));
                    // When dictationIndex is positive, the record at listPosition in recordsG is
                    // marked with "DataUpdate".
                    if (activity.recordsG != null && activity.listPosition >= 0)
                        if (activity.dictationIndex > 0)
                            activity.recordsG.get(activity.listPosition).put("DataUpdate", 1);

                    // Only a positive dictationIndex submits the score and answer; "score100" is
                    // always sent as "0".
                    if (activity.dictationIndex > 0) {
                        int exerciseId;

                        exerciseId = (int)questionData.get("ID");

                        HashMap<String, String> valueMap = new HashMap<>();
                        valueMap.put("unitid", String.valueOf(activity.dictationIndex));
                        valueMap.put("exerindex", String.valueOf(activity.listPosition2));
                        valueMap.put("exerid", String.valueOf(exerciseId));
                        valueMap.put("score5", String.valueOf(score));
                        valueMap.put("score100", "0");
                        valueMap.put("answer", String.valueOf(selectedIndex));

                        JsonRequestTask task = new JsonRequestTask("https://app.example/v3/exerdata/submitexer", 29, valueMap, activity);
                        task.executeOnExecutor(cachedThreadPool);
                    }

                    // "Submited" is set even when nothing was sent to the server.
                    questionData.put("Submited", 1);
                }

                // The button text set in onViewCreated decides the route: "继续" moves to the next
                // question, "结束" on the last question goes to the finish screen. The pre-increment
                // updates listPosition2 before jumpToQuestion reads it.
                if (nextButton.getText().equals("继续")) {
                     jumpToQuestion(exerType2.this, ++activity.listPosition2);
                } else if (nextButton.getText().equals("结束")) {

                    activity.navController.navigate(R.id.id_exerfinish);
                }
            }
        }
    }


    public class AudioPlayListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            String str;

            // The audio path comes from the view's tag; a view without a path tag does nothing.
            str = (String) view.getTag();

            if (str == null)
                return;

            if(!StringUtils.fileExists(str))
                return;

            if (mediaPlayer != null) {
                // A click during playback is ignored rather than restarting the audio.
                if (mediaPlayer.isPlaying())
                    return;

                // reset returns the player to idle so a new data source can be set. prepare runs
                // synchronously, so start can follow at once.
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(str);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (IOException e) {
                    // A failed load is only logged; the screen carries on without audio.
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        int exerciseCount;
        TextView titleTextView;
        String exerciseInfo;
        LinearLayout linearLayout = null;
        boolean bLoadError;

        // A position past the end of bookList leaves questionData null, which sends the user away
        // at once.
        if (activity.listPosition2 < activity.bookList.size())
            questionData = activity.bookList.get(activity.listPosition2);
        else
            questionData = null;

        bLoadError = (questionData == null);
        if (bLoadError) {
            // The -200 test picks between the two start screens; super is not reached on this
            // path.
            activity.navController.navigate((activity.dictationIndex == -200) ? R.id.id_exerbook : R.id.id_exerstart);

            return;
        }

        super.onViewCreated(view, savedInstanceState);

        mediaPlayer = new MediaPlayer();

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The audio icon switches to level 0 once playback is ready to start.
                audioView.setImageLevel(0);
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (audioView != null)
                    applyImageLevel(audioView);
            }
        });

        titleTextView = rootView.findViewById(R.id.tvTitle);

        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);

        Button gobackButton = rootView.findViewById(R.id.btGoback);
        resultIcon = rootView.findViewById(R.id.ivIfdo);

        // Counters and the selection start fresh each time this question's view is built.
        attemptCount = 0;
        errorCount = 0;
        selectedIndex = -1;

        imageDir = StringUtils.appendIntAndText(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.lessonState.selectedId, "/img/");
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                activity.playClickSound();
                // A pageFlag of 0 goes back to a list screen; any other value goes to the finish
                // screen.
                if (activity.pageFlag == 0)
                    activity.navController.navigate(activity.dictationIndex == -200 ? R.id.id_exerbook : R.id.id_selmeren);
                else
                    activity.navController.navigate(R.id.id_exerfinish);
            }
        });
        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());

        exerciseCount = activity.bookList.size();
        // Shows the 1-based position; listPosition2 2 of 10 questions reads "3/10".
        exerciseInfo = String.format(Locale.CHINESE, "同步测验（图片选择题） %d/%d", activity.listPosition2+1, exerciseCount);
        titleTextView.setText(exerciseInfo);

        prevButton.setText("上一题");
        // Previous is hidden on the first question.
        if (activity.listPosition2 == 0)
            prevButton.setVisibility(View.INVISIBLE);
        else
            prevButton.setVisibility(View.VISIBLE);

        // Only the last question shows "结束", which NavClickListener turns into the finish screen.
        if (activity.listPosition2 == exerciseCount - 1)
            nextButton.setText("结束");
        else
            nextButton.setText("继续");

        Space space = rootView.findViewById(R.id.spGoback);
        // The go-back button and its spacer appear only when pageFlag is non-zero.
        if (activity.pageFlag == 0) {
            gobackButton.setVisibility(View.GONE);
            space.setVisibility(View.GONE);
        } else {
            gobackButton.setVisibility(View.VISIBLE);
            space.setVisibility(View.VISIBLE);
            gobackButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view)
                {
                    activity.navController.navigate(R.id.id_exerfinish);
                }
            });
        }
        audioView = rootView.findViewById(R.id.ivAudio);

        AudioPlayListener audioPlayListener = new AudioPlayListener();
        String mediaPath;

        mediaPath = (String)questionData.get("Media");

        // The audio path is filesDir + "/book" + selectedId + "/audio/" + Media; with selectedId
        // 12 it ends in "/book12/audio/" followed by the file name.
        mediaPath = MainApp.filesDir+"/book"+MainApp.lessonState.selectedId+"/audio/"+mediaPath;

        File mediaFile = new File(mediaPath);
        // Only an existing, non-empty file gets the path tag, icon level 1 and a click listener.
        // Without the tag, the auto-play below returns early.
        if (!mediaFile.exists() || !mediaFile.isFile() || mediaFile.length()==0) {
            audioView.setImageLevel(0);
        } else
        {
            audioView.setTag(mediaPath);
            audioView.setImageLevel(1);
            audioView.setOnClickListener(audioPlayListener);
        }

        TextView questionTextView;
        questionTextView = rootView.findViewById(R.id.tvQuestion);

        String questionString;

        questionString = (String)questionData.get("Question");
        if (!TextUtils.isEmpty(questionString)) {
            int index = questionString.indexOf("^");
            // Only the part before the first '^' is shown; the rest is kept for the hint.
            questionTextView.setText(questionString.substring(0, index));
            questionTextView.setOnClickListener(audioPlayListener);
        }

        TextView exerciseInfoTextView;

        exerciseInfoTextView = rootView.findViewById(R.id.tvExerciseInfo);

        exerciseInfo = "    请根据题干，选出正确的图片。";

        exerciseInfoTextView.setText(exerciseInfo);

        tipsView = rootView.findViewById(R.id.tvTips);

        tipsView.setOnClickListener(new TipClickListener());
        questionsLayout = rootView.findViewById(R.id.llQuestions);

        // 处理答案图片（每行两张，从左到右，从上到下顺序）
        String itemsString = (String)questionData.get("Items");

        if (itemsString != null && itemsString.trim().length() > 0) {
            // Each line of "Items" names one answer image, in grid order.
            itemFiles = itemsString.split("\r\n");

            AnswerTouchListener touchListener = new AnswerTouchListener();

            for (int i = 0; i < itemFiles.length; i++) {
                // A new row starts at every even index, so 5 items make rows of 2, 2 and 1. The
                // row created here is reused for the following odd index.
                if ((i % 2) == 0) {
                    linearLayout = new LinearLayout(activity);
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    linearLayout.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    llParams.gravity = Gravity.CENTER;
                    linearLayout.setLayoutParams(llParams);
                    questionsLayout.addView(linearLayout);
                }

                ImageView imageView = new ImageView(activity);

                LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp128), getResources().getDimensionPixelSize(R.dimen.App_size_dp96));
                imageViewParams.gravity = Gravity.CENTER;
                imageViewParams.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp8), getResources().getDimensionPixelSize(R.dimen.App_size_dp8), getResources().getDimensionPixelSize(R.dimen.App_size_dp8), getResources().getDimensionPixelSize(R.dimen.App_size_dp8));

                imageView.setLayoutParams(imageViewParams);

                imageView.setBackgroundResource(R.drawable.gradual_bluefull);

                File file = new File(imageDir + itemFiles[i]);
                // A missing file shows the failure image at the view's own 128x96 dp size.
                if (file.exists())
                    imageView.setImageURI(Uri.fromFile(file));
                else
                    imageView.setImageBitmap(AppUtils.createDrawableBitmap(this.activity, R.drawable.img_load_failure, getResources().getDimensionPixelSize(R.dimen.App_size_dp128), getResources().getDimensionPixelSize(R.dimen.App_size_dp96), false));

                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setOnTouchListener(touchListener);
                // The tag i is read back by AnswerTouchListener as both the grid position and the
                // itemFiles index.
                imageView.setTag(i);

                linearLayout.addView(imageView);
            }
        }

        // 处理作答结果
        Bitmap itemBitmap;
        Bitmap statusBitmap;
        int imageIconWidth;
        int imageIconHeight;
        int imageIndex;
        int answerValue;

        // An unanswered question (no score, or a negative one) shows the neutral level 2 and
        // auto-plays its audio. An answered one is redrawn in review form.
        if (!questionData.containsKey("ExerciseScore5") || (int)questionData.get("ExerciseScore5") < 0)
        {
            resultIcon.setImageLevel(2);
            audioPlayListener.onClick(audioView); // 自动播放该题音频
        }
        else {
            answerValue = (int)questionData.get("ExerciseScore5");
            if (answerValue >= 0) {
                // A stored score below 3 shows the wrong icon; 3 or more shows the right icon.
                if (answerValue < 3) {
                    resultIcon.setImageLevel(0);
                } else {
                    resultIcon.setImageLevel(1);
                }
            } else {
                resultIcon.setImageLevel(2);
            }

            // Restores the saved choice so the grid below marks it as it was when answered.
            selectedIndex = Integer.parseInt((String)questionData.get("ExerciseAnswer"));

            String str;
            Integer answerIndex;
            // exerciseCount is reused here as the number of rows.
            exerciseCount = questionsLayout.getChildCount();
            for (int i = 0; i < exerciseCount; i++) {
                linearLayout = (LinearLayout) questionsLayout.getChildAt(i);
                for (int j = 0; j < linearLayout.getChildCount(); j++) {
                    str = (String)questionData.get("Answer");
                    if (str != null) {
                        int index = str.indexOf("^");
                        str = str.substring(0, index);
                    } else
                        str = "-1";

                    answerIndex = Integer.parseInt(str);

                    if (i * 2 + j == selectedIndex) {
                        ImageView imageView = (ImageView) linearLayout.getChildAt(j);
                        // Unlike the touch handler, this draws onto the bitmap already shown in
                        // the view instead of decoding the file again.
                        itemBitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                        int questionViewWidth = itemBitmap.getWidth();
                        int questionViewHeight = itemBitmap.getHeight();

                        int iconBaseWidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp120);
                        int iconBaseHeight = getResources().getDimensionPixelSize(R.dimen.App_size_dp88);
                        // Same one-sixth icon size as the touch handler.
                        double iconScale = iconBaseWidth / 6.0;
                        imageIconWidth = (int) (questionViewWidth * 1.0 / iconBaseWidth * iconScale);
                        imageIconHeight = (int) (questionViewHeight * 1.0 / iconBaseHeight * iconScale);

                        statusBitmap = null;

                        answerValue = answerIndex;
                        if (answerValue == selectedIndex) {
                            // 显示正确图标
                            statusBitmap = AppUtils.createDrawableBitmap(activity, R.drawable.ic_right, imageIconWidth, imageIconHeight, false);
                        } else {
                            // 显示错误图标
                            statusBitmap = AppUtils.createDrawableBitmap(activity, R.drawable.ic_wrong, imageIconWidth, imageIconHeight, false);
                        }

                        if (statusBitmap != null) {
                            if (!itemBitmap.isMutable())
                                itemBitmap = itemBitmap.copy(Bitmap.Config.ARGB_8888, true);

                            Canvas canvas = new Canvas(itemBitmap);
                            canvas.save();
                            canvas.drawBitmap(statusBitmap, 4.0f, 4.0F, new Paint());
                        }
                        imageView.setImageBitmap(itemBitmap);
                    } else if (i * 2 + j == Integer.parseInt(str)) {
                        // 显示参考答案
                        Bitmap keyBitmap = null;

                        ImageView imageView = (ImageView) linearLayout.getChildAt(j);
                        itemBitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();

                        int rightActionWidth = itemBitmap.getWidth();
                        int rightActionHeight = itemBitmap.getHeight();

                        int iconBaseWidth = getResources().getDimensionPixelSize(R.dimen.App_size_dp120);
                        int iconBaseHeight = getResources().getDimensionPixelSize(R.dimen.App_size_dp88);
                        // Same one-quarter key size as the touch handler.
                        double iconScale = iconBaseWidth / 4.0;
                        imageIconWidth = (int) (rightActionWidth * 1.0 / iconBaseWidth * iconScale);
                        imageIconHeight = (int) (rightActionHeight * 1.0 / iconBaseHeight * iconScale);
                        keyBitmap = AppUtils.createDrawableBitmap(activity, R.drawable.ic_key_answer, imageIconWidth, imageIconHeight, false);
                        if (keyBitmap != null) {
                            if (!itemBitmap.isMutable())
                                itemBitmap = itemBitmap.copy(Bitmap.Config.ARGB_8888, true);

                            Canvas canvas = new Canvas(itemBitmap);
                            canvas.save();
                            canvas.drawBitmap(keyBitmap, 0f, 0f, new Paint());
                        }
                        imageView.setImageBitmap(itemBitmap);
                    }
                }
            }
        }

        // 加入错题集
        int exerciseId = (int)questionData.get("ID");

        Button addButton = rootView.findViewById(R.id.btAddexercise);
        Drawable drawable = null;
        // The -200 test chooses between the remove label and icon and the add label and icon.
        if (activity.dictationIndex == -200) {
            addButton.setText("移出错题本");
            drawable = this.getResources().getDrawable(R.drawable.ic_remove_word);
        } else {
            addButton.setText("加入错题本");
            drawable = this.getResources().getDrawable(R.drawable.ic_add_word);
        }

        // setCompoundDrawables uses the drawable's bounds, so they are set to 24 dp first.
        drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));

        addButton.setCompoundDrawables(null, drawable, null, null);  //只放上面
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (exerciseId > 0) {
                    activity.showIntro = true;

                    JsonRequestTask task;
                    HashMap<String, String> valueMap = new HashMap<>();
                    valueMap.put("exerid", String.valueOf(exerciseId));
                    valueMap.put("unitid", String.valueOf(activity.dictationIndex));
                    task = new JsonRequestTask("https://app.example/v3/exerdata/addexercise", 77, valueMap, activity);
                    // The tag is stored before the task runs, so onDataReceived can match the
                    // response to this request.
                    pendingTag = task.requestTag;

                    task.executeOnExecutor(cachedThreadPool);
                }
            }
        });

        // One listener serves both buttons and tells them apart by comparing the clicked view with
        // prevButton and nextButton.
        NavClickListener clickListener = new NavClickListener();

        prevButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);

        // With the interval equal to the total, no tick comes before finish; the hint stays
        // visible for about 3 s.
        tipTimer = new TipTimer(3000, 3000);
    }
}
