package com.brineria.czyydct;

import static com.brineria.czyydct.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.media.AudioRecorder;
import app.media.HttpRequestTask;

import com.brineria.czyydct.columns.Dictionary;
import com.brineria.czyydct.columns.fanyi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TranslateTest {
    private MainActivity main;

    /** From the start: privacy terms, main screen, the first book chosen (not bought). */
    @Before
    public void openMainWithBook() {
        restartApp();
        main = openMainWithFirstBook();
    }

    private <T> T open(String tile) {
        click(content(main), tile);
        @SuppressWarnings("unchecked")
        T screen = (T) main.uiState;
        return screen;
    }

    private static void send(fanyi screen, String input) {
        int before = screen.messages.size();
        ((EditText) screen.rootView.findViewById(R.id.edInput)).setText(input);
        click(screen.rootView, "发送");
        waitUntil("the answer to " + input, () -> screen.messages.size() == before + 2);
    }

    private static String answer(fanyi screen) {
        return screen.messages.get(screen.messages.size() - 1).text;
    }

    @Test
    public void textTranslationShowsBothBubblesAndPlaysTheAnswer() {
        fanyi screen = open("AI翻译");
        assertFalse(main.hasApiKey || main.hasBookInfo); // the stand-in's empty keys: the server translates
        send(screen, "red");
        ListView list = screen.rootView.findViewById(R.id.lvContent);
        assertTrue(text(list).contains("red") && text(list).contains("红色"));
        fanyi.ChatMessage reply = screen.messages.get(1);
        assertEquals(1, reply.kind);
        assertEquals(3, reply.mode);
        assertTrue(reply.audioPath.endsWith("/usertemp/red.mp3"));
        assertTrue(reply.playing && screen.mediaPlayer.isPlaying());

        shadowOf(screen.mediaPlayer).invokeCompletionListener();
        assertFalse(reply.playing);
        clickItem(list, 1);
        assertTrue(reply.playing);

        list.getOnItemLongClickListener().onItemLongClick(list, rowView(list, 1), 1, 1);
        ClipboardManager cm = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("红色", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void directionComesFromTheButtonsOrIsDetected() {
        fanyi screen = open("AI翻译");
        send(screen, "green");
        assertEquals("绿色", answer(screen));
        send(screen, "红色");
        assertEquals("red", answer(screen));
        send(screen, "hello 朋友");
        assertEquals("hello friend", answer(screen));

        screen.languageGroup.check(R.id.rbEn);
        assertEquals("输入语言为英语。", ((TextView) screen.rootView.findViewById(R.id.tvLanguage)).getText().toString());
        send(screen, "hello 朋友");
        assertEquals("你好", answer(screen));
        screen.languageGroup.check(R.id.rbZH);
        send(screen, "red");
        assertEquals("不知道你在说什么。", answer(screen));
    }

    @Test
    public void unknownTextAndAnEmptyField() {
        fanyi screen = open("AI翻译");
        send(screen, "xyzzy plugh");
        assertEquals("不知道你在说什么。", answer(screen));
        assertEquals(0, screen.messages.get(1).mode);

        ((EditText) screen.rootView.findViewById(R.id.edInput)).setText("  \n ");
        click(screen.rootView, "发送");
        assertEquals(2, screen.messages.size());
    }

    private static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    @Test
    public void voiceTranslationRecordsWhileHeld() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size / 32); // 16 kHz, 16 bit: 32 bytes a millisecond
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    data[i + 1] = (byte) (i % 64 < 32 ? 40 : -40);
                }
                return size;
            }
        });
        fanyi screen = open("AI翻译");
        screen.languageGroup.check(R.id.rbEn);
        screen.inputView.performClick();
        assertEquals(View.VISIBLE, screen.speakButton.getVisibility());
        assertEquals(View.GONE, screen.inputEditText.getVisibility());

        touch(screen.speakButton, MotionEvent.ACTION_DOWN);
        waitUntil("the recording", () -> AudioRecorder.SingletonHolder.INSTANCE.status == AudioRecorder.RecordStatus.STATUS_START);
        Thread.sleep(1200);
        touch(screen.speakButton, MotionEvent.ACTION_UP);
        waitUntil("the answer", () -> screen.messages.size() == 2);
        fanyi.ChatMessage voice = screen.messages.get(0);
        assertEquals(1, voice.mode);
        assertTrue(voice.duration >= 1200);
        assertTrue(text(screen.rootView.findViewById(R.id.lvContent)).contains("2\""));
        assertEquals("抱歉，我没听清楚，您可以再试试", answer(screen));
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void pictureTranslationFromTheAlbum() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ComponentName cropper = new ComponentName("com.example.gallery", "com.example.gallery.Crop");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(cropper);
        IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(cropper, filter);

        fanyi screen = open("AI翻译");
        screen.rootView.findViewById(R.id.vSend).performClick();
        click(dialogView(latestDialog()), "相册");
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("content://media/external/images/media/7", crop.intent.getData().toString());
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap picture = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.YELLOW);
        try (OutputStream out = main.getContentResolver().openOutputStream(output)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        waitUntil("the answer", () -> screen.messages.size() == 2);
        assertEquals(2, screen.messages.get(0).mode);
        assertEquals(120, screen.messages.get(0).image.getWidth());
        assertEquals("抱歉，我可能有点看不清楚，您可以再试试。", answer(screen));

        clickItem(screen.rootView.findViewById(R.id.lvContent), 0);
        Dialog viewer = latestDialog();
        assertTrue(viewer.isShowing());
        assertEquals("1/1", ((TextView) viewer.findViewById(R.id.tvIndex)).getText().toString());
        ViewPager pages = viewer.findViewById(R.id.vpImage);
        pages.getChildAt(0).performClick();
        assertFalse(viewer.isShowing());
    }

    private static void lookUp(Dictionary screen, String word) {
        ((EditText) screen.rootView.findViewById(R.id.edInput)).setText(word);
        click(screen.rootView, "查询");
        waitUntil("the entry of " + word, () -> screen.wordView.getText().toString().startsWith(word));
    }

    @Test
    public void dictionaryShowsAWordWithItsSectionsAndMedia() {
        Dictionary screen = open("词典");
        lookUp(screen, "hello");
        assertEquals("hello 美: [həˈloʊ]  英:[həˈləʊ]", screen.wordView.getText().toString());
        String sections = text(screen.definitionsContainer);
        for (String shown : new String[]{"【释义】", "int. 你好；喂", "n. 招呼；问候", "【例句】", "Hello, I'm Sarah.",
                "你好，我是萨拉。", "Say hello to your friend.", "【音节】", "hel·lo", "【变化】", "【近义词】", "hi. good morning",
                "【反义词】", "goodbye", "【搭配】", "【拼读】"}) {
            assertTrue(shown + " in\n" + sections, sections.contains(shown));
        }
        waitUntil("the word's audio to play", () -> screen.mediaPlayer.isPlaying());
        assertTrue(screen.wordView.getTag().toString().endsWith("/dicttemp/hello.mp3"));
        waitUntil("the picture", () -> screen.wordImageView.getDrawable() != null);
        assertEquals(View.VISIBLE, screen.videoContainer.getVisibility());

        TextView example = (TextView) find(screen.definitionsContainer, "Hello, I'm Sarah.");
        waitUntil("the example's audio", () -> example.getTag() != null);
        assertTrue(example.getTag().toString().endsWith("/dicttemp/hello_ex1.mp3"));
        example.performClick();
        assertTrue(screen.mediaPlayer.isPlaying() && screen.currentAnimation.isRunning());
    }

    @Test
    public void leavingTheDictionaryWhileItsMediaDownloadsKeepsTheAppRunning() {
        Dictionary screen = open("词典");
        ((EditText) screen.rootView.findViewById(R.id.edInput)).setText("hello");
        click(screen.rootView, "查询");
        stepUntil("the entry of hello", () -> screen.wordView.getText().toString().startsWith("hello"));
        leaveNow(main);
        waitForBackgroundTasks();
        assertFalse(screen.isAdded());
    }

    @Test
    public void examplesGatheredEarlierShowWhenTheLastExamplesReplyHasNone() {
        Dictionary screen = open("词典");
        main.dictionaryEntry = new Dictionary.WordEntry();
        main.dictionaryEntry.title = "apple";
        for (int type = 0; type < 2; type++) {
            Dictionary.Section meaning = new Dictionary.Section("【释义】");
            meaning.type = type;
            meaning.addLine(type == 0 ? "n. 苹果" : "n. 苹果树");
            main.dictionaryEntry.sections.add(meaning);
        }
        screen.pendingRequests = 2;
        HttpRequestTask.HttpResponse examples = new HttpRequestTask.HttpResponse();
        examples.data = "[{\"examples\":[{\"sourcePrefix\":\"I ate an \",\"sourceTerm\":\"apple\",\"sourceSuffix\":\".\","
                + "\"targetPrefix\":\"我吃了一个\",\"targetTerm\":\"苹果\",\"targetSuffix\":\"。\"}]}]";
        screen.new ExamplesListener(0).onResponse(null, examples);
        HttpRequestTask.HttpResponse none = new HttpRequestTask.HttpResponse();
        none.data = "[{\"examples\":[]}]";
        screen.new ExamplesListener(1).onResponse(null, none);
        String sections = text(screen.definitionsContainer);
        assertTrue(sections, sections.contains("【例句】") && sections.contains("I ate an apple."));
    }

    @Test
    public void dictionaryChineseWordUnknownWordAndClear() {
        Dictionary screen = open("词典");
        lookUp(screen, "学校");
        assertEquals("学校 [skuːl]", screen.wordView.getText().toString());
        assertTrue(text(screen.definitionsContainer).contains("school n. 学校"));

        lookUp(screen, "xyzzy");
        assertEquals("xyzzy", screen.wordView.getText().toString());
        assertEquals(0, screen.definitionsContainer.getChildCount());
        assertEquals(View.GONE, screen.videoContainer.getVisibility());

        assertEquals(View.VISIBLE, screen.clearButton.getVisibility());
        click(screen.rootView, "清除");
        assertEquals("", ((EditText) screen.rootView.findViewById(R.id.edInput)).getText().toString());
        assertEquals(View.GONE, screen.clearButton.getVisibility());
    }
}
