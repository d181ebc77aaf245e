/*
 * Runs a crossword-style letter puzzle: it requests one puzzle, lays its words into a grid taken
 * from the layout, reveals some letters and lets the player drag letter tiles into the blanks.
 * onViewCreated sends the request and wires the buttons; onDataReceived places letters through
 * placeCharCell by layout type, then layoutAnswers picks the revealed cells and builds the tile
 * pool. DragTouchListener carries hidden twin views, judges each drop against the cell's CellTag,
 * and calls finishRound once every blank holds a tile. When activity.lastSelection is -100, rate,
 * time and the finish report use shared fields on activity instead of the fragment's own counters.
 */
package com.brineria.czyydct.columns.games;

import app.media.AudioConstants;
import app.media.JsonRequestTask;
import app.media.AppUtils;
import app.media.ContentFragment;
import app.dialog.game.GameFinishDialog;
import app.dialog.game.GameTipsDialog;
import app.splash.PurchaseDialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class gameCross extends ContentFragment {

    //状态: -1 已显示  1 待填空  2 已填入  3 正确  4 错误  6 答案块
    public class CellTag {
        /**
         * Expected character for a grid cell, or the character carried by a tile. Drops are judged
         * by text equality with it, so two cells expecting the same character accept either
         * matching tile.
         */
        public String answer = "";
        public int state = 0;
        /**
         * Null for a blank grid cell; set on a drop and cleared again on pick-up or retry.
         */
        public TextView pairedView = null;
    }

    /**
     * Counts repeat requests sent after a command 60 reply; onDataReceived stops resending once it
     * reaches two, and onViewCreated resets it.
     */
    public int retryCount;
    /**
     * Layer that receives every touch of the game area and hosts the hidden twins; its measured
     * size bounds where a dragged view may go.
     */
    public RelativeLayout dragLayout;
    public LinearLayout answerLayout;
    public LinearLayout crossItemLayout;
    /**
     * Raw screen coordinates of the previous touch event; ACTION_MOVE shifts the dragged view by
     * the difference from these.
     */
    public float lastTouchX, lastTouchY;
    /**
     * The twin view following the finger, or null when nothing is dragged; MOVE, UP and CANCEL
     * return false while it is null.
     */
    public TextView draggedView;
    /**
     * Filled in a posted runnable after layout, so they read 0 until the first layout pass
     * finishes.
     */
    public int dragWidth, dragHeight;
    /**
     * Side in pixels of both grid cells and tiles, one twelfth of the screen width after 50dp is
     * removed.
     */
    public int cellSize;

    public String wordOne, wordOneNote, wordTwo, wordTwoNote, wordThree, wordThreeNote, wordFour, wordFourNote;
    public String wordFive, wordFiveNote, wordSix, wordSixNote;

    public TextView timesText, rateText;
    /**
     * Time remaining in the countdown used in -100 mode, time used otherwise; 0 makes updateStats
     * show -- instead of a clock.
     */
    public long elapsedMillis;
    /**
     * totalCount rises on every drop, including drops onto a cell that already held a tile;
     * correctCount is recomputed after each drop as the number of cells currently in state 3.
     */
    public int totalCount, correctCount;
    public CountDownTimer timer;
    /**
     * Every letter cell of the grid, in shuffled order once layoutAnswers runs; the grid hit tests
     * and the recount walk this list.
     */
    public ArrayList<TextView> itemViews;
    /**
     * The visible tiles in the answer pool, one per blank cell; only these are searched when a
     * grab starts.
     */
    public ArrayList<TextView> answerViews;
    /**
     * Number of blank cells, which equals the number of tile pairs made; the round ends when this
     * many cells hold a piece.
     */
    public int rowItemCount;
    /**
     * activity.bookIndex at view creation, so in -100 mode bookIndex can be rewritten as that
     * earlier total plus this round's correct cells.
     */
    public int baseCorrectCount;

    /**
     * Attached to dragLayout, so it sees the whole gesture. Hit tests compare raw event
     * coordinates with getLocationOnScreen, which works no matter which layout a view sits in.
     */
    public class DragTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()){
                // Pool tiles are checked first; only when no tile is under the finger does the
                // touch look for a filled grid cell to take a piece back from.
                case MotionEvent.ACTION_DOWN: {
                    float x = event.getRawX();
                    float y = event.getRawY();
                    int l[] = new int[2];
                    TextView selectedView = null;
                    int size = answerViews.size();
                    for(int i=0; i<size; i++) {
                        TextView textView = answerViews.get(i);
                        textView.getLocationOnScreen(l);
                        float l0 = l[0];
                        float l1 = l[1];
                        float l2 = l0 + textView.getWidth();
                        float l3 = l1 + textView.getHeight();
                        // Strict comparisons, so a touch exactly on a view's edge misses it.
                        if((x>l0) && (x<l2) && (y>l1) && (y<l3)) {
                            selectedView = textView;
                            break;
                        }
                    }
                    if(selectedView == null) {
                        size = itemViews.size();
                        for(int i=0; i<size; i++) {
                            TextView textView = itemViews.get(i);
                            if (textView.getTag() instanceof CellTag) {
                                CellTag t = (CellTag)textView.getTag();
                                if (t == null)
                                    continue;
                                // State above 0 skips revealed cells (-1); blank cells (1) pass
                                // here but stop at the pairedView check below.
                                if (t.state > 0) {
                                    textView.getLocationOnScreen(l);
                                    float l0 = l[0];
                                    float l1 = l[1];
                                    float l2 = l0 + textView.getWidth();
                                    float l3 = l1 + textView.getHeight();
                                    if ((x > l0) && (x < l2) && (y > l1) && (y < l3)) {
                                        selectedView = textView;
                                        break;
                                    }
                                }
                            }
                        }
                        // Each of these exits leaves draggedView null, so a touch on nothing
                        // useful starts no drag while still returning true.
                        if(selectedView == null)
                            break;
                        if(selectedView.getVisibility() == View.INVISIBLE)
                            break;
                        CellTag t = (CellTag)selectedView.getTag();
                        if(t == null)
                            break;
                        // For a filled cell pairedView is the twin dropped there, and that twin's
                        // pairedView is the pool tile; both must exist for the pick-up to go on.
                        TextView textView = t.pairedView;
                        if(textView == null)
                            break;
                        CellTag t1 = (CellTag)textView.getTag();
                        if(t1 == null || t1.pairedView == null)
                            break;

                        //pick a placed piece back up from the grid
                        t.state = 1;
                        // The cell returns to state 1 even if it was judged right or wrong, so the
                        // next recount leaves it out; totalCount keeps the earlier drop.
                        t.pairedView = null;
                        selectedView.setText("");
                        selectedView.setBackgroundResource(R.drawable.shape_gameitem_select);
                        ViewGroup parent = (ViewGroup)selectedView.getParent();
                        ViewGroup p2 = (ViewGroup)parent.getParent();
                        // Places the twin over the cell by adding the offsets of the cell, its
                        // wrapper, its row and crossItemLayout, so the drag starts where the piece
                        // was.
                        textView.setX(crossItemLayout.getX()+p2.getX()+parent.getX()+selectedView.getX());
                        textView.setY(crossItemLayout.getY()+p2.getY()+parent.getY()+selectedView.getY());
                        textView.setVisibility(View.VISIBLE);
                        // The pool tile stays hidden while the twin is carried; releasing over no
                        // cell shows it again.
                        t1.pairedView.setVisibility(View.INVISIBLE);
                        draggedView = textView;
                        // Start point for the first ACTION_MOVE delta.
                        lastTouchX = event.getRawX();
                        lastTouchY = event.getRawY();
                    }
                    else   {//grab
                        // A hidden tile is either already placed in a cell or is being carried, so
                        // it cannot be grabbed.
                        if(selectedView.getVisibility() == View.INVISIBLE)
                            break;
                        if(!(selectedView.getTag() instanceof CellTag))
                            break;
                        // The first grab of a round starts the timer; later grabs reuse it until
                        // retry, finishRound or onDestroyView cancels it and sets it to null.
                        if(timer == null) {
                            if(activity.lastSelection == -100) {
                                // Countdown length in milliseconds shrinks geometrically with the
                                // level: favoriteIndex 60, videoIndex 90 and scrollPosition2 2
                                // give 1000 × 60 × 0.9² = 48600. The int cast drops any fraction.
                                int duration = (int) (1000 * activity.favoriteIndex * Math.pow(activity.videoIndex/100.0, activity.scrollPosition2));
                                // Ticks every 77 ms, refreshing the clock text each time.
                                timer = new CountDownTimer(duration, 77) {
                                    @Override
                                    public void onTick(long l) {
                                        // Skips updates once the activity is finishing, leaving
                                        // its views untouched.
                                        if(activity.isFinishing())
                                            return;
                                        elapsedMillis = l;
                                        // Values outside 1 to duration are set to 0, which
                                        // updateStats shows as --.
                                        if((elapsedMillis<=0) || (elapsedMillis>duration))
                                            elapsedMillis = 0;
                                        updateStats();
                                    }
                                    @Override
                                    public void onFinish() {
                                        elapsedMillis = 0;
                                        updateStats();
                                        // Running out of time ends the round as failed.
                                        finishRound(true);
                                    }
                                };
                            }
                            else {
                                // Outside -100 mode a 24-hour countdown acts as a stopwatch:
                                // elapsed time is the full span minus what remains, and onFinish
                                // does nothing.
                                timer = new CountDownTimer(24 * 3600 * 1000, 77) {
                                    @Override
                                    public void onTick(long l) {
                                        if(activity.isFinishing())
                                            return;
                                        elapsedMillis = 24*3600*1000-l;
                                        if((elapsedMillis<=0) || (elapsedMillis>24*3600*1000))
                                            elapsedMillis = 0;
                                        updateStats();
                                    }
                                    @Override
                                    public void onFinish() {
                                    }
                                };
                            }
                            // Starts only here, so the clock does not run until the player first
                            // touches a tile.
                            timer.start();
                        }
                        // The tile's pairedView is its hidden twin, which is the view that
                        // actually moves.
                        CellTag t = (CellTag)selectedView.getTag();
                        TextView textView = t.pairedView;
                        selectedView.setVisibility(View.INVISIBLE);
                        ViewGroup parent = (ViewGroup)selectedView.getParent();
                        ViewGroup p2 = (ViewGroup)parent.getParent();
                        // Moves the twin over the tile by adding the offsets of the tile, its
                        // column wrapper, its row and answerLayout; the tile itself was hidden
                        // just above so only one copy shows.
                        textView.setX(answerLayout.getX()+p2.getX()+parent.getX()+selectedView.getX());
                        textView.setY(answerLayout.getY()+p2.getY()+parent.getY()+selectedView.getY());
                        textView.setVisibility(View.VISIBLE);
                        draggedView = textView;
                        lastTouchX = event.getRawX();
                        lastTouchY = event.getRawY();
                    }
                }
                break;
                case MotionEvent.ACTION_MOVE: {
                    if(draggedView == null)
                        return false;
                    // Deltas are previous minus current, so subtracting them moves the view with
                    // the finger: from lastTouchX 100 to rawX 130, dx is -30 and x grows by 30.
                    float dx = lastTouchX - event.getRawX();
                    float dy = lastTouchY - event.getRawY();
                    float y = draggedView.getY() - dy;
                    float x = draggedView.getX() - dx;
                    // Clamps on both axes so the whole view stays inside dragWidth by dragHeight.
                    if (y < 0) {
                        y = 0f;
                    } else if (y > dragHeight - draggedView.getHeight()) {
                        y = dragHeight - draggedView.getHeight();
                    }
                    if (x < 0) {
                        x = 0f;
                    } else if (x > dragWidth - draggedView.getWidth()) {
                        x = dragWidth - draggedView.getWidth();
                    }
                    draggedView.setX(x);
                    draggedView.setY(y);

                    // Saving the point after every move keeps each delta relative to the last
                    // event rather than to the press.
                    lastTouchX = event.getRawX();
                    lastTouchY = event.getRawY();
                }
                break;
                // Only cells with state above 0 can take a drop, so a release over a revealed cell
                // counts as a miss and the tile goes back to the pool.
                case MotionEvent.ACTION_UP: {
                    if(draggedView == null)
                        return false;
                    float x = event.getRawX();
                    float y = event.getRawY();
                    int l[] = new int[2];
                    TextView selectedView = null;
                    int size = itemViews.size();
                    for(int i=0; i<size; i++) {
                        TextView textView = itemViews.get(i);
                        if (textView.getTag() instanceof CellTag) {
                            CellTag t = (CellTag)textView.getTag();
                            if (t == null)
                                continue;
                            if (t.state > 0) {
                                textView.getLocationOnScreen(l);
                                float l0 = l[0];
                                float l1 = l[1];
                                float l2 = l0 + textView.getWidth();
                                float l3 = l1 + textView.getHeight();
                                if ((x > l0) && (x < l2) && (y > l1) && (y < l3)) {
                                    selectedView = textView;
                                    break;
                                }
                            }
                        }
                    }
                    // Released over no blank or filled cell: the pool tile reappears, the twin is
                    // hidden, and nothing is counted.
                    if(selectedView == null) {
                        CellTag t = (CellTag)draggedView.getTag();
                        t.pairedView.setVisibility(View.VISIBLE);
                        draggedView.setVisibility(View.INVISIBLE);
                        draggedView = null;
                        break;
                    }
                    CellTag t = (CellTag)selectedView.getTag();
                    if(t == null)
                        break;
                    // Dropping onto a cell that already holds a piece sends the earlier piece
                    // home: its pool tile reappears and its twin is hidden before the new twin is
                    // linked.
                    if(t.pairedView != null) {
                        CellTag t1 = (CellTag)t.pairedView.getTag();
                        t1.pairedView.setVisibility(View.VISIBLE);
                        t.pairedView.setVisibility(View.INVISIBLE);
                    }
                    // The cell shows the dragged character and links to the twin, which a later
                    // pick-up or retry follows to find the pool tile.
                    t.pairedView = draggedView;
                    t.state = 2;
                    selectedView.setText(draggedView.getText());
                    selectedView.setBackgroundResource(R.drawable.shape_gameitem_select);

                    CellTag td = (CellTag)draggedView.getTag();
                    // Hides the pool tile and the twin; from now on the character is shown only as
                    // the cell's text.
                    td.pairedView.setVisibility(View.INVISIBLE);
                    draggedView.setVisibility(View.INVISIBLE);
                    draggedView = null;

                    CellTag tt = (CellTag)selectedView.getTag();
                    if(tt == null)
                        break;
                    // Every drop counts as an attempt, so replacing or re-dropping raises
                    // totalCount again; in -100 mode activity.progressStep is raised too and is
                    // the divisor updateStats uses there.
                    totalCount++;
                    if(activity.lastSelection == -100)
                        activity.progressStep++;
                    // Compares the cell's new text with its expected character; the cell goes to
                    // state 3 or 4 and gets the matching sound and background.
                    if(selectedView.getText().toString().equals(tt.answer)) {
                        activity.playRightSound();
                        tt.state = 3;
                        selectedView.setBackgroundResource(R.drawable.shape_gameitem_right);
                    }
                    else {
                        activity.playWrongSound();
                        tt.state = 4;
                        selectedView.setBackgroundResource(R.drawable.shape_gameitem_wrong);
                    }
                    // Recounts from scratch over all cells rather than adjusting by one, so
                    // replacements and pick-ups show up: count is cells holding a piece (2, 3 or
                    // 4), correctCount those in state 3.
                    correctCount = 0;
                    int count = 0;
                    for(TextView textView: itemViews) {
                        CellTag ct = (CellTag) textView.getTag();
                        if (ct == null)
                            continue;
                        if (ct.state >= 2) {
                            count++;
                            if (ct.state == 3)
                                correctCount++;
                        }
                    }
                    // In -100 mode the running correct total goes into activity.bookIndex, which
                    // updateStats and finishRound read as the numerator.
                    if(activity.lastSelection == -100)
                        activity.bookIndex = baseCorrectCount + correctCount;
                    updateStats();
                    //全部完成
                    if(count>=rowItemCount) {
                        // Ends once as many cells hold pieces as there were blanks; it counts as
                        // failed unless every one is right, so 5 right of 6 fails.
                        finishRound(correctCount < rowItemCount);
                    }
                }
                break;
                // Same return-to-pool handling as a release over no cell.
                case MotionEvent.ACTION_CANCEL: {
                    if(draggedView == null)
                        return false;
                    CellTag t = (CellTag)draggedView.getTag();
                    t.pairedView.setVisibility(View.VISIBLE);
                    draggedView.setVisibility(View.INVISIBLE);
                    draggedView = null;
                }
                break;
                // Any other action returns false.
                default:
                    return false;
            }
            // Returning true for handled actions keeps dragLayout receiving the rest of the
            // gesture after ACTION_DOWN.
            return true;
        }
    }

    /**
     * Clears the player's placements and the clock but keeps the same puzzle, revealed cells and
     * pool. Outside -100 mode the fragment's counters restart; in -100 mode the counters on
     * activity are left as they are.
     */
    public class RetryClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Cancelling and nulling the timer lets the next grab start a fresh one.
            if(timer != null) {
                timer.cancel();
                timer = null;
            }
            elapsedMillis = 0;
            if(activity.lastSelection != -100) {
                totalCount = 0;
                correctCount = 0;
            }
            updateStats();

            for(TextView textView: itemViews) {
                CellTag t = (CellTag)textView.getTag();
                if(t == null)
                    continue;
                // Only cells holding a piece (2, 3, 4) are reset; each goes blank, shows its pool
                // tile again through twin to tile, and hides the twin.
                if(t.state >= 2) {
                    t.state = 1;
                    textView.setText("");
                    textView.setBackgroundResource(R.drawable.shape_gameitem_select);
                    TextView textView1 = t.pairedView;
                    CellTag t1 = (CellTag)textView1.getTag();
                    t1.pairedView.setVisibility(View.VISIBLE);
                    textView1.setVisibility(View.INVISIBLE);
                    t.pairedView = null;
                    draggedView = null;
                }
            }
        }
    }

    /**
     * Builds up to six hint lines, each word and its note joined by two spaces, leaving an empty
     * string for any word the puzzle lacks, and passes all six to a GameTipsDialog.
     */
    public class TipsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {

            String one = "";
            String two = "";
            String three = "";
            String four = "";
            String five = "";
            String six = "";
            if(!wordOne.equals(""))
                one = wordOne + "  "+wordOneNote;
            if(!wordTwo.equals(""))
                two = wordTwo + "  "+wordTwoNote;
            if(!wordThree.equals(""))
                three = wordThree + "  "+wordThreeNote;
            if(!wordFour.equals(""))
                four = wordFour + "  "+wordFourNote;
            if(!wordFive.equals(""))
                five = wordFive + "  "+wordFiveNote;
            if(!wordSix.equals(""))
                six = wordSix + "  "+wordSixNote;

            GameTipsDialog dialog = new GameTipsDialog(activity, one, two, three, four, five, six, new GameTipsDialog.GameTipsListener(){
            });
            Dialog baseDialog = dialog.dialog;
            // The dialog is shown only when it has a window; it is sized to 88% of the screen
            // width and setCancelable(false) stops back-press or outside-touch dismissal.
            if(baseDialog != null && baseDialog.getWindow() != null) {
                dialog.dialog.getWindow().setContentView(dialog.view);
                dialog.dialog.getWindow().setLayout((int)(MainApp.screenWidth * 0.88), WRAP_CONTENT);
                dialog.dialog.setCancelable(false);
                dialog.dialog.show();
            }
        }
    }


    /**
     * Returns before super.onViewCreated when activity.lastSelection is negative and not -100, so
     * nothing below runs then. Otherwise it shows a waiting popup, clears the words, requests the
     * puzzle as command 59, and sets up background, buttons, counters and the drag layer; cells
     * are placed later in onDataReceived.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        if ((activity.lastSelection) < 0) {
            if (activity.lastSelection != -100)
                return;
        }
        // The popup stays up until onDataReceived has built the grid or onDestroyView runs.
        popupWindow = new PopupWindow();
        popupWindow.setHeight(WRAP_CONTENT);
        popupWindow.setWidth(WRAP_CONTENT);
        popupWindow.setFocusable(true);
        @SuppressLint("InflateParams") View popView = View.inflate(getActivity(), R.layout.popwindow_waiting, null);
        popupWindow.setContentView(popView);
        popupWindow.showAtLocation(this.requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        wordOne = "";
        wordOneNote = "";
        wordTwo = "";
        wordTwoNote = "";
        wordThree = "";
        wordThreeNote = "";
        wordFour = "";
        wordFourNote = "";
        wordFive = "";
        wordFiveNote = "";
        wordSix = "";
        wordSixNote = "";
        timer = null;
        retryCount = 0;
        // In -100 mode the request asks for unit 0 at level index scrollPosition2; otherwise it
        // uses the kind of the selected gameCrossList entry with index -1.
        HashMap<String/*参数名*/, String/*参数值*/> params = new HashMap<>();
        params.put("bookid", String.valueOf(MainApp.lessonState.selectedId));
        if(activity.lastSelection == -100) {
            params.put("unitid", "0");
            params.put("index", String.valueOf(activity.scrollPosition2));
        }
        else {
            params.put("unitid", String.valueOf(activity.gameCrossList.get(activity.lastSelection).kind));
            params.put("index", "-1");
        }
        // The request runs on cachedThreadPool with command id 59, the id onDataReceived builds
        // the grid for.
        params.put("type", "-1");
        (new JsonRequestTask("https://app.wordgame.example/v3/game/gamecross", 59, params, activity)).executeOnExecutor(cachedThreadPool);

        super.onViewCreated(view, savedInstanceState);

        LinearLayout llGameCross = rootView.findViewById(R.id.llGameCross);
        // Picks a background at random from AudioConstants.iconIdsE each time the view is created.
        Random r=new Random();
        llGameCross.setBackgroundResource(AudioConstants.iconIdsE[r.nextInt(AudioConstants.iconIdsE.length)]);

        // Back plays the click sound and navigates to R.id.id_gamecrossunit.
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.playClickSound();
                activity.navController.navigate(R.id.id_gamecrossunit);
            }
        });

        timesText = rootView.findViewById(R.id.tvTimes);
        rateText = rootView.findViewById(R.id.tvRate);
        // Counters start at zero; baseCorrectCount takes activity.bookIndex before any drop
        // changes it.
        elapsedMillis = 0;
        totalCount = 0;
        correctCount = 0;
        baseCorrectCount = activity.bookIndex;
        updateStats();

        dragLayout = rootView.findViewById(R.id.rlDrag);
        // Width and height are read in a posted runnable so they reflect the measured layout
        // rather than 0.
        dragLayout.post(new Runnable() {
            @Override
            public void run() {
                dragHeight = dragLayout.getHeight();
                dragWidth = dragLayout.getWidth();
            }
        });
        dragLayout.setOnTouchListener(new DragTouchListener());
        answerLayout = rootView.findViewById(R.id.llAnswer);
        crossItemLayout = rootView.findViewById(R.id.llCrossItem);

        Button retryButton = rootView.findViewById(R.id.btRetry);
        retryButton.setOnClickListener(new RetryClickListener());

        Button tipsButton = rootView.findViewById(R.id.btTips);
        tipsButton.setOnClickListener(new TipsClickListener());

        // Twelve cells across after removing 50dp: on a 1080-pixel screen at density 3, (1080 -
        // 150) / 12 = 77 with integer division.
        cellSize = (MainApp.screenWidth - AppUtils.dpToPx(activity, 50f))/12;
    }

    /**
     * Linear search of the array; an empty array gives false.
     */
    public final boolean contains(int[] array, int n) {
        boolean shown = false;
        for(int i: array) {
            if(i == n) {
                shown = true;
                break;
            }
        }
        return shown;
    }

    /**
     * Rewrites both status texts. The rate is bookIndex over progressStep on activity in -100
     * mode, else correctCount over totalCount, in the 0.00% pattern, so 3 of 4 gives 75.00%; a
     * zero divisor leaves --.
     */
    public final void updateStats() {
        String s = "正确率  --";
        if(activity.lastSelection==-100) {
            if(activity.progressStep!=0) {
                DecimalFormat df = new DecimalFormat("0.00%");
                s = "正确率  " + df.format(1.0 * activity.bookIndex / activity.progressStep);
            }
        }
        else {
            if(totalCount!=0) {
                DecimalFormat df = new DecimalFormat("0.00%");
                s = "正确率  " + df.format(1.0 * correctCount / totalCount);
            }
        }
        rateText.setText(s);
        // The time label switches to the level number (scrollPosition2 + 1) plus a remaining-time
        // word in -100 mode, where the clock counts down.
        String s1 = "用时";
        if(activity.lastSelection == -100)
            s1 = "第" +(activity.scrollPosition2+1) + "关  " + "剩下";
        // Splits milliseconds into minutes and a remainder: 83456 gives 1 and 23456, shown as
        // 1:23.456 with the 00.000 pattern; 0 shows --.
        if(elapsedMillis == 0)
            s = s1 + "  --";
        else {
            long minutes = elapsedMillis / (1000 * 60);
            long seconds = elapsedMillis % (1000 * 60);
            DecimalFormat df = new DecimalFormat("00.000");
            s = s1 + "  " + minutes+":"+ df.format(1.0*seconds/1000);
        }
        timesText.setText(s);
    }

    /**
     * Sets the inherited cachePath and layoutResId before inflating the game layout.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        cachePath = "GameCross";
        layoutResId = R.layout.fragment_gamecross;
        return inflater.inflate(R.layout.fragment_gamecross, container, false);
    }

    /*
    一次返回一关内容
    解析并设置每一关填空显示和答案
    */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onDataReceived(int wCmdID, String RecvStr, JSONArray JSA, String ContentKey, byte[] bin) {
        // Command 59 carries one puzzle at fixed JSONArray indexes: type at 2; horizontal words
        // one, two, three with notes at 3–4, 8–9, 13–14; vertical words four, five, six at 18–19,
        // 23–24, 28–29; crossing positions follow each word. Missing entries fall back to "" or 0.
        if(wCmdID==59) {
            int type = JSA.optInt(2, -1);
            wordOne = JSA.optString(3, "");
            wordOneNote = JSA.optString(4, "");
            // a1, b1, c1 are 1-based positions in wordOne where vertical words cross it; a2, b2 do
            // the same for wordTwo and a3 for wordThree.
            int a1 = JSA.optInt(5, 0);
            int b1 = JSA.optInt(6, 0);
            int c1 = JSA.optInt(7, 0);
            wordTwo = JSA.optString(8, "");
            wordTwoNote = JSA.optString(9, "");
            int a2 = JSA.optInt(10, 0);
            int b2 = JSA.optInt(11, 0);
            wordThree = JSA.optString(13, "");
            wordThreeNote = JSA.optString(14, "");
            int a3 = JSA.optInt(15, 0);
            wordFour = JSA.optString(18, "");
            wordFourNote = JSA.optString(19, "");
            // a4, b4, c4 are 1-based positions in wordFour where horizontal words cross it; a5, b5
            // do the same for wordFive and a6 for wordSix.
            int a4 = JSA.optInt(20, 0);
            int b4 = JSA.optInt(21, 0);
            int c4 = JSA.optInt(22, 0);
            wordFive = JSA.optString(23, "");
            wordFiveNote = JSA.optString(24, "");
            int a5 = JSA.optInt(25, 0);
            int b5 = JSA.optInt(26, 0);
            wordSix = JSA.optString(28, "");
            wordSixNote = JSA.optString(29, "");
            int a6 = JSA.optInt(30, 0);

            // Rows are crossItemLayout's children and columns the first row's child count, used
            // for every row.
            int lines = crossItemLayout.getChildCount();
            int columes = ((LinearLayout)crossItemLayout.getChildAt(0)).getChildCount();
            int sx=0, sy=0;
            int w=0, h=0;
            // Fresh lists for each puzzle; placeCharCell fills itemViews and layoutAnswers fills
            // answerViews.
            itemViews = new ArrayList<>();
            answerViews = new ArrayList<>();
            String wo = "";
            //每种type是一种单词交叉的摆放方式，居中放进格子
            switch(type) {
                // One horizontal word (one) crossing one vertical word (four). The box is wordOne
                // wide and wordFour tall, centred: with 10 rows, 12 columns and lengths 4 and 3,
                // sy is 3 and sx is 4. Row a4 takes wordOne and column a1 takes wordFour; the
                // shared cell comes from wordOne because that test runs first.
                case 0:
                    w = wordOne.length();
                    h = wordFour.length();
                    sy = (lines - h) / 2;
                    sx = (columes - w) / 2;
                    for(int y=0; y<h; y++) {
                        for(int x=0; x<w; x++) {
                            wo = "";
                            if(y+1 == a4) wo = wordOne.substring(x, x+1);
                            else if(x+1 == a1) wo = wordFour.substring(y, y+1);
                            if(!wo.equals("")) {
                                LinearLayout line = (LinearLayout)crossItemLayout.getChildAt(sy+y);
                                LinearLayout ll = (LinearLayout)line.getChildAt(sx+x);
                                // Each (x, y) is visited once per puzzle, so each cell gets at
                                // most one CellTag.
                                placeCharCell(ll, wo);
                            }
                        }
                    }
                    break;
                // wordOne crossed by two vertical words at columns a1 and b1. unit1 is the most
                // rows any vertical needs up to and including the crossing, unit2 the most after
                // it, and wordOne sits on row unit1. Example: wordFour length 3 with a4 2,
                // wordFive length 4 with a5 3 give unit1 3, unit2 1, h 4; wordFour covers rows
                // 1–3, wordFive rows 0–3.
                case 1:
                    w = wordOne.length();
                    int unit1 = Math.max(a4, a5);
                    int unit2 = Math.max(wordFour.length()-a4, wordFive.length()-a5);
                    h = unit1 +unit2;
                    sy = (lines - h) / 2;
                    sx = (columes - w) / 2;
                    for(int y=0; y<h; y++) {
                        for (int x = 0; x < w; x++) {
                            wo = "";
                            if (y + 1 == unit1) wo = wordOne.substring(x, x + 1);
                            else if ((x + 1 == a1) && (y >= unit1 - a4) && (y < unit1 - a4 + wordFour.length()))
                                wo = wordFour.substring(y-unit1+a4, y-unit1+a4+1);
                            else if ((x + 1 == b1) && (y >= unit1 - a5) && (y < unit1 - a5 + wordFive.length()))
                                wo = wordFive.substring(y-unit1+a5, y-unit1+a5+1);
                            if (!wo.equals("")) {
                                LinearLayout line = (LinearLayout) crossItemLayout.getChildAt(sy+y);
                                LinearLayout ll = (LinearLayout) line.getChildAt(sx + x);
                                placeCharCell(ll, wo);
                            }
                        }
                    }
                    break;
                // Mirror of case 1: wordFour runs down column unit1 and is crossed by wordOne on
                // row a4 and wordTwo on row b4; unit1 and unit2 are the widest reach up to and
                // after that column.
                case 2:
                    h = wordFour.length();
                    unit1 = Math.max(a1, a2);
                    unit2 = Math.max(wordOne.length()-a1, wordTwo.length()-a2);
                    w = unit1 + unit2;
                    sy = (lines - h) / 2;
                    sx = (columes - w) / 2;
                    for(int y=0; y<h; y++) {
                        for (int x = 0; x < w; x++) {
                            wo = "";
                            if ((y + 1 == a4) && (x >= unit1 - a1) && (x < unit1 - a1 + wordOne.length()))
                                wo = wordOne.substring(x-unit1+a1, x-unit1+a1+1);
                            else if ((y + 1 == b4) && (x >= unit1 - a2) && (x < unit1 - a2 + wordTwo.length()))
                                wo = wordTwo.substring(x-unit1+a2, x-unit1+a2+1);
                            else if (x + 1 == unit1)
                                wo = wordFour.substring(y, y+1);
                            if (!wo.equals("")) {
                                LinearLayout line = (LinearLayout) crossItemLayout.getChildAt(sy+y);
                                LinearLayout ll = (LinearLayout) line.getChildAt(sx + x);
                                placeCharCell(ll, wo);
                            }
                        }
                    }
                    break;
                // Two horizontal and two vertical words meeting at four crossings: wordOne on row
                // unit2, wordTwo (b4 - a4) rows lower; wordFour in column unit1, wordFive (b1 -
                // a1) columns right. unit1 and unit2 are the largest lead before the first
                // crossing and unit3 and unit4 the largest tail after the second, so w and h add
                // lead, gap and tail.
                case 3:
                    unit1 = Math.max(a1, a2);
                    unit2 = Math.max(a4, a5);
                    int unit3 = Math.max(wordOne.length()-b1, wordTwo.length()-b2);
                    int unit4 = Math.max(wordFour.length()-b4, wordFive.length()-b5);
                    w = unit1 + (b1 - a1) + unit3;
                    h = unit2 + (b4 - a4) + unit4;
                    sy = (lines - h) / 2;
                    sx = (columes - w) / 2;
                    for(int y=0; y<h; y++) {
                        for (int x = 0; x < w; x++) {
                            wo = "";
                            if ((y + 1 == unit2) && (x >= unit1 - a1) && (x < unit1 - a1 + wordOne.length()))
                                wo = wordOne.substring(x - unit1 + a1, x - unit1 + a1 + 1);
                            else if ((y + 1 == unit2 + (b4 - a4)) && (x >= unit1 - a2) && (x < unit1 - a2 + wordTwo.length()))
                                wo = wordTwo.substring(x - unit1 + a2, x - unit1 + a2 + 1);
                            else if ((x + 1 == unit1) && (y >= unit2 - a4) && (y < unit2 - a4 + wordFour.length()))
                                wo = wordFour.substring(y - unit2 + a4, y - unit2 + a4 + 1);
                            else if ((x + 1 == unit1 + (b1 - a1)) && (y >= unit2 - a5) && (y < unit2 - a5 + wordFive.length()))
                                wo = wordFive.substring(y - unit2 + a5, y - unit2 + a5 + 1);
                            if (!wo.equals("")) {
                                LinearLayout line = (LinearLayout) crossItemLayout.getChildAt(sy + y);
                                LinearLayout ll = (LinearLayout) line.getChildAt(sx + x);
                                placeCharCell(ll, wo);
                            }
                        }
                    }
                    break;
                // wordTwo's row unit2 is the reference: wordFour in column unit1 has character b4
                // there, wordOne lies (b4 - a4) rows higher, and wordFive sits (b2 - a2) columns
                // right with character a5 on that row. Width runs from unit1 to the end of
                // wordTwo.
                case 4:
                    unit1 = Math.max(a1, a2);
                    unit2 = Math.max(b4, a5);
                    w = unit1 + (wordTwo.length() - a2);
                    h = Math.max(wordFour.length()-b4, wordFive.length()-a5) + unit2;
                    sy = (lines - h) / 2;
                    sx = (columes - w) / 2;
                    for(int y=0; y<h; y++) {
                        for (int x = 0; x < w; x++) {
                            wo = "";
                            if ((y + 1 == unit2 - (b4 - a4)) && (x >= unit1 - a1) && (x < unit1 - a1 + wordOne.length()))
                                wo = wordOne.substring(x - unit1 + a1, x - unit1 + a1 + 1);
                            else if ((y + 1 == unit2) && (x >= unit1 - a2) && (x < unit1 - a2 + wordTwo.length()))
                                wo = wordTwo.substring(x - unit1 + a2, x - unit1 + a2 + 1);
                            else if ((x + 1 == unit1) && (y >= unit2 - b4) && (y < unit2 - b4 + wordFour.length()))
                                wo = wordFour.substring(y - unit2 + b4, y - unit2 + b4 + 1);
                            else if ((x + 1 == unit1 + (b2 - a2)) && (y >= unit2 - a5) && (y < unit2 - a5 + wordFive.length()))
                                wo = wordFive.substring(y - unit2 + a5, y - unit2 + a5 + 1);
                            if (!wo.equals("")) {
                                LinearLayout line = (LinearLayout) crossItemLayout.getChildAt(sy + y);
                                LinearLayout ll = (LinearLayout) line.getChildAt(sx + x);
                                placeCharCell(ll, wo);
                            }
                        }
                    }
                    break;
                // wordTwo starts at column 0 on row unit1; wordFour runs down column a2 with
                // character a4 on that row and wordFive down column b2 with character b5 there.
                // wordOne lies (b5 - a5) rows higher, shifted so its character a1 sits in column
                // b2.
                case 5:
                    unit1 = Math.max(a4, b5);
                    unit2 = Math.max(wordOne.length()-a1, wordTwo.length()-b2);
                    w = unit2 + b2;
                    h = Math.max(wordFour.length()-a4, wordFive.length()-b5) + unit1;
                    sy = (lines - h) / 2;
                    sx = (columes - w) / 2;
                    for(int y=0; y<h; y++) {
                        for (int x = 0; x < w; x++) {
                            wo = "";
                            if ((y + 1 == unit1 - (b5 - a5)) && (x >= b2 - a1) && (x < b2 - a1 + wordOne.length()))
                                wo = wordOne.substring(x - b2 + a1, x - b2 + a1 + 1);
                            else if ((y + 1 == unit1) && (x < wordTwo.length()))
                                wo = wordTwo.substring(x, x+1);
                            else if ((x + 1 == a2) && (y >= unit1 - a4) && (y < unit1 - a4 + wordFour.length()))
                                wo = wordFour.substring(y - unit1 + a4, y - unit1 + a4 + 1);
                            else if ((x + 1 == b2) && (y >= unit1 - b5) && (y < unit1 - b5 + wordFive.length()))
                                wo = wordFive.substring(y - unit1 + b5, y - unit1 + b5 + 1);
                            if (!wo.equals("")) {
                                LinearLayout line = (LinearLayout) crossItemLayout.getChildAt(sy + y);
                                LinearLayout ll = (LinearLayout) line.getChildAt(sx + x);
                                placeCharCell(ll, wo);
                            }
                        }
                    }
                    break;
                // Same placement tests as case 3, but width comes from wordOne alone and height
                // from the longest vertical tail plus unit2.
                case 6:
                    unit1 = Math.max(a1, a2);
                    unit2 = Math.max(a4, a5);
                    w = unit1 + (wordOne.length() - a1);
                    h = Math.max(wordFour.length()-a4, wordFive.length()-a5) + unit2;
                    sy = (lines - h) / 2;
                    sx = (columes - w) / 2;
                    for(int y=0; y<h; y++) {
                        for (int x = 0; x < w; x++) {
                            wo = "";
                            if ((y + 1 == unit2) && (x >= unit1 - a1) && (x < unit1 - a1 + wordOne.length()))
                                wo = wordOne.substring(x - unit1 + a1, x - unit1 + a1 + 1);
                            else if ((y + 1 == unit2 + (b4 - a4)) && (x >= unit1 - a2) && (x < unit1 - a2 + wordTwo.length()))
                                wo = wordTwo.substring(x - unit1 + a2, x - unit1 + a2 + 1);
                            else if ((x + 1 == unit1) && (y >= unit2 - a4) && (y < unit2 - a4 + wordFour.length()))
                                wo = wordFour.substring(y - unit2 + a4, y - unit2 + a4 + 1);
                            else if ((x + 1 == unit1 + (b1 - a1)) && (y >= unit2 - a5) && (y < unit2 - a5 + wordFive.length()))
                                wo = wordFive.substring(y - unit2 + a5, y - unit2 + a5 + 1);
                            if (!wo.equals("")) {
                                LinearLayout line = (LinearLayout) crossItemLayout.getChildAt(sy + y);
                                LinearLayout ll = (LinearLayout) line.getChildAt(sx + x);
                                placeCharCell(ll, wo);
                            }
                        }
                    }
                    break;
                // wordOne starts at column 0 on row unit1, with wordFour in column a1 and wordFive
                // in column b1 crossing it at their characters a4 and a5. wordTwo lies (b5 - a5)
                // rows lower, shifted so its character a2 sits in column b1.
                case 7:
                    unit1 = Math.max(a4, a5);
                    unit2 = Math.max(wordOne.length()-b1, wordTwo.length()-a2);
                    w = unit2 + b1;
                    h = Math.max(wordFour.length()-a4, wordFive.length()-a5) + unit1;
                    sy = (lines - h) / 2;
                    sx = (columes - w) / 2;
                    for(int y=0; y<h; y++) {
                        for (int x = 0; x < w; x++) {
                            wo = "";
                            if ((y + 1 == unit1) && (x < wordOne.length()))
                                wo = wordOne.substring(x, x+1);
                            else if ((y + 1 == unit1 + (b5 - a5)) && (x >= b1 - a2) && (x < b1 - a2 + wordTwo.length()))
                                wo = wordTwo.substring(x - b1 + a2, x - b1 + a2 + 1);
                            else if ((x + 1 == a1) && (y >= unit1 - a4) && (y < unit1 - a4 + wordFour.length()))
                                wo = wordFour.substring(y - unit1 + a4, y - unit1 + a4 + 1);
                            else if ((x + 1 == b1) && (y >= unit1 - a5) && (y < unit1 - a5 + wordFive.length()))
                                wo = wordFive.substring(y - unit1 + a5, y - unit1 + a5 + 1);
                            if (!wo.equals("")) {
                                LinearLayout line = (LinearLayout) crossItemLayout.getChildAt(sy + y);
                                LinearLayout ll = (LinearLayout) line.getChildAt(sx + x);
                                placeCharCell(ll, wo);
                            }
                        }
                    }
                    break;
                // wordFive runs down column unit1, meeting wordOne's character b1 on row unit2 and
                // wordTwo's character a2 (b5 - a5) rows lower. wordFour sits (b1 - a1) columns
                // left of wordFive, with its character a4 on wordOne's row.
                case 8:
                    unit1 = Math.max(b1, a2);
                    unit2 = Math.max(a4, a5);
                    w = Math.max(wordOne.length()-b1, wordTwo.length()-a2) + unit1;
                    h = wordFive.length() - a5 + unit2;
                    sy = (lines - h) / 2;
                    sx = (columes - w) / 2;
                    for(int y=0; y<h; y++) {
                        for (int x = 0; x < w; x++) {
                            wo = "";
                            if ((y + 1 == unit2) && (x >= unit1 - b1) && (x < unit1 - b1 + wordOne.length()))
                                wo = wordOne.substring(x - unit1 + b1, x - unit1 + b1 + 1);
                            else if ((y + 1 == unit2 + (b5 - a5)) && (x >= unit1 - a2) && (x < unit1 - a2 + wordTwo.length()))
                                wo = wordTwo.substring(x - unit1 + a2, x - unit1 + a2 + 1);
                            else if ((x + 1 == unit1 - (b1 - a1)) && (y >= unit2 - a4) && (y < unit2 - a4 + wordFour.length()))
                                wo = wordFour.substring(y - unit2 + a4, y - unit2 + a4 + 1);
                            else if ((x + 1 == unit1) && (y >= unit2 - a5) && (y < unit2 - a5 + wordFive.length()))
                                wo = wordFive.substring(y - unit2 + a5, y - unit2 + a5 + 1);
                            if (!wo.equals("")) {
                                LinearLayout line = (LinearLayout) crossItemLayout.getChildAt(sy + y);
                                LinearLayout ll = (LinearLayout) line.getChildAt(sx + x);
                                placeCharCell(ll, wo);
                            }
                        }
                    }
                    break;
                // wordFive starts at row 0 in column unit1, crossed by wordOne on row a5 and
                // wordTwo on row b5, each aligned by its own index (a1, b2). wordFour sits (b2 -
                // a2) columns left, shifted so its character a4 lands on row b5.
                case 9:
                    unit1 = Math.max(a1, b2);
                    w = Math.max(wordOne.length()-a1, wordTwo.length()-b2) + unit1;
                    h = Math.max(wordFour.length()-a4, wordFive.length()-b5) + b5;
                    sy = (lines - h) / 2;
                    sx = (columes - w) / 2;
                    for(int y=0; y<h; y++) {
                        for (int x = 0; x < w; x++) {
                            wo = "";
                            if ((y + 1 == a5) && (x >= unit1 - a1) && (x < unit1 - a1 + wordOne.length()))
                                wo = wordOne.substring(x - unit1 + a1, x - unit1 + a1 + 1);
                            else if ((y + 1 == b5) && (x >= unit1 - b2) && (x < unit1 - b2 + wordTwo.length()))
                                wo = wordTwo.substring(x - unit1 + b2, x - unit1 + b2 + 1);
                            else if ((x + 1 == unit1 - (b2 - a2)) && (y >= b5 - a4) && (y < b5 - a4 + wordFour.length()))
                                wo = wordFour.substring(y - b5 + a4, y - b5 + a4 + 1);
                            else if ((x + 1 == unit1) && (y < wordFive.length()))
                                wo = wordFive.substring(y, y + 1);
                            if (!wo.equals("")) {
                                LinearLayout line = (LinearLayout) crossItemLayout.getChildAt(sy + y);
                                LinearLayout ll = (LinearLayout) line.getChildAt(sx + x);
                                placeCharCell(ll, wo);
                            }
                        }
                    }
                    break;
                // Same placement tests as case 3, with height from wordFour's tail after a4 plus
                // unit2.
                case 10:
                    unit1 = Math.max(a1, a2);
                    unit2 = Math.max(a4, a5);
                    w = Math.max(wordOne.length()-a1, wordTwo.length()-a2) + unit1;
                    h = wordFour.length() - a4 + unit2;
                    sy = (lines - h) / 2;
                    sx = (columes - w) / 2;
                    for(int y=0; y<h; y++) {
                        for (int x = 0; x < w; x++) {
                            wo = "";
                            if ((y + 1 == unit2) && (x >= unit1 - a1) && (x < unit1 - a1 + wordOne.length()))
                                wo = wordOne.substring(x - unit1 + a1, x - unit1 + a1 + 1);
                            else if ((y + 1 == unit2 + (b4 - a4)) && (x >= unit1 - a2) && (x < unit1 - a2 + wordTwo.length()))
                                wo = wordTwo.substring(x - unit1 + a2, x - unit1 + a2 + 1);
                            else if ((x + 1 == unit1) && (y >= unit2 - a4) && (y < unit2 - a4 + wordFour.length()))
                                wo = wordFour.substring(y - unit2 + a4, y - unit2 + a4 + 1);
                            else if ((x + 1 == unit1 + (b1 - a1)) && (y >= unit2 - a5) && (y < unit2 - a5 + wordFive.length()))
                                wo = wordFive.substring(y - unit2 + a5, y - unit2 + a5 + 1);
                            if (!wo.equals("")) {
                                LinearLayout line = (LinearLayout) crossItemLayout.getChildAt(sy + y);
                                LinearLayout ll = (LinearLayout) line.getChildAt(sx + x);
                                placeCharCell(ll, wo);
                            }
                        }
                    }
                    break;
                // wordFour starts at row 0 in column unit1, crossed by wordOne on row a4 and
                // wordTwo on row b4. wordFive sits (b2 - a2) columns right, shifted so its
                // character a5 lands on row b4.
                case 11:
                    unit1 = Math.max(a1, a2);
                    w = Math.max(wordOne.length()-a1, wordTwo.length()-a2) + unit1;
                    h = Math.max(wordFour.length()-b4, wordFive.length()-a5) + b4;
                    sy = (lines - h) / 2;
                    sx = (columes - w) / 2;
                    for(int y=0; y<h; y++) {
                        for (int x = 0; x < w; x++) {
                            wo = "";
                            if ((y + 1 == a4) && (x >= unit1 - a1) && (x < unit1 - a1 + wordOne.length()))
                                wo = wordOne.substring(x - unit1 + a1, x - unit1 + a1 + 1);
                            else if ((y + 1 == b4) && (x >= unit1 - a2) && (x < unit1 - a2 + wordTwo.length()))
                                wo = wordTwo.substring(x - unit1 + a2, x - unit1 + a2 + 1);
                            else if ((x + 1 == unit1) && (y < wordFour.length()))
                                wo = wordFour.substring(y, y+1);
                            else if ((x + 1 == unit1 + (b2 - a2)) && (y >= b4 - a5) && (y < b4 - a5 + wordFive.length()))
                                wo = wordFive.substring(y - b4 + a5, y - b4 + a5 + 1);
                            if (!wo.equals("")) {
                                LinearLayout line = (LinearLayout) crossItemLayout.getChildAt(sy + y);
                                LinearLayout ll = (LinearLayout) line.getChildAt(sx + x);
                                placeCharCell(ll, wo);
                            }
                        }
                    }
                    break;
                // wordOne starts at column 0 on row unit5 and is crossed by three vertical words
                // at columns a1, b1 and c1; unit5 is the largest lead among them, so each has room
                // above the crossing row.
                case 12:
                    w = wordOne.length();
                    int unit5 = Math.max(Math.max(a4, a5), a6);
                    h = Math.max(Math.max(wordFour.length()-a4, wordFive.length()-a5), wordSix.length()-a6) + unit5;
                    sy = (lines - h) / 2;
                    sx = (columes - w) / 2;
                    for(int y=0; y<h; y++) {
                        for (int x = 0; x < w; x++) {
                            wo = "";
                            if ((y + 1 == unit5) && (x < wordOne.length()))
                                wo = wordOne.substring(x, x + 1);
                            else if ((x + 1 == a1) && (y >= unit5 - a4) && (y < unit5 - a4 + wordFour.length()))
                                wo = wordFour.substring(y-unit5+a4, y-unit5+a4+1);
                            else if ((x + 1 == b1) && (y >= unit5 - a5) && (y < unit5 - a5 + wordFive.length()))
                                wo = wordFive.substring(y-unit5+a5, y-unit5+a5+1);
                            else if ((x + 1 == c1) && (y >= unit5 - a6) && (y < unit5 - a6 + wordSix.length()))
                                wo = wordSix.substring(y-unit5+a6, y-unit5+a6+1);
                            if (!wo.equals("")) {
                                LinearLayout line = (LinearLayout) crossItemLayout.getChildAt(sy+y);
                                LinearLayout ll = (LinearLayout) line.getChildAt(sx + x);
                                placeCharCell(ll, wo);
                            }
                        }
                    }
                    break;
                // wordFour runs from row 0 down column unit1 and is crossed by three horizontal
                // words on rows a4, b4 and c4; unit1 is the largest lead among them, so each fits
                // to the left.
                case 13:
                    h = wordFour.length();
                    unit1 = Math.max(Math.max(a1, a2), a3);
                    w = Math.max(Math.max(wordOne.length()-a1, wordTwo.length()-a2), wordThree.length()-a3) + unit1;
                    sy = (lines - h) / 2;
                    sx = (columes - w) / 2;
                    for(int y=0; y<h; y++) {
                        for (int x = 0; x < w; x++) {
                            wo = "";
                            if ((y + 1 == a4) && (x >= unit1 - a1) && (x < unit1 - a1 + wordOne.length()))
                                wo = wordOne.substring(x - unit1 + a1, x - unit1 + a1 + 1);
                            else if ((y + 1 == b4) && (x >= unit1 - a2) && (x < unit1 - a2 + wordTwo.length()))
                                wo = wordTwo.substring(x - unit1 + a2, x - unit1 + a2 + 1);
                            else if ((y + 1 == c4) && (x >= unit1 - a3) && (x < unit1 - a3 + wordThree.length()))
                                wo = wordThree.substring(x - unit1 + a3, x - unit1 + a3 + 1);
                            else if ((x + 1 == unit1) && (y < wordFour.length()))
                                wo = wordFour.substring(y, y+1);
                            if (!wo.equals("")) {
                                LinearLayout line = (LinearLayout) crossItemLayout.getChildAt(sy + y);
                                LinearLayout ll = (LinearLayout) line.getChildAt(sx + x);
                                placeCharCell(ll, wo);
                            }
                        }
                    }
                    break;
                // An unknown type places no cells, so layoutAnswers gets an empty list and no
                // tiles are made.
                default:
                    break;
            }
            // Runs only after every cell is in itemViews, since it shuffles and counts them; the
            // waiting popup closes afterwards.
            layoutAnswers();
            if(popupWindow!=null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
        else if(wCmdID==60) {
            // A command 60 reply repeats the request as command 59 at most twice per view, always
            // with unit 0 and index scrollPosition2.
            if(retryCount < 2) {
                retryCount++;
                HashMap<String/*参数名*/, String/*参数值*/> params = new HashMap<>();
                params.put("bookid", String.valueOf(MainApp.lessonState.selectedId));
                params.put("unitid", "0");
                params.put("type", "-1");
                params.put("index", String.valueOf(activity.scrollPosition2));
                (new JsonRequestTask("https://app.wordgame.example/v3/game/gamecross", 59, params, activity)).executeOnExecutor(cachedThreadPool);
            }
        }
    }

    /**
     * Turns the first child of a grid cell wrapper into a letter cell: tags it with a new CellTag
     * holding the expected character, adds it to itemViews, then styles it and sizes it to
     * cellSize. A null wrapper, as getChildAt returns for an index out of range, is skipped.
     */
    public final void placeCharCell(LinearLayout l, String s) {
        if(l == null)
            return;
        TextView textView = (TextView)l.getChildAt(0);
        CellTag t = new CellTag();
        t.answer = s;
        textView.setTag(t);
        itemViews.add(textView);

        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setTextColor(Color.WHITE);
        textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cellSize, cellSize);
        params.gravity = Gravity.CENTER;
        textView.setGravity(Gravity.CENTER);
        textView.setLayoutParams(params);
    }

    /**
     * Chooses which letter cells start revealed and builds the tile pool for the rest. Revealed
     * cells get state -1 and show their letter; every other cell becomes a blank (state 1) with a
     * visible tile in answerLayout and a hidden twin in dragLayout. Tiles follow the shuffled
     * order, not grid order.
     */
    public final void layoutAnswers() {
        Collections.shuffle(itemViews);
        int count = itemViews.size();
        int number = 0;
        // number is how many cells are revealed, homeIndex percent of them, scaled in -100 mode by
        // (noteIndex/100)^scrollPosition2. With 10 cells and homeIndex 40 that is 4; in -100 mode
        // with noteIndex 80 at scrollPosition2 1 it is 3.2, truncated to 3.
        if(activity.lastSelection == -100)
            number = (int)(activity.homeIndex * count * Math.pow(activity.noteIndex/100.0, activity.scrollPosition2) / 100);
        else
            number = activity.homeIndex * count/100;
        // If that would reveal every cell, 70% is revealed instead: 10 cells give 7.
        if(number >= count)
            number = (int)(0.7*count);
        int[] a = new int[number];
        boolean shown;
        // Each slot keeps drawing random indexes until it gets one not already in a.
        for(int i=0; i<number; i++) {
            while(true) {
                shown = false;
                int n = (new Random()).nextInt(count);
                for(int j=0; j<number; j++) {
                    if(a[j]==n)
                        shown = true;
                }
                if(!shown) {
                    a[i] = n;
                    break;
                }
            }
        }

        // Counts blank cells as tile pairs are made; a new horizontal row of the pool starts every
        // 12 tiles.
        rowItemCount = 0;
        LinearLayout line = null;
        int i = -1;
        for(TextView t: itemViews) {
            i++;
            if(t == null)
                continue;
            CellTag tag = (CellTag)t.getTag();
            if(tag == null)
                continue;
            if(contains(a, i)) {
                tag.state = -1;
                t.setBackgroundResource(R.drawable.shape_gameitem_default);
                t.setText(tag.answer);
            }
            else {
                tag.state = 1;
                t.setText("");
                t.setBackgroundResource(R.drawable.shape_gameitem_select);
                if(rowItemCount % 12 == 0) {
                    line = new LinearLayout(activity);
                    line.setOrientation(LinearLayout.HORIZONTAL);
                    line.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                    answerLayout.addView(line);
                }
                if(line!=null) {
                    rowItemCount++;

                    // Each tile sits in a vertical wrapper with weight 1 and App_size_dp1 margins
                    // and padding, so up to 12 wrappers share a row's width equally.
                    int space = getResources().getDimensionPixelSize(R.dimen.App_size_dp1);
                    LinearLayout line1 = new LinearLayout(activity);
                    line1.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
                    param.setMargins(space, space, space, space);
                    param.gravity = Gravity.CENTER;
                    line1.setGravity(Gravity.CENTER);
                    line1.setPadding(space, space, space, space);
                    line1.setLayoutParams(param);
                    line.addView(line1);

                    TextView textView = new TextView(activity);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cellSize, cellSize);
                    params.gravity = Gravity.CENTER;
                    textView.setGravity(Gravity.CENTER);
                    textView.setLayoutParams(params);

                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    textView.setTextColor(Color.WHITE);
                    textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    textView.setText(tag.answer);
                    textView.setBackgroundResource(R.drawable.shape_gameitem_default);
                    line1.addView(textView);
                    // The second view is the drag twin: same letter and LayoutParams, the press
                    // background, invisible, added to dragLayout so it can be moved anywhere
                    // within it.
                    textView = new TextView(activity);
                    params.gravity = Gravity.CENTER;
                    textView.setGravity(Gravity.CENTER);
                    textView.setLayoutParams(params);

                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    textView.setTextColor(Color.WHITE);
                    textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                    textView.setText(tag.answer);
                    textView.setBackgroundResource(R.drawable.shape_gameitem_press);
                    textView.setVisibility(View.INVISIBLE);
                    dragLayout.addView(textView);

                    // Both views get state 6 tags pointing at each other; only the visible tile
                    // goes into answerViews, the list ACTION_DOWN searches.
                    CellTag ct = new CellTag();
                    ct.pairedView = textView;
                    ct.state = 6;
                    ct.answer = tag.answer;
                    TextView textView1 = (TextView) line1.getChildAt(0);
                    textView1.setTag(ct);

                    ct = new CellTag();
                    ct.pairedView = textView1;
                    ct.state = 6;
                    ct.answer = tag.answer;
                    textView.setTag(ct);
                    answerViews.add(textView1);
                }
            }
        }
        // Pads the last row with weighted Space views up to 12 children so its tiles keep the
        // width of a full row's tiles: a row of 5 tiles gets 7 spaces.
        if(line != null) {
            int space = getResources().getDimensionPixelSize(R.dimen.App_size_dp1);
            int count1 = 12-line.getChildCount();
            for(int j=0; j<count1; j++) {
                Space space1 = new Space(activity);
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
                param.setMargins(space, space, space, space);
                space1.setPadding(space, space, space, space);
                space1.setLayoutParams(param);
                line.addView(space1);
            }
        }
    }

    /**
     * Closes the popup and stops the timer so no ticks run for this view after it is destroyed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Ends the round: plays the fail or success sound, stops the timer, reports the result as
     * command 58, then shows a GameFinishDialog whose answer moves to the next level or unit or
     * returns to the unit destination.
     */
    public final void finishRound(boolean failed) {
        if(failed) {
            MediaPlayer player = activity.failPlayer;
            // The fail sound plays only when the player exists and MainApp.lessonState.visible is
            // true, rewinding to the start first.
            if(player != null && MainApp.lessonState.visible) {
                player.seekTo(0);
                activity.failPlayer.start();
            }
        }
        else
            activity.playSuccessSound();
        // Stopping the timer freezes elapsedMillis, which the time value below and the dialog text
        // read.
        if(timer!=null) {
            timer.cancel();
            timer = null;
        }
        String percentText, timesString;
        // rate is accuracy in hundredths of a percent: 3 right of 4 gives round(7500.0) = 7500.
        // times is the level number in -100 mode, otherwise whole seconds, so 83456 ms becomes 83.
        if(activity.lastSelection == -100) {
            if(activity.progressStep == 0)
                percentText = "0";
            else
                percentText = String.valueOf(Math.round((10000.0 * activity.bookIndex) / activity.progressStep));
            timesString = String.valueOf(activity.scrollPosition2+1);
        }
        else {
            if(totalCount == 0)
                percentText = "0";
            else
                percentText = String.valueOf(Math.round((10000.0*correctCount)/(totalCount)));
            if(elapsedMillis == 0)
                timesString = "0";
            else
                timesString = String.valueOf(Math.round(((double)elapsedMillis)/1000));
        }

        // Same unit choice as the puzzle request, with gametype fixed to "1".
        HashMap<String/*参数名*/, String/*参数值*/> params = new HashMap<>();
        params.put("bookid", String.valueOf(MainApp.lessonState.selectedId));
        if(activity.lastSelection == -100)
            params.put("unitid", "0");
        else
            params.put("unitid", String.valueOf(activity.gameCrossList.get(activity.lastSelection).kind));
        params.put("times", timesString);
        params.put("rate", percentText);
        params.put("gametype", "1");
        (new JsonRequestTask("https://app.wordgame.example/v3/game/gamelinkfinish", 58, params, activity)).executeOnExecutor(cachedThreadPool);

        // j is -1 on failure and 1 on success in -100 mode; otherwise 1 while a later
        // gameCrossList entry exists and 0 for the last. The message is a levels-passed line in
        // -100 mode, else the current time text.
        String s;
        int j;
        if(activity.lastSelection == -100) {
            if(failed)
                j = -1;
            else
                j = 1;
            s = "您一共连过了" + (activity.scrollPosition2+1) + "关!";
        }
        else {
            if(activity.lastSelection < activity.gameCrossList.size()-1)
                j = 1;
            else
                j = 0;
            s = timesText.getText().toString();
        }

        GameFinishDialog dialog = new GameFinishDialog(activity, s, rateText.getText().toString(), j, new GameFinishDialog.GameFinishListener() {
            // In -100 mode moving on raises scrollPosition2 when lessonState has a valid selection
            // or is disabled, else a PurchaseDialog opens and the screen stays. Otherwise the next
            // unit is taken only if its unlockState is above 0; a null entry navigates to the unit
            // destination, and a locked one does so and also opens PurchaseDialog. Each advance
            // reloads this destination.
            @Override
            public void onResult(boolean next) {
                if(next) {
                    activity.playClickSound();
                    if(activity.lastSelection == -100) {
                        if(MainApp.lessonState.hasValidSelection() || MainApp.lessonState.disabled)
                            activity.scrollPosition2++;
                        else {
                            (new PurchaseDialog(activity)).show();
                            return;
                        }
                    }
                    else {
                        UnitItem cw = activity.gameCrossList.get(activity.lastSelection+1);
                        if(cw == null) {
                            activity.navController.navigate(R.id.id_gamecrossunit);
                            return;
                        }
                        else {
                            if(cw.unlockState <= 0) {
                                activity.navController.navigate(R.id.id_gamecrossunit);
                                (new PurchaseDialog(activity)).show();
                                return;
                            }
                            else
                                activity.lastSelection++;
                        }
                    }
                    activity.navController.navigate(R.id.id_gamecross);
                }
                else {
                    // Declining plays the click sound and returns to the unit destination.
                    activity.playClickSound();
                    activity.navController.navigate(R.id.id_gamecrossunit);
                }
            }
        });
        dialog.show();
    }

}
