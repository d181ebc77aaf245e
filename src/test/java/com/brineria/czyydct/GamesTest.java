package com.brineria.czyydct;

import static com.brineria.czyydct.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.columns.games.gameCross;
import com.brineria.czyydct.columns.games.gameLink;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GamesTest {
    private MainActivity main;

    @Before
    public void newInstall() {
        restartApp();
    }

    /** From the app's start: agrees, chooses the first book (bought or not), opens 趣味游戏 and waits for gamepara. */
    private void openGames(boolean bought) {
        SplashActivity splash = startSplash();
        click(dialogView(latestDialog()), "同意");
        main = followToMain(splash);
        if (bought) server().recordPurchase(MainApp.lessonState.userId, 101);
        Dialog select = latestDialog();
        click(dialogView(select), "确认");
        ListView books = main.findViewById(R.id.lvBooks);
        waitUntil("the book list", () -> books.getAdapter().getCount() == 2);
        clickItem(books, 0);
        waitUntil("the book's columns", () -> main.findViewById(R.id.llGames).getVisibility() == View.VISIBLE);
        if (!bought) {
            waitUntil("the buy prompt", () -> latestDialog() != select && latestDialog().isShowing());
            latestDialog().dismiss();
        }
        click(content(main), "趣味游戏");
        waitUntil("the game parameters", () -> main.isLoaded);
    }

    private GridView openUnits(String game) {
        click(content(main), game);
        GridView units = main.findViewById(R.id.gvGameUnit);
        waitUntil("the units", () -> units.getAdapter().getCount() == 3 && text(content(main)).contains("已连过"));
        return units;
    }

    private gameLink startLink(Runnable open) {
        Object before = main.uiState;
        open.run();
        waitUntil("the word tiles", () -> main.uiState != before && ((gameLink) main.uiState).pairCount > 0);
        return (gameLink) main.uiState;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void tap(gameLink.Tile tile) {
        View v = tile.view;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long t = SystemClock.uptimeMillis();
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
        }
        idle(100);
    }

    private static gameLink.Tile partner(gameLink game, gameLink.Tile tile) {
        for (gameLink.Tile t : game.tiles) {
            if (t != tile && t.leftText.equals(tile.leftText)) return t;
        }
        throw new AssertionError("no partner of " + tile.leftText);
    }

    /** Matches every pair left on the board, one after the other. */
    private static void matchAll(gameLink game) {
        for (gameLink.Tile t : game.tiles) {
            if (t.state == gameLink.Tile.STATE_DEFAULT && t.isPrimary) {
                tap(t);
                tap(partner(game, t));
                idle(1000);
            }
        }
    }

    private static String dialogText() {
        return text(dialogView(latestDialog()));
    }

    @Test
    public void gameHomeStoresTheParametersAndOpensBothGames() {
        openGames(false);
        assertEquals(60, main.textbookIndex);
        assertEquals(95, main.textbookChapterIndex);
        assertEquals(120, main.favoriteIndex);
        assertEquals(70, main.homeIndex);
        assertEquals(98, main.noteIndex);
        openUnits("连连看");
        String units = text(content(main));
        assertTrue(units, units.contains("已连过0关") && units.contains("Unit 3") && units.contains("--"));
        main.onSupportNavigateUp();
        shadowOf(Looper.getMainLooper()).idle();
        openUnits("填字");
        assertEquals("GameCrossUnit", main.uiState.cachePath);
    }

    @Test
    public void matchingRightAndWrongPairsRateFinishAndNextUnit() {
        openGames(true);
        gameLink game = startLink(() -> clickItem(openUnits("连连看"), 0));
        assertEquals(8, game.pairCount);
        gameLink.Tile first = game.tiles.get(0);
        gameLink.Tile other = game.tiles.get(0);
        for (gameLink.Tile t : game.tiles) if (!t.leftText.equals(first.leftText)) other = t;

        tap(first);
        assertEquals(gameLink.Tile.STATE_SELECTED, first.state);
        tap(other);
        assertEquals(gameLink.Tile.STATE_WRONG, first.state);
        assertEquals(gameLink.Tile.STATE_WRONG, other.state);
        assertEquals("正确率  0.00%", game.rateText.getText().toString());
        idle(600);
        assertEquals(gameLink.Tile.STATE_DEFAULT, first.state);

        tap(first);
        tap(partner(game, first));
        assertEquals(gameLink.Tile.STATE_OVER, first.state);
        assertTrue(first.bombAnimation.getNumberOfFrames() == 6);
        idle(1000);
        assertEquals(gameLink.Tile.STATE_DISAPPEAR, first.state);
        assertEquals("正确率  50.00%", game.rateText.getText().toString());

        matchAll(game);
        String finish = dialogText();
        assertTrue(finish, finish.contains("正确率  88.89%") && finish.contains("用时") && finish.contains("下一关"));
        gameLink next = startLink(() -> click(dialogView(latestDialog()), "下一关"));
        assertEquals(1, main.scrollPosition);
        assertTrue(next.tiles.stream().anyMatch(t -> t.rightText.equals("红色")));

        click(content(main), "返回");
        waitUntil("the unit results", () -> text(content(main)).contains("88%"));
    }

    @Test
    public void lockedUnitsAndTheContinuousModeOfAnUnboughtBookAskToBuy() {
        openGames(false);
        GridView units = openUnits("连连看");
        Dialog before = latestDialog();
        clickItem(units, 1);
        assertNotSame(before, latestDialog());
        assertTrue(dialogText().contains("您尚未购买相应的学习内容"));
        latestDialog().dismiss();
        Dialog prompt = latestDialog();
        click(content(main), "连关模式");
        assertNotSame(prompt, latestDialog());
        assertTrue(latestDialog().isShowing() && dialogText().contains("您尚未购买相应的学习内容"));
        latestDialog().dismiss();

        gameLink game = startLink(() -> clickItem(units, 0));
        matchAll(game);
        Dialog finish = latestDialog();
        click(dialogView(finish), "下一关");
        assertEquals("GameLinkUnit", main.uiState.cachePath);
        assertNotSame(finish, latestDialog());
        assertTrue(dialogText().contains("您尚未购买相应的学习内容"));
    }

    @Test
    public void continuousModeGrowsLevelByLevelUntilItsCountdownRunsOut() {
        openGames(true);
        GridView units = openUnits("连连看");
        gameLink level1 = startLink(() -> click(content(main), "连关模式"));
        assertEquals(4, level1.pairCount);
        matchAll(level1);
        String finish = dialogText();
        assertTrue(finish, finish.contains("您一共连过了1关!") && finish.contains("正确率  100.00%"));

        gameLink level2 = startLink(() -> click(dialogView(latestDialog()), "下一关"));
        assertEquals(5, level2.pairCount);
        gameLink.Tile first = level2.tiles.get(0);
        tap(first);
        tap(partner(level2, first));
        assertTrue(level2.timesText.getText().toString().startsWith("第2关  剩下  0:5"));
        Dialog won = latestDialog();
        idle(56000);
        assertEquals(won, latestDialog());
        idle(2000);
        assertNotSame(won, latestDialog());
        finish = dialogText();
        assertTrue(finish, finish.contains("您一共连过了2关!"));
        assertNull(find(dialogView(latestDialog()), "下一关"));
        click(dialogView(latestDialog()), "返回");
        waitUntil("the continuous totals", () -> text(content(main)).contains("已连过2关")
                && text(content(main)).contains("总正确率100%"));
    }

    private static void drag(gameCross game, View from, View to) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            View at = action == MotionEvent.ACTION_DOWN ? from : to;
            int[] l = new int[2];
            at.getLocationOnScreen(l);
            long t = SystemClock.uptimeMillis();
            game.dragLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, action,
                    l[0] + at.getWidth() / 2f, l[1] + at.getHeight() / 2f, 0));
        }
        idle(100);
    }

    private static gameCross.CellTag cell(TextView v) {
        return (gameCross.CellTag) v.getTag();
    }

    private static TextView blank(gameCross game) {
        for (TextView v : game.itemViews) if (cell(v).state == 1) return v;
        return null;
    }

    private static TextView tile(gameCross game, String letter, boolean same) {
        for (TextView v : game.answerViews) {
            if (v.getVisibility() == View.VISIBLE && v.getText().toString().equals(letter) == same) return v;
        }
        return null;
    }

    @Test
    public void crosswordRightAndWrongLettersRetryTipsAndEnd() {
        openGames(false);
        clickItem(openUnits("填字"), 0);
        waitUntil("the crossword", () -> main.uiState instanceof gameCross
                && ((gameCross) main.uiState).answerViews != null && ((gameCross) main.uiState).answerViews.size() > 0);
        gameCross game = (gameCross) main.uiState;
        idle(100);
        int blanks = game.answerViews.size();
        assertEquals(game.itemViews.size() - game.itemViews.size() * 70 / 100, blanks);

        TextView target = blank(game);
        TextView wrong = tile(game, cell(target).answer, false);
        drag(game, wrong, game.rateText);
        assertEquals(0, game.totalCount);
        assertEquals(View.VISIBLE, wrong.getVisibility());
        drag(game, wrong, target);
        assertEquals(4, cell(target).state);
        assertEquals(wrong.getText().toString(), target.getText().toString());
        assertEquals("正确率  0.00%", game.rateText.getText().toString());

        click(content(main), "重来");
        assertEquals(1, cell(target).state);
        assertEquals(View.VISIBLE, wrong.getVisibility());

        click(content(main), "提示");
        String tips = dialogText();
        assertTrue(tips, tips.contains(game.wordOne + "  " + game.wordOneNote) && tips.contains(game.wordFour));
        click(dialogView(latestDialog()), "返回");

        Dialog tipsDialog = latestDialog();
        for (TextView b = blank(game); b != null; b = blank(game)) {
            drag(game, tile(game, cell(b).answer, true), b);
            assertEquals(3, cell(b).state);
        }
        assertNotSame(tipsDialog, latestDialog());
        String finish = dialogText();
        assertTrue(finish, finish.contains("正确率  100.00%") && finish.contains("下一关"));
        click(dialogView(latestDialog()), "下一关");
        assertEquals("GameCrossUnit", main.uiState.cachePath);
        assertTrue(dialogText().contains("您尚未购买相应的学习内容"));
        latestDialog().dismiss();
        waitUntil("the unit's best rate", () -> text(content(main)).contains("100%"));
    }
}
