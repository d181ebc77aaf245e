package com.brineria.czyydct;

import static com.brineria.czyydct.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.media.AudioConstants;

import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.columns.zalrenia.WordsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;

/** Word study from the home grid: units, word list, word card, read, spell, exercises, unit summary, word book. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class WordsTest {
    private MainActivity main;

    /** A new install with the first sample book chosen (not bought), at the home grid. */
    @Before
    public void atHomeWithFirstBook() {
        restartApp();
        main = openMainWithFirstBook();
    }

    private ListView openUnits() {
        openTile(main, "单词学习");
        waitUntil("the units", () -> main.wordIndex == MainApp.lessonState.selectedId && main.uiState.popupWindow == null);
        return main.findViewById(R.id.lvUnitlist);
    }

    private void openUnit(int position) {
        clickItem(openUnits(), position);
        waitUntil("the words and their media", () -> main.writeIndex == main.unitId && main.uiState.popupWindow == null);
    }

    private String screen() {
        shadowOf(Looper.getMainLooper()).idle();
        return text(content(main));
    }

    /** Clicks the views showing these texts, one after the other. */
    private void press(String... texts) {
        for (String t : texts) click(content(main), t);
    }

    private void up() {
        main.onSupportNavigateUp();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(String text) {
        View view = find(content(main), text);
        assertNotNull(text + " in\n" + screen(), view);
        touch(view);
    }

    private String wordShown() {
        return ((TextView) main.findViewById(R.id.tvWorden)).getText().toString();
    }

    private String audioDir() {
        return MainApp.filesDir + "/book" + MainApp.lessonState.selectedId + "/audio/";
    }

    @Test
    public void unitsShowTheirProgressAndALockedUnitOpensThePurchaseDialog() {
        ListView units = openUnits();
        assertEquals(3, units.getAdapter().getCount());
        String first = text(rowView(units, 0));
        assertTrue(first, first.contains("Hello!") && first.contains("免费") && first.contains("0/3"));
        View second = rowView(units, 1);
        assertFalse(text(second).contains("免费"));
        assertNotNull(((FrameLayout) second.findViewById(R.id.flUnit)).getForeground());

        Dialog before = latestDialog();
        clickItem(units, 1);
        assertTrue(latestDialog() != before && latestDialog().isShowing());
        assertTrue(text(dialogView(latestDialog())).contains("当前课本：小学英语三年级上册"));
        assertEquals("ZalreNia", main.uiState.cachePath);
    }

    @Test
    public void wordListDownloadsTheMediaAndItsModesAndUnitMenuLeadOn() {
        openUnit(0);
        String list = screen();
        assertTrue(list, list.contains("Unit 1 Hello!") && list.contains("hello") && list.contains("goodbye") && list.contains("未学"));
        assertTrue(new File(audioDir() + "hello.mp3").length() > 0);
        assertTrue(new File(audioDir() + "hello_e1.mp3").length() > 0);
        assertTrue(new File(audioDir() + "q_hello.mp3").length() > 0);
        assertTrue(new File(MainApp.filesDir + "/book101/img/wave.png").length() > 0);
        assertEquals(9, main.recordsF.get(0).get("QuestionCount"));

        main.findViewById(R.id.ivMenu).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertEquals("Unit 1 Hello!", menu.getItem(0).getTitle().toString());
        assertTrue(menu.getItem(0).isEnabled());
        assertFalse(menu.getItem(1).isEnabled());

        click(content(main), "跟读");
        assertEquals("Words", main.uiState.cachePath);
        clickItem(main.findViewById(R.id.lvWords), 1);
        assertEquals("WordRead", main.uiState.cachePath);
        assertTrue(screen().contains("读音 2/3"));
        assertEquals("hi", wordShown());
    }

    @Test
    public void wordCardSpellsTheLettersAndOpensTheNotesAndTheWordBook() {
        openUnit(0);
        click(content(main), "学习");
        String card = screen();
        assertTrue(card, card.contains("单词（1/3）") && card.contains("[həˈləʊ]") && card.contains("Hello, I'm Sarah.")
                && card.contains("你好，我是萨拉。") && card.contains("goodbye") && card.contains("h-e-l-l-o"));
        assertNotNull(((ImageView) main.findViewById(R.id.ivWord)).getDrawable());
        waitUntil("the word's video", () -> find(content(main), "播放视频") != null);
        press("播放视频");
        assertEquals(View.VISIBLE, main.findViewById(R.id.vvWord).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.ivWord).getVisibility());
        press("回到图片");
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivWord).getVisibility());

        // 字母发音 on: opening the card spelled H-E-L-L (word set) and O (last-letter set) from Letter.data
        int[] o = AudioConstants.offsets;
        int expected = 0;
        for (char c : "HELL".toCharArray()) expected += o[2 * 26 + c - 'A' + 1] - o[2 * 26 + c - 'A'];
        expected += o[3 * 26 + 'O' - 'A' + 1] - o[3 * 26 + 'O' - 'A'];
        assertEquals(expected, new File(MainApp.filesDir + "/TempLetter").length());

        Dialog before = latestDialog();
        click(content(main), "hi(查看辨析)");
        waitUntil("the similar-words note", () -> latestDialog() != before);
        assertTrue(text(dialogView(latestDialog())).contains("近义词辨析:hello / hi"));
        Dialog similar = latestDialog();
        click(content(main), "hello there|你好呀(点击查看)");
        waitUntil("the word group", () -> latestDialog() != similar);
        String group = text(dialogView(latestDialog()));
        assertTrue(group, group.contains("hello there") && group.contains("你好呀"));

        click(content(main), "加入单词本");
        waitUntil("the word book reply", () -> "添加单词“hello”成功。".equals(ShadowToast.getTextOfLatestToast()));
        click(content(main), "继续");
        assertEquals("WordRead", main.uiState.cachePath);
    }

    @Test
    public void autoReadPlaysEachWordInTurnUpToTheLast() {
        openUnit(0);
        press("朗读", "朗读");
        assertEquals("WordMain", main.uiState.cachePath);
        waitUntil("the last word", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return main.currentWordIndex == 2;
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        String card = screen();
        assertTrue(card, card.contains("单词（3/3）") && card.contains("暂停") && card.contains("结束"));
        assertEquals("goodbye", wordShown());
        click(content(main), "结束");
        assertEquals("Words", main.uiState.cachePath);
    }

    @Test
    public void readingRecordsUploadsTheVoiceAndShowsItsScore() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int sample;
            @Override
            public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    short v = (short) (8000 * Math.sin(sample++ * 0.2));
                    buf[i] = (byte) v;
                    buf[i + 1] = (byte) (v >> 8);
                }
                try {
                    Thread.sleep(size / 32);   // 16 kHz, 16 bit: size / 32 ms of sound
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        openUnit(0);
        press("跟读", "跟读");
        assertEquals("WordRead", main.uiState.cachePath);
        click(content(main), "点击录音，2秒后自动结束");
        File pcm = new File(audioDir() + MainApp.lessonState.userId + "_5001.pcm");
        waitUntil("half a second of voice", () -> pcm.length() >= 16000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitUntil("the score", () -> ((TextView) main.findViewById(R.id.tvScore)).getText().toString().startsWith("得分："));
        WordsFragment.WordItem hello = main.wordCards.get(0);
        assertTrue(hello.memory >= 1);
        assertTrue(screen().contains("本人最高得分：" + hello.marke));
        assertTrue(new File(audioDir() + MainApp.lessonState.userId + "_5001.wav").length() > 44);
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void spellingScoresTheRightLettersAgainstThePresses() {
        openUnit(0);
        press("默写", "默写");
        assertEquals("_ _ _ _ _ ", wordShown());
        for (String letter : new String[]{"h", "e", "l", "o"}) touch(letter);
        touch("删除");
        touch("l");
        touch("o");
        assertEquals("h e l l o ", wordShown());
        touch("确定");
        assertTrue(screen().contains("得分：71.4"));   // 5 of 5 right, 7 presses

        touch("清空");
        click(content(main), "点此偷看");
        assertEquals("hello", ((TextView) main.findViewById(R.id.tvSpy)).getText().toString());
        for (String letter : new String[]{"h", "e", "l", "l", "o"}) touch(letter);
        touch("确定");
        assertTrue(screen().contains("得分：83.3"));   // the peek counts as a press
        assertTrue(screen().contains("本人最高得分：83.3"));
        assertEquals(4, main.wordCards.get(0).usage);
        assertTrue(screen().contains("下一个"));
    }

    @Test
    public void exercisesScoreTheChoiceWithItsHintsAndWalkToTheNextWord() {
        openUnit(0);
        press("学习", "继续", "继续");
        assertEquals("WordWrite", main.uiState.cachePath);
        click(content(main), "继续");
        assertEquals("WordExercise1", main.uiState.cachePath);
        assertTrue(screen().contains("_____, I'm Sarah."));

        click(content(main), "继续");
        assertEquals("请选择正确选项。", ShadowToast.getTextOfLatestToast());
        assertEquals("WordExercise1", main.uiState.cachePath);
        click(content(main), "点击提示");
        assertTrue(screen().contains("见面时的问候"));
        touch("B. Goodbye");
        touch("A. Hello");
        click(content(main), "继续");
        WordsFragment.WordItem hello = main.wordCards.get(0);
        assertEquals(3, hello.rade);     // 60 + 40 * (3 - 2) / 3 = 73.3
        assertEquals(73, hello.write);

        assertEquals("WordExercise2", main.uiState.cachePath);
        LinearLayout rows = main.findViewById(R.id.llQuestions);
        touch(((ViewGroup) rows.getChildAt(0)).getChildAt(1));
        click(content(main), "下一个");
        assertEquals(5, hello.read);
        assertEquals(100, hello.listen);
        assertEquals(1, hello.learned);
        assertEquals("WordMain", main.uiState.cachePath);
        assertEquals("hi", wordShown());
    }

    @Test
    public void finishingTheUnitReportsEachWordAndTheServerKeepsTheProgress() {
        openUnit(0);
        press("跟读", "跟读", "下一个", "下一个", "结束");
        assertEquals("WordFinish", main.uiState.cachePath);
        HashMap<String, Object> unit = main.recordsF.get(0);
        assertEquals("3/3", unit.get("Progress"));
        assertEquals(3, unit.get("WrongCount"));   // three words read with score 0
        String summary = screen();
        assertTrue(summary, summary.contains("恭喜完成本单元！") && summary.contains("0.0%") && summary.contains("下一单元"));

        Dialog before = latestDialog();
        click(content(main), "下一单元");
        assertTrue(latestDialog() != before && text(dialogView(latestDialog())).contains("当前课本"));

        restartApp();
        main = followToMain(startSplash());
        ListView units = openUnits();
        String first = text(rowView(units, 0));
        assertTrue(first, first.contains("3/3") && first.contains("0.0%"));
        assertEquals(3, main.recordsF.get(0).get("WrongCount"));
    }

    @Test
    public void wordBookHoldsTheAddedWordsForStudySpellingAndRemoval() {
        openUnit(0);
        press("学习", "加入单词本");
        waitUntil("the word added", () -> "添加单词“hello”成功。".equals(ShadowToast.getTextOfLatestToast()));
        up();
        up();
        up();
        assertEquals("HomeFragment", main.uiState.getClass().getSimpleName());

        main.findViewById(R.id.llWordBook).performClick();
        waitUntil("the word book", () -> main.uiState.popupWindow == null && main.writeIndex == -100);
        assertEquals(1, main.wordCards.size());
        assertTrue(screen().contains("hello"));
        click(content(main), "默写");
        assertTrue(screen().contains("单词本-拼写（1/1）") && screen().contains("结束"));
        up();
        click(content(main), "学习");
        assertTrue(screen().contains("(来自：Unit 1 Hello!）"));
        click(content(main), "移出单词本");
        waitUntil("the word removed", () -> "移出单词“hello”成功。".equals(ShadowToast.getTextOfLatestToast()));
        up();
        waitUntil("the word book again", () -> main.uiState.popupWindow == null && main.wordCards.isEmpty());
        assertTrue(screen().contains("您尚未添加单词到单词本。"));
        assertNull(find(content(main), "hello"));
    }
}
