/*
 * Runs a pair-matching tile game. When the view is created it shows a waiting popup and requests
 * word pairs, and onDataReceived turns each pair into two shuffled tiles laid out four per row.
 * TileTouchListener moves each tile through the press, select, match and mismatch states, and
 * refreshTile redraws a tile from its state and posts the delayed reset after a mismatch. The
 * first touch starts a CountDownTimer whose ticks feed updateStatsText. finishLevel stops the
 * timer, reports the result in a second request and shows a finish dialog. When the activity's
 * scrollPosition is -100 (level mode), the clock counts down and the tallies live on the activity;
 * otherwise this fragment's own counters are used and the clock counts up.
 */
package com.brineria.czyydct.columns.games;

import app.media.AudioConstants;
import app.media.ContentFragment;
import app.media.FrameAnimation;
import app.media.JsonRequestTask;
import app.dialog.game.GameFinishDialog;
import app.dialog.game.GameLinkFinishListener;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brineria.czyydct.MainActivity;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;

/**
 * Holds the shared game state read by the touch listener, updateStatsText and finishLevel; the
 * view fields and counters are reset in onViewCreated.
 */
public class gameLink extends ContentFragment {
    public static final int DEFAULT_STATE = 0;
    /**
     * Unit-mode count of completed two-tile comparisons, matched or not; it is the denominator of
     * the rate in that mode.
     */
    public int attemptCount;
    public TextView rateText;
    /**
     * Unit-mode count of matched pairs; once it reaches pairCount the round ends.
     */
    public int matchCount;
    /**
     * Number of pairs loaded by onDataReceived, so the board holds twice as many tiles.
     */
    public int pairCount;
    public ArrayList<Tile> tiles;
    /**
     * The one tile waiting for a partner, or null; at most one tile is in STATE_SELECTED at a
     * time.
     */
    public Tile selectedTile;
    /**
     * Null until the first press, which creates and starts it; finishLevel and onDestroyView
     * cancel and clear it.
     */
    public CountDownTimer timer;
    /**
     * Holds the remaining time in level mode but the time used in unit mode; zero means no time to
     * show and prints as dashes.
     */
    public long elapsedMillis;
    public LinearLayout gridContainer;
    public TextView timesText;

    /**
     * One half of a word pair on the board. Both tiles of a pair carry the same leftText and
     * rightText, so equal texts are what make two tiles a match.
     */
    public static class Tile {
        /**
         * State codes used by the touch listener and refreshTile; STATE_DEFAULT has the same value
         * as the outer DEFAULT_STATE.
         */
        public static final int STATE_DEFAULT = 0;
        public static final int STATE_PRESSED = 1;
        public static final int STATE_SELECTED = 2;
        public static final int STATE_OVER = 3;
        public static final int STATE_WRONG = 4;
        public static final int STATE_DISAPPEAR = 5;

        public String leftText;
        public String rightText;
        public int state;
        /**
         * True for the tile that shows leftText; the other tile of the pair shows rightText.
         */
        public boolean isPrimary;
        /**
         * The tile's container view, linked both ways through the view's tag; cleared on
         * STATE_DISAPPEAR.
         */
        public LinearLayout view;
        /**
         * Set while a mismatch reset is posted, so redrawing a wrong tile again does not post a
         * second reset; cleared on press and when the reset runs.
         */
        public boolean pendingReset = false;
        /**
         * Created once per tile on its first STATE_OVER redraw, so later redraws do not restart
         * it.
         */
        public FrameAnimation bombAnimation = null;
    }
    /**
     * Bundles the tile, the fragment and the tile view handed to FrameAnimation when refreshTile
     * builds a match animation.
     */
    public static class AnimationCallback implements FrameAnimation.AnimationListener {
        public final Tile tile;
        public final gameLink game;
        public final View layout;

        public AnimationCallback(Tile tile, gameLink game, View layout) {
            this.tile = tile;
            this.game = game;
            this.layout = layout;
        }
    }
    /**
     * One instance is shared by every tile view, and it finds its Tile through the view's tag. A
     * press is recorded on ACTION_DOWN and judged on ACTION_UP or ACTION_CANCEL, so a tile acts
     * only when it is released.
     */
    public class TileTouchListener implements View.OnTouchListener {
        @Override @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
            final Tile tile = (Tile) v.getTag();
            LinearLayout tileView = (LinearLayout) v;
            final TextView textView = (TextView) tileView.getChildAt(0);

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Only idle or selected tiles react. Wrong tiles waiting for their reset ignore
                // the press, though ACTION_DOWN is still consumed by the final return true.
                if ((tile.state == DEFAULT_STATE || tile.state == Tile.STATE_SELECTED)) {
                    // The clock starts on the first press of the round, not when the board
                    // appears.
                    if (timer == null) {
                        if (((MainActivity) activity).scrollPosition == -100) {
                            // Level mode: the time limit shrinks by the given percentage with every level
                            final int timerSize = (int) (1000
                                    * ((MainActivity) activity).textbookIndex
                                    * Math.pow(((MainActivity) activity).textbookChapterIndex / 100.0, ((MainActivity) activity).scrollPosition2)
                            );
                            // Example: textbookIndex 60, textbookChapterIndex 90 and
                            // scrollPosition2 2 give 1000 * 60 * 0.9^2 = 48600 ms; the int cast
                            // drops any fraction. The 77 ms tick interval sets how often the
                            // remaining time is redrawn.
                            timer = new CountDownTimer(timerSize, 77) {
                                @Override public void onTick(long millisUntilFinished) {
                                    // Ticks are skipped once the activity is finishing, so the
                                    // views of a closing screen are not updated.
                                    if (! activity.isFinishing()) {
                                        elapsedMillis = millisUntilFinished;
                                        // Out-of-range values are clamped to zero, which
                                        // updateStatsText shows as dashes.
                                        if (elapsedMillis <= 0 || elapsedMillis > timerSize) {
                                            elapsedMillis = 0;
                                        }
                                        updateStatsText();
                                    }
                                }
                                @Override public void onFinish() {
                                    // Running out of time is the failure path: the display shows
                                    // dashes and finishLevel is told the level failed.
                                    elapsedMillis = 0;
                                    updateStatsText();
                                    finishLevel(gameLink.this, true);
                                }
                            };
                        } else {
                            // Unit mode: count the elapsed time up to one day
                            timer = new CountDownTimer(1000 * 60 * 60 * 24, 77) {
                                // A one-day countdown serves as a stopwatch: the time used is the
                                // full day minus what remains, so 86,399,000 ms remaining means
                                // 1000 ms used.
                                @Override public void onTick(long millisUntilFinished) {
                                    if (! activity.isFinishing()) {
                                        elapsedMillis = 1000 * 60 * 60 * 24 - millisUntilFinished;
                                        if (elapsedMillis <= 0 || elapsedMillis > 1000 * 60 * 60 * 24) {
                                            elapsedMillis = 0;
                                        }
                                        updateStatsText();
                                    }
                                }
                                // Nothing happens when the day runs out; the clock simply stops
                                // advancing.
                                @Override public void onFinish() {

                                }
                            };
                        }
                        timer.start();
                    }

                    // A fresh press clears any pending-reset flag, so a later mismatch can post a
                    // new reset.
                    tile.pendingReset = false;
                    tile.state = Tile.STATE_PRESSED;
                    // Only the background changes on press; the text stays as refreshTile last set
                    // it.
                    textView.setBackgroundResource(R.drawable.shape_gameitem_press);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // Only a tile whose press was accepted on ACTION_DOWN is judged; a release on any
                // other tile returns false.
                if (tile.state == Tile.STATE_PRESSED) {
                    if (selectedTile != null) {
                        // Releasing the tile that is already selected toggles it back to idle.
                        if (selectedTile == tile) {
                            tile.state = Tile.STATE_DEFAULT;
                            selectedTile = null;
                            refreshTile(v);
                        } else {
                            // Both texts must be equal. The two tiles of one pair match, and so do
                            // any two tiles from identical pairs in the data, whichever side they
                            // show.
                            if (selectedTile.leftText.equals(tile.leftText) && selectedTile.rightText.equals(tile.rightText)) {
                                ++ attemptCount;
                                ++ matchCount;
                                // In level mode the tallies go to the activity's progressStep
                                // (attempts) and bookIndex (matches). This fragment only
                                // increments them, so the shown rate covers every level played.
                                if (((MainActivity) activity).scrollPosition == -100) {
                                    ++ ((MainActivity) activity).progressStep;
                                    ++ ((MainActivity) activity).bookIndex;
                                }

                                // Matched tiles go to STATE_OVER, which starts their animation,
                                // and lose their listener so they can no longer be pressed.
                                selectedTile.state = Tile.STATE_OVER;
                                refreshTile(selectedTile.view);
                                selectedTile.view.setOnTouchListener(null);
                                tile.state = Tile.STATE_OVER;
                                refreshTile(v);
                                v.setOnTouchListener(null);
                                selectedTile = null;

                                updateStatsText();
                                // The last match ends the round with success. finishLevel plays
                                // its own sound, so the right-answer sound plays only for earlier
                                // matches.
                                if (matchCount >= pairCount) {
                                    finishLevel(gameLink.this, false);
                                } else {
                                    activity.playRightSound();
                                }
                            } else {
                                ++ attemptCount;
                                if (((MainActivity) activity).scrollPosition == -100) {
                                    ++ ((MainActivity) activity).progressStep;
                                }

                                // Both tiles show the wrong background, and refreshTile posts
                                // their return to idle 500 ms later. The selection is dropped, so
                                // the next press starts a new pair.
                                selectedTile.state = Tile.STATE_WRONG;
                                refreshTile(selectedTile.view);
                                tile.state = Tile.STATE_WRONG;
                                refreshTile(v);
                                selectedTile = null;

                                updateStatsText();
                                activity.playWrongSound();
                            }
                        }
                    } else {
                        // With nothing selected, the released tile becomes the one waiting for its
                        // partner.
                        tile.state = Tile.STATE_SELECTED;
                        selectedTile = tile;
                        refreshTile(v);
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
            return true;
        }
    }
    /**
     * Rebuilds both stat labels from the counters of the current mode; called on every tick, every
     * comparison and at setup.
     */
    public final void updateStatsText() {
        String percentString = "正确率  --";
        if (((MainActivity) activity).scrollPosition == -100) {
            // A zero attempt count keeps the dashes and avoids dividing by zero. Example: 3
            // matches out of 4 attempts give 0.75, formatted as 75.00%.
            if (((MainActivity) activity).progressStep != 0) {
                percentString = "正确率  " + new DecimalFormat("0.00%").format(((MainActivity) activity).bookIndex * 1.0 / ((MainActivity) activity).progressStep);
            }
        } else {
            if (attemptCount != 0) {
                percentString = "正确率  " + new DecimalFormat("0.00%").format(matchCount * 1.0 / attemptCount);
            }
        }
        rateText.setText(percentString);

        String cnTimesString;
        if (((MainActivity) activity).scrollPosition == -100) {
            // The level shown is scrollPosition2 plus one, so index 0 is the first level.
            cnTimesString = "第" + (((MainActivity) activity).scrollPosition2 + 1) + "关  剩下";
        } else {
            cnTimesString = "用时";
        }
        String timeString;
        if (elapsedMillis == 0) {
            timeString = cnTimesString + "  --";
        } else {
            // Example: 75250 ms gives 75250 / 60000 = 1 minute and 15250 / 1000 = 15.25 seconds,
            // formatted as 1:15.250.
            timeString = cnTimesString + "  " + (elapsedMillis / 60000)
                    + ":" + new DecimalFormat("00.000").format((elapsedMillis % 60000)*1.0 / 1000);
        }
        timesText.setText(timeString);
    }
    /**
     * Static, with the fragment passed in explicitly; called from the touch listener on the last
     * match and from the level timer on timeout.
     */
    public static void finishLevel(gameLink self, boolean isFailed) {
        if (isFailed) {
            // The failure sound plays from its start only when the player exists and the lesson
            // state is visible.
            if (self.activity.failPlayer != null && MainApp.lessonState.visible) {
                self.activity.failPlayer.seekTo(0);
                self.activity.failPlayer.start();
            }
        } else {
            self.activity.playSuccessSound();
        }

        // The timer is stopped before the results are read, so later ticks cannot rewrite the
        // stats.
        if (self.timer != null) {
            self.timer.cancel();
            self.timer = null;
        }
        String rateString;
        String timesString;
        // The rate is sent in hundredths of a percent: 3 matches in 4 attempts give round(30000.0
        // / 4) = 7500. Level mode sends the level number as times; unit mode sends the seconds
        // used, so 75250 ms becomes 75.
        if (((MainActivity) self.activity).scrollPosition == -100) {
            rateString = ((MainActivity) self.activity).progressStep == 0 ? "0" :
                    String.valueOf(Math.round(((MainActivity) self.activity).bookIndex * 10000.0 /((MainActivity) self.activity).progressStep));
            timesString = String.valueOf(((MainActivity) self.activity).scrollPosition2 + 1);
        } else {
            rateString = self.attemptCount == 0 ? "0" :
                    String.valueOf(Math.round(self.matchCount * 10000.0 /self.attemptCount));
            timesString = self.elapsedMillis == 0 ? "0" : String.valueOf(Math.round(self.elapsedMillis / 1000.0));
        }

        // The result request reuses the book and unit keys of the pair request, with unit 0 in
        // level mode, and runs on cachedThreadPool under request code 58.
        HashMap<String, String> header = new HashMap<>();
        header.put("bookid", String.valueOf(MainApp.lessonState.selectedId));
        if (((MainActivity) self.activity).scrollPosition == -100) {
            header.put("unitid", "0");
        } else {
            header.put("unitid", String.valueOf((((MainActivity) self.activity).gameLinkList.get(((MainActivity) self.activity).scrollPosition)).kind));
        }
        header.put("times", timesString);
        header.put("rate", rateString);
        header.put("gametype", "0");
        (new JsonRequestTask("https://api.service.example/v3/game/gamelinkfinish", 58, header, self.activity))
                .executeOnExecutor(cachedThreadPool);

        int finishTag;
        String message;
        // In level mode the tag is -1 on failure and 1 on success. In unit mode it is 1 while a
        // later unit exists in gameLinkList and 0 on the last one, and the message reuses the time
        // label, so it shows the final time.
        if (((MainActivity) self.activity).scrollPosition == -100) {
            finishTag = isFailed ? -1 : 1;
            message = "您一共连过了" + (((MainActivity) self.activity).scrollPosition2 + 1) + "关!";
        } else {
            finishTag = (((MainActivity) self.activity).scrollPosition < ((MainActivity) self.activity).gameLinkList.size() - 1) ? 1 : 0;
            message = self.timesText.getText().toString();
        }

        // The dialog gets the rate label as shown and a GameLinkFinishListener bound to this
        // fragment.
        GameFinishDialog dialog = new GameFinishDialog(
            self.activity,
            message,
            self.rateText.getText().toString(),
            finishTag,
            new GameLinkFinishListener(self)
        );
        dialog.show();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onDataReceived(int what, String respCode, JSONArray array, String id, byte[] body) {
        // Handles the pair list returned for request code 57 and ignores other codes. Each entry
        // is read as a two-element array of left and right text, with missing elements read as
        // empty strings.
        if (what == 57) {
            // A null array is treated as empty: no tiles or rows are built and pairCount stays 0.
            int l = array != null ? array.length() : 0;
            JSONArray item;
            String left;
            String right;
            Tile leftTile;
            Tile rightTile;
            for (int index = 0; index < l; ++index) {
                item = array.optJSONArray(index);
                left = item.optString(0, "");
                right = item.optString(1, "");

                // Each pair yields one primary and one secondary tile with the same texts, so n
                // pairs give 2n tiles.
                leftTile = new Tile();
                leftTile.leftText = left;
                leftTile.rightText = right;
                leftTile.state = Tile.STATE_DEFAULT;
                leftTile.isPrimary = true;
                tiles.add(leftTile);

                rightTile = new Tile();
                rightTile.leftText = left;
                rightTile.rightText = right;
                rightTile.state = Tile.STATE_DEFAULT;
                rightTile.isPrimary = false;
                tiles.add(rightTile);

                ++ pairCount;
            }

            // Shuffling before the views are built sets the on-screen order; the list order and
            // the grid order then stay the same.
            Collections.shuffle(tiles);

            TileTouchListener listener = new TileTouchListener();
            final int margin = getResources().getDimensionPixelSize(R.dimen.App_size_dp2);

            TextView textView;
            LinearLayout lineLayout = null;
            for (int i = 0; i < tiles.size(); ++ i) {
                Tile tile = tiles.get(i);

                // Four tiles per row
                if (i % 4 == 0) {
                    lineLayout = new LinearLayout(activity);
                    lineLayout.setOrientation(LinearLayout.HORIZONTAL);
                    lineLayout.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    gridContainer.addView(lineLayout);
                }

                // Each tile is a container with zero width and weight 1, so four containers share
                // a row equally; the text view inside is a fixed 80dp square.
                LinearLayout buttonContainer = new LinearLayout(activity);

                buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                params.setMargins(margin, margin, margin, margin);
                params.gravity = Gravity.CENTER;
                buttonContainer.setGravity(Gravity.CENTER);
                buttonContainer.setPadding(margin, margin, margin, margin);
                buttonContainer.setLayoutParams(params);

                textView = new TextView(activity);

                params = new LinearLayout.LayoutParams(
                        getResources().getDimensionPixelSize(R.dimen.App_size_dp80), getResources().getDimensionPixelSize(R.dimen.App_size_dp80));
                params.gravity = Gravity.CENTER;
                textView.setGravity(Gravity.CENTER);
                textView.setBackgroundResource(R.drawable.shape_gameitem_default);
                textView.setTextColor(Color.WHITE);
                textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                textView.setLayoutParams(params);

                buttonContainer.addView(textView);

                lineLayout.addView(buttonContainer);
                // The tag and tile.view link view and tile both ways; the listener and refreshTile
                // both read the tag.
                buttonContainer.setTag(tile);
                tile.view = buttonContainer;
                buttonContainer.setOnTouchListener(listener);
                // The first refresh sets the text for the tile's side and the default background.
                refreshTile(buttonContainer);
            }

            // Fill the last row with spaces
            if (lineLayout != null) {
                // Example: 6 tiles leave 2 in the last row, so 2 spaces with the same weight are
                // added and those tiles keep the width of the rows above. With a multiple of four
                // tiles the count is 0.
                int remainCount = 4 - lineLayout.getChildCount();
                for (int index = 0; index < remainCount; ++ index) {
                    Space space = new Space(activity);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                    params.setMargins(margin, margin, margin, margin);
                    space.setLayoutParams(params);
                    lineLayout.addView(space);
                }
            }

            // The waiting popup is closed only after the board is built.
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }
    /**
     * Redraws a tile from its state and side. It reads the Tile from the view's tag, so it needs a
     * view whose tag has not been cleared by STATE_DISAPPEAR.
     */
    public final void refreshTile(final View v) {
        Tile tile = (Tile) v.getTag();
        LinearLayout buttonContainer = (LinearLayout) v;
        final TextView textView = (TextView) buttonContainer.getChildAt(0);

        textView.setText(tile.isPrimary ? tile.leftText : tile.rightText);
        if (tile.state == Tile.STATE_DEFAULT) {
            textView.setBackgroundResource(R.drawable.shape_gameitem_default);
        } else if (tile.state == Tile.STATE_PRESSED) {
            textView.setBackgroundResource(R.drawable.shape_gameitem_press);
        } else if (tile.state == Tile.STATE_SELECTED) {
            textView.setBackgroundResource(R.drawable.shape_gameitem_select);
        } else if (tile.state == Tile.STATE_OVER) {
            textView.setText("");
            // The animation is built once per tile from the activity's shared wordImages, at 80 ms
            // per frame.
            if (tile.bombAnimation == null) {
                tile.bombAnimation = new FrameAnimation(new AnimationCallback(tile, this, v));
                for (Drawable wordImage : activity.wordImages) {
                    tile.bombAnimation.addFrame(wordImage, 80);
                }
                FrameAnimation animation = tile.bombAnimation;
                // With six frames the delay is 480 ms. If wordImages were empty, the delay falls
                // back to the sum of frame durations, which is 0 with no frames.
                int duration = 80 * activity.wordImages.size();
                if (duration > 0) {
                    animation.delay = duration;
                } else {
                    animation.delay = 0;
                    for (int i = 0; i < animation.getNumberOfFrames(); i++) {
                        animation.delay = animation.getDuration(i) + animation.delay;
                    }
                }
                textView.setBackground(tile.bombAnimation);
                tile.bombAnimation.start();
            }
        } else if (tile.state == Tile.STATE_WRONG) {
            textView.setBackgroundResource(R.drawable.shape_gameitem_wrong);
            // The guard posts one reset per mismatch; after 500 ms the tile returns to idle and is
            // redrawn with its default background.
            if (! tile.pendingReset) {
                tile.pendingReset = true;
                (new Handler()).postDelayed(new Runnable() {
                    @Override public void run() {
                        tile.state = Tile.STATE_DEFAULT;
                        tile.pendingReset = false;
                        refreshTile(v);
                    }
                }, 500);
            }
        } else if (tile.state == Tile.STATE_DISAPPEAR) {
            // A disappeared tile is detached from its view: clearing both the tag and tile.view
            // means the view no longer maps back to any tile.
            textView.setText("");
            textView.setBackground(null);
            textView.setBackgroundResource(R.drawable.shape_gameitem_disapear);
            v.setTag(null);
            tile.view = null;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // cachePath and layoutResId are set on the base class fields before inflating.
        cachePath = "GameLink";
        layoutResId = R.layout.fragment_gamelink;
        return inflater.inflate(layoutResId, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Closing the popup and cancelling the timer keeps the waiting window from lingering and
        // stops ticks from updating labels of a destroyed view.
        if(popupWindow!=null){
            popupWindow.dismiss();
            popupWindow = null;
        }

        if(timer != null) {
            timer.cancel();
            timer = null;
        }

        System.gc();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // A negative scrollPosition other than -100 stops setup here, before the popup, the
        // request and super.onViewCreated.
        if (((MainActivity) activity).scrollPosition < 0 && ((MainActivity) activity).scrollPosition != -100) return;
        //弹出等待窗口
        popupWindow = new PopupWindow();
        popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        View viewWindow = View.inflate(getActivity(), R.layout.popwindow_waiting, null);
        popupWindow.setContentView(viewWindow);
        // The popup stays up until onDataReceived builds the board or the view is destroyed.
        popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        // Timer and selection are cleared so the round starts idle; the next first press starts a
        // new clock.
        timer = null;
        selectedTile = null;

        // A new list is made each time the view is created, so tiles from an earlier round are
        // dropped.
        tiles = new ArrayList<>();

        //动画
        if(((MainActivity) activity).wordImages == null) {
            ((MainActivity) activity).wordImages = new ArrayList<>();
            ((MainActivity) activity).wordImages.add(getResources().getDrawable(R.drawable.animate_bomb_1));
            ((MainActivity) activity).wordImages.add(getResources().getDrawable(R.drawable.animate_bomb_2));
            ((MainActivity) activity).wordImages.add(getResources().getDrawable(R.drawable.animate_bomb_3));
            ((MainActivity) activity).wordImages.add(getResources().getDrawable(R.drawable.animate_bomb_4));
            ((MainActivity) activity).wordImages.add(getResources().getDrawable(R.drawable.animate_bomb_5));
            ((MainActivity) activity).wordImages.add(getResources().getDrawable(R.drawable.animate_bomb_6));
        }

        // Level mode asks with unit 0 and the level index scrollPosition2. Unit mode sends the
        // kind of the selected gameLinkList entry with index -1. The reply arrives in
        // onDataReceived as code 57.
        HashMap<String, String> header = new HashMap<>();
        header.put("bookid", String.valueOf(MainApp.lessonState.selectedId));

        String indexStr;
        if (((MainActivity) activity).scrollPosition == -100) {
            header.put("unitid", "0");
            indexStr = String.valueOf(((MainActivity) activity).scrollPosition2);
        } else {
            header.put("unitid", String.valueOf((((MainActivity) activity).gameLinkList.get(((MainActivity) activity).scrollPosition)).kind));
            indexStr = "-1";
        }
        header.put("index", indexStr);
        (new JsonRequestTask("https://api.service.example/v3/game/gamelink", 57, header, activity))
                .executeOnExecutor(cachedThreadPool);

        // rootView is read only after super.onViewCreated returns.
        super.onViewCreated(view, savedInstanceState);
        LinearLayout container = rootView.findViewById(R.id.llGameLink);
        // A random background is picked from AudioConstants.iconIdsE each time the view is
        // created.
        container.setBackgroundResource(AudioConstants.iconIdsE[(new Random()).nextInt(AudioConstants.iconIdsE.length)]);
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                activity.navController.navigate(R.id.id_gamelinkunit);
            }
        });

        gridContainer = rootView.findViewById(R.id.llLinkItem);
        timesText = rootView.findViewById(R.id.tvTimes);
        rateText = rootView.findViewById(R.id.tvRate);
        // All counters are zeroed and the labels drawn before any pair data arrives. The time
        // shows dashes until the first tick, and the unit-mode rate shows dashes until the first
        // comparison.
        elapsedMillis = 0;
        attemptCount = 0;
        matchCount = 0;
        pairCount = 0;
        updateStatsText();
    }
}
