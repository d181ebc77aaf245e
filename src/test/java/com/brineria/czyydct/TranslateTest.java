package com.brineria.czyydct;

import static com.brineria.czyydct.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import com.brineria.czyydct.columns.fanyi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TranslateTest {
    private MainActivity main;

    @Before
    public void openMainWithBook() {
        restartApp();
        SplashActivity splash = startSplash();
        click(dialogView(latestDialog()), "同意");
        main = followToMain(splash);
        Dialog select = latestDialog();
        click(dialogView(select), "确认");
        ListView books = main.findViewById(R.id.lvBooks);
        waitUntil("the book list", () -> books.getAdapter().getCount() == 2);
        clickItem(books, 0);
        waitUntil("the buy prompt", () -> latestDialog() != select && latestDialog().isShowing());
    }

    private fanyi openTranslate() {
        click(content(main), "AI翻译");
        return (fanyi) main.getSupportFragmentManager().getPrimaryNavigationFragment()
                .getChildFragmentManager().getFragments().get(0);
    }

    @Test
    public void textTranslation() {
        fanyi screen = openTranslate();
        ((EditText) screen.rootView.findViewById(R.id.edInput)).setText("red");
        click(screen.rootView, "发送");
        waitUntil("the answer", () -> screen.messages.size() == 2);
        System.out.println(text(screen.rootView));
        assertEquals("红色", screen.messages.get(1).text);
        assertEquals(3, screen.messages.get(1).mode);
    }
}
