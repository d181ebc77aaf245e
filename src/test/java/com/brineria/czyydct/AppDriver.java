package com.brineria.czyydct;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.media.BitmapSaveThread;
import app.media.ContentFragment;
import app.media.ImageLoadTask;
import app.media.LessonState;

import com.brineria.czyydct.application.MainApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Drives the app as a user would, under Robolectric, against the stand-in server on this machine. */
public final class AppDriver {
    public static StubServer server;

    private AppDriver() {
    }

    /** Starts the stand-in server once and points the app's server setting at it. */
    public static synchronized StubServer server() {
        if (server == null) {
            server = StubServer.start(0);
            System.setProperty("czyydct.server", server.baseUrl());
        }
        return server;
    }

    /** A new process of the app: the host's media files, then MainApp.onCreate reading what the app saved. */
    public static MainApp restartApp() {
        server();
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(100, 0));
        MainApp app = (MainApp) RuntimeEnvironment.getApplication();
        LessonState.instance = null;
        app.onCreate();
        return app;
    }

    /** Runs the main looper until the condition holds (server replies arrive on other threads). */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Runs the main looper's tasks one at a time until the condition holds, so that later replies still wait. */
    public static void stepUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /** Goes back from the current screen at once, before the replies that still wait on the main looper. */
    public static void leaveNow(MainActivity main) {
        main.navController.popBackStack();
        for (Fragment host : main.getSupportFragmentManager().getFragments()) {
            host.getChildFragmentManager().executePendingTransactions();
        }
    }

    /** Waits until the app's background tasks have ended and their pictures are written, then runs their replies. */
    public static void waitForBackgroundTasks() {
        waitUntil("the background tasks", () -> ((ThreadPoolExecutor) ContentFragment.cachedThreadPool).getActiveCount() == 0
                && picturesWritten());
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static SplashActivity startSplash() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /** Waits for the splash screen to open MainActivity and starts it. */
    public static MainActivity followToMain(SplashActivity splash) {
        Intent[] next = new Intent[1];
        waitUntil("MainActivity to be started", () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static View dialogView(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    /** Clicks the first visible view showing this text (or the nearest parent that takes the click). */
    public static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) fail("no view shows \"" + text + "\" in\n" + text(root));
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks a row of a list by position. */
    public static void clickItem(AdapterView<?> list, int position) {
        list.performItemClick(rowView(list, position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A row of a list, asked for once no picture is being downloaded or written: a row whose picture file is there
     * decodes it in place, so it must not be asked for while the download an earlier request started still writes it.
     */
    public static View rowView(AdapterView<?> list, int position) {
        waitUntil("the pictures written", AppDriver::picturesWritten);
        return list.getAdapter().getView(position, null, list);
    }

    private static boolean picturesWritten() {
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(f -> f.getClassName().startsWith(ImageLoadTask.class.getName())
                        || f.getClassName().equals(BitmapSaveThread.class.getName()));
    }

    /** The visible texts of a view tree, one line each, indented by depth. */
    public static String text(View root) {
        StringBuilder sb = new StringBuilder();
        appendText(root, 0, sb);
        return sb.toString();
    }

    private static void appendText(View view, int depth, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append("  ".repeat(depth)).append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendText(((ViewGroup) view).getChildAt(i), depth + 1, sb);
            }
        }
    }

    public static View content(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** A new install that agreed to the privacy terms and chose the first book (not bought): its home grid. */
    public static MainActivity openFirstBook() {
        restartApp();
        SplashActivity splash = startSplash();
        click(dialogView(latestDialog()), "同意");
        MainActivity main = followToMain(splash);
        click(dialogView(latestDialog()), "确认");
        AdapterView<?> books = main.findViewById(R.id.lvBooks);
        waitUntil("the book list", () -> books.getAdapter().getCount() == 2);
        clickItem(books, 0);
        AdapterView<?> grid = main.findViewById(R.id.gvFunctions);
        waitUntil("the book's columns", () -> grid.getAdapter().getCount() == 9);
        return main;
    }

    /** Opens the home grid's tile with this title. */
    public static void openTile(MainActivity main, String title) {
        AdapterView<?> grid = main.findViewById(R.id.gvFunctions);
        int[] tile = {-1};
        waitUntil("the tile " + title, () -> {
            for (tile[0] = grid.getAdapter().getCount() - 1; tile[0] >= 0; tile[0]--) {
                if (text(rowView(grid, tile[0])).contains(title)) return true;
            }
            return false;
        });
        clickItem(grid, tile[0]);
    }
    /** A first start up to the home grid: privacy terms agreed, the first sample book chosen (not bought). */
    public static MainActivity openMainWithFirstBook() {
        SplashActivity splash = startSplash();
        click(dialogView(latestDialog()), "同意");
        MainActivity main = followToMain(splash);
        Dialog select = latestDialog();
        click(dialogView(select), "确认");
        ListView books = main.findViewById(R.id.lvBooks);
        waitUntil("the book list", () -> books.getAdapter().getCount() == 2);
        clickItem(books, 0);
        waitUntil("the buy prompt", () -> latestDialog() != select && latestDialog().isShowing());
        latestDialog().dismiss();
        return main;
    }
}
