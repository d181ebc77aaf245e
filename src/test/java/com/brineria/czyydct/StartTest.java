package com.brineria.czyydct;

import static com.brineria.czyydct.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brineria.czyydct.application.MainApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
            sb.append(text(grid.getAdapter().getView(i, null, grid)));
        }
        return sb.toString();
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
        click(dialogView(select), "确认");

        ListView books = main.findViewById(R.id.lvBooks);
        waitUntil("the book list", () -> books.getAdapter().getCount() == 2);
        clickItem(books, 0);
        waitUntil("the buy prompt", () -> latestDialog() != select && latestDialog().isShowing());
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
}
