package com.brineria.czyydct;

import static com.brineria.czyydct.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.model.TextRecord;

import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.columns.Listening.listeningFinish;
import com.brineria.czyydct.columns.Listening.listeningMain;
import com.brineria.czyydct.columns.Listening.listeningStart;
import com.brineria.czyydct.columns.Spoken.spokenList;
import com.brineria.czyydct.columns.Spoken.spokenMain;
import com.brineria.czyydct.columns.tingxie.Dictation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaTest.FileImageShadow.class)
public class MediaTest {
    /** Robolectric's ImageDecoder can't read a file descriptor: a picture file URI is decoded as a file instead. */
    @Implements(ImageView.class)
    public static class FileImageShadow extends ShadowView {
        @RealObject
        private ImageView real;

        @Implementation
        protected void setImageURI(Uri uri) {
            real.setImageBitmap(BitmapFactory.decodeFile(uri.getPath()));
        }
    }

    private MainActivity main;
    /** The downloaded audio files the app's media players were given, in order. */
    private final List<String> played = Collections.synchronizedList(new ArrayList<>());

    /** The app started with the privacy terms agreed and book 101 (not bought) chosen: the home grid. */
    @Before
    public void openHome() {
        main = openFirstBook();
        String[] names = new File("stubs/server/data/files/media").list();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            int duration = 100;
            for (String name : names) {
                if (ds.equals(DataSource.toDataSource(MainApp.filesDir + "/book101/audio/" + name))) {
                    played.add(name);
                    duration = name.startsWith("listen") ? 9000 : 800;
                }
            }
            return new ShadowMediaPlayer.MediaInfo(duration, 0);
        });
    }

    private Fragment open(String column) {
        openTile(main, column);
        return main.uiState;
    }

    // ---------------------------------------------------------------- dictation

    private Dictation openDictation() {
        Dictation d = (Dictation) open("听写助手");
        Spinner units = main.findViewById(R.id.spUnit);
        waitUntil("the dictation units", () -> units.getAdapter().getCount() == 4 && d.popupWindow == null);
        return d;
    }

    private void pickUnit(Dictation d, int position) {
        ((Spinner) main.findViewById(R.id.spUnit)).setSelection(position, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays with the clock running (so each recording ends) until the dictation stops by itself. */
    private void playToEnd(Dictation d) {
        played.clear();
        click(content(main), "播放");
        long end = System.currentTimeMillis() + 15000;
        while (d.actionButton.getText().equals("暂停") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertEquals("播放", d.actionButton.getText().toString());
    }

    @Test
    @Config(qualifiers = "h1200dp")   // a tall screen shows all the rows
    public void dictationReadsEachWordAndItsMeaningAndJumpsToATappedRow() {
        Dictation d = openDictation();
        pickUnit(d, 1);
        waitUntil("the words and their audio", () -> d.popupWindow == null && d.dictationView.items.size() == 3);
        String audio = MainApp.filesDir + "/book101/audio/";
        assertTrue(new File(audio + "hello.mp3").length() > 0 && new File(audio + "goodbye_cn.mp3").length() > 0);
        assertEquals("hello [həˈləʊ] 你好", d.dictationView.items.get(0).title);
        ((SeekBar) main.findViewById(R.id.sbInterval)).setProgress(0);
        assertEquals("读音间隔：0秒", ((TextView) main.findViewById(R.id.tvInterval)).getText().toString());

        playToEnd(d);
        assertEquals(List.of("hello.mp3", "hello_cn.mp3", "hi.mp3", "hi_cn.mp3", "goodbye.mp3", "goodbye_cn.mp3"), played);

        View rows = d.dictationView;
        float y = d.dictationView.offsetY - d.dictationView.textBaseline + 2 * d.dictationView.itemHeight;
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        rows.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, y, 0));
        assertEquals(2, d.dictationView.currentIndex);
        playToEnd(d);
        assertEquals(List.of("goodbye.mp3", "goodbye_cn.mp3"), played);
    }

    @Test
    public void dictationSkipsEmptyUnitsAndRepeatsInTheShuffledOrder() {
        Dictation d = openDictation();
        click(content(main), "播放");   // nothing to play before a unit is picked
        assertEquals("播放", d.actionButton.getText().toString());

        pickUnit(d, 3);   // Unit 3 has no words
        Spinner units = main.findViewById(R.id.spUnit);
        assertEquals(0, units.getSelectedItemPosition());
        assertEquals(null, d.popupWindow);

        pickUnit(d, 2);
        waitUntil("the words of unit 2", () -> d.popupWindow == null && d.dictationView.items.size() == 2);
        ((SeekBar) main.findViewById(R.id.sbInterval)).setProgress(0);
        ((SeekBar) main.findViewById(R.id.sbRepeat)).setProgress(2);
        assertEquals("重复次数：3次", ((TextView) main.findViewById(R.id.tvRepeat)).getText().toString());
        Switch shuffle = main.findViewById(R.id.swOrder);
        for (int i = 0; i < 30 && d.dictationView.items.get(0).title.startsWith("red"); i++) {
            shuffle.setChecked(false);
            shuffle.setChecked(true);
        }
        assertTrue(d.dictationView.items.get(0).title.startsWith("green"));

        playToEnd(d);
        List<String> expected = new ArrayList<>();
        for (TextRecord item : d.dictationView.items) {
            String word = item.title.split(" ")[0];
            expected.addAll(List.of(word + ".mp3", word + "_cn.mp3", word + ".mp3"));
        }
        assertEquals(List.of("green.mp3", "green_cn.mp3", "green.mp3", "red.mp3", "red_cn.mp3", "red.mp3"), expected);
        assertEquals(expected, played);
    }

    // ---------------------------------------------------------------- spoken

    private ListView openSpokenUnits() {
        open("口语指导");
        ListView units = main.findViewById(R.id.lvUnitlist);
        waitUntil("the spoken units", () -> units.getAdapter().getCount() == 3 && main.uiState.popupWindow == null);
        return units;
    }

    private ListView openLessons(ListView units) {
        clickItem(units, 0);
        ListView lessons = main.findViewById(R.id.lvUnitlist);
        waitUntil("the lessons", () -> main.uiState instanceof spokenList && lessons.getAdapter().getCount() == 2
                && main.uiState.popupWindow == null);
        return lessons;
    }

    @Test
    public void spokenLessonVideoIsDownloadedAndPlayedWithTheLessonMenu() {
        ListView lessons = openLessons(openSpokenUnits());
        assertTrue(text(content(main)).contains("免费\n"));
        clickItem(lessons, 0);
        spokenMain lesson = (spokenMain) main.uiState;
        String video = MainApp.filesDir + "/book101/spoken/spoken_hello.mp4";
        waitUntil("the lesson video", () -> video.equals(shadowOf(lesson.videoView).getVideoPath()));
        assertTrue(new File(video).length() > 0);
        assertEquals(View.GONE, lesson.progressBar.getVisibility());
        assertTrue(text(content(main)).contains("Hello! I'm Sarah.\n") && text(content(main)).contains("打招呼\n"));

        main.findViewById(R.id.ivMenu).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertEquals("说颜色", menu.getItem(1).getTitle().toString());
        main.findViewById(R.id.ivBack).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.uiState instanceof spokenList);
    }

    @Test
    public void lockedSpokenUnitsAndLessonsOpenThePurchaseDialogUntilTheBookIsBought() {
        ListView units = openSpokenUnits();
        Dialog home = latestDialog();
        clickItem(units, 1);
        assertNotEquals(home, latestDialog());
        assertTrue(text(dialogView(latestDialog())).contains("您尚未购买相应的学习内容。"));
        latestDialog().dismiss();

        ListView lessons = openLessons(units);
        Dialog before = latestDialog();
        clickItem(lessons, 1);
        assertNotEquals(before, latestDialog());
        assertTrue(main.uiState instanceof spokenList);
        latestDialog().dismiss();
        clickItem(lessons, 0);
        click(content(main), "下一个");
        assertEquals("无法读取后一课信息，请检查您是否已购买本书。", ShadowToast.getTextOfLatestToast());
        assertEquals(0, main.spokenIndex);

        server().recordPurchase(MainApp.lessonState.userId, 101);
        restartApp();
        main = followToMain(startSplash());
        waitUntil("the bought book", () -> MainApp.lessonState.hasValidSelection());
        lessons = openLessons(openSpokenUnits());
        clickItem(lessons, 1);
        assertTrue(main.uiState instanceof spokenMain);
        assertTrue(text(content(main)).contains("What colour is it?\n"));
        click(content(main), "上一个");
        assertEquals(0, main.spokenIndex);
        assertTrue(text(content(main)).contains("Hello! I'm Sarah.\n"));
    }

    // ---------------------------------------------------------------- listening

    /** A finger pressed and lifted on the view (the listening screen reacts to touches, not clicks). */
    private static void touch(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void openListeningStart() {
        open("听力练习");
        ListView units = main.findViewById(R.id.lvUnitlist);
        waitUntil("the listening units", () -> units.getAdapter().getCount() == 3 && main.uiState.popupWindow == null);
        clickItem(units, 0);
        waitUntil("the questions and their audio", () -> main.uiState instanceof listeningStart && main.uiState.popupWindow == null);
    }

    @Test
    public void listeningPracticeScoresAnswersAndShowsResultsThatComeBackLater() {
        openListeningStart();
        assertTrue(text(content(main)).contains("本次测验共3题。"));
        click(content(main), "开始测验");
        listeningMain q1 = (listeningMain) main.uiState;
        assertEquals(List.of("listen10101.mp3"), played);
        assertEquals("0:03.000", q1.endText.getText().toString());
        for (String letter : new String[]{"n", "a", "m", "e"}) touch(find(q1.lettersLayout, letter));
        click(content(main), "提示");
        assertEquals("name", ShadowToast.getTextOfLatestToast());
        click(content(main), "查看原文，再点收起");   // shown and hidden again before 确认: the typed answer stays
        click(content(main), "查看原文，再点收起");
        q1.questionSlots.get(0).view.performClick();
        touch(find(content(main), "确认"));
        click(content(main), "查看原文，再点收起");
        assertTrue(text(content(main)).contains("Hello, my name is Sarah.\r\n你好，我叫萨拉。"));
        assertEquals(5, q1.stateMap.get("ListeningScore5"));
        assertEquals(1000, q1.stateMap.get("ListeningScore100"));

        click(content(main), "下一题");
        listeningMain q2 = (listeningMain) main.uiState;
        int at = q2.mediaPlayer.getCurrentPosition();
        assertTrue(at + " ms", at >= 3000 && at < 6000);   // plays its own part of the recording, 3 s to 6 s
        assertTrue(new File(MainApp.filesDir + "/book101/img/pic_cat.png").length() > 0);
        touch(find(q2.questionsLayout, "B"));
        touch(find(content(main), "确认"));
        assertEquals(5, q2.stateMap.get("ListeningScore5"));

        click(content(main), "下一题");
        listeningMain q3 = (listeningMain) main.uiState;
        assertEquals("0:03.000", q3.endText.getText().toString());   // 6 s to the end of the 9 s recording
        touch(find(q3.questionsLayout, "A. Hello!"));
        touch(find(content(main), "确认"));
        assertEquals(0, q3.stateMap.get("ListeningScore5"));
        assertEquals("A;", q3.stateMap.get("ListeningAnswer"));

        click(content(main), "结束");
        assertTrue(main.uiState instanceof listeningFinish);
        assertEquals("66.7", ((TextView) main.findViewById(R.id.tvScore)).getText().toString());
        assertEquals("66.7%", ((TextView) main.findViewById(R.id.tvRightrate)).getText().toString());
        click(content(main), "重来");
        assertTrue(main.uiState instanceof listeningMain);
        assertEquals("1/3", ((TextView) main.findViewById(R.id.tvExerCount)).getText().toString());
        assertEquals(-1, ((listeningMain) main.uiState).stateMap.get("ListeningScore5"));

        restartApp();
        main = followToMain(startSplash());
        GridView grid = main.findViewById(R.id.gvFunctions);
        waitUntil("the book's columns", () -> grid.getAdapter().getCount() == 9);
        openListeningStart();
        click(content(main), "查看成绩");
        assertEquals("66.7", ((TextView) main.findViewById(R.id.tvScore)).getText().toString());
    }

    @Test
    public void listeningExamKeepsAConfirmedAnswerAndHasNoHints() {
        openListeningStart();
        main.findViewById(R.id.rbExam).performClick();
        assertTrue(text(content(main)).contains("考试模式：已确认的题可返回查看，但不能再修改。"));
        click(content(main), "开始测验");
        listeningMain q1 = (listeningMain) main.uiState;
        assertEquals(null, find(content(main), "提示"));
        assertEquals(View.GONE, main.findViewById(R.id.llSeekBar).getVisibility());
        for (String letter : new String[]{"m", "a", "n", "e"}) touch(find(q1.lettersLayout, letter));
        touch(find(content(main), "确认"));
        assertEquals(0, q1.stateMap.get("ListeningScore5"));
        q1.questionSlots.get(0).view.performClick();
        assertEquals(0, q1.lettersLayout.getChildCount());
    }
}
