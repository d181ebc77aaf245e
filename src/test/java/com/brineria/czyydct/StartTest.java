package com.brineria.czyydct;

import static com.brineria.czyydct.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brineria.czyydct.application.MainApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void newInstall() {
        restartApp();
    }

    private static String gridText(MainActivity main) {
        GridView grid = main.findViewById(R.id.gvFunctions);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            sb.append(text(rowView(grid, i)));
        }
        return sb.toString();
    }

    @After
    public void currentVersionOnly() {
        server().publishVersion(108003, 0, "");
    }

    /** First run up to MainActivity, agreeing to the privacy terms. */
    private static MainActivity agreeAndOpenMain() {
        SplashActivity splash = startSplash();
        click(dialogView(latestDialog()), "同意");
        return followToMain(splash);
    }

    @Test
    public void firstRunAgreesChoosesBookAndSecondStartOpensIt() {
        SplashActivity splash = startSplash();
        Dialog privacy = latestDialog();
        assertTrue(privacy.isShowing());
        assertTrue(text(dialogView(privacy)).contains("欢迎使用小学英语点读课堂。"));
        click(dialogView(privacy), "同意");

        MainActivity main = followToMain(splash);
        assertTrue(MainApp.lessonState.userId > 0);
        Dialog select = latestDialog();
        assertTrue(text(dialogView(select)).contains("请选择年级和课本"));
        click(dialogView(select), "关闭");
        click(content(main), "词典");
        assertTrue(latestDialog() != select && text(dialogView(latestDialog())).contains("请选择年级和课本"));
        select = latestDialog();
        click(dialogView(select), "确认");

        ListView books = main.findViewById(R.id.lvBooks);
        waitUntil("the book list", () -> books.getAdapter().getCount() == 2);
        clickItem(books, 0);
        Dialog chosen = select;
        waitUntil("the buy prompt", () -> latestDialog() != chosen && latestDialog().isShowing());
        assertTrue(text(dialogView(latestDialog())).contains("当前课本：小学英语三年级上册"));
        assertEquals("小学英语三年级上册", ((TextView) main.findViewById(R.id.tvBarTitle)).getText().toString());
        GridView grid = main.findViewById(R.id.gvFunctions);
        assertEquals(9, grid.getAdapter().getCount());
        String columns = gridText(main);
        for (String title : new String[]{"单词学习", "课本点读", "课文详解", "同步测验", "听写助手", "口语指导", "视频学习", "听力练习", "学霸笔记"}) {
            assertTrue(title, columns.contains(title));
        }

        restartApp();
        Dialog buyPrompt = latestDialog();
        SplashActivity again = startSplash();
        assertEquals(buyPrompt, latestDialog());
        MainActivity reopened = followToMain(again);
        waitUntil("the saved book's columns", () -> ((GridView) reopened.findViewById(R.id.gvFunctions)).getAdapter().getCount() == 9);
        assertEquals("小学英语三年级上册", ((TextView) reopened.findViewById(R.id.tvBarTitle)).getText().toString());
        assertFalse(text(dialogView(latestDialog())).contains("请选择年级和课本"));
    }

    @Test
    public void recordedPurchaseOpensTheBookWithoutBuyPrompt() {
        MainActivity main = agreeAndOpenMain();
        server().recordPurchase(MainApp.lessonState.userId, 102);
        Dialog select = latestDialog();
        click(dialogView(select), "确认");
        ListView books = main.findViewById(R.id.lvBooks);
        waitUntil("the book list", () -> books.getAdapter().getCount() == 2);
        clickItem(books, 1);
        GridView grid = main.findViewById(R.id.gvFunctions);
        waitUntil("the book's columns", () -> grid.getAdapter().getCount() == 4);
        assertEquals(select, latestDialog());
        assertTrue(MainApp.lessonState.hasValidSelection());
        assertTrue(gridText(main).contains("课文详解") && !gridText(main).contains("课本点读"));
    }

    @Test
    public void newerVersionOffersUpdateThatCanBeSkippedUnlessForced() {
        server().publishVersion(108004, 1, "<p>新版本</p>");
        SplashActivity splash = startSplash();
        click(dialogView(latestDialog()), "同意");
        waitUntil("the update dialog", () -> text(dialogView(latestDialog())).contains("新版本"));
        click(dialogView(latestDialog()), "取消");
        followToMain(splash);

        server().publishVersion(108004, 2, "<p>必须更新</p>");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.REQUEST_INSTALL_PACKAGES);
        SplashActivity forced = startSplash();
        waitUntil("the forced update dialog", () -> text(dialogView(latestDialog())).contains("必须更新"));
        assertEquals(null, find(dialogView(latestDialog()), "取消"));
        click(dialogView(latestDialog()), "更新");
        assertEquals(View.VISIBLE, forced.progressBar.getVisibility());
        DownloadManager downloads = (DownloadManager) forced.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(server().baseUrl() + "/v3/Ufiles/download/czyydct.apk",
                shadowOf(shadowOf(downloads).getRequest(SplashActivity.downloadId)).getUri().toString());
        assertEquals(null, shadowOf(forced).getNextStartedActivity());
    }
}
