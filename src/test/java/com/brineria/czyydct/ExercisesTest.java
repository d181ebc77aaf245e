package com.brineria.czyydct;

import static com.brineria.czyydct.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.view.ViewGroup;

import com.brineria.czyydct.application.MainApp;

import app.media.ContentFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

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
        openTile(main, "同步测验");
        ListView units = main.findViewById(R.id.lvUnitlist);
        waitUntil("the unit list", () -> units.getAdapter().getCount() == 3);
        return units;
    }

    /** Unit list -> a unit's start page, loaded (开始 enabled). */
    void openUnit(int position) {
        clickItem(openUnits(), position);
        waitUntil("the unit's questions", () -> main.findViewById(R.id.btStart) != null && main.findViewById(R.id.btStart).isEnabled());
    }

    /** A bought book's first unit, started: its first question's page. */
    void startQuiz() {
        openBook(true);
        openUnit(0);
        click(root(), "开始");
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

    /** Taps these letters on the page's keypad. */
    void type(String letters) {
        for (char c : letters.toCharArray()) {
            View key = find(root().findViewById(R.id.llLetters), String.valueOf(c));
            if (key == null) throw new AssertionError("no key " + c + " in\n" + text(root()));
            tap(key);
        }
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
                clickView(blanks().get(1));
                type("am");
                press("确定");
                break;
            case 11: // the second set of answers
                type("She");
                clickView(blanks().get(1));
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

    /** 继续 up to the first page of this type. */
    void nextUntil(int qtype) {
        while ((int) question().get("QType") != qtype) click(root(), "继续");
    }

    /** The page's question menu: to the question at this index. */
    void jump(int index) {
        clickView(root().findViewById(R.id.ivMenu));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("第" + (index + 1) + "题", menu.getMenu().getItem(index).getTitle().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(index));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(index, main.listPosition2);
    }

    static void clickView(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The toolbar's up arrow. */
    void up() {
        main.onSupportNavigateUp();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void unitsShowTheirStateAndALockedUnitAsksToBuy() {
        openBook(false);
        ListView units = openUnits();
        String list = text(rowView(units, 0)) + text(rowView(units, 2));
        assertTrue(list, list.contains("Hello!") && list.contains("未测") && list.contains("免费") && list.contains("Look at me!"));
        assertEquals(View.INVISIBLE, rowView(units, 2).findViewById(R.id.tvFree).getVisibility());

        clickItem(units, 2);
        assertTrue(text(dialogView(latestDialog())).contains("您尚未购买相应的学习内容"));
        assertEquals(R.id.id_selmeren, main.navController.getCurrentDestination().getId());

        clickItem(units, 0);
        waitUntil("the unit's questions", () -> main.findViewById(R.id.btStart).isEnabled());
        assertTrue(text(root()).contains("Unit 1 Hello!") && text(root()).contains("本次测验共13题。"));
        assertTrue(!main.findViewById(R.id.btTryagain).isEnabled() && !main.findViewById(R.id.btCheck).isEnabled());
        clickView(root().findViewById(R.id.ivMenu));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(!menu.getMenu().getItem(2).isEnabled());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        waitUntil("the second unit", () -> text(root()).contains("本次测验共2题。"));
        assertTrue(text(root()).contains("Unit 2 Colours"));
    }

    @Test
    public void everyTypeIsScoredAndTheResultsAreShown() {
        startQuiz();
        int n = main.bookList.size();
        for (int i = 0; i < n; i++) {
            answer();
            click(root(), i == n - 1 ? "结束" : "继续");
        }
        HashMap<Integer, Integer> scores = new HashMap<>();
        for (HashMap<String, Object> q : main.bookList) scores.put((Integer) q.get("QType"), (Integer) q.get("ExerciseScore5"));
        // 1: hint + wrong + right = 73; 3: two of four in place = 50; 11: the second set of answers; 15: one of two
        assertEquals("{1=3, 2=5, 3=2, 4=0, 5=5, 6=0, 7=5, 8=null, 9=5, 11=5, 14=5, 15=3, 16=5}", scores.toString());

        assertEquals("ExerFinish", page().cachePath);
        assertEquals("66.2", ((TextView) root().findViewById(R.id.tvScore)).getText().toString());
        assertEquals("69.2%", ((TextView) root().findViewById(R.id.tvRightrate)).getText().toString());
        assertTrue(root().findViewById(R.id.tvScore).getHeight() > 0);   // laid out below the pass animation

        View tile = findAll(root().findViewById(R.id.llResult), "").stream().filter(v -> v.getTag() != null).findFirst().get();
        clickView(tile);
        assertEquals(View.VISIBLE, root().findViewById(R.id.btGoback).getVisibility());
        clickView(root().findViewById(R.id.btGoback));
        assertEquals("ExerFinish", page().cachePath);
        click(root(), "重来");
        assertEquals(0, main.listPosition2);
        assertTrue(!main.bookList.get(0).containsKey("ExerciseScore5"));
    }

    @Test
    public void aRevisitedAnswerStaysAndResultsShowWithADecimalComma() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            startQuiz();
            nextUntil(15);
            answer();
            click(root(), "继续");
            click(root(), "上一题");
            click(root(), "继续");
            assertEquals(3, main.bookList.get(main.listPosition2 - 1).get("ExerciseScore5"));
            jump(main.bookList.size() - 1);
            click(root(), "结束");
            assertEquals("ExerFinish", page().cachePath);
            assertEquals("4.6", ((TextView) root().findViewById(R.id.tvScore)).getText().toString());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void theLastAttemptAndTheUnitScoreComeFromTheServer() {
        startQuiz();
        int n = main.bookList.size();
        jump(n - 1);
        assertTrue(text(root()).contains(n + "/" + n) && find(root(), "结束") != null);
        click(root(), "上一题");
        assertEquals(n - 2, main.listPosition2);
        jump(0);
        for (int i = 0; i < n - 1; i++) {
            if ((int) question().get("QType") == 1) press("A. am");
            click(root(), "继续");
        }
        if ((int) question().get("QType") == 1) press("A. am");
        click(root(), "结束");
        assertEquals("7.7", ((TextView) root().findViewById(R.id.tvScore)).getText().toString());

        restartApp();
        main = followToMain(startSplash());
        ListView units = openUnits();
        waitUntil("the unit's score", () -> text(rowView(units, 0)).contains("得分：7.7"));
        clickItem(units, 0);
        waitUntil("the last attempt", () -> main.findViewById(R.id.btCheck).isEnabled());
        click(root(), "查看");
        assertEquals("7.7", ((TextView) root().findViewById(R.id.tvScore)).getText().toString());
        click(root(), "返回");
        waitUntil("the start page", () -> main.findViewById(R.id.btTryagain).isEnabled());
        click(root(), "再做一次");
        assertEquals(0, main.listPosition2);
        assertTrue(main.bookList.stream().noneMatch(q -> q.containsKey("ExerciseScore5")));
    }

    @Test
    public void wrongAnswerBookTakesAndGivesBackQuestions() {
        startQuiz();
        nextUntil(15);
        click(root(), "加入错题本");
        waitUntil("the book's answer", () -> "添加错题本成功。".equals(toast()));
        up();
        up();
        click(content(main), "错题本");
        waitUntil("the book", () -> main.findViewById(R.id.btStart).isEnabled());
        assertTrue(text(root()), text(root()).contains("您的错题本共1题。其中：") && text(root()).contains("阅读理解题1题；"));

        click(root(), "开始");
        assertEquals("ExerType15", page().cachePath);
        click(root(), "移出错题本");
        waitUntil("the book's answer", () -> "移出错题本成功。".equals(toast()));
        clickView(root().findViewById(R.id.ivBack));
        waitUntil("the book again", () -> text(root()).contains("您的错题本中还没有记录。"));
    }

    @Test
    public void readAloudIsRecordedAndScored() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        byte[] voice = new byte[38400]; // 1.2 s of a loud 16 kHz tone, then silence: what three words need
        for (int i = 0; i < voice.length; i += 2) voice[i + 1] = (byte) (i % 64 < 32 ? 0x40 : 0xC0);
        int[] read = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) data[offset + i] = read[0] < voice.length ? voice[read[0]++] : 0;
                return size;
            }
        });
        startQuiz();
        nextUntil(8);
        click(root(), "点击录音，3秒后自动结束");
        waitUntil("the voice to be recorded", () -> read[0] >= voice.length);
        clickView(root().findViewById(R.id.tvRecordText));
        waitUntil("the score", () -> text(root()).contains("得分：100.0"));
        assertTrue(text(root()).contains("太棒了！"));
        assertEquals(5, question().get("ExerciseScore5"));
    }
}
