package com.brineria.czyydct;

import static com.brineria.czyydct.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.dialog.textsettings.ClickTextDialog;

import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.columns.diandu.trackFragment;
import com.brineria.czyydct.columns.textbook.textbookMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TextbookTest.ShadowSpeedMediaPlayer.class)
public class TextbookTest {
    /** The host's player keeps its playback speed (android-all's is native only). */
    @Implements(MediaPlayer.class)
    public static class ShadowSpeedMediaPlayer extends ShadowMediaPlayer {
        private PlaybackParams params = new PlaybackParams().setSpeed(1f);

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            this.params = params;
        }
    }

    private MainActivity main;

    /** First run with the first book (三年级上册, not bought: only its first unit is free), up to the home grid. */
    @Before
    public void openFirstBook() {
        main = AppDriver.openFirstBook();
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(6000, 0));
    }

    @After
    public void noRecordingSource() {
        ShadowAudioRecord.clearSource();
    }

    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A microphone that hears a loud tone (or silence), in real time. */
    private static void microphone(boolean loud) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i + 1 < size; i += 2) {
                    short v = loud ? (short) (Math.sin(i / 8.0) * 8000) : 0;
                    data[offset + i] = (byte) v;
                    data[offset + i + 1] = (byte) (v >> 8);
                }
                try {
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    private textbookMain openFreeTextUnit() {
        openTile(main, "课文详解");
        ListView units = main.findViewById(R.id.lvUnitlist);
        waitUntil("the units", () -> units.getAdapter().getCount() == 3);
        clickItem(units, 0);
        textbookMain text = (textbookMain) main.uiState;
        waitUntil("the sentences and their audio", () -> main.textbookChapters.size() == 2 && text.popupWindow == null);
        return text;
    }

    @Test
    public void textbookUnitsSentencesPlaybackWordDetailAndSettings() {
        openTile(main, "课文详解");
        ListView units = main.findViewById(R.id.lvUnitlist);
        waitUntil("the units", () -> units.getAdapter().getCount() == 3);
        assertTrue(text(rowView(units, 0)).contains("Unit 1 Hello!"));
        assertEquals(View.VISIBLE, rowView(units, 0).findViewById(R.id.tvFree).getVisibility());
        Dialog before = latestDialog();
        clickItem(units, 1);
        assertNotSame(before, latestDialog());
        assertTrue(text(dialogView(latestDialog())).contains("您尚未购买相应的学习内容"));
        assertTrue(main.uiState.cachePath.equals("TextBook"));

        clickItem(units, 0);
        textbookMain text = (textbookMain) main.uiState;
        waitUntil("the sentences and their audio", () -> main.textbookChapters.size() == 2 && text.popupWindow == null);
        assertEquals("Unit 1 Hello!", ((TextView) main.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Let's talk", ((TextView) main.findViewById(R.id.tvSectionTitle)).getText().toString());
        ListView rows = main.findViewById(R.id.lvSentancelist);
        assertTrue(text(rowView(rows, 0)).contains("你好！我是吴一凡。"));

        clickItem(rows, 0);
        assertTrue(text.player.isPlaying());
        assertEquals("0:01.500", ((TextView) main.findViewById(R.id.tvEnd)).getText().toString());
        advance(1600);
        assertEquals(1, text.currentListIndex);
        assertTrue(main.textbookChapters.get(1).playing);

        click(content(main), "下一节");
        assertEquals("Let's learn", ((TextView) main.findViewById(R.id.tvSectionTitle)).getText().toString());
        assertEquals(1, main.textbookChapters.size());
        main.findViewById(R.id.ibtPalyAudio).performClick();
        click(content(main), "上一节");
        assertEquals(2, main.textbookChapters.size());

        View row = rowView(rows, 0);
        row.findViewById(R.id.tvWordDetail1).performClick();
        waitUntil("the word dialog", () -> text(dialogView(latestDialog())).contains("h-e-l-l-o"));
        assertTrue(text(dialogView(latestDialog())).contains("hello"));
        click(dialogView(latestDialog()), "返回");

        click(content(main), "设置");
        Dialog settings = latestDialog();
        dialogView(settings).findViewById(R.id.rbEn).performClick();
        click(dialogView(settings), "确定");
        assertEquals(1, main.getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE).getInt("ShowTextMode", 0));
        assertEquals(View.GONE, rowView(rows, 0).findViewById(R.id.tvcn).getVisibility());
    }

    @Test
    public void readAloudRecordsScoresAndPlaysTheRecordingBack() {
        textbookMain text = openFreeTextUnit();
        click(content(main), "跟读");
        assertEquals(View.VISIBLE, main.findViewById(R.id.llPronun).getVisibility());
        ListView rows = main.findViewById(R.id.lvSentancelist);
        clickItem(rows, 0);
        advance(2000);
        assertEquals("Hello! I'm Wu Yifan.", ((TextView) main.findViewById(R.id.tvPronunText)).getText().toString());

        main.findViewById(R.id.llRecord).performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, text.playState);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        microphone(true);
        main.findViewById(R.id.llRecord).performClick();
        assertEquals(1, text.playState);
        sleep(600);
        advance(text.recordSeconds * 1000L + 100);
        TextView score = main.findViewById(R.id.tvScore);
        waitUntil("the score", () -> score.getText().toString().startsWith("得分："));
        double loud = Double.parseDouble(score.getText().toString().split("[：\\s]")[1]);
        assertTrue(String.valueOf(loud), loud >= 60);
        assertTrue(text.currentAudioPath.endsWith(MainApp.lessonState.userId + "_1010101.wav"));
        assertEquals(loud >= 65 ? R.drawable.ic_shield_full : R.drawable.ic_shield_full_u,
                shadowOf(((ImageView) main.findViewById(R.id.ivShield2)).getDrawable()).getCreatedFromResId());

        advance(6100);
        assertEquals(0, text.playState);
        main.findViewById(R.id.llPlayrecord).performClick();
        assertTrue(text.player.isPlaying());
        assertTrue(text.currentAudioPath.endsWith("_1010101.wav"));
        advance(6100);
        microphone(false);
        main.findViewById(R.id.llRecord).performClick();
        sleep(600);
        advance(text.recordSeconds * 1000L + 100);
        waitUntil("no shields for the silent recording", () -> main.findViewById(R.id.llShield).getVisibility() == View.INVISIBLE);
        assertTrue(text.resultReady);
        assertEquals("", score.getText().toString());
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private trackFragment openFirstPage() {
        openTile(main, "课本点读");
        ListView units = main.findViewById(R.id.lvUnitlist);
        waitUntil("the units", () -> units.getAdapter().getCount() == 3);
        assertTrue(text(rowView(units, 0)).contains("未学"));
        clickItem(units, 0);
        GridView pages = main.findViewById(R.id.gvPage);
        waitUntil("the pages and their sound", () -> main.uiState.popupWindow == null && pages.getAdapter().getCount() == 2);
        assertTrue(text(rowView(pages, 1)).contains("第3页"));
        clickItem(pages, 0);
        return (trackFragment) main.uiState;
    }

    /** Taps the shown page at the given fractions of its width and height. */
    private void tap(trackFragment track, double fx, double fy) {
        ImageView page = track.pageViews.get(track.pager.getCurrentItem());
        float x = (float) (fx * page.getWidth());
        float y = (float) (fy * page.getHeight());
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static final double[][] BOX_CENTRES = {{0.3, 0.2}, {0.7, 0.2}, {0.5, 0.7}};

    private void tapTrack(trackFragment track, int i) {
        tap(track, BOX_CENTRES[i][0], BOX_CENTRES[i][1]);
    }

    @Test
    public void pointReadingTapContinuousSettingsAndMyRead() {
        trackFragment track = openFirstPage();
        assertEquals("Unit 1 Hello!", ((TextView) main.findViewById(R.id.tvTitle)).getText().toString());

        tap(track, 0.05, 0.95);
        assertEquals(null, track.pageReader);
        tapTrack(track, 1);
        ClickTextDialog reader = track.pageReader;
        assertTrue(reader.dialog.isShowing());
        assertTrue(((TextView) reader.contentView.findViewById(R.id.tvText)).getText().toString().contains("What's your name?"));
        assertTrue(reader.audioPlayer.isPlaying());
        advance(1600);
        assertFalse(reader.dialog != null && reader.dialog.isShowing());

        click(content(main), "连续播放");
        reader = track.pageReader;
        assertEquals(0, reader.index);
        advance(1600);
        assertEquals(1, reader.index);
        reader.dialog.dismiss();

        main.findViewById(R.id.ivMenu).performClick();
        Dialog settings = latestDialog();
        assertEquals(View.GONE, dialogView(settings).findViewById(R.id.llReadTime).getVisibility());
        dialogView(settings).findViewById(R.id.rbZh).performClick();
        click(dialogView(settings), "确定");
        assertEquals(2, track.showTextMode);
        assertEquals(2, main.getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE).getInt("DDShowTextMode", 0));

        click(content(main), "我来读");
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, track.mode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click(content(main), "我来读");
        assertTrue(text(dialogView(latestDialog())).contains("请点击选择要读的词条。"));
        tapTrack(track, 0);
        reader = track.pageReader;
        assertEquals("你好！我是吴一凡。", ((TextView) reader.contentView.findViewById(R.id.tvText)).getText().toString());
        TextView recordText = reader.contentView.findViewById(R.id.tvRecordText);
        assertEquals("点击录音，3秒后自动结束", recordText.getText().toString());
        microphone(true);
        reader.recordIcon.performClick();
        sleep(600);
        advance(3100);
        TextView score = reader.contentView.findViewById(R.id.tvScore);
        ClickTextDialog myRead = reader;
        waitUntil("the score", () -> score.getText().toString().startsWith("得分："));
        assertFalse(score.getText().toString().contains("-1.0"));
        assertEquals(3, myRead.state);
    }

    @Test
    public void myReadStoppedEarlyLetsTheNextRecordingRunItsFullTime() {
        trackFragment track = openFirstPage();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        click(content(main), "我来读");
        tapTrack(track, 0);
        ClickTextDialog reader = track.pageReader;
        microphone(true);
        reader.recordIcon.performClick();
        sleep(300);
        advance(1000);
        reader.stopIcon.performClick();
        waitUntil("the recording played back", () -> reader.state == 3);
        reader.stopIcon.performClick();
        reader.recordIcon.performClick();
        sleep(300);
        advance(2500);   // past the end of the first recording's 3 s, within the second's
        assertEquals(1, reader.state);
        assertTrue(reader.recorder != null);
        reader.stopIcon.performClick();
        waitUntil("the second recording played back", () -> reader.state == 3);
    }

    @Test
    public void repeatRangeWrapsAndPageIsDoneOnlyWhenEverySentenceWasHeard() {
        trackFragment track = openFirstPage();
        click(content(main), "重复播放");
        assertTrue(text(dialogView(latestDialog())).contains("请点击选择起始和终止词条。"));
        tapTrack(track, 2);
        tapTrack(track, 1);
        ClickTextDialog reader = track.pageReader;
        assertEquals(1, reader.minIndex);
        assertEquals(2, reader.maxIndex);
        assertEquals(1, reader.index);
        advance(1600);
        assertEquals(2, reader.index);
        assertTrue(reader.dialog.isShowing());

        SparseArray<?> image = (SparseArray<?>) main.recordsH.get(0).get("PageImg");
        assertEquals(0, image.keyAt(0));
        advance(3100);
        assertEquals(1, reader.index);
        assertEquals(0, image.keyAt(0));
        reader.dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        tapTrack(track, 0);
        assertEquals(1, image.keyAt(0));
        assertEquals(0, ((SparseArray<?>) main.recordsH.get(1).get("PageImg")).keyAt(0));
    }
}
