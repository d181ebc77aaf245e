/*
 * Builds and shows the detail view for one vocabulary word inside a Dialog, from a JSON array
 * whose fields are read by fixed index. The constructor does all the work in one pass. It resolves
 * per-lesson audio, image and video folders, wires the two pronunciation icons, the picture/video
 * frame, the meaning list with its phrases and examples, and the optional text sections, then
 * auto-plays the first available pronunciation. Missing media is fetched with FileDownloadTask or
 * ImageLoadTask on ContentFragment.cachedThreadPool, and the callbacks attach click handlers once
 * a file lands. One MediaPlayer and the currentViewId field are shared by AudioClickListener and
 * the player callbacks. The player is released when the dialog is dismissed.
 */
package app.textbook.listeners;

import app.media.AppUtils;
import app.media.ContentFragment;
import app.media.FileDownloadTask;
import app.media.ImageLoadTask;
import app.media.VideoTouchListener;
import app.text.StringUtils;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;
import com.brineria.czyydct.utilitis.CustomVideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;

/**
 * Owns the dialog and its inflated content view, and is itself the click handler for the return
 * button. The caller learns the outcome through ActionListener.
 */
public class WordDialog implements View.OnClickListener {

    /**
     * Id of the view whose audio was last started. The player's prepared and completion callbacks
     * and AudioClickListener look it up in contentView to change that icon's image level.
     */
    public int currentViewId;
    /**
     * Cached from the constructor's context because the video, download and completion callbacks
     * run after construction and still need drawables, dimensions and colors.
     */
    public final Resources resources;
    /**
     * May be null; onClick checks it before reporting an action.
     */
    public ActionListener listener = null;
    /**
     * Index of this word as given by the caller, handed back unchanged in every onAction call so
     * the caller knows which entry the action belongs to.
     */
    public int position;
    /**
     * Created with the DialogTools style. Its dismiss listener is the only place the shared player
     * is released.
     */
    public Dialog dialog;
    /**
     * Root of the inflated word layout; every findViewById in this class searches it.
     */
    public View contentView;
    /**
     * Single player shared by all audio views. It is created once in the constructor, then
     * stopped, released and set to null on dismiss. That is why AudioClickListener returns early
     * when it is null.
     */
    public MediaPlayer player;
    /**
     * Per-lesson audio folder, built from MainApp.filesDir, "/book", the selected lesson id and an
     * "/audio/" suffix. File names from the JSON are appended to it to form full paths.
     */
    public String audioDir;
    /**
     * File names found in audioDir at construction. A name in this list means the icon can be
     * wired for playback at once; otherwise a download is started. Names are also added after a
     * download starts, so a later entry with the same file name is wired directly.
     * AudioClickListener's file-existence check covers a click that arrives before that file
     * exists.
     */
    public List<String> loadedAudio;
    /**
     * Per-lesson image folder, built like audioDir but with an "/img/" suffix.
     */
    public String imageDir;
    /**
     * Names in imageDir at construction. It decides whether the picture is decoded from disk or
     * downloaded.
     */
    public List<String> loadedImages;
    /**
     * One instance serves every playable view. Each view carries its own full file path as its
     * tag.
     */
    public AudioClickListener audioListener;

    /**
     * The layout is inflated with a null root, and the annotation silences the lint warning about
     * that.
     */
    @SuppressLint("InflateParams")
    public WordDialog(Context context, JSONArray book, int pos, ActionListener listener) {
        // Reads every field of the word record and builds the whole view in this constructor. If
        // the video folder cannot be created, it returns early and none of the later sections, the
        // picture or the autoplay are set up.
        super();
        resources = context.getResources();
        this.listener = listener;
        this.position = pos;
        dialog = new Dialog(context, R.style.DialogTools);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, so the layout's root params are not applied until the view is
        // attached elsewhere.
        contentView = inflater.inflate(R.layout.dialog_oneword, null);
        Button btnReturn = (Button) contentView.findViewById(R.id.btReturn);
        // The return button is the only view wired to this class's own onClick here, which reports
        // action 1.
        btnReturn.setOnClickListener(this);

        //dialog关闭
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Stops any clip still playing, then releases native resources. Setting the field
                // to null makes later clicks and player callbacks skip their work instead of
                // touching a released player.
                if (player != null) {
                    if (player.isPlaying()) {
                        player.stop();
                    }
                    player.release();
                    player = null;
                }
            }
        });

        // Created before any icon is wired, because the constructor's autoplay at its end and
        // every AudioClickListener call use it.
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // When playback is prepared, the icon that started it drops to image level 0.
                // Level 1 marks an icon whose file is ready, and level 0 is used while a file is
                // missing or playing.
                View currentView = contentView.findViewById(currentViewId);
                if (currentView instanceof ImageView) {
                    ImageView iv = (ImageView) currentView;
                    iv.setImageLevel(0);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Guards against a completion arriving after the content view or player is gone.
                if (mediaPlayer == null || contentView == null) {
                    return;
                }
                View currentView = contentView.findViewById(currentViewId);
                if (currentView instanceof ImageView) {
                    ImageView iv = (ImageView) currentView;
                    // Restores level 1 only if the finished icon is still enabled and its file
                    // still exists and is non-empty; see refreshAudioState.
                    refreshAudioState(iv);
                }
            }
        });

        //prepare meida directory path
        audioDir = StringUtils.appendIntAndText(new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.lessonState.selectedId, "/audio/");
        // Snapshot of the folder taken once. Files that finish downloading later are not added
        // here by the download path.
        loadedAudio = AppUtils.listFileNames(audioDir);
        imageDir = StringUtils.appendIntAndText(new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.lessonState.selectedId, "/img/");
        // Snapshot of the image folder, consulted once when the picture is set up.
        loadedImages = AppUtils.listFileNames(imageDir);

        // Each field is read by its fixed position with optString falling back to "", so a record
        // that is shorter than expected yields empty strings. The section that uses such a field
        // is then hidden or left blank instead of failing.
        String oWorden = book.optString(0, "");
        String oMeaning = book.optString(1, "");
        String oPhonetic = book.optString(2, "");
        String oAudio1 = book.optString(3, "");
        String oAu1Url = book.optString(4, "");
        String oAudio2 = book.optString(5, "");
        String oAu2Url = book.optString(6, "");
        String oVideo = book.optString(7, "");
        String oViUrl = book.optString(8, "");
        String oPicture = book.optString(9, "");
        String oPiUrl = book.optString(10, "");
        book.optString(11, "");
        book.optString(12, "");
        String oAntonym = book.optString(13, "");//反义词
        String oSynonym = book.optString(14, "");//同义词
        String oDerived = book.optString(15, "");
        String oCollocation = book.optString(16, "");
        String oPhrase = book.optString(17, "");
        String oPhraseAudio = book.optString(18, "");
        String oPhraseAudioUrl = book.optString(19, "");
        String oSpelling = book.optString(20, "");
        String oExample = book.optString(21, "");
        String oExampleAudio = book.optString(22, "");
        String oExampleAudioUrl = book.optString(23, "");
        String oForms = book.optString(24, "");
        String oNote = book.optString(25, "");//注意
        String oDifferentiate = book.optString(26, "");

        // Headword and phonetic text are shown as plain strings, not parsed as HTML.
        TextView textViewWorden = (TextView) contentView.findViewById(R.id.tvWorden);
        textViewWorden.setText(oWorden);
        TextView textViewPhonetic = (TextView) contentView.findViewById(R.id.tvPhonetic);
        textViewPhonetic.setText(oPhonetic);
        // Must exist before the icons below are wired, since both the direct path and the download
        // callbacks attach this same instance.
        audioListener = new AudioClickListener();
        //音频
        boolean auEnabled = false;
        // First pronunciation. If its file is already present, the icon gets the full path as tag,
        // level 1 and the click handler, and is enabled. Otherwise it is disabled at level 0, and
        // loadAudioIcon enables it when the download completes.
        ImageView ivAudio = (ImageView) contentView.findViewById(R.id.ivAudio1);
        String fileName = StringUtils.appendTwo(new StringBuilder(), audioDir, oAudio1);
        if (loadedAudio.contains(oAudio1)) {
            ivAudio.setTag(fileName);
            ivAudio.setImageLevel(1);
            ivAudio.setOnClickListener(audioListener);
            auEnabled = true;
        } else {
            // Downloads oAu1Url into audioDir plus the file name. The ImageView branch of the
            // callback sets the tag, level 1, listener and enabled state.
            loadAudioIcon(oAu1Url, StringUtils.appendTwo(new StringBuilder(), audioDir, oAudio1), ivAudio);
            ivAudio.setImageLevel(0);
        }
        // The enabled state set here is what the autoplay check at the end of the constructor
        // reads. An icon enabled later by a download is not auto-played.
        ivAudio.setEnabled(auEnabled);
        // Second pronunciation, wired with the same rules as the first.
        ImageView ivAudio2 = (ImageView) contentView.findViewById(R.id.ivAudio2);
        auEnabled = false;
        fileName = StringUtils.appendTwo(new StringBuilder(), audioDir, oAudio2);
        if (loadedAudio.contains(oAudio2)) {
            ivAudio2.setTag(fileName);
            ivAudio2.setImageLevel(1);
            ivAudio2.setOnClickListener(audioListener);
            auEnabled = true;
        } else {
            loadAudioIcon(oAu2Url, StringUtils.appendTwo(new StringBuilder(), audioDir, oAudio2), ivAudio2);
            // Records the name as loaded right after starting its download, so any phrase or
            // example line that uses the same file is wired directly below.
            loadedAudio.add(oAudio2);
            ivAudio2.setImageLevel(0);
        }
        ivAudio2.setEnabled(auEnabled);
        //语音处理结束


        //视频处理-----------------------------
        CustomVideoView vwWord = (CustomVideoView) contentView.findViewById(R.id.vvWord);
        // Touch handling for the video is delegated to VideoTouchListener, which is given the view
        // itself.
        vwWord.setOnTouchListener(new VideoTouchListener(vwWord));
        FrameLayout.LayoutParams l = (FrameLayout.LayoutParams) vwWord.getLayoutParams();
        // The media box height is 56% of the screen width minus 40 px. For a 1080 px wide screen
        // this gives (1080 - 40) * 0.56 = 582.4, truncated to 582 px.
        l.height = (int) ((MainApp.screenWidth - 40) * 0.56);
        // The layout width and the computed height are stored on the custom view as its video
        // size.
        vwWord.videoWidth = l.width;
        vwWord.videoHeight = l.height;
        vwWord.setLayoutParams(l);
        final ImageView ivWord = (ImageView) contentView.findViewById(R.id.ivWord);
        // The cover picture reuses the same params, so picture and video occupy the same box and
        // are swapped by visibility.
        ivWord.setLayoutParams(l);
        // The video starts hidden and the picture shows; the play button toggles between them.
        vwWord.setVisibility(View.GONE);

        String videoDir = StringUtils.appendIntAndText(new StringBuilder().append(MainApp.filesDir).append("/book"),
                MainApp.lessonState.selectedId, "/video/");
        File vFile = new File(videoDir);
        // Creates the lesson's video folder if absent. When that fails, the constructor returns
        // here with only the headword, audio and media box set up.
        if (!vFile.exists() && !vFile.mkdirs()) {
            return;
        }

        final TextView btnPlay = (TextView) contentView.findViewById(R.id.tvPlayvideo);
        // Final aliases of the button and cover image used inside the click listener. They refer
        // to the same view objects as btnPlay and ivWord.
        final TextView playViewRef = btnPlay;
        final ImageView coverViewRef = ivWord;

        // Hidden unless a local video file is found below. The download callback also receives the
        // button.
        btnPlay.setVisibility(View.GONE);

        // Names of two characters or fewer are treated as no video; for example "ab" skips the
        // whole video block.
        if (oVideo != null && oVideo.length() > 2) {
            final File viFile = new File(StringUtils.concatTwo(videoDir, oVideo));
            // A local file makes the video playable immediately. Otherwise it is downloaded when a
            // URL longer than two characters is present.
            if (viFile.exists()) {
                btnPlay.setVisibility(View.VISIBLE);
                vwWord.setVideoPath(videoDir + oVideo);

                // When the clip ends, the button returns to the play label and icon and the
                // picture is shown again. The next tap therefore starts playback over.
                vwWord.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // setCompoundDrawables draws a drawable using its own bounds, so each icon
                        // is given a 20dp square before it is attached.
                        Drawable drawableTop = resources.getDrawable(R.drawable.ic_play_video);
                        drawableTop.setBounds(0, 0, resources.getDimensionPixelSize(R.dimen.App_size_dp20),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp20));
                        btnPlay.setCompoundDrawables(drawableTop, null, null, null);
                        btnPlay.setText("播放视频");
                        ivWord.setVisibility(View.VISIBLE);
                        vwWord.setVisibility(View.GONE);
                    }
                });
                // The prepared event is handled by VideoPreparedListener, which receives this
                // dialog and the cover image.
                vwWord.setOnPreparedListener(new VideoPreparedListener(this, ivWord));
            } else {
                String vdUrl = oViUrl;
                if (vdUrl != null && vdUrl.length() > 2) {
                    String videoPath = StringUtils.concatTwo(videoDir, oVideo);
                    // Downloads the video into the lesson folder on the shared pool.
                    // VideoDownloadCallback gets the button, path, video view and cover so it can
                    // set them up once the file is saved.
                    new FileDownloadTask(new VideoDownloadCallback(
                            this, btnPlay, videoPath, context, vwWord, ivWord))
                            .executeOnExecutor(ContentFragment.cachedThreadPool, vdUrl, videoPath);
                }
            }
            //handle the video playing
            btnPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button's current label is the toggle state. The play label means the
                    // picture is showing, so a tap switches to the video and starts it. Any other
                    // label switches back to the picture and pauses the video, so the next start
                    // resumes from the same point.
                    if (btnPlay.getText().toString().equals("播放视频")) {
                        Drawable drawableTop = resources.getDrawable(R.drawable.ic_play_picture);
                        drawableTop.setBounds(0, 0, resources.getDimensionPixelSize(R.dimen.App_size_dp20),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp20));
                        playViewRef.setCompoundDrawables(drawableTop, null, null, null);
                        playViewRef.setText("回到图片");
                        coverViewRef.setVisibility(View.GONE);
                        vwWord.setVisibility(View.VISIBLE);
                        vwWord.start();
                    } else {
                        Drawable drawableTop = resources.getDrawable(R.drawable.ic_play_video);
                        drawableTop.setBounds(0, 0, resources.getDimensionPixelSize(R.dimen.App_size_dp20),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp20));
                        playViewRef.setCompoundDrawables(drawableTop, null, null, null);
                        playViewRef.setText("播放视频");
                        coverViewRef.setVisibility(View.VISIBLE);
                        vwWord.setVisibility(View.GONE);
                        vwWord.pause();
                    }
                }
            });
        }

        //图片处理---------------------------
        String picUrl = oPiUrl;
        // The picture is handled only when its URL is longer than two characters, even if a local
        // file with that name exists.
        if (picUrl.length() > 2) {
            String imgName = StringUtils.appendTwo(new StringBuilder(), imageDir, oPicture);
            if (loadedImages.contains(oPicture)) {
                Bitmap image;
                // The file is decoded on the calling thread. A read failure leaves the bitmap
                // null, which clears the image view, and an undecodable file gives null from
                // BitmapFactory with the same effect.
                try (FileInputStream input = new FileInputStream(imgName)) {
                    image = BitmapFactory.decodeStream(input);
                } catch (IOException e) {
                    e.printStackTrace();
                    image = null;
                }
                ivWord.setImageBitmap(image);
            } else {
                // Fetches the picture from picUrl to imgName on the shared pool and shows the
                // bitmap passed to the callback.
                new ImageLoadTask(new ImageLoadTask.ImageCallback() {
                    @Override
                    public void onImageLoaded(Bitmap result) {
                        ivWord.setImageBitmap(result);
                    }
                }, true).executeOnExecutor(ContentFragment.cachedThreadPool, picUrl, imgName);
            }
        }
        //隐藏图片及视频区域
        if ((oPicture == null || oPicture.length() < 3) &&
                (oVideo == null || oVideo.length() < 3)) {
            FrameLayout flWord = (FrameLayout) contentView.findViewById(R.id.flVideo);
            flWord.setVisibility(View.GONE);
        }

        //释义部分处理-----------------------------------
        if (oPhraseAudio == null) {
            oPhraseAudio = "";
        }
        if (oPhraseAudioUrl == null) {
            oPhraseAudioUrl = "";
        }
        if (oExampleAudio == null) {
            oExampleAudio = "";
        }
        if (oExampleAudioUrl == null) {
            oExampleAudioUrl = "";
        }
        LinearLayout paraView = (LinearLayout) contentView.findViewById(R.id.llExample);

        // Meanings, phrase blocks and example blocks are split on "|" and matched by index, so
        // phrase block z belongs to meaning z. The audio name and URL lists are split on "##" and
        // consumed in order across all meanings by running counters. For example, phrases
        // "p1\r\np2|p3" with audio "x##y##z" give p1→x, p2→y for meaning 0 and p3→z for meaning 1.
        String[] normals = oMeaning.split("\\|");//释义单行分割
        String[] phrases = oPhrase.split("\\|");
        String[] phraseAudios = oPhraseAudio.split("##");
        String[] phraseUrls = oPhraseAudioUrl.split("##");
        String[] examples = oExample.split("\\|");
        String[] exampleAudios = oExampleAudio.split("##");
        String[] exampleUrls = oExampleAudioUrl.split("##");
        // These counters are never reset between meanings. Each non-empty phrase or example line
        // advances its counter once, including lines that are only the skip marker.
        int phraseIndex = 0, exampleIndex = 0;
        // Becomes true once any meaning is non-empty; if none is, the whole example container is
        // hidden after the loop.
        boolean normalSingle = false;
        for (int z = 0; z < normals.length; z++) {
            // Line breaks inside a meaning are removed so it renders as one line. An empty meaning
            // is skipped together with its phrases and examples, and those lines then consume no
            // audio entries.
            normals[z] = normals[z].replace("\r\n", "");
            if (normals[z].length() > 0) {
                normalSingle = true;
                //单行释义处理
                String phrase = "";
                String example = "";
                if (z < phrases.length) {
                    phrase = phrases[z];
                }
                if (z < examples.length) {
                    example = examples[z];
                }

                // Meaning text is 14sp bold, 8dp from the start edge, and rendered as HTML.
                TextView textView = new TextView(context);
                LinearLayout.LayoutParams l1 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                l1.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
                textView.setLayoutParams(l1);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                textView.setText(Html.fromHtml(normals[z]));
                textView.setTextColor(resources.getColor(R.color.colorLightBlack));
                paraView.addView(textView);

                if (phrase.length() > 0) {
                    // A phrase block holds one phrase per CRLF-separated line; empty lines are
                    // ignored and do not consume audio.
                    String[] phs = phrase.split("\r\n");
                    for (String ph : phs) {
                        if (ph.length() > 0) {
                            // "\\" means no audio for this line. It is used when the audio list is
                            // exhausted or the entry is blank. The URL is read only while the
                            // audio index is still in range, and a shorter URL list leaves it
                            // empty.
                            String content = "\\";
                            String recording = "";
                            if (phraseIndex < phraseAudios.length) {
                                content = phraseAudios[phraseIndex];
                                if (content.trim().length() == 0) {
                                    content = "\\";
                                }
                                if (phraseIndex < phraseUrls.length) {
                                    recording = phraseUrls[phraseIndex];
                                }
                                phraseIndex++;
                            }

                            //"\"表示该行跳过
                            if (!ph.trim().equals("\\")) {
                                String phraseLeft;
                                String phraseRight = "";
                                int paddingStart = 0;
                                // Text before "##" is the phrase and text after it is its
                                // translation. For example, "take off##leave the ground" yields
                                // phrase "take off" and a translation line "leave the ground".
                                int ppIndex = ph.indexOf("##");
                                if (ppIndex >= 0) {//说明有翻译等类容
                                    phraseLeft = ph.substring(0, ppIndex);
                                    phraseRight = ph.substring(ppIndex + 2);
                                } else {
                                    phraseLeft = ph;
                                }
                                // Underlined parts are also wrapped in a fixed font color, so the
                                // highlighted word keeps both underline and color when rendered as
                                // HTML.
                                phraseLeft = phraseLeft.replace("<u>", "<u><font color=\"#F96037\">");
                                phraseLeft = phraseLeft.replace("</u>", "</font></u>");
                                if (phraseLeft.length() > 0) {
                                    textView = new TextView(context);
                                    LinearLayout.LayoutParams l2 = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.WRAP_CONTENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT);
                                    // paddingStart adds up the phrase's start margin, plus the
                                    // icon width and icon padding when an icon is shown. The
                                    // translation line is indented by the same amount so it starts
                                    // under the phrase text. That gives 8dp without an icon and 8
                                    // + 24 + 2 = 34dp with one.
                                    paddingStart += resources.getDimensionPixelSize(R.dimen.App_size_dp8);
                                    l2.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
                                    textView.setLayoutParams(l2);
                                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                                    textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                                    textView.setText(Html.fromHtml(phraseLeft));
                                    textView.setTextColor(resources.getColor(R.color.colorLightBlack));
                                    if (!content.trim().equals("\\")) {
                                        // With the audio file present, the phrase gets a 24dp
                                        // indicator icon and becomes tappable, with the full path
                                        // as tag.
                                        if (loadedAudio.contains(content)) {
                                            Drawable drawableLeft = ContextCompat.getDrawable(context, R.drawable.ic_icon_indicator);
                                            if (drawableLeft != null) {
                                                drawableLeft.setBounds(0, 0, resources.getDimensionPixelSize(R.dimen.App_size_dp24),
                                                        resources.getDimensionPixelSize(R.dimen.App_size_dp24));
                                            }
                                            paddingStart += resources.getDimensionPixelSize(R.dimen.App_size_dp24);
                                            textView.setCompoundDrawables(drawableLeft, null, null, null);
                                            paddingStart += resources.getDimensionPixelSize(R.dimen.App_size_dp2);
                                            textView.setCompoundDrawablePadding(resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                                            textView.setTag(audioDir + content);
                                            textView.setOnClickListener(audioListener);
                                        } else {
                                            // Without a local file, a URL longer than two
                                            // characters starts a download; the callback later
                                            // adds the icon and click handler to this TextView.
                                            if (recording.length() > 2) {
                                                loadAudioIcon(recording, StringUtils.appendTwo(new StringBuilder(), audioDir, content), textView);
                                                loadedAudio.add(content);
                                            }
                                        }
                                    }
                                    paraView.addView(textView);
                                }
                                if (phraseRight.length() > 0) {
                                    textView = new TextView(context);
                                    LinearLayout.LayoutParams l2 = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.WRAP_CONTENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT);
                                    // Translation lines are 12sp in the secondary text color and
                                    // are not tappable.
                                    l2.setMarginStart(paddingStart);
                                    textView.setLayoutParams(l2);
                                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                    textView.setTextColor(resources.getColor(R.color.colorAndroidText));
                                    textView.setText(Html.fromHtml(phraseRight));
                                    paraView.addView(textView);
                                }
                            }

                        }
                    }
                }
                if (example.length() > 0) {
                    // Example sentences follow exactly the phrase rules above: CRLF-separated
                    // lines, a running audio counter, the skip marker, the "##" translation split
                    // and the same indentation sums.
                    String[] eCls = example.split("\r\n");//当前一个释义下有几句，
                    for (String s1 : eCls) {
                        if (s1.length() > 0) {
                            String content = "\\";
                            String recording = "";
                            // Uses the example audio lists and counter, which are independent of
                            // the phrase ones.
                            if (exampleIndex < exampleAudios.length) {
                                content = exampleAudios[exampleIndex];
                                if (content.trim().length() == 0) {
                                    content = "\\";
                                }
                                if (exampleIndex < exampleUrls.length) {
                                    recording = exampleUrls[exampleIndex];
                                }
                                exampleIndex++;
                            }
                            //"\"表示该行跳过
                            if (!s1.trim().equals("\\")) {
                                String exampleSentence;
                                String interpretation = "";//译文解释
                                int paddingStart = 0;
                                int ppIndex = s1.indexOf("##");
                                if (ppIndex >= 0) {//说明有翻译等类容
                                    exampleSentence = s1.substring(0, ppIndex);
                                    interpretation = s1.substring(ppIndex + 2);
                                } else {
                                    exampleSentence = s1;
                                }
                                exampleSentence = exampleSentence.replace("<u>", "<u><font color=\"#F96037\">");
                                exampleSentence = exampleSentence.replace("</u>", "</font></u>");
                                // As with phrases, an empty sentence part adds no view, but its
                                // translation is still added with the margin computed so far.
                                if (exampleSentence.length() > 0) {
                                    textView = new TextView(context);
                                    LinearLayout.LayoutParams l2 = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.WRAP_CONTENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT);
                                    paddingStart += resources.getDimensionPixelSize(R.dimen.App_size_dp8);
                                    l2.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
                                    textView.setLayoutParams(l2);
                                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                                    textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                                    textView.setText(Html.fromHtml(exampleSentence));
                                    textView.setTextColor(resources.getColor(R.color.colorLightBlack));
                                    if (!content.trim().equals("\\")) {
                                        if (loadedAudio.contains(content)) {
                                            Drawable drawableLeft = ContextCompat.getDrawable(context, R.drawable.ic_icon_indicator);

                                            if (drawableLeft != null) {
                                                drawableLeft.setBounds(0, 0, resources.getDimensionPixelSize(R.dimen.App_size_dp24),
                                                        resources.getDimensionPixelSize(R.dimen.App_size_dp24));
                                            }
                                            paddingStart += resources.getDimensionPixelSize(R.dimen.App_size_dp24);
                                            textView.setCompoundDrawables(drawableLeft, null, null, null);
                                            paddingStart += resources.getDimensionPixelSize(R.dimen.App_size_dp2);
                                            textView.setCompoundDrawablePadding(resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                                            textView.setTag(audioDir + content);
                                            textView.setOnClickListener(audioListener);
                                        } else {
                                            if (recording.length() > 2) {
                                                loadAudioIcon(recording, StringUtils.appendTwo(new StringBuilder(), audioDir, content), textView);
                                                loadedAudio.add(content);
                                            }
                                        }
                                    }
                                    paraView.addView(textView);
                                }
                                if (interpretation.length() > 0) {
                                    textView = new TextView(context);
                                    LinearLayout.LayoutParams l2 = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.WRAP_CONTENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT);
                                    l2.setMarginStart(paddingStart);
                                    textView.setLayoutParams(l2);
                                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                    textView.setTextColor(resources.getColor(R.color.colorAndroidText));
                                    textView.setText(Html.fromHtml(interpretation));
                                    paraView.addView(textView);
                                }
                            }
                        }
                    }
                }

                //最后分隔线处理
                if (z < normals.length - 1) { //不是最后才输出分隔
                    // A 1dp gray divider with 8dp side margins follows each non-empty meaning
                    // except the one at the last index. With "a|b|c", dividers follow a and b
                    // only.
                    View view = new View(context);
                    LinearLayout.LayoutParams l3 = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            resources.getDimensionPixelSize(R.dimen.App_size_dp1));
                    l3.setMargins(resources.getDimensionPixelSize(R.dimen.App_size_dp8), 0,
                            resources.getDimensionPixelSize(R.dimen.App_size_dp8), 0);

                    view.setLayoutParams(l3);
                    view.setBackgroundColor(resources.getColor(R.color.colorLTGray));
                    paraView.addView(view);
                }
            }
        }
        // No non-empty meaning was found, so the example container is hidden instead of being left
        // empty.
        if (!normalSingle) {
            LinearLayout llAn = (LinearLayout) contentView.findViewById(R.id.llExample);
            llAn.setVisibility(View.GONE);
        }
        //end例句处理
        //同反义词处理
        LinearLayout llAts = (LinearLayout) contentView.findViewById(R.id.llAntonym);
        // Each optional section below uses the same rule. A non-empty field adds one 12sp HTML
        // TextView to its container and shows it, and an empty field hides the container.
        if (oAntonym.length() > 0) {//有反义词
            llAts.setVisibility(View.VISIBLE);
            TextView textView = new TextView(context);
            LinearLayout.LayoutParams l2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            l2.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
            textView.setLayoutParams(l2);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            textView.setTextColor(resources.getColor(R.color.colorAndroidText));
            textView.setText(Html.fromHtml(oAntonym));
            llAts.addView(textView);
        } else {
            llAts.setVisibility(View.GONE);
        }
        LinearLayout llSyn = (LinearLayout) contentView.findViewById(R.id.llSynonym);
        // Synonyms come from field 14 and follow the same show-or-hide rule.
        if (oSynonym.length() > 0) {//有同义词
            llSyn.setVisibility(View.VISIBLE);
            TextView textView = new TextView(context);
            LinearLayout.LayoutParams l2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            l2.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
            textView.setLayoutParams(l2);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            textView.setTextColor(resources.getColor(R.color.colorAndroidText));
            textView.setText(Html.fromHtml(oSynonym));
            llSyn.addView(textView);
        } else {
            llSyn.setVisibility(View.GONE);
        }
//end 同反义词处理
        //搭配处理——------------------------------------------------------------
        LinearLayout llC = (LinearLayout) contentView.findViewById(R.id.llCollocation);
        // Collocations come from field 16.
        if (oCollocation.length() > 0) {
            llC.setVisibility(View.VISIBLE);
            TextView textView = new TextView(context);
            LinearLayout.LayoutParams l2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            l2.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
            textView.setLayoutParams(l2);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            textView.setTextColor(resources.getColor(R.color.colorAndroidText));
            textView.setText(Html.fromHtml(oCollocation));
            llC.addView(textView);
        } else {
            llC.setVisibility(View.GONE);
        }
        //end搭配处理
        //拼写处理——------------------------------------------------------------
        LinearLayout llS = (LinearLayout) contentView.findViewById(R.id.llSpelling);
        // Spelling notes come from field 20.
        if (oSpelling.length() > 0) {
            llS.setVisibility(View.VISIBLE);
            TextView textView = new TextView(context);
            LinearLayout.LayoutParams l2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            l2.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
            textView.setLayoutParams(l2);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            textView.setTextColor(resources.getColor(R.color.colorAndroidText));
            textView.setText(Html.fromHtml(oSpelling));
            llS.addView(textView);
        } else {
            llS.setVisibility(View.GONE);
        }
        //end拼写处理
        // 形变处理
        LinearLayout llM = (LinearLayout) contentView.findViewById(R.id.llForms);
        // Word forms come from field 24.
        if (oForms.length() > 0) {
            llM.setVisibility(View.VISIBLE);
            TextView textView = new TextView(context);
            LinearLayout.LayoutParams l2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            l2.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
            textView.setLayoutParams(l2);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            textView.setTextColor(resources.getColor(R.color.colorAndroidText));
            textView.setText(Html.fromHtml(oForms));
            llM.addView(textView);
        } else {
            llM.setVisibility(View.GONE);
        }
        //end形变处理
// 注意
        LinearLayout llN = (LinearLayout) contentView.findViewById(R.id.llNote);
        // The note section comes from field 25.
        if (oNote.length() > 0) {
            llN.setVisibility(View.VISIBLE);
            TextView textView = new TextView(context);
            LinearLayout.LayoutParams l2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            l2.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
            textView.setLayoutParams(l2);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            textView.setTextColor(resources.getColor(R.color.colorAndroidText));
            textView.setText(Html.fromHtml(oNote));
            llN.addView(textView);
        } else {
            llN.setVisibility(View.GONE);
        }
        //end注意
// 辨析
        LinearLayout llD1 = (LinearLayout) contentView.findViewById(R.id.llDiffer);
        // The differentiation section comes from field 26.
        if (oDifferentiate.length() > 0) {
            llD1.setVisibility(View.VISIBLE);
            TextView textView = new TextView(context);
            LinearLayout.LayoutParams l2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            l2.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
            textView.setLayoutParams(l2);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            textView.setTextColor(resources.getColor(R.color.colorAndroidText));
            textView.setText(Html.fromHtml(oDifferentiate));
            llD1.addView(textView);
        } else {
            llD1.setVisibility(View.GONE);
        }
        //end辨析
        //派生词处理
        LinearLayout llD = (LinearLayout) contentView.findViewById(R.id.llDerived);
        // Derived words come from field 15.
        if (oDerived.length() > 0) {
            llD.setVisibility(View.VISIBLE);
            TextView textView = new TextView(context);
            LinearLayout.LayoutParams l2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            l2.setMarginStart(resources.getDimensionPixelSize(R.dimen.App_size_dp8));
            textView.setLayoutParams(l2);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            textView.setTextColor(resources.getColor(R.color.colorAndroidText));
            textView.setText(Html.fromHtml(oDerived));
            llD.addView(textView);
        } else {
            llD.setVisibility(View.GONE);
        }
        //end派生词处理

        //有音频就自动播放
        if (ivAudio.isEnabled()) {
            audioListener.onClick(ivAudio);
        } else {
            if (ivAudio2.isEnabled()) {
                audioListener.onClick(ivAudio2);
            }
        }
    }

    //音频文件已存在时恢复图标
    public void refreshAudioState(ImageView view) {
        if (view == null) {
            return;
        }
        if (!view.isEnabled()) {
            return;
        }
        String tag = (String) view.getTag();
        if (tag != null && tag.length() >= 3) {
            File file = new File(tag);
            if (file.exists() && file.isFile() && file.length() > 0L) {
                view.setImageLevel(1);
            }
        }
    }

    //下载音频，完成后为视图加上播放图标
    public final void loadAudioIcon(String url, final String path, final View target) {
        new FileDownloadTask(new FileDownloadTask.DownloadCallback() {
            @Override
            public void onComplete(String result) {
                File file = new File(path);
                if (file.exists() && file.isFile() && file.length() > 0L) {
                    Drawable drawable = resources.getDrawable(R.drawable.ic_icon_indicator);
                    if (drawable != null) {
                        drawable.setBounds(0, 0, resources.getDimensionPixelSize(R.dimen.App_size_dp24),
                                resources.getDimensionPixelSize(R.dimen.App_size_dp24));
                    }
                    View view = target;
                    if (view instanceof TextView) {
                        TextView textView = (TextView) view;
                        textView.setCompoundDrawables(drawable, null, null, null);
                        textView.setCompoundDrawablePadding(resources.getDimensionPixelSize(R.dimen.App_size_dp2));
                        textView.setTag(path);
                        textView.setOnClickListener(audioListener);
                    } else if (view instanceof ImageView) {
                        ImageView imageView = (ImageView) view;
                        imageView.setTag(path);
                        imageView.setImageLevel(1);
                        imageView.setOnClickListener(audioListener);
                        imageView.setEnabled(true);
                    }
                }
            }

            @Override
            public void onProgress(Integer... values) {}
        }).executeOnExecutor(ContentFragment.cachedThreadPool, url, path);
    }

    @Override
    public void onClick(View view) {
        // Action 1 means the return button; any other view using this listener is reported as
        // action 2.
        int action = view.getId() == R.id.btReturn ? 1 : 2;
        ActionListener listener = this.listener;
        if (listener != null) {
            // The extra argument is always an empty string here.
            listener.onAction(action, position, "");
        }
        Dialog dialog = this.dialog;
        // Dismisses only a showing dialog, which in turn fires the dismiss listener that releases
        // the player.
        if (dialog != null && dialog.isShowing()) {
            this.dialog.dismiss();
        }
    }

    /**
     * Plays the file named by the tapped view's tag through the shared player, stopping any clip
     * already playing first.
     */
    public class AudioClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            MediaPlayer mediaPlayer = player;
            if (mediaPlayer == null) {
                return;
            }
            // Stops the current clip and restores the previous icon before currentViewId is
            // overwritten, so the refresh targets the old view and not the new one.
            if (mediaPlayer.isPlaying()) {
                player.stop();
                View currentView = contentView.findViewById(currentViewId);
                if (currentView instanceof ImageView) {
                    refreshAudioState((ImageView) currentView);
                }
            }
            // TextViews created in the constructor have no id, so for them the later lookup finds
            // no ImageView and no icon level is changed.
            currentViewId = view.getId();
            String tag = (String) view.getTag();
            // A tag shorter than three characters, or a path with no file behind it, leaves the
            // player stopped or idle without starting anything.
            if (tag != null && tag.length() >= 3) {
                if (!StringUtils.fileExists(tag)) {
                    return;
                }
                // reset returns the player to its idle state, which setDataSource requires after a
                // previous stop or completion. Preparation is synchronous on the calling thread,
                // and a failure is logged and ends the click.
                player.reset();
                try {
                    player.setDataSource(tag);
                    player.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                player.start();
            }
        }
    }

    /**
     * Callback to the owner: action is 1 for the return button and 2 otherwise, position is the
     * word index given to the constructor, and extra is empty in the shown calls.
     */
    public interface ActionListener {
        void onAction(int action, int position, String extra);
    }
}
