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

import com.brineria.czyydct.application.MainApp;

import app.media.ContentFragment;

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

    @Test
    public void walk() {
        openBook(true);
        openUnit(0);
        System.out.println(text(root()));
        click(root(), "开始");
        for (int i = 0; i < 13; i++) {
            waitUntil("page", () -> true);
            System.out.println("=== " + page().cachePath + "\n" + text(root()));
            click(root(), i == 12 ? "结束" : "继续");
        }
        System.out.println("=== " + page().cachePath + "\n" + text(root()));
    }
}
