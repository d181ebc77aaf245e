package com.brineria.czyydct;

import static com.brineria.czyydct.AppDriver.*;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a user would: launches SplashActivity in Robolectric against the stand-in server, goes through
 * the start (privacy consent, choosing a book), prints what each screen shows and writes a PNG of the last one.
 * Run with the README's start command; Surefire's test includes skip this class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppStart.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static void show(String screen, View view) {
        System.out.println("==== " + screen + "\n" + text(view));
    }

    private static void showWithDialog(String screen, Activity activity) {
        show(screen, content(activity));
        Dialog dialog = latestDialog();
        if (dialog != null && dialog.isShowing()) show(screen + " / dialog", dialogView(dialog));
    }

    @Test
    public void start() throws Exception {
        restartApp();
        System.out.println("server: " + server().baseUrl());
        SplashActivity splash = startSplash();
        showWithDialog("Splash (first run)", splash);
        click(dialogView(latestDialog()), "同意");

        MainActivity main = followToMain(splash);
        showWithDialog("Main (no book chosen)", main);
        click(dialogView(latestDialog()), "确认");

        ListView books = main.findViewById(R.id.lvBooks);
        waitUntil("the book list", () -> books.getAdapter().getCount() > 0);
        show("Select book", content(main));
        clickItem(books, 0);
        waitUntil("the book's columns", () -> main.findViewById(R.id.gvFunctions) != null
                && ((android.widget.GridView) main.findViewById(R.id.gvFunctions)).getAdapter().getCount() > 0);
        showWithDialog("Home of the chosen book", main);

        restartApp();
        SplashActivity again = startSplash();
        MainActivity reopened = followToMain(again);
        waitUntil("the saved book's columns", () -> ((android.widget.GridView) reopened.findViewById(R.id.gvFunctions)).getAdapter().getCount() > 0);
        showWithDialog("Second start: home of the saved book", reopened);

        View root = content(reopened);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("czyydct.png", "target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("==== PNG of the last screen: " + png);
    }
}
