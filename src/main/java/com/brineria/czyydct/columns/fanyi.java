/*
 * Runs a chat-style translation screen where typed text, voice recordings and photos are
 * translated between Chinese and English, and each request and reply is appended to one shared
 * list of ChatMessage objects that ChatAdapter renders. Text goes to the remote translators from
 * MLTranslatorFactory when the activity has an API key, to BookTranslationTask when it has book
 * info, and otherwise to HTTP endpoints whose JSON replies come back through onDataReceived, keyed
 * by request id. Photos pass through a permission prompt, capture or gallery pick, crop, save and
 * shrink in onActivityResult before upload, and the reply's translations are drawn onto the image.
 * Replies with audio are downloaded or synthesized into the usertemp cache and played through a
 * single MediaPlayer by playMessageAudio, which also refreshes the list. onViewCreated must run
 * first to create that folder, the player and the translators, and onDestroyView releases them.
 */
package com.brineria.czyydct.columns;

import app.fanyi.listeners.InputLanguageChangeListener;
import app.fanyi.listeners.InputTranslateListener;
import app.fanyi.listeners.RecordConvertCallback;
import app.fanyi.listeners.ReverseTranslateFailureListener;
import app.fanyi.listeners.TranslateCallback;
import app.fanyi.listeners.TranslateCompletionListener;
import app.fanyi.listeners.TranslateErrorListener;
import app.fanyi.listeners.TranslateFailureListener;
import app.fanyi.listeners.TranslateFallbackEnListener;
import app.fanyi.listeners.TranslateFallbackZhListener;
import app.fanyi.listeners.TranslateRequest;
import app.fanyi.listeners.TranslateResultListener;
import app.fanyi.listeners.TranslateSuccessListener;
import app.fanyi.listeners.TranslateSuccessListener2;
import app.fanyi.listeners.TranslateTextListener;
import app.media.AppUtils;
import app.media.AudioConstants;
import app.media.AudioRecorder;
import app.media.BookTranslationTask;
import app.media.ContentFragment;
import app.media.FileDownloadTask;
import app.media.HttpRequestTask;
import app.media.ImageViewerDialog;
import app.media.InfoDialog;
import app.media.JsonRequestTask;
import app.media.RecognitionThread;
import app.media.SpeechRecognizer;
import app.media.SpeechSynthesisTask;
import app.media.TranslationCallbackAdapter;
import app.media.TranslationService;
import app.media.TtsSpeaker;
import app.text.StringUtils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.huawei.hms.mlsdk.translate.MLTranslatorFactory;
import com.huawei.hms.mlsdk.translate.cloud.MLRemoteTranslateSetting;
import com.huawei.hms.mlsdk.translate.cloud.MLRemoteTranslator;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;
import com.brineria.czyydct.utilitis.BaseActivity;
import com.brineria.czyydct.utilitis.GifView;
import com.brineria.czyydct.utilitis.ZoomImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds on ContentFragment, whose activity, rootView, cachePath, layoutResId and cachedThreadPool
 * members are used throughout; every inner listener is non-static, so it reads and changes this
 * fragment's fields directly.
 */
public class fanyi extends ContentFragment {
    public static final int DEFAULT_INDEX = 0;
    /**
     * Holds the latest TranslationService built by translateRecording; each call replaces it, and
     * onViewCreated clears it.
     */
    public TranslationService synthesisTask;
    /**
     * The message whose playing flag playMessageAudio set last; it is kept so that starting
     * another playback can clear the old flag first.
     */
    public ChatMessage playingMessage;
    public EditText inputEditText;
    public Button speakButton;
    public RadioGroup languageGroup;
    public GifView logoView;
    /**
     * Absolute scratch folder ending in a slash, so bare file names can be appended; recordings,
     * downloaded and synthesized audio and the upload photo go here, and onDestroyView empties the
     * same folder.
     */
    public String cachePath2;
    /**
     * The very list instance handed to ChatAdapter, so code adds to it and then calls
     * notifyDataSetChanged, directly or through playMessageAudio, to show the change.
     */
    public ArrayList<ChatMessage> messages;
    public ChatAdapter chatAdapter;
    public LayoutInflater inflater;
    public AudioRecorder recorder;
    public long recordStartTime;
    /**
     * One player shared by all voice bubbles; it stays null until onViewCreated passes the folder
     * check and again after onDestroyView, and playMessageAudio treats null as nothing to do.
     */
    public MediaPlayer mediaPlayer;
    /**
     * Output target for both the camera capture and the crop step; the camera permission callback
     * or the gallery branch of onActivityResult sets it, and cropImage and the crop result read
     * it.
     */
    public Uri photoUri;
    public View inputView;
    /**
     * Both translators stay null unless activity.hasApiKey, so each use sits behind that check, or
     * behind asrHelper, which is created under the same condition.
     */
    public MLRemoteTranslator enToZhTranslator;
    public MLRemoteTranslator zhToEnTranslator;
    /**
     * Created only with an API key; onDestroyView shuts down their engine and recognizer.
     */
    public TtsSpeaker ttsHelper;
    public SpeechRecognizer asrHelper;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so ChatAdapter can inflate rows later.
        this.inflater = inflater;
        // Base-class fields are assigned before the view is inflated.
        cachePath = "Translate";
        layoutResId = R.layout.fragment_fanyi;
        return inflater.inflate(R.layout.fragment_fanyi, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 删除缓存文件
        AppUtils.deleteFilesIn(MainApp.filesDir + "/usertemp");
        // Each resource is nulled after release, so later calls that reach playMessageAudio or the
        // recorder checks see null instead of a released object.
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (mediaPlayer != null) {
            // stop is called only while playing; an idle player goes straight to release.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // These null checks cover the case with no API key, where the translators, TTS engine and
        // recognizer were never created.
        if (enToZhTranslator != null) {
            enToZhTranslator.stop();
        }
        if (zhToEnTranslator != null) {
            zhToEnTranslator.stop();
        }
        if (ttsHelper != null && ttsHelper.engine != null) {
            ttsHelper.engine.shutdown();
        }
        if (asrHelper != null && asrHelper.recognizer != null) {
            asrHelper.recognizer.destroy();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The trailing slash matters, because later code appends bare file names to this path.
        cachePath2 = StringUtils.startBuilder(MainApp.filesDir).append("/usertemp/").toString();
        File file = new File(cachePath2);
        // If the folder neither exists nor can be made, setup ends here, leaving mediaPlayer,
        // messages and chatAdapter null and no listeners attached.
        if (!(file.exists() || file.mkdirs())) return;
        mediaPlayer = new MediaPlayer();

        ListView listView = (ListView) rootView.findViewById(R.id.lvContent);
        inputView = rootView.findViewById(R.id.vInput);
        inputEditText = (EditText) rootView.findViewById(R.id.edInput);
        speakButton = (Button) rootView.findViewById(R.id.btSay);
        View vSend = rootView.findViewById(R.id.vSend);
        Button btSend = (Button) rootView.findViewById(R.id.btSend);
        languageGroup = (RadioGroup) rootView.findViewById(R.id.rgLanguage);
        // Reset because a fragment instance can outlive its view, so a recreated view starts with
        // no playing message and no recorder.
        playingMessage = null;
        recorder = null;
        logoView = (GifView) rootView.findViewById(R.id.ivLogo);

        // A random animation from iconIdsA seeds the logo; onDataReceived swaps it after each
        // result.
        Random random = new Random();
        int index = random.nextInt(AudioConstants.iconIdsA.length);
        logoView.setMovieResource(AudioConstants.iconIdsA[index]);
        // The tag holds the input mode that ModeToggleListener reads: 0 shows the text box and 1
        // the talk button. It must be an Integer, or that listener's cast fails.
        inputView.setTag(0);
        inputView.setOnClickListener(new ModeToggleListener());
        speakButton.setVisibility(View.GONE);
        // A touch listener rather than a click listener is used, so that press and release can
        // each be acted on.
        speakButton.setOnTouchListener(new RecordTouchListener());
        btSend.setOnClickListener(new SendClickListener());
        messages = new ArrayList<>();
        chatAdapter = new ChatAdapter(messages);
        listView.setAdapter(chatAdapter);
        listView.setOnItemClickListener(new MessageClickListener());
        listView.setOnItemLongClickListener(new MessageLongClickListener());

        ((LinearLayout) rootView.findViewById(R.id.llMode)).setVisibility(View.GONE);

        TextView language = (TextView) rootView.findViewById(R.id.tvLanguage);
        languageGroup.setOnCheckedChangeListener(new InputLanguageChangeListener(language));
        vSend.setOnClickListener(new ImageButtonClickListener());

        enToZhTranslator = null;
        zhToEnTranslator = null;
        synthesisTask = null;
        // Without an API key, the translators, TTS and recognizer stay null, and sending falls
        // back to BookTranslationTask or the HTTP endpoints.
        if (activity.hasApiKey) {
            // One translator per direction, since each MLRemoteTranslateSetting fixes a single
            // source and target language.
            MLRemoteTranslateSetting setting = new MLRemoteTranslateSetting.
                    Factory().setSourceLangCode("zh").setTargetLangCode("en").create();
            zhToEnTranslator = MLTranslatorFactory.getInstance().getRemoteTranslator(setting);
            setting = new MLRemoteTranslateSetting.
                    Factory().setSourceLangCode("en").setTargetLangCode("zh").create();
            enToZhTranslator = MLTranslatorFactory.getInstance().getRemoteTranslator(setting);

            ttsHelper = new TtsSpeaker(new TtsListener());
            asrHelper = new SpeechRecognizer(activity, new AsrListener());
        }
    }

    // 处理翻译接口返回的结果
    @Override
    public void onDataReceived(int requestId, String message, JSONArray result, String filePath, byte[] data) {
        // Set by whichever branch produced a usable reply; at the end it picks iconIdsA on success
        // and iconIdsB otherwise for the logo.
        boolean success = false;
        switch (requestId) {
            case 35: {
                // 文本翻译
                String rspText = "不知道你在说什么。";
                String audioPath = "";
                int mode = 0;
                boolean addMessage = true;
                // optInt with a default of -1 makes a missing or non-numeric status count as
                // failure.
                if (result.optInt(0, -1) == 0) {
                    rspText = "没理解你说的意思。";
                    String text = result.optString(1, "");
                    if (text.trim().length() > 0) {
                        rspText = text;
                        String fileName = result.optString(2, "");
                        String url = result.optString(3, "");
                        // cacheFilePath returns null for names that resolve outside cachePath2,
                        // and null skips the download.
                        String path = cacheFilePath(fileName);
                        if (url.trim().length() > 0 && path != null) {
                            // With a URL, the audio is downloaded and AudioFileListener adds the
                            // bubble when it finishes, so addMessage is cleared to avoid a second
                            // bubble.
                            new FileDownloadTask(new AudioFileListener(path, text))
                                    .executeOnExecutor(cachedThreadPool, url, path);
                            addMessage = false;
                        } else {
                            // Otherwise the filePath given by the caller is used only if it names
                            // an existing non-empty file, which makes the reply mode 3 (text plus
                            // audio).
                            File file = new File(filePath);
                            if (file.exists() && file.length() > 0L) {
                                mode = 3;
                                audioPath = filePath;
                            }
                        }
                        success = true;
                    }
                }
                if (addMessage) {
                    ChatMessage reply = new ChatMessage();
                    reply.kind = 1;
                    reply.mode = mode;
                    reply.text = rspText;
                    reply.audioPath = audioPath;
                    messages.add(reply);
                    // playMessageAudio plays a mode 3 reply; for mode 0 it only refreshes the
                    // list, so the new bubble appears either way.
                    playMessageAudio(reply);
                }
                break;
            }
            case 36: {
                // 语音翻译
                String rspText;
                String audioPath = "";
                int mode = 0;
                boolean addMessage = true;
                // Unlike the text case, there is no shared default: a blank transcript and a
                // failed status each set their own apology text.
                if (result.optInt(0, -1) == 0) {
                    rspText = result.optString(1, "");
                    if (rspText.trim().length() > 0) {
                        String fileName = result.optString(2, "");
                        String url = result.optString(3, "");
                        String path = cacheFilePath(fileName);
                        if (url.trim().length() > 0 && path != null) {
                            new FileDownloadTask(new AudioFileListener(path, rspText))
                                    .executeOnExecutor(cachedThreadPool, url, path);
                            addMessage = false;
                        } else {
                            File file = new File(filePath);
                            if (file.exists() && file.length() > 0L) {
                                mode = 3;
                                audioPath = filePath;
                            }
                        }
                        success = true;
                    } else {
                        rspText = "抱歉，我没听清楚，您可以再试试";
                    }
                } else {
                    rspText = "抱歉，我没听出来，您可以再试试";
                }
                if (addMessage) {
                    ChatMessage reply = new ChatMessage();
                    reply.kind = 1;
                    reply.mode = mode;
                    reply.text = rspText;
                    reply.audioPath = audioPath;
                    messages.add(reply);
                    playMessageAudio(reply);
                }
                break;
            }
            case 37: {
                // 图片翻译，在原图上标出识别区域并写上译文
                Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                textPaint.setColor(getResources().getColor(R.color.colorRed));
                Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                boxPaint.setStyle(Paint.Style.STROKE);
                // boxPaint outlines each recognized region, and textPaint writes that region's
                // translation.
                boxPaint.setColor(-16711936);
                int code = result.optInt(0, -1);
                ChatMessage reply = new ChatMessage();
                if (code == 0) {
                    JSONArray items = result.optJSONArray(1);
                    String fileName = result.optString(2, "");
                    // decodeFile can return an immutable bitmap and Canvas needs a mutable one, so
                    // a mutable ARGB_8888 copy is made before drawing.
                    Bitmap bitmap = Bitmap.createBitmap(BitmapFactory.decodeFile(cachePath2 + fileName))
                            .copy(Bitmap.Config.ARGB_8888, true);
                    Canvas canvas = new Canvas(bitmap);
                    // Stroke width grows with the shorter side. For example, a 1000 by 700 image
                    // has min 700, falls in the 500 to 799 band, and gets width 3 with corner
                    // radius 6.
                    int min = Math.min(canvas.getWidth(), canvas.getHeight());
                    float strokeWidth;
                    if (min < 200) {
                        strokeWidth = 1.0F;
                    } else if (min < 500) {
                        strokeWidth = 2.0F;
                    } else if (min < 800) {
                        strokeWidth = 3.0F;
                    } else if (min < 1200) {
                        strokeWidth = 4.0F;
                    } else if (min < 1600) {
                        strokeWidth = 5.0F;
                    } else {
                        strokeWidth = 6.0F;
                    }
                    boxPaint.setStrokeWidth(strokeWidth);
                    StringBuilder builder = new StringBuilder();
                    // Each item carries TargetText and a box X, Y, W, H drawn in bitmap pixels;
                    // all translations are also joined with trailing spaces to form the text
                    // reply.
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        String text = item.optString("TargetText", "");
                        builder.append(text);
                        builder.append(" ");
                        int x = item.optInt("X", 0);
                        int y = item.optInt("Y", 0);
                        int w = item.optInt("W", 0);
                        int h = item.optInt("H", 0);
                        int right = x + w;
                        int bottom = y + h;
                        RectF box = new RectF(x, y, right, bottom);
                        float radius = 2.0F * strokeWidth;
                        canvas.drawRoundRect(box, radius, radius, boxPaint);
                        // Boxes more than 1.5 times taller than wide count as vertical. For
                        // example, w 40 and h 100 gives 100 > 60, so the text is sized to the
                        // height and drawn along it.
                        if (h > w * 1.5) {
                            // 竖排文字，旋转画布后绘制
                            fitTextSize(textPaint, h, text);
                            // After rotate(90), a point (a, b) lands at (-b, a), so (y, -x - w)
                            // maps to (x + w, y), the box's top-right corner, and the text runs
                            // downward; rotating by -90 afterwards restores the canvas for the
                            // next item.
                            canvas.rotate(90.0F);
                            Rect bounds = new Rect(y, -x - w, bottom, -x);
                            textPaint.getTextBounds(text, 0, text.length(), bounds);
                            canvas.drawText(text, y, -x - w, textPaint);
                            canvas.rotate(-90.0F);
                        } else {
                            fitTextSize(textPaint, w, text);
                            Rect bounds = new Rect(x, y, right, bottom);
                            textPaint.getTextBounds(text, 0, text.length(), bounds);
                            canvas.drawText(text, x, y, textPaint);
                        }
                    }
                    // If the joined translations are only whitespace, the result counts as failure
                    // and the annotated image is not shown.
                    if (builder.toString().trim().length() > 0) {
                        reply.text = builder.toString();
                        success = true;
                    } else {
                        reply.text = "抱歉，我可能有点看不清楚，您可以再试试。";
                        success = false;
                    }
                    if (success) {
                        // The annotated bitmap is added as its own system bubble in mode 2, placed
                        // before the text reply.
                        ChatMessage imageMessage = new ChatMessage();
                        imageMessage.kind = 1;
                        imageMessage.mode = 2;
                        imageMessage.text = "";
                        imageMessage.image = bitmap;
                        messages.add(imageMessage);
                    }
                } else {
                    // Status 1 with text quotes that text back with periods turned into full-width
                    // ones, so "Hi." becomes "Hi。".
                    if (code == 1) {
                        String text = result.optString(1, "");
                        reply.text = text.trim().length() > 0
                                ? StringUtils.startBuilder("这好像是").append(text.replace(".", "。"))
                                .append("我不知道怎么翻译，您可以再试试。").toString()
                                : "抱歉，我可能有点看不清楚，您可以再试试。";
                    } else {
                        reply.text = "抱歉，我也没看懂，您可以再试试";
                    }
                    success = false;
                }
                // Whatever the outcome, a plain text reply is appended and the list is refreshed
                // directly, since no audio is involved.
                reply.kind = 1;
                reply.mode = 0;
                messages.add(reply);
                chatAdapter.notifyDataSetChanged();
                break;
            }
            case 41: {
                // Same flow as the text case, except that periods in the translation become "。"
                // before display and download, and each failure has its own wording.
                String rspText = "抱歉，我也没看懂，您可以再试试";
                String audioPath = "";
                int mode = 0;
                boolean addMessage = true;
                if (result.optInt(0, -1) == 0) {
                    String text = result.optString(1, "");
                    if (text.trim().length() > 0) {
                        rspText = text.replace(".", "。");
                        String fileName = result.optString(2, "");
                        String url = result.optString(3, "");
                        String path = cacheFilePath(fileName);
                        if (url.trim().length() > 0 && path != null) {
                            new FileDownloadTask(new AudioFileListener(path, rspText))
                                    .executeOnExecutor(cachedThreadPool, url, path);
                            addMessage = false;
                        } else {
                            File file = new File(filePath);
                            if (file.exists() && file.length() > 0L) {
                                mode = 3;
                                audioPath = filePath;
                            }
                        }
                        success = true;
                    } else {
                        rspText = "抱歉，我看不清楚，您可以再试试。";
                    }
                }
                if (addMessage) {
                    ChatMessage reply = new ChatMessage();
                    reply.kind = 1;
                    reply.mode = mode;
                    reply.text = rspText;
                    reply.audioPath = audioPath;
                    messages.add(reply);
                    playMessageAudio(reply);
                }
                break;
            }
            case 51: {
                // 语音识别结果，使用华为翻译
                if (activity.hasApiKey) {
                    String rspText = null;
                    if (result.optInt(0, -1) == 0) {
                        String text = result.optString(1, "");
                        if (text.trim().length() > 0) {
                            // The replaced input is both what gets translated and what the
                            // listeners receive.
                            String input = text.replace("小鱿", "XIAOYOU");
                            // No bubble is added here: InputTranslateListener or
                            // TranslateErrorListener handle the outcome later, so success only
                            // means the request was sent.
                            zhToEnTranslator.asyncTranslate(input)
                                    .addOnSuccessListener(new InputTranslateListener(this, input))
                                    .addOnFailureListener(new TranslateErrorListener(this, input));
                            success = true;
                        } else {
                            rspText = "没理解你说的意思。";
                        }
                    } else {
                        rspText = "不知道你在说什么。";
                    }
                    // rspText stays null on the path that sends the request, so a bubble is added
                    // only for the two failure texts.
                    if (rspText != null) {
                        ChatMessage reply = new ChatMessage();
                        reply.kind = 1;
                        reply.mode = 0;
                        reply.text = rspText;
                        messages.add(reply);
                        chatAdapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 69: {
                // 语音识别结果，使用课本翻译
                if (activity.hasBookInfo) {
                    String rspText = null;
                    if (result.optInt(0, -1) == 0) {
                        String text = result.optString(1, "");
                        if (text.trim().length() > 0) {
                            String input = text.replace("小鱿", "XIAOYOU");
                            new BookTranslationTask(activity.gradeSemester, activity.publisherName, 0, input,
                                    new TranslateResultHandler(input, "", false));
                            success = true;
                        } else {
                            rspText = "没理解你说的意思。";
                        }
                    } else {
                        rspText = "不知道你在说什么。";
                    }
                    if (rspText != null) {
                        ChatMessage reply = new ChatMessage();
                        reply.kind = 1;
                        reply.mode = 0;
                        reply.text = rspText;
                        messages.add(reply);
                        chatAdapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            default:
                break;
        }
        // Runs for every request id, and an id with no case counts as a failure.
        Random random = new Random();
        int[] gifs = success ? AudioConstants.iconIdsA : AudioConstants.iconIdsB;
        logoView.setMovieResource(gifs[random.nextInt(gifs.length)]);
    }

    // 将录音交给翻译服务处理
    public final void translateRecording(int language, String fileName) {
        // The input is cachePath2 + fileName + ".wav", and the output is a new
        // AppUtils.randomString(8) name ending in "_out.wav". The service is kept in
        // synthesisTask, and its recognizer is handed to a TranslationTask on the shared pool.
        synthesisTask = null;
        String input = StringUtils.startBuilder(cachePath2).append(fileName).append(".wav").toString();
        String output = cachePath2 + AppUtils.randomString(8) + "_out.wav";
        ChatMessage message = new ChatMessage();
        TranslationService service = new TranslationService(activity.phoneNumber, activity.contactName, language,
                input, output, new TranslateRequest(this, message, output, language, fileName));
        synthesisTask = service;
        new TranslationService.TranslationTask(new TranslationCallbackAdapter(service), service.recognizer)
                .executeOnExecutor(cachedThreadPool);
    }

    /**
     * Returns cachePath2 + fileName only if its canonical form stays under the cache folder, and
     * null otherwise. For example, "a.mp3" passes, while "../a.mp3" resolves to the parent folder
     * and gives null; an IOException from canonicalizing also gives null, and callers treat null
     * as "do not download".
     */
    private String cacheFilePath(String fileName) {
        String path = StringUtils.startBuilder(cachePath2).append(fileName).toString();
        try {
            String base = new File(cachePath2).getCanonicalPath() + File.separator;
            if (new File(path).getCanonicalPath().startsWith(base)) return path;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Measures str at size 48, then rescales so the text spans a fixed share of size. Width grows
     * linearly with text size, so the result is about 43.2 / 48 = 0.9 of size, or 28.8 / 48 = 0.6
     * when English is checked. For example, text 240 px wide at 48 in a 300 px box gives 300 *
     * 43.2 / 240 = 54.
     */
    public final void fitTextSize(Paint paint, float size, String str) {
        paint.setTextSize(48);//设置字体大小
        Rect bounds = new Rect(); //rect包围盒
        int len = str.length();
        paint.getTextBounds(str, 0, len, bounds);
        int lang = 0;
        if (languageGroup.getCheckedRadioButtonId() == R.id.rbEn) {
            lang = 2;
        } else if (languageGroup.getCheckedRadioButtonId() == R.id.rbZH) {
            lang = 1;
        }
        // 英文结果使用较小的字号比例
        double scale = lang == 2 ? 28.799999999999997 : 43.2;
        paint.setTextSize((float) (size * scale / bounds.width()));
    }

    /**
     * Static, so it takes the fragment explicitly. The request is tagged 35, the id onDataReceived
     * handles as a text reply; notts is added only when noTts is set, and the last RequestParams
     * argument is the cache folder.
     */
    public static void requestTextTranslation(fanyi fragment, String source, String target, String text,
                                              boolean noTts) {
        // 文本翻译请求
        HashMap<String, String> params = new HashMap<>();
        params.put("source", source);
        params.put("target", target);
        params.put("usrtext", text);
        if (noTts) {
            params.put("notts", "1");
        }
        JsonRequestTask request =
                new JsonRequestTask("https://app.service.example/v3/Ufiles2/translatetext",
                        35, params, fragment.activity);
        JsonRequestTask.RequestParams pars = new JsonRequestTask.RequestParams("", "", "", fragment.cachePath2);
        request.params = pars;
        request.executeOnExecutor(cachedThreadPool);
    }

    /**
     * language 1 means English speech, the same coding RecordPermissionListener uses, and any
     * other value is treated as Chinese. The file sent is cachePath2 + audioFile + ".wav", with
     * format pcm and request id 36.
     */
    public static void requestAudioTranslation(fanyi fragment, int language, String audioFile) {
        // 用来进行音频识别并翻译文本的方法
        HashMap<String, String> params = new HashMap<>();
        params.put("format", "pcm");
        if (language == 1) {
            params.put("source", "en");
            params.put("target", "zh");
        } else {
            params.put("source", "zh");
            params.put("target", "en");
        }
        JsonRequestTask request =
                new JsonRequestTask("https://app.service.example/v3/Ufiles2/translateaudio",
                        36, params, fragment.activity);
        JsonRequestTask.RequestParams pars =
                new JsonRequestTask.RequestParams("AudioTranslate", audioFile, "",
                        StringUtils.startBuilder(fragment.cachePath2).append(audioFile).append(".wav").toString());
        request.params = pars;
        request.executeOnExecutor(cachedThreadPool);
    }

    /**
     * Sends the typed text to one of three backends and echoes it as a user bubble.
     */
    public class SendClickListener implements View.OnClickListener {
        public final fanyi outer = fanyi.this;

        @Override
        public void onClick(View v) {
            String input = inputEditText.getText().toString();
            // The raw input must be non-empty and, once line breaks become spaces, must still
            // contain a non-space character; for example, "a\r\nb" becomes "a b".
            if (input.length() <= 0) return;
            String text = input.replaceAll("(\r\n|\r|\n|\n\r)", " ");//回车改空格
            if (text.trim().length() <= 0) return;
            activity.playClickSound();
            boolean lan = false;//启用中文翻译
            if (languageGroup.getCheckedRadioButtonId() == R.id.rbEn) {
                lan = true;
            } else if (languageGroup.getCheckedRadioButtonId() == R.id.rbZH) {
                lan = false;
            } else {
                // With neither button checked, the direction is guessed. Text with no character in
                // U+4E00 to U+9FA5 counts as English, so "hello" goes English to Chinese, while
                // "你好" or mixed text containing such a character goes Chinese to English.
                lan = !Pattern.compile("[\u4e00-\u9fa5]").matcher(text).find();
            }
            if (lan) {
                // Backends are tried in the order API key, book info, then HTTP. The book task
                // gets direction 1 and originalText equal to the input, so its speech step voices
                // this input.
                if (!activity.hasApiKey) {
                    if (activity.hasBookInfo) {
                        new BookTranslationTask(activity.gradeSemester, activity.publisherName, 1,
                                text, new TranslateResultHandler(text, text, false));
                    } else {
                        requestTextTranslation(fanyi.this, "en", "zh", text, false);
                    }
                } else {
                    enToZhTranslator.asyncTranslate(text)
                            .addOnSuccessListener(new TranslateTextListener(this, text))
                            .addOnFailureListener(new TranslateFallbackZhListener(this, text));
                }
            } else {
                if (!activity.hasApiKey) {
                    if (activity.hasBookInfo) {
                        new BookTranslationTask(activity.gradeSemester, activity.publisherName, 0,
                                text, new TranslateResultHandler(text, "", false));
                    } else {
                        requestTextTranslation(fanyi.this, "zh", "en", text, false);
                    }
                } else {
                    zhToEnTranslator.asyncTranslate(text)
                            .addOnSuccessListener(new TranslateSuccessListener(this))
                            .addOnFailureListener(new TranslateFallbackEnListener(this, text));
                }
            }
            // The bubble shows the original input with its line breaks and is added after the
            // request is sent; the answer arrives later through a callback.
            ChatMessage message = new ChatMessage();
            message.kind = 0;
            message.mode = 0;
            message.text = input;
            messages.add(message);
            inputEditText.setText("");
            chatAdapter.notifyDataSetChanged();
            MainApp.lessonState.maybeShowPrompt(activity);
        }
    }

    // 翻译助手 > 图文识别
    private final static int PHOTO_FROM_CAMERA = 5;
    /**
     * Request codes for startActivityForResult, matched in onActivityResult; they are separate
     * from the permission codes 7, 9 and 11 passed to requestAppPermissions.
     */
    private final static int PHOTO_FROM_GALLERY = 4;
    private final static int PHOTO_CROP = 6;

    public class ImageButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The dialog is created with tag 11, which ImageSourceListener checks before acting.
            activity.playClickSound();
            new InfoDialog(activity, "图片翻译", "请获取图片", null,
                    11, new ImageSourceListener()).show();
        }
    }

    // 读图结果标签
    public class ImageSourceListener implements InfoDialog.ResultListener {
        @Override
        public void onResult(int result, int tag, String inputString) {
            // Result 1 asks for camera permission with code 7, and result 0 asks for storage read
            // permission with code 11; other results do nothing. Both go to
            // CameraGalleryPermissionListener, which branches on those codes.
            if (tag == 11) {
                if (result == 1) {
                    activity.requestAppPermissions(7,
                            new CameraGalleryPermissionListener(), Manifest.permission.CAMERA);
                } else if (result == 0) {
                    activity.requestAppPermissions(11,
                            new CameraGalleryPermissionListener(), Manifest.permission.READ_EXTERNAL_STORAGE);
                }
            }
        }

        /**
         * Continues after the permission prompt; only the first grant result is checked, because
         * each request asks for one permission.
         */
        public class CameraGalleryPermissionListener implements BaseActivity.PermissionResultCallback {
            @Override
            public void onPermissionResult(int i, @NonNull int[] permissions) {
                if (i == 7) { // 相机
                    if (permissions.length > 0 && permissions[0] == PackageManager.PERMISSION_GRANTED) {
                        File path;
                        try {
                            // createImageFile supplies the file the camera writes into; without
                            // that file, nothing is launched.
                            path = activity.createImageFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                            path = null;
                        }
                        if (path == null || !path.exists()) return;
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            photoUri = FileProvider.getUriForFile(activity, "com.brineria.czyydct.fileProvider", path);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        } else {
                            photoUri = Uri.fromFile(path);
                        }
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                        // resolveActivity guards against devices with no camera app, where
                        // starting the intent would throw.
                        if (intent.resolveActivity(activity.getPackageManager()) != null) {
                            startActivityForResult(intent, PHOTO_FROM_CAMERA);
                        }
                    } else {
                        Toast.makeText(activity, "您拒绝了权限申请，可能无法打开相机拍照！", Toast.LENGTH_SHORT).show();
                    }
                } else if (i == 11) {
                    // 调用相册
                    if (permissions.length > 0 && permissions[0] == PackageManager.PERMISSION_GRANTED) {
                        // The picked image comes back in onActivityResult under
                        // PHOTO_FROM_GALLERY.
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        startActivityForResult(intent, PHOTO_FROM_GALLERY);
                    } else {
                        Toast.makeText(activity, "您拒绝了权限申请，可能无法打开相册！", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    // 裁剪图片
    public final void cropImage(Uri uri) {
        // Asks the system crop activity to write a JPEG into photoUri instead of returning data.
        // Every activity that can handle the intent is first granted access to photoUri, because a
        // content URI is otherwise not writable by the cropper. If none resolves, nothing starts
        // and the photo flow ends quietly.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        intent.putExtra("circleCrop", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("return-data", false);
        intent.putExtra("noFaceDetection", true);
        List<ResolveInfo> resInfoList = activity.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            activity.grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        }
        if (resInfoList.size() > 0) {
            startActivityForResult(intent, PHOTO_CROP);
        }
    }

    /**
     * Handles BookTranslationTask replies from SendClickListener and the book case of
     * onDataReceived, turning each into text, then either synthesizing speech or posting a
     * text-only bubble.
     */
    public class TranslateResultHandler implements HttpRequestTask.HttpRequestListener {
        public final String sourceText;
        public final String originalText;

        @Override
        public void onStart(URL url) {
        }

        @Override
        public void onProgress(URL url, int received, int total) {
        }

        public TranslateResultHandler(String source, String original, boolean autoReply) {
            sourceText = source;
            originalText = original;
        }

        @Override
        public void onResponse(HttpRequestTask task, HttpRequestTask.HttpResponse response) {
            // 0 解析成功，1 无返回数据，2 解析失败
            int rspCode;
            boolean requestTTS = false;
            String rspText = "";
            // Parsing reaches 0 even when there is no translations array, in which case the text
            // stays empty and takes the blank-reply path below.
            if (response == null || TextUtils.isEmpty(response.data)) {
                rspCode = 1;
            } else {
                rspCode = 2;
                try {
                    // The expected shape is an array whose first object has a translations array;
                    // the first translation's text is used, so
                    // [{"translations":[{"text":"hello"}]}] gives hello.
                    JSONArray responseObject = new JSONArray(response.data);
                    JSONObject pars = responseObject.optJSONObject(0);
                    JSONArray jarr = pars.optJSONArray("translations");
                    if (jarr != null) {
                        pars = jarr.optJSONObject(0);
                        rspText = pars.optString("text", "");
                    } else {
                        rspText = "";
                    }
                    rspCode = 0;
                } catch (JSONException e) {
                }
            }
            // 开启语音合成
            if (rspCode == 0) {
                // Only a non-blank translation triggers speech; blank or unparsed replies end up
                // as a fallback text bubble.
                if (!rspText.trim().equals("")) {
                    requestTTS = true;
                } else {
                    rspText = "没理解你说的意思。";
                }
            } else {
                rspText = "不知道你在说什么。";
            }
            if (requestTTS) {
                // Speech uses originalText when it is non-empty, and the translation otherwise.
                // SendClickListener's English-source branch passes the input, while its
                // Chinese-source branch and the book case pass an empty string. Output goes to a
                // random .mp3 in cachePath2, and TranslateCallback gets the displayed text and
                // that path.
                String original = originalText.equals("") ? rspText : originalText;
                String output = cachePath2 + AppUtils.randomString(8) + ".mp3";
                SpeechSynthesisTask request = new SpeechSynthesisTask(new TranslateCallback(fanyi.this, rspText, output));
                request.executeOnExecutor(cachedThreadPool, activity.phoneNumber, activity.contactName, output, original);
            } else {
                ChatMessage message = new ChatMessage();
                message.kind = 1;
                message.mode = 0;
                message.text = rspText;
                message.audioPath = "";
                messages.add(message);
                chatAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onError(String error) {
        }
    }

    /**
     * Finishes a download started in onDataReceived; the bubble is created only here, which is why
     * that branch skips its own.
     */
    public class AudioFileListener implements FileDownloadTask.DownloadCallback {
        public final String filePath;
        public final String text;

        public AudioFileListener(String path, String rspText) {
            filePath = path;
            text = rspText;
        }

        @Override
        public void onProgress(Integer... integers) {
        }

        @Override
        public void onComplete(String path) {
            ChatMessage message = new ChatMessage();
            message.kind = 1;
            message.text = text;
            // The path reported by the task is not used; the stored filePath decides between text
            // plus audio (mode 3) and text only (mode 0), so a failed download still shows the
            // text.
            File file = new File(filePath);
            if (file.exists()) {
                message.mode = 3;
                message.audioPath = filePath;
            } else {
                message.mode = 0;
            }
            messages.add(message);
            playMessageAudio(message);
        }
    }

    /**
     * Renders messages from the fragment's own list instance, so every change needs
     * notifyDataSetChanged to show.
     */
    public class ChatAdapter extends BaseAdapter {
        public final ArrayList<ChatMessage> messages;

        public ChatAdapter(ArrayList<ChatMessage> messages) {
            this.messages = messages;
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @SuppressLint("RtlHardcoded")
        @Override
        public View getView(int index, View view, ViewGroup viewGroup) {
            ChatMessage message = messages.get(index);
            ViewHolder holder;
            // A new row caches its views in a ViewHolder tag, and a recycled row reuses them. The
            // branches below therefore reset the background, spacers, compound drawables and text
            // each time, so nothing carries over from the message the row showed before.
            if (view == null) {
                view = inflater.inflate(R.layout.item_translate, viewGroup, false);
                holder = new ViewHolder();
                holder.container = (LinearLayout) view.findViewById(R.id.llTranslate);
                holder.systemAvatar = (ImageView) view.findViewById(R.id.ivSystem);
                holder.systemSpacer = (Space) view.findViewById(R.id.spSystem);
                holder.contentText = (TextView) view.findViewById(R.id.tvInput);
                holder.userSpacer = (Space) view.findViewById(R.id.spUser);
                holder.userAvatar = (ImageView) view.findViewById(R.id.ivUser);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // kind 0 is the user's bubble: right-aligned, with the user avatar, a 36dp spacer on
            // the system side and a 12dp spacer on the user side; the else branch mirrors this for
            // replies.
            if (message.kind == 0) {
                holder.systemAvatar.setVisibility(View.INVISIBLE);
                holder.userAvatar.setVisibility(View.VISIBLE);
                holder.container.setGravity(Gravity.RIGHT);
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp36),
                                0);
                holder.systemSpacer.setLayoutParams(params);
                params = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                        0);
                holder.userSpacer.setLayoutParams(params);
                holder.contentText.setBackgroundResource(R.drawable.shape_useritem);
                // Voice bubbles (modes 1 and 3) get the sound animation on the right for the user;
                // index 2 of getCompoundDrawables is the right-hand drawable just set.
                if (message.mode == 1 || message.mode == 3) {
                    // 用户发起的语音消息
                    Drawable drawable = getResources().getDrawable(R.drawable.animation_sound_left);
                    drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp16),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                    holder.contentText.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                    holder.contentText.setCompoundDrawables(null, null, drawable, null);
                    AnimationDrawable animationDrawable =
                            (AnimationDrawable) holder.contentText.getCompoundDrawables()[2];
                    // A playing message animates; any other message resets to frame 0 and stops,
                    // so a bubble that has finished playing shows a still icon after the next
                    // refresh.
                    if (animationDrawable != null)
                        if (message.playing) {
                            animationDrawable.start();
                        } else {
                            animationDrawable.selectDrawable(0);
                            animationDrawable.stop();
                        }
                } else {
                    holder.contentText.setCompoundDrawables(null, null,
                            null, null);
                }
                holder.userAvatar.setImageResource(R.drawable.head_neutral);
            } else {
                holder.systemAvatar.setVisibility(View.VISIBLE);
                holder.userAvatar.setVisibility(View.INVISIBLE);
                holder.container.setGravity(Gravity.LEFT);
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp36),
                                0);
                holder.userSpacer.setLayoutParams(params);
                params = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.App_size_dp12),
                        0);
                holder.systemSpacer.setLayoutParams(params);
                holder.contentText.setBackgroundResource(R.drawable.shape_systemitem);
                // Reply voice bubbles put the animation on the left, which is index 0.
                if (message.mode == 1 || message.mode == 3) {
                    Drawable drawable = getResources().getDrawable(R.drawable.animation_sound_right);
                    drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp16),
                            getResources().getDimensionPixelSize(R.dimen.App_size_dp16));
                    holder.contentText.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                    holder.contentText.setCompoundDrawables(drawable, null,
                            null, null);
                    AnimationDrawable animationDrawable =
                            (AnimationDrawable) holder.contentText.getCompoundDrawables()[0];
                    if (animationDrawable != null)
                        if (message.playing) {
                            animationDrawable.start();
                        } else {
                            animationDrawable.selectDrawable(0);
                            animationDrawable.stop();
                        }
                } else {
                    holder.contentText.setCompoundDrawables(null, null,
                            null, null);
                }
                holder.systemAvatar.setImageResource(R.drawable.ic_app_boy);
            }
            holder.contentText.setTextColor(getResources().getColor(R.color.colorLightBlack));
            // Mode 3 shows only its text here; the audio is signalled by the icon added above.
            if (message.mode == 0 || message.mode == 3) {
                holder.contentText.setText(message.text);
            } else if (message.mode == 1) {
                // 语音消息显示时长
                int seconds = (message.duration + 1000) / 1000;
                String text = String.format(Locale.CHINESE, "%d\"", seconds);
                holder.contentText.setText(text);
            } else if (message.mode == 2) {
                // 图像消息
                int w = message.image.getWidth();
                double h = message.image.getHeight();
                double rh = h / 400.0;
                if (rh < 0.2) {
                    rh = 1;
                }
                Bitmap imageBitmap = Bitmap.createScaledBitmap(message.image, (int) (w / rh), (int) (h / rh), false);
                BitmapDrawable imageDrawable = new BitmapDrawable(getResources(), imageBitmap);
                // The bitmap becomes the TextView background and the text is cleared, so the
                // bubble is the image itself.
                holder.contentText.setBackground(imageDrawable);
                holder.contentText.setText("");
            }
            return view;
        }

        public class ViewHolder {
            public LinearLayout container;
            public ImageView systemAvatar;
            public Space systemSpacer;
            public Space userSpacer;
            public TextView contentText;
            public ImageView userAvatar;
        }
    }

    /**
     * Tapping a voice bubble plays it again; tapping an image opens a pager over every image in
     * the chat, starting at the one tapped.
     */
    public class MessageClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
            ChatMessage message = messages.get(index);
            if (message.mode == 1 || message.mode == 3) playMessageAudio(message);
            if (message.mode == 2) {
                List<Bitmap> images = new ArrayList<>();
                int id = 0;
                int q = 0;
                // id is the tapped image's position among image messages only. For example, [text,
                // image, text, image] tapped at index 3 gives id 1 and the label "2/2".
                for (int i = 0; i < messages.size(); i++) {
                    ChatMessage msg = messages.get(i);
                    if (msg.mode == 2) {
                        if (i == index) id = q;
                        images.add(msg.image);
                        q = q + 1;
                    }
                }
                ImageViewerDialog viewer = new ImageViewerDialog(activity);
                if (viewer.images == null) {
                    viewer.images = new LinkedList<>();
                } else {
                    viewer.images.clear();
                }
                viewer.images.addAll(images);
                viewer.currentIndex = id;
                String indexText = id + 1 + "/" + images.size();
                viewer.indexText.setText(indexText);
                viewer.dialog.show();
                // pageViews gets a new list on every open, and the adapter is built on that list
                // before the pages are added to it.
                ArrayList pageViews = (ArrayList) (viewer.pageViews = new ArrayList<>());
                ImageViewerDialog.ImagePagerAdapter adapter =
                        new ImageViewerDialog.ImagePagerAdapter(pageViews, viewer.dialog);
                for (Bitmap bitmap : viewer.images) {
                    FrameLayout layout = (FrameLayout) View.inflate(viewer.context, R.layout.item_scale_img, null);
                    ((ZoomImageView) layout.findViewById(R.id.scale_image_view)).setImageBitmap(bitmap);
                    viewer.pageViews.add(layout);
                    viewer.viewPager.setAdapter(adapter);
                }
                // The current item is set only after the pages and adapter exist.
                viewer.viewPager.setCurrentItem(viewer.currentIndex);
            }
        }
    }

    /**
     * Copies the displayed text of text bubbles (modes 0 and 3) and returns true to consume the
     * long press; other modes return false.
     */
    public class MessageLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int index, long l) {
            ChatMessage message = messages.get(index);
            if (message.mode == 0 || message.mode == 3) {
                ChatAdapter.ViewHolder holder = (ChatAdapter.ViewHolder) view.getTag();
                ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null) {
                    cm.setPrimaryClip(ClipData.newHtmlText(null,
                            holder.contentText.getText().toString(), null));
                }
                Toast.makeText(activity, "文本已复制。", Toast.LENGTH_SHORT).show();
                return true;
            }
            return false;
        }
    }

    /**
     * Pressing only asks for permission, and recording starts in RecordPermissionListener once it
     * is granted. Release or cancel stops the local recorder, but only without an API key.
     * Returning false leaves the event to the button's own handling.
     */
    public class RecordTouchListener implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                activity.requestAppPermissions(9,
                        new RecordPermissionListener(), Manifest.permission.RECORD_AUDIO);
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                if (!activity.hasApiKey) {
                    if (recorder == null) return false;
                    // An IllegalStateException from stop is logged, and the reference is still
                    // cleared, so the next press sets the recorder up again.
                    try {
                        recorder.stop();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    recorder = null;
                    MainApp.lessonState.maybeShowPrompt(activity);
                }
            }
            return false;
        }
    }

    public class RecordPermissionListener implements BaseActivity.PermissionResultCallback {
        public final fanyi outer = fanyi.this;

        @Override
        public void onPermissionResult(int i, @NonNull int[] permissions) {
            if (i == 9) {
                if (permissions.length > 0 && permissions[0] == PackageManager.PERMISSION_GRANTED) {
                    String languageCode;
                    int language;
                    // Only the Chinese button selects zh-CN with language 0; English and the
                    // unchecked state both record as en-US with language 1.
                    if (languageGroup.getCheckedRadioButtonId() == R.id.rbZH) {
                        languageCode = "zh-CN";
                        language = 0;
                    } else {
                        languageCode = "en-US";
                        language = 1;
                    }
                    if (activity.hasApiKey) {
                        //启用华为语音识别
                        SpeechRecognizer recognizer = asrHelper;
                        // A fresh random fileBase is set on the shared recognizer before each
                        // RecognitionThread starts.
                        recognizer.fileBase = AppUtils.randomString(8);
                        new RecognitionThread(recognizer, cachePath2, 0, language, languageCode).start();
                    } else {
                        recordStartTime = System.currentTimeMillis();
                        // The recorder comes from AudioRecorder's singleton holder and is set up
                        // with cachePath2 plus a bare AppUtils.randomString(8) name.
                        // RecordConvertCallback gets that same name, the form translateRecording
                        // and requestAudioTranslation expect, since they append ".wav" themselves.
                        if (recorder == null)
                            recorder = AudioRecorder.SingletonHolder.INSTANCE;
                        String fileName = AppUtils.randomString(8);
                        recorder.setup(StringUtils.startBuilder(cachePath2)
                                .append(fileName).toString(), new RecordConvertCallback(this, fileName, language));
                        recorder.start2(null);
                    }
                } else {
                    Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Passed to ImageDecoder.decodeBitmap for crop results on Android 9 and later; it sets the
     * default allocator explicitly.
     */
    public class ImageDecodeListener implements ImageDecoder.OnHeaderDecodedListener {
        @TargetApi(Build.VERSION_CODES.P)
        @Override
        public void onHeaderDecoded(ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
            decoder.setAllocator(ImageDecoder.ALLOCATOR_DEFAULT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Drives the photo pipeline: a gallery pick leads to a crop, a camera capture leads to a
        // crop, and a crop result is shown, saved, shrunk and uploaded. Each early return leaves
        // the chat unchanged when the user cancels or a step yields nothing.
        final int sdk_int = Build.VERSION.SDK_INT;
        super.onActivityResult(requestCode, resultCode, data);
        File cropFile = null;
        switch (requestCode) {
            case PHOTO_FROM_GALLERY: {
                if (data == null) return;
                Uri imageUri = data.getData();
                try {
                    // The crop needs its own output file, because the picked image is read from
                    // the gallery URI; photoUri is pointed at this file before cropImage runs.
                    cropFile = activity.createImageFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (cropFile == null || !cropFile.exists()) return;
                if (sdk_int >= Build.VERSION_CODES.N) {
                    photoUri = FileProvider.getUriForFile(activity, "com.brineria.czyydct.fileProvider", cropFile);
                } else {
                    photoUri = Uri.fromFile(cropFile);
                }
                // 调用裁剪
                cropImage(imageUri);
                break;
            }
            case PHOTO_FROM_CAMERA:
                if (resultCode != Activity.RESULT_OK) return;
                if (photoUri == null) return;
                // The captured photo is cropped in place, because cropImage reads from and writes
                // to photoUri.
                cropImage(photoUri);
                break;
            case PHOTO_CROP:
                if (resultCode != Activity.RESULT_OK) return;
                if (photoUri == null) return;
                Bitmap image = null;
                try {
                    // ImageDecoder is used on Android 9 and later, BitmapFactory on older
                    // versions; a read failure leaves image null and ends the flow.
                    if (sdk_int >= Build.VERSION_CODES.P) {
                        ImageDecoder.Source source = ImageDecoder.createSource(activity.getContentResolver(), photoUri);
                        image = ImageDecoder.decodeBitmap(source, new ImageDecodeListener());
                    } else {
                        InputStream cropImageStream = activity.getContentResolver().openInputStream(photoUri);
                        image = BitmapFactory.decodeStream(cropImageStream);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (image == null) return;
                ChatMessage cropImageMessage = new ChatMessage();
                cropImageMessage.kind = 0;
                cropImageMessage.mode = 2;
                cropImageMessage.text = "";
                cropImageMessage.image = image;
                messages.add(cropImageMessage);
                chatAdapter.notifyDataSetChanged();

                // The upload name is the MMdd_HHmmss time followed by AppUtils.randomString(6),
                // with no extension.
                SimpleDateFormat sdf = new SimpleDateFormat("MMdd_HHmmss", Locale.getDefault());
                String time = sdf.format(new Date());//当前时间
                String prefix = AppUtils.randomString(6);
                String fileName = StringUtils.startBuilder(time).append(prefix).toString();
                String file = StringUtils.startBuilder(cachePath2).append(fileName).toString();
                FileOutputStream fileOutputStream = null;
                try {
                    fileOutputStream = new FileOutputStream(file);
                    image.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                File f = new File(file);
                if (f.exists() && f.isFile()) {
                    // Shrinks the file until it is at most 3,000,000 bytes. Each pass decodes the
                    // current file at inSampleSize 2, halving width and height, and rewrites it at
                    // JPEG quality 90; a 4000 by 3000 photo goes to 2000 by 1500, then 1000 by
                    // 750. The loop also ends if the file disappears.
                    while (f.length() > 3000000) {
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        opt.inJustDecodeBounds = true;
                        opt.inJustDecodeBounds = false;
                        opt.inSampleSize = 2;
                        Bitmap bitmapCompressed = BitmapFactory.decodeFile(file, opt);
                        File compressedFile = new File(file);
                        try {
                            fileOutputStream = new FileOutputStream(compressedFile);
                            if (bitmapCompressed.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream)) {
                                fileOutputStream.flush();
                                fileOutputStream.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        //检测是否压缩成功
                        if (!f.exists() || !f.isFile()) break;
                    }
                }
                // Direction follows the buttons only: English checked sends en to zh, and anything
                // else, including no choice, sends zh to en. The request carries id 37, whose
                // handler decodes cachePath2 plus the file name the reply returns.
                HashMap<String, String> params = StringUtils.singletonMap("format", "jpg");
                if (languageGroup.getCheckedRadioButtonId() == R.id.rbEn) {
                    params.put("source", "en");
                    params.put("target", "zh");
                } else {
                    languageGroup.getCheckedRadioButtonId();
                    params.put("source", "zh");
                    params.put("target", "en");
                }
                JsonRequestTask request =
                        new JsonRequestTask("https://app.service.example/v3/Ufiles2/translateimg",
                                37, params, activity);
                JsonRequestTask.RequestParams pars = new JsonRequestTask.RequestParams("ImgTranslate", fileName, "",
                        file);
                request.params = pars;
                request.executeOnExecutor(cachedThreadPool);
                MainApp.lessonState.maybeShowPrompt(activity);
                break;
        }
    }

    /**
     * A plain record for one bubble; playback and listeners change its fields in place, and the
     * adapter picks up the current values on the next refresh.
     */
    public static class ChatMessage {
        public int kind = 0;//0为用户输入消息，1为系统回复消息
        public int mode = 0;//0文本，1语音，2图片，3文本加语音
        public int duration = 0;//录音时长，毫秒
        public String text = "";
        public String audioPath = "";
        /**
         * Set only for mode 2 bubbles, both user photos and annotated replies.
         */
        public Bitmap image = null;
        /**
         * Set by playMessageAudio and read by ChatAdapter to decide whether the speaker icon
         * animates.
         */
        public boolean playing = false;
    }

    public class AsrListener implements SpeechRecognizer.RecognitionListener {
        public final fanyi outer = fanyi.this;

        /**
         * Receives a recording and its transcript. The voice bubble is posted to the UI thread
         * because the list and adapter must change there, while translation starts from the
         * calling thread. A blank transcript leaves only the voice bubble; mode 1 translates
         * English to Chinese, and any other mode Chinese to English.
         */
        public void onResult(String wavPath, String recognized, int duration, int mode) {
            ChatMessage message = new ChatMessage();
            message.kind = 0;
            message.mode = 1;
            message.duration = duration;
            message.audioPath = wavPath;
            activity.runOnUiThread(() -> {
                messages.add(message);
                chatAdapter.notifyDataSetChanged();
            });
            if (recognized.trim().length() <= 0) return;
            if (mode == 1) {
                enToZhTranslator.asyncTranslate(recognized)
                        .addOnSuccessListener(new TranslateResultListener(this))
                        .addOnFailureListener(new TranslateFailureListener(this, recognized));
            } else {
                zhToEnTranslator.asyncTranslate(recognized)
                        .addOnSuccessListener(new TranslateSuccessListener2(this))
                        .addOnFailureListener(new ReverseTranslateFailureListener(this, recognized));
            }
        }
    }

    public class TtsListener implements TtsSpeaker.TtsListener {
        /**
         * Carries only the fragment reference; TtsSpeaker is created with it in onViewCreated.
         */
        public final fanyi outer = fanyi.this;
    }

    //转换是否使用语音输入
    public class ModeToggleListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Reads the Integer tag set in onViewCreated and flips it between 0 and 1, swapping
            // which of the text box and the talk button is visible.
            int mode = (int) view.getTag();
            if (mode == 0) {
                view.setTag(1);
                view.setBackgroundResource(R.drawable.ic_send_keyboard);
                inputEditText.setVisibility(View.GONE);
                speakButton.setVisibility(View.VISIBLE);
            } else {
                view.setTag(0);
                view.setBackgroundResource(R.drawable.ic_send_sound);
                speakButton.setVisibility(View.GONE);
                inputEditText.setVisibility(View.VISIBLE);
            }
        }
    }

    //播放语音
    public final void playMessageAudio(ChatMessage message) {
        // Non-voice messages only trigger a refresh, which is why reply paths call this for every
        // new bubble.
        if (message.mode != 1 && message.mode != 3) {
            chatAdapter.notifyDataSetChanged();
            return;
        }
        // Null before setup finishes or after onDestroyView.
        if (mediaPlayer == null) return;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        // Clears the previous message's flag so that only the new bubble animates after the
        // refresh.
        if (playingMessage != null) {
            playingMessage.playing = false;
        }
        playingMessage = message;
        message.playing = true;
        // reset returns the player to idle, so setDataSource is allowed whatever state playback
        // left it in.
        mediaPlayer.reset();
        try {
            // 在语音播放完成后执行
            mediaPlayer.setOnCompletionListener(new TranslateCompletionListener(this, message));
            // A missing audio file leaves the bubble unflagged; prepare runs synchronously on the
            // calling thread.
            File file = new File(message.audioPath);
            if (file.exists()) {
                mediaPlayer.setDataSource(message.audioPath);
                mediaPlayer.prepare();
                mediaPlayer.start();
            } else {
                message.playing = false;
            }
        } catch (IOException e) {
            // An IOException from setDataSource or prepare also unflags the message; the refresh
            // below runs in every case past the null check.
            message.playing = false;
        }
        chatAdapter.notifyDataSetChanged();
    }
}
