package com.brineria.czyydct;

import static com.brineria.czyydct.AppDriver.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import app.media.ContentFragment;

import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.columns.XBNotes.noteList;
import com.brineria.czyydct.columns.XBNotes.noteMain;
import com.brineria.czyydct.columns.XBNotes.noteUnit;
import com.brineria.czyydct.columns.video.videoList;
import com.brineria.czyydct.columns.video.videoMain;
import com.brineria.czyydct.columns.video.videoUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

/** 学霸笔记 and 视频学习 (with 跟读) from the home grid, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    private MainActivity main;

    /** A new install that chose the first book (units 1-2 free, unit 3 locked) and shows its home grid. */
    @Before
    public void openFirstBook() {
        main = AppDriver.openFirstBook();
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(8000, 0));
    }

    private void openTile(String title) {
        AppDriver.openTile(main, title);
    }

    private <T extends ContentFragment> T screen(Class<T> type, ContentFragment notThis) {
        waitUntil(type.getSimpleName(), () -> type.isInstance(main.uiState) && main.uiState != notThis);
        return type.cast(main.uiState);
    }

    private static ListView list(ContentFragment screen, int id, int rows) {
        ListView list = screen.rootView.findViewById(id);
        waitUntil(rows + " rows", () -> list.getAdapter().getCount() == rows);
        return list;
    }

    private static String row(ListView list, int position) {
        return text(rowView(list, position));
    }

    private static String shown(ContentFragment screen, int id) {
        return ((TextView) screen.rootView.findViewById(id)).getText().toString();
    }

    private static void assertPurchaseOffered(Dialog before) {
        assertNotSame(before, latestDialog());
        assertTrue(latestDialog().isShowing());
        assertTrue(text(dialogView(latestDialog())).contains("您尚未购买相应的学习内容"));
        click(dialogView(latestDialog()), "关闭");
    }

    /** Opens the tile's unit list; its third unit, not free and not bought, offers the purchase instead. */
    private ListView unitsWithTheThirdLocked(String tile, Class<? extends ContentFragment> type) {
        openTile(tile);
        ContentFragment unitScreen = screen(type, null);
        ListView units = list(unitScreen, R.id.lvUnitlist, 3);
        waitUntil("the free mark (shown with the unit's cover)", () -> row(units, 1).contains("免费"));
        assertFalse(row(units, 2).contains("免费"));
        Dialog before = latestDialog();
        clickItem(units, 2);
        assertPurchaseOffered(before);
        assertEquals(unitScreen, main.uiState);
        return units;
    }

    // ---------------------------------------------------------------- 学霸笔记

    @Test
    public void notesShowUnitsNotesAndTheirPicturesCachedForNextTime() {
        openTile("学霸笔记");
        ListView units = list(screen(noteUnit.class, null), R.id.lvUnitlist, 3);
        assertTrue(row(units, 0), row(units, 0).contains("Unit 1 Hello!") && row(units, 0).contains("你好！"));
        waitUntil("the free mark (shown with the unit's cover)", () -> row(units, 0).contains("免费"));
        clickItem(units, 0);

        noteList list = screen(noteList.class, null);
        assertEquals("Unit 1 Hello!", shown(list, R.id.tvTitle));
        ListView notes = list(list, R.id.lvSectionlist, 2);
        assertEquals("Unit 1 易错点", row(notes, 1).trim());
        clickItem(notes, 0);

        noteMain first = screen(noteMain.class, null);
        assertEquals("Unit 1 重点句型", shown(first, R.id.tvTitle));
        String picture = server().baseUrl() + "/files/notes/note_hello.png";
        assertTrue(shadowOf(first.contentWebView).getLastLoadDataWithBaseURL().data.contains("src=\"" + picture + "\""));
        File cached = new File(first.notesDir, "note_hello.png");
        waitUntil("the picture cached", () -> cached.length() > 0);
        assertEquals("返回笔记列表", shown(first, R.id.btPre));
        click(first.rootView, "下一篇笔记");

        noteMain second = screen(noteMain.class, first);
        assertEquals("Unit 1 易错点", shown(second, R.id.tvTitle));
        assertEquals("上一篇笔记", shown(second, R.id.btPre));
        assertEquals("返回笔记列表", shown(second, R.id.btNext));
        second.rootView.findViewById(R.id.ivMenu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Unit 1 重点句型", menu.getMenu().getItem(0).getTitle().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        shadowOf(Looper.getMainLooper()).idle();

        noteMain again = screen(noteMain.class, second);
        String html = shadowOf(again.contentWebView).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("src=\"file:///" + cached.getPath() + "\""));
        assertTrue(main.getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE)
                .getString("ItemStudied" + main.pendingAction, "").contains("您学习了笔记 Unit 1 重点句型"));
        click(again.rootView, "返回笔记列表");
        noteList back = screen(noteList.class, list);
        list(back, R.id.lvSectionlist, 2);
        main.onSupportNavigateUp();
        screen(noteUnit.class, null);
    }

    @Test
    public void aSingleNoteOpensStraightAndLockedUnitsOfferThePurchase() {
        clickItem(unitsWithTheThirdLocked("学霸笔记", noteUnit.class), 1);
        noteMain note = screen(noteMain.class, null);
        assertEquals("Unit 2 颜色单词", shown(note, R.id.tvTitle));
        assertEquals("上一单元笔记", shown(note, R.id.btPre));
        Dialog before = latestDialog();
        click(note.rootView, "下一单元笔记");
        assertPurchaseOffered(before);
        assertEquals(note, main.uiState);

        click(note.rootView, "上一单元笔记");
        noteList unitOne = screen(noteList.class, null);
        list(unitOne, R.id.lvSectionlist, 2);
        assertEquals("Unit 1 Hello!", shown(unitOne, R.id.tvTitle));
    }

    // ---------------------------------------------------------------- 视频学习

    /** Waits for the video's download and sentences, then has the player report it ready. */
    private static MediaPlayer ready(videoMain video, String fileName, int sentences) throws IOException {
        ShadowVideoView player = shadowOf(video.videoView);
        waitUntil("the video downloaded and started", () -> player.getVideoPath() != null);
        assertEquals(new File(video.videoDir, fileName).getPath(), player.getVideoPath());
        list(video, R.id.lvTracklist, sentences);
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(player.getVideoPath());
        mp.prepare();
        player.getOnPreparedListener().onPrepared(mp);
        return mp;
    }

    /** The playback reaches this position; the screen's 27 ms task looks at it. */
    private static void playTo(videoMain video, int ms) {
        video.videoView.seekTo(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
    }

    /** A tap, then the time for the screen to lay itself out again. */
    private static void press(videoMain video, int id) {
        video.rootView.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
    }

    private void settings(videoMain video, String... choices) {
        click(video.rootView, "设置");
        View dialog = dialogView(latestDialog());
        for (String choice : choices) find(dialog, choice).performClick();
        click(dialog, "确定");
    }

    @Test
    public void videoDownloadsPlaysWithItsSentencesAndKeepsTheSettings() throws IOException {
        openTile("视频学习");
        ListView units = list(screen(videoUnit.class, null), R.id.lvUnitlist, 3);
        assertTrue(row(units, 0).contains("Unit 1 Hello!"));
        clickItem(units, 0);
        ListView videos = list(screen(videoList.class, null), R.id.lvSectionlist, 2);
        assertEquals("Hello! 歌曲", row(videos, 1).trim());
        clickItem(videos, 0);

        videoMain video = screen(videoMain.class, null);
        ready(video, "video501.mp4", 3);
        assertEquals(144, new File(video.videoDir, "video501.mp4").length());
        assertEquals(100, video.progressBar.getProgress());
        assertEquals(View.GONE, video.progressBar.getVisibility());
        assertEquals("0:08.000", shown(video, R.id.tvEnd));
        ListView sentences = video.rootView.findViewById(R.id.lvTracklist);
        assertTrue(row(sentences, 1).contains("Hi! I'm Sarah.") && row(sentences, 1).contains("嗨！我是萨拉。"));

        clickItem(sentences, 1);
        assertEquals(2500, video.videoView.getCurrentPosition());
        playTo(video, 2500);
        playTo(video, 5200);
        assertEquals(2, video.trackAdapter.selectedPosition);
        assertEquals(5000, video.videoView.getCurrentPosition());
        press(video, R.id.ibtPrevious);
        assertEquals(1, video.currentIndex);
        press(video, R.id.ibtNext);
        assertEquals(2, video.currentIndex);

        SeekBar bar = video.rootView.findViewById(R.id.sbVideo);
        SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(bar);
        bar.setProgress(1000);
        seek.onStopTrackingTouch(bar);
        assertEquals(0, video.trackAdapter.selectedPosition);
        assertEquals(1000, video.videoView.getCurrentPosition());
        assertEquals("0:01.000", shown(video, R.id.tvProgress));

        settings(video, "英文", "下一个", "句子连续播放", "原声");
        SharedPreferences prefs = main.getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE);
        assertEquals(1, prefs.getInt("VideoShowTextMode", 0));
        assertEquals(2, prefs.getInt("OnCompleteMode", 0));
        assertTrue(prefs.getBoolean("VideoOriginalSound", false));
        assertTrue(!prefs.getBoolean("VideoReadTextContinue", true));
        assertTrue(!row(sentences, 1).contains("嗨！我是萨拉。"));
        main.onSupportNavigateUp();
        screen(videoList.class, null);
    }

    /** Each column's unit list loads its covers after it is shown: going back before they arrive keeps the app running. */
    @Test
    public void leavingAUnitListWhileItsCoversDownloadKeepsTheAppRunning() {
        for (String tile : new String[]{"学霸笔记", "视频学习", "口语指导", "听力练习", "课本点读"}) {
            // the columns share the book's cover folder: each downloads the covers afresh
            File[] covers = new File(MainApp.filesDir + "/book" + MainApp.lessonState.selectedId + "/unit").listFiles();
            for (File cover : covers == null ? new File[0] : covers) assertTrue(cover.delete());
            ContentFragment home = main.uiState;
            openTile(tile);
            stepUntil(tile + " units shown", () -> {
                ListView units = main.uiState.rootView.findViewById(R.id.lvUnitlist);
                return main.uiState != home && units != null && units.getChildCount() > 0;
            });
            ContentFragment units = main.uiState;
            leaveNow(main);
            waitForBackgroundTasks();
            assertFalse(tile, units.isAdded());
        }
    }

    @Test
    public void aSingleVideoOpensStraightAndLockedUnitsOfferThePurchase() throws IOException {
        clickItem(unitsWithTheThirdLocked("视频学习", videoUnit.class), 1);
        videoMain video = screen(videoMain.class, null);
        ready(video, "video503.mp4", 2);
        assertEquals("Colours 颜色", main.bookTitle);
    }

    @Test
    public void sentencesPauseAtTheirEndUnlessContinuedAndCompletionFollowsItsMode() throws IOException {
        openTile("视频学习");
        clickItem(list(screen(videoUnit.class, null), R.id.lvUnitlist, 3), 0);
        clickItem(list(screen(videoList.class, null), R.id.lvSectionlist, 2), 1);
        videoMain video = screen(videoMain.class, null);
        MediaPlayer mp = ready(video, "video502.mp4", 2);
        ShadowVideoView player = shadowOf(video.videoView);

        settings(video, "句子连续播放");
        clickItem(video.rootView.findViewById(R.id.lvTracklist), 0);
        playTo(video, 0);
        playTo(video, 3100);
        assertEquals(0, video.currentIndex);
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
        assertEquals(1, (int) (Integer) video.playButton.getTag());

        player.getOnCompletionListener().onCompletion(mp);
        assertEquals(-1, (int) (Integer) video.playButton.getTag());
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());

        settings(video, "循环");
        player.getOnCompletionListener().onCompletion(mp);
        assertEquals(0, video.currentIndex);
        assertEquals(0, video.videoView.getCurrentPosition());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        settings(video, "下一个");
        player.getOnCompletionListener().onCompletion(mp);
        videoMain first = screen(videoMain.class, video);
        assertEquals(0, main.scorePosition);
        assertEquals("Hello! 对话", main.bookTitle);
        MediaPlayer mp1 = ready(first, "video501.mp4", 3);
        shadowOf(first.videoView).getOnCompletionListener().onCompletion(mp1);
        screen(videoMain.class, first);
        assertEquals(1, main.scorePosition);
    }

    // ---------------------------------------------------------------- 跟读

    private static int fullShields(videoMain video) {
        int n = 0;
        for (ImageView shield : new ImageView[]{video.shieldIcon1, video.shieldIcon2, video.shieldIcon3, video.shieldIcon4, video.shieldIcon5}) {
            if (shadowOf(shield.getDrawable()).getCreatedFromResId() == R.drawable.ic_shield_full) n++;
        }
        return n;
    }

    @Test
    public void dubbingRecordsScoresAndPlaysTheOwnVoiceWithTheVideoMuted() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int n;

            @Override
            public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
                for (int i = offset; i + 1 < offset + size; i += 2, n++) {
                    short sample = (short) (8000 * Math.sin(n * 2 * Math.PI * 440 / 16000));
                    buf[i] = (byte) sample;
                    buf[i + 1] = (byte) (sample >> 8);
                }
                try {
                    Thread.sleep(size / 32); // 16 kHz, 16 bit: as fast as a microphone
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        openTile("视频学习");
        clickItem(list(screen(videoUnit.class, null), R.id.lvUnitlist, 3), 0);
        clickItem(list(screen(videoList.class, null), R.id.lvSectionlist, 2), 0);
        videoMain video = screen(videoMain.class, null);
        MediaPlayer mp = ready(video, "video501.mp4", 3);
        ListView sentences = video.rootView.findViewById(R.id.lvTracklist);

        click(video.rootView, "跟读");
        clickItem(sentences, 0);
        assertEquals("Hello! I'm Mike.", shown(video, R.id.tvPronunText));
        assertEquals("无录音", shown(video, R.id.tvPlayrecord));
        click(video.rootView, "点击录音");
        assertEquals("点击停止", shown(video, R.id.tvRecord));
        assertEquals("正在录音", shown(video, R.id.tvPlayrecord));
        Thread.sleep(1200);
        click(video.rootView, "点击停止");

        waitUntil("the score", () -> video.scoreText.getText().toString().startsWith("得分："));
        videoMain.TrackItem sentence = video.tracks.get(0);
        assertTrue(sentence.starCount >= 1);
        assertEquals(sentence.starCount, fullShields(video));
        assertEquals("得分：" + sentence.scoreValue + " " + sentence.scoreComment, video.scoreText.getText().toString());
        assertTrue(row(sentences, 0).contains("得分：" + sentence.scoreValue));
        assertEquals(DataSource.toDataSource(sentence.audioPath), shadowOf(video.mediaPlayer).getDataSource());

        click(video.rootView, "关闭");
        clickItem(sentences, 0);
        assertEquals(0f, shadowOf(mp).getLeftVolume(), 0f);
        assertTrue(video.mediaPlayer.isPlaying());

        settings(video, "原声");
        clickItem(sentences, 0);
        assertEquals(1f, shadowOf(mp).getLeftVolume(), 0f);
    }
}
