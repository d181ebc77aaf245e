package com.brineria.czyydct;

import static com.brineria.czyydct.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.view.ViewGroup;

import com.brineria.czyydct.application.MainApp;

import app.media.ContentFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the pages show the downloaded pictures
public class ExercisesTest {
    MainActivity main;

    @Before
    public void newInstall() {
        restartApp();
    }

    /** First run with book 101 chosen (bought or not), on the home grid. */
    void openBook(boolean bought) {
        SplashActivity splash = startSplash();
        click(dialogView(latestDialog()), "同意");
        main = followToMain(splash);
        if (bought) server().recordPurchase(MainApp.lessonState.userId, 101);
        click(dialogView(latestDialog()), "确认");
        ListView books = main.findViewById(R.id.lvBooks);
        waitUntil("the book list", () -> books.getAdapter().getCount() == 2);
        clickItem(books, 0);
        GridView grid = main.findViewById(R.id.gvFunctions);
        waitUntil("the book's columns", () -> grid.getAdapter().getCount() == 9);
    }

    /** Home grid -> 同步测验: the unit list. */
    ListView openUnits() {
        GridView grid = main.findViewById(R.id.gvFunctions);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (text(grid.getAdapter().getView(i, null, grid)).contains("同步测验")) clickItem(grid, i);
        }
        ListView units = main.findViewById(R.id.lvUnitlist);
        waitUntil("the unit list", () -> units.getAdapter().getCount() == 3);
        return units;
    }

    /** Unit list -> a unit's start page, loaded (开始 enabled). */
    void openUnit(int position) {
        clickItem(openUnits(), position);
        waitUntil("the unit's questions", () -> main.findViewById(R.id.btStart) != null && main.findViewById(R.id.btStart).isEnabled());
    }

    ContentFragment page() {
        return main.uiState;
    }

    View root() {
        return page().rootView;
    }

    /** A finger down and up on the view (the choice pages answer on touch). */
    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the first visible view showing this text. */
    void press(String text) {
        View v = find(root(), text);
        if (v == null) throw new AssertionError("no \"" + text + "\" in\n" + text(root()));
        tap(v);
    }

    void type(String letters) {
        for (char c : letters.toCharArray()) press(String.valueOf(c));
    }

    /** Drags what shows "word" onto the first visible view showing "target", inside the page's drag area. */
    void drag(String word, String target) {
        View area = root().findViewById(R.id.rlDrag), from = find(area, word), to = find(area, target);
        int[] a = new int[2], b = new int[2];
        from.getLocationOnScreen(a);
        to.getLocationOnScreen(b);
        float fx = a[0] + from.getWidth() / 2f, fy = a[1] + from.getHeight() / 2f;
        float tx = b[0] + to.getWidth() / 2f, ty = b[1] + to.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        area.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fx, fy, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, tx, ty, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, tx, ty, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The blanks of a fill-in page (the views of llQuestions that take a click). */
    List<View> blanks() {
        List<View> out = new ArrayList<>();
        collectClickable(root().findViewById(R.id.llQuestions), out);
        return out;
    }

    static void collectClickable(View v, List<View> out) {
        if (v.hasOnClickListeners()) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectClickable(((ViewGroup) v).getChildAt(i), out);
        }
    }

    HashMap<String, Object> question() {
        return main.bookList.get(main.listPosition2);
    }

    /** Answers the page's question as a pupil would: some right, some wrong, some after a hint. */
    void answer() {
        switch ((int) question().get("QType")) {
            case 1: // a hint, a wrong pick, then the right one
                click(root(), "点击提示");
                press("B. is");
                press("A. am");
                break;
            case 2: // the right picture at once
                tap(((ViewGroup) ((ViewGroup) root().findViewById(R.id.llQuestions)).getChildAt(0)).getChildAt(0));
                break;
            case 3: // two words swapped
                drag("I'm", "_____");
                drag("fine", "_____,");
                drag("you", "_____");
                drag("thank", "_____.");
                press("确定");
                break;
            case 4: // a wrong pick
                press("A. red");
                break;
            case 5:
                drag("bag", "_____");
                drag("pen", "_____");
                press("确定");
                break;
            case 6: // the words under the wrong pictures
                drag("banana", "_____");
                drag("apple", "_____");
                press("确定");
                break;
            case 7:
                type("morning");
                press("确定");
                break;
            case 9:
                type("is");
                click(blanks().get(1), "");
                type("am");
                press("确定");
                break;
            case 11: // the second set of answers
                type("am");
                click(blanks().get(1), "");
                type("girl");
                press("确定");
                break;
            case 14: // 确定 with nothing filled in first
                press("确定");
                type("eo");
                press("确定");
                break;
            case 15: // one of two right
                press("B. nine");
                press("B. blue");
                press("确认");
                break;
            case 16:
                press("A. am");
                tap(findAll(root(), "A. am").get(1));
                press("确认");
                break;
        }
    }

    static List<View> findAll(View v, String text) {
        List<View> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(findAll(((ViewGroup) v).getChildAt(i), text));
        }
        return out;
    }

    @Test
    public void walk() {
        openBook(true);
        openUnit(0);
        click(root(), "开始");
        for (int i = 0; i < 13; i++) {
            System.out.println("=== " + page().cachePath + "\n" + text(root()));
            answer();
            System.out.println("--- answered\n" + text(root()));
            click(root(), i == 12 ? "结束" : "继续");
        }
        for (HashMap<String, Object> q : main.bookList) System.out.println(q.get("QType") + " " + q.get("ExerciseScore5") + " " + q.get("ExerciseScore") + " " + q.get("ExerciseAnswer"));
        System.out.println("=== " + page().cachePath + "\n" + text(root()));
    }
}
