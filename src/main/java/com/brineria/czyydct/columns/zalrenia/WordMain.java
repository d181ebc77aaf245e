/*
 * Shows one word card from activity.wordCards, picked by activity.currentWordIndex, and lets the
 * user hear it, spell it out and browse to other cards. onViewCreated fills the layout from the
 * WordItem and wires the header audio icons, the picture/video box and the example and extra
 * sections. It then either starts PlaybackTask for timed repeats or plays the first available
 * audio once. AudioClickListener, PlaybackTask and the MediaPlayer completion listener share one
 * MediaPlayer along with audioViewId, audioReady and playbackCallback. Moving to another card
 * changes currentWordIndex and navigates to id_wordmain again, so each card is built in a fresh
 * view; onDataReceived handles the replies to the request types 72, 73 and 74.
 */
package com.brineria.czyydct.columns.zalrenia;

import app.text.StringUtils;
import app.zalrenia.listener.PlayFileRunnable;
import app.media.AudioConstants;
import app.media.ContentFragment;
import app.media.FileDownloadTask;
import app.media.InfoDialog;
import app.media.JsonRequestTask;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.brineria.czyydct.MainActivity;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;
import com.brineria.czyydct.utilitis.CustomVideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Holds the state shared by the inner listeners and PlaybackTask; onViewCreated sets it up and
 * onDestroyView removes the scheduled task and releases the player.
 */
public class WordMain extends ContentFragment {

    /**
     * Run by the MediaPlayer completion listener after a clip ends, while playbackCallback is set;
     * AudioClickListener uses it to play the word's own audio after the spelled-out letters.
     */
    public interface PlaybackCallback {
        void onPlaybackFinished();
    }

    /**
     * Tag of the latest type-72 request; onDataReceived drops type-72 replies with any other tag,
     * so only the newest add/remove reply shows a toast.
     */
    public String pendingRequestTag;
    /**
     * Read by PlaybackTask on each tick: 0 lets it play and count, any other value makes it
     * re-post itself after 100 ms and do nothing else; NavClickListener flips it through the
     * previous button's label.
     */
    public int pauseState;
    /**
     * Main-looper handler that schedules PlaybackTask; created lazily and set to null in
     * onDestroyView.
     */
    public Handler playbackHandler;
    /**
     * The scheduled timed-playback runnable; set to null when it moves to the next card or the
     * view is destroyed, and a tick that finds it null stops.
     */
    public PlaybackTask playbackTask;
    /**
     * Single player shared by clicks, auto-playback and spelling; each play goes through reset,
     * setDataSource, prepare and start.
     */
    public MediaPlayer mediaPlayer;
    /**
     * Full paths of the word's two audio files, built from soundName and darpicName; PlaybackTask
     * alternates between them and falls back to the other when one is empty.
     */
    public String audioPath0;
    public String audioPath1;
    /**
     * Id of the view whose audio was started last; the prepared and completion listeners look it
     * up to change that icon's image level.
     */
    public int audioViewId;
    public PlaybackCallback playbackCallback;
    /**
     * False only while a spelled-out letter sequence is pending; AudioClickListener ignores clicks
     * until the callback sets it back to true.
     */
    public boolean audioReady;
    /**
     * Whole contents of Letter.data, or null when the file is absent, empty or unreadable; sliced
     * with AudioConstants.offsets to build the spelling audio.
     */
    public byte[] letterData;
    public TextView wordText;
    public TextView playVideoText;
    public CustomVideoView videoView;
    public ImageView wordImage;
    public Button previousButton;
    public Button nextButton;
    /**
     * Video position captured in onPause and restored in onResume; 0 means there is nothing to
     * restore.
     */
    public int savedPosition;
    /**
     * Index of the clicked word-group entry, kept so the type-74 reply can pick the same entry
     * from its own "##"-split list.
     */
    public int selectedGroupIndex;
    /**
     * How many clips PlaybackTask has started for this card; even values pick audioPath0 and odd
     * values audioPath1.
     */
    public int audioIndex;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets the inherited cachePath and layoutResId before inflating the same layout.
        cachePath = "WordMain";
        layoutResId = R.layout.fragment_wordmain;
        return inflater.inflate(R.layout.fragment_wordmain, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sends an out-of-range index back to the first card, e.g. index 12 with only 10 cards
        // shows card 0.
        if (activity.currentWordIndex >= activity.wordCards.size())
            activity.currentWordIndex = 0;

        savedPosition = 0;
        audioReady = true;
        // A new player for each view; onDestroyView stops and releases it.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Once a clip is prepared, sets the icon of the view that started it to level 0.
                View mview = rootView.findViewById(audioViewId);
                if (mview instanceof ImageView)
                    ((ImageView)mview).setImageLevel(0);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // After a clip ends, updates the icon of the last audio view through
                // applyImageLevel and then runs any pending callback; this is how the word audio
                // follows the spelled letters.
                if (mediaPlayer != null && rootView != null ) {
                    View vew = rootView.findViewById(audioViewId);
                    if (vew instanceof  ImageView) {
                        applyImageLevel((ImageView) vew);
                    }
                }
                if (playbackCallback != null)
                    playbackCallback.onPlaybackFinished();
            }
        });
        TextView wordTitle = rootView.findViewById(R.id.tvTitle);
        wordText = rootView.findViewById(R.id.tvWorden);
        TextView wordSource = rootView.findViewById(R.id.tvWordfrom);
        TextView wordMeaning = rootView.findViewById(R.id.tvWordcn);
        TextView wordPhonetic = rootView.findViewById(R.id.tvPhonetic);
        ImageView audioOne = rootView.findViewById(R.id.ivAudio0);
        ImageView audioTwo = rootView.findViewById(R.id.ivAudio1);
        videoView = rootView.findViewById(R.id.vvWord);
        wordImage = rootView.findViewById(R.id.ivWord);
        previousButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        LinearLayout wordExample = rootView.findViewById(R.id.llExample);
        LinearLayout wordAntonym = rootView.findViewById(R.id.llAntonym);
        LinearLayout wordSynonym = rootView.findViewById(R.id.llSynonym);
        LinearLayout wordCollocation = rootView.findViewById(R.id.llCollocation);
        LinearLayout wordSpelling = rootView.findViewById(R.id.llSpelling);
        LinearLayout wordForms = rootView.findViewById(R.id.llForms);
        LinearLayout wordNote = rootView.findViewById(R.id.llNote);
        LinearLayout wordDiffer = rootView.findViewById(R.id.llDiffer);
        LinearLayout wordGroup = rootView.findViewById(R.id.llWordgroup);
        LinearLayout wordDerived = rootView.findViewById(R.id.llDerived);
        playVideoText = rootView.findViewById(R.id.tvPlayvideo);
        // item is final so the listeners below keep reading this card even after currentWordIndex
        // changes.
        final WordsFragment.WordItem item = activity.wordCards.get(activity.currentWordIndex);
        // One instance of each listener serves both header icons, every sentence line and both
        // bottom buttons.
        final AudioClickListener myAudioListener = new AudioClickListener();
        final NavClickListener myClickListener = new NavClickListener();
        Button addButton = rootView.findViewById(R.id.btAddword);
        // When unitId is -100 the button removes the word and shows the remove icon; otherwise it
        // adds the word. onDataReceived uses the same test to word its toast.
        if (activity.unitId == -100) {
            addButton.setText("移出单词本");
            Drawable drawable = getResources().getDrawable(R.drawable.ic_remove_word);
            // Compound drawables need explicit bounds; both icons are sized to an App_size_dp24
            // square.
            drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            addButton.setCompoundDrawables(null, drawable, null, null);
        } else {
            addButton.setText("加入单词本");
            Drawable drawable = getResources().getDrawable(R.drawable.ic_add_word);
            drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
            addButton.setCompoundDrawables(null, drawable, null, null);
        }
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cards with an id of 0 or below send nothing; the request carries wordid and
                // unitid, and its tag is stored for onDataReceived.
                if (item.id > 0) {
                    activity.isFirstRun = true;
                    HashMap<String, String> params = new HashMap<>();
                    params.put("wordid", String.valueOf(item.id));
                    params.put("unitid", String.valueOf(activity.unitId));
                    JsonRequestTask task = new JsonRequestTask("https://api.lessons.example/v3/wordbook/addword", 72, params, activity);
                    pendingRequestTag = task.requestTag;
                    task.executeOnExecutor(cachedThreadPool, new String[0]);
                }
            }
        });
        View backView = rootView.findViewById(R.id.ivBack);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                int cntNavi;
                // On any card but the first, back returns to the previous card's last exercise if
                // it has one. Example: the previous card has 3 questions, so status becomes 2 and
                // the QType of question 2 picks exercise screen 1 or 2; any other QType returns
                // without navigating. A card with no questions goes to id_wordwrite, and the first
                // card goes to the word book or the word list depending on unitId.
                if (activity.currentWordIndex > 0) {
                    activity.currentWordIndex--;
                    WordsFragment.WordItem anothernode = activity.wordCards.get(activity.currentWordIndex);
                    ArrayList<HashMap<String, Object>> listnode = anothernode.questions;
                    int cnt = listnode.size() - 1;
                    if (cnt >= 0) {
                        anothernode.status = cnt;
                        cntNavi = (Integer) listnode.get(cnt).get("QType");
                        if (cntNavi == 1)
                            activity.navController.navigate(R.id.id_wordexercise1);
                        else if (cntNavi == 2)
                            activity.navController.navigate(R.id.id_wordexercise2);
                        return;
                    } else
                        cntNavi = R.id.id_wordwrite;
                } else {
                    if (activity.unitId == -100)
                        cntNavi = R.id.id_wordbook;
                    else
                        cntNavi = R.id.id_words;
                }
                activity.navController.navigate(cntNavi);
            }
        });

        View dropView = rootView.findViewById(R.id.ivMenu);
        dropView.setOnClickListener(new MenuClickListener());
        int maxcnt = activity.wordCards.size();
        // The title shows the 1-based position, e.g. index 4 of 20 cards shows 5/20, and uses the
        // word-book label when unitId is -100.
        String str = activity.unitId == -100? "单词本（%d/%d）" : "单词（%d/%d）";
        wordTitle.setText(String.format(Locale.CHINESE, str, activity.currentWordIndex + 1, maxcnt));

        // Hidden on the first card; the end of this method may make it visible again with a new
        // label.
        previousButton.setVisibility((activity.currentWordIndex == 0) ? View.INVISIBLE : View.VISIBLE);
        nextButton.setText("继续");
        previousButton.setOnClickListener(myClickListener);
        nextButton.setOnClickListener(myClickListener);
        wordText.setText(item.word);
        if (activity.unitId == -100) {
            wordSource.setVisibility(View.VISIBLE);
            // Word-book cards also show where the word came from, using memo.
            wordSource.setText("(来自："+item.memo+"）");
        }else
            wordSource.setVisibility(View.GONE);
        // Meanings are stored separated by "|"; each becomes its own line here.
        wordMeaning.setText(Html.fromHtml(item.meaning.replace("|", "<br>")));
        wordPhonetic.setText(item.phonetic);
        String disk_path;
        boolean flag = false;
        // Each header audio icon is enabled only when its file exists and is not empty. The path
        // goes into the view tag for AudioClickListener, and level 1 marks the icon as playable.
        // The enabled state later decides which icon plays automatically.
        if (!TextUtils.isEmpty(item.soundName)) {
            audioPath0 = MainApp.filesDir + "/book" + MainApp.lessonState.selectedId + "/audio/" + item.soundName;
            disk_path = audioPath0;
            File sf = new File(disk_path);
            if (sf.exists() && sf.isFile() && sf.length() > 0) {
                audioOne.setTag(audioPath0);
                audioOne.setOnClickListener(myAudioListener);
                audioOne.setImageLevel(1);
                flag = true;
            } else
                audioOne.setImageLevel(0);
        } else
            audioOne.setImageLevel(0);
        audioOne.setEnabled(flag);
        flag = false;
        if (!TextUtils.isEmpty(item.darpicName)) {
            audioPath1 = MainApp.filesDir + "/book" + MainApp.lessonState.selectedId + "/audio/" + item.darpicName;
            disk_path = audioPath1;
            File sf = new File(disk_path);
            if (sf.exists() && sf.isFile() && sf.length() > 0) {
                audioTwo.setTag(audioPath1);
                audioTwo.setOnClickListener(myAudioListener);
                audioTwo.setImageLevel(1);
                flag = true;
            } else
                audioTwo.setImageLevel(0);
        } else
            audioTwo.setImageLevel(0);
        audioTwo.setEnabled(flag);
        // size the video and the picture to the screen width
        videoView.initPlayer();
        FrameLayout.LayoutParams mmrl = (FrameLayout.LayoutParams) videoView.getLayoutParams();
        // The height is 0.56 of the width left after taking off 40 px; e.g. a 1080 px screen gives
        // (1080-40)*0.56 = 582.4, cast to 582. The same params object goes to the picture, so both
        // share one box.
        mmrl.height = (int)((MainApp.screenWidth - 40) * 0.56);
        videoView.videoWidth = mmrl.width;
        videoView.videoHeight = mmrl.height;
        videoView.setLayoutParams(mmrl);
        wordImage.setLayoutParams(mmrl);
        videoView.setVisibility(View.GONE);
        // check video directory
        disk_path = MainApp.filesDir+"/book"+MainApp.lessonState.selectedId+"/video/";
        File sf = new File(disk_path);
        // If the video directory is missing and cannot be created, the method returns here and
        // everything below is skipped, including the example sections and autoplay.
        if (!(sf.exists()) && !sf.mkdirs())
            return;
        playVideoText.setVisibility(View.GONE);
        // The video is set up only when loginState is not 3 and imgName is longer than 2
        // characters.
        if (activity.loginState != 3) {
            if (item.imgName != null && item.imgName.length() > 2) {
                sf = new File(StringUtils.startBuilder(disk_path).append(item.imgName).toString());
                // A local video is used as it is; the label is shown and the picture stays visible
                // until the first frame renders.
                if (sf.exists()) {
                    playVideoText.setVisibility(View.VISIBLE);
                    videoView.setVideoPath(StringUtils.startBuilder(disk_path).append(item.imgName).toString());
                    // When the video ends, the icon, label, picture and video go back to their
                    // state before playing.
                    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer arg0) {
                            Drawable drawable = getResources().getDrawable(R.drawable.ic_play_video);
                            drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                            playVideoText.setCompoundDrawables(drawable, null, null, null);
                            playVideoText.setText("播放视频");
                            wordImage.setVisibility(View.VISIBLE);
                            videoView.setVisibility(View.GONE);
                        }
                    });
                    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        public void onPrepared(MediaPlayer mp) {
                            mp.setLooping(false);
                            mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                            mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                                @Override
                                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                                    // The picture is hidden only when rendering starts, so the box
                                    // is not empty while the video loads.
                                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                        wordImage.setVisibility(View.GONE);
                                        return true;
                                    }
                                    return false;
                                }
                            });
                        }
                    });
                } else {
                    // With no local file, picName is downloaded to disk_path plus imgName. The
                    // label is shown in either case, but the video is used only when the result
                    // equals that target path; any other result is shown in a toast.
                    if (item.picName != null && item.picName.length() > 2) {
                        final String new_path = StringUtils.startBuilder(disk_path).append(item.imgName).toString();
                        String[] params = new String[]{
                                item.picName,
                                new_path};
                        new FileDownloadTask(new FileDownloadTask.DownloadCallback() {
                            @Override
                            public void onProgress(Integer... n) {
                            }

                            @Override
                            public void onComplete(String result) {
                                playVideoText.setVisibility(View.VISIBLE);
                                if (!(result.equals(new_path))) {
                                    Toast.makeText(activity, "Download error: " + result, Toast.LENGTH_LONG).show();
                                    return;
                                }
                                File sf = new File(new_path);
                                if (sf.exists()) {
                                    videoView.setVideoPath(new_path);
                                    playVideoText.setVisibility(View.VISIBLE);
                                    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            wordImage.setVisibility(View.VISIBLE);
                                            videoView.setVisibility(View.GONE);
                                            playVideoText.setVisibility(View.VISIBLE);
                                        }
                                    });
                                    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                        public void onPrepared(MediaPlayer mp) {
                                            mp.setLooping(false);
                                            mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                                            mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                                                                     @Override
                                                                     public boolean onInfo(MediaPlayer mp, int what, int extra) {
                                                                         if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                                                             wordImage.setVisibility(View.GONE);
                                                                             return true;
                                                                         }
                                                                         return false;
                                                                     }
                                                                 }
                                            );
                                        }
                                    });
                                }
                            }
                        }).executeOnExecutor(ContentFragment.cachedThreadPool, params);
                    }
                }
                // The label text holds the toggle state: the play label switches to the picture
                // label, hides the picture and starts the video; the other label pauses the video
                // and shows the picture again.
                playVideoText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String str = playVideoText.getText().toString();
                        if (str.equals("播放视频")) {
                            Drawable drawable = getResources().getDrawable(R.drawable.ic_play_picture);
                            drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                            playVideoText.setCompoundDrawables(drawable, null, null, null);
                            playVideoText.setText("回到图片");
                            wordImage.setVisibility(View.GONE);
                            videoView.setVisibility(View.VISIBLE);
                            videoView.start();
                        } else {
                            Drawable drawable = getResources().getDrawable(R.drawable.ic_play_video);
                            drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp20), getResources().getDimensionPixelSize(R.dimen.App_size_dp20));
                            playVideoText.setCompoundDrawables(drawable, null, null, null);
                            playVideoText.setText("播放视频");
                            wordImage.setVisibility(View.VISIBLE);
                            videoView.setVisibility(View.GONE);
                            videoView.pause();
                        }
                    }
                });
            }
        }
        // With no picture and no usable imgName the whole video frame is hidden; when there is a
        // picture, it is shown in the box.
        if (item.picture == null) {
            if (item.imgName == null || item.imgName.length() <= 2) {
                FrameLayout fr = (FrameLayout) rootView.findViewById(R.id.flVideo);
                fr.setVisibility(View.GONE);
            }
        } else
            wordImage.setImageBitmap(item.picture);

        // The example section lines up several fields split on "|" or "##". meaning, sentenceCn
        // and soursText are matched by index f, while sentenceNote and soursName are used in order
        // across all meanings through the counters fcnt and effenotecnt. Example: sentenceCn
        // "A##B|C" gives meaning 0 the pair A/B and meaning 1 the source C with no translation.
        String arr[] = item.meaning.split("\\|");
        String sentence[] = item.sentenceCn.split("\\|");
        String sentnote[] = item.sentenceNote.split("##");
        String effe[] = item.soursText.split("\\|");
        String effenote[] = item.soursName.split("##");
        int fcnt = 0;
        boolean hasExample = false;
        int effenotecnt = 0;
        for (int f = 0; f < arr.length; ++f) {
            String line = arr[f];
            // A meaning that is empty after removing CRLF is skipped completely: it uses no notes,
            // adds no heading and adds no divider.
            String meaningText = line.replace("\r\n", "");
            if (meaningText.length() > 0) {
                String sent;
                if (f < sentence.length)
                    sent = sentence[f];
                else
                    sent = "";
                String effstr;
                if (f < effe.length)
                    effstr = effe[f];
                else
                    effstr = "";
                // A bold heading for each meaning is added only when there are two or more
                // meanings.
                if (arr.length > 1) {
                    TextView txt = new TextView(activity);
                    LinearLayout.LayoutParams myparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    myparam.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                    txt.setLayoutParams(myparam);
                    txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    txt.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    txt.setText(Html.fromHtml(meaningText));
                    txt.setTextColor(getResources().getColor(R.color.colorLightBlack));
                    wordExample.addView(txt);
                }
                if (sent.length() > 0) {
                    // Each non-empty CRLF-separated line of the sentence takes the next audio
                    // note, whether or not the line is drawn; a blank note becomes the "\\"
                    // marker, which means no audio. Example: notes "s1##  ##s3" give the lines s1,
                    // no audio, s3.
                    String subsent[] = sent.split("\r\n");
                    for (String subsf : subsent) {
                        if (subsf.length() > 0) {
                            String notesource;
                            if (fcnt < sentnote.length) {
                                notesource = sentnote[fcnt];
                                fcnt++;
                                if (notesource.trim().length() == 0)
                                    notesource = "\\";
                            } else
                                notesource = "\\";
                            // A line that is only "\\" is a placeholder: it uses up a note but
                            // draws nothing.
                            if (!(subsf.trim().equals("\\"))) {
                                // Text before the first "##" is the source sentence and the rest
                                // is its translation; without "##" the line is source only.
                                int eetr = subsf.indexOf("##");
                                String srcstr = "", targstr = "", notestr = notesource;
                                if (eetr >= 0) {
                                    srcstr = subsf.substring(0, eetr);
                                    targstr = subsf.substring(eetr + 2);
                                } else
                                    srcstr = subsf;
                                // Underlined words get a colour inside the underline, so
                                // Html.fromHtml shows them highlighted.
                                srcstr = srcstr.replace("<u>", "<u><font color=\"#F96037\">").replace("</u>", "</font></u>");
                                // basemargin tracks where the source text starts, so the
                                // translation lines up under it: dp8 alone, or dp8 + dp24 + dp2
                                // when an audio icon and its padding come before the text.
                                int basemargin = 0;
                                if (srcstr.length() > 0) {
                                    TextView txt = new TextView(activity);
                                    basemargin += getResources().getDimensionPixelSize(R.dimen.App_size_dp8);
                                    LinearLayout.LayoutParams myparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    myparam.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                                    txt.setLayoutParams(myparam);
                                    txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                                    txt.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                                    txt.setText(Html.fromHtml(srcstr));
                                    txt.setTextColor(getResources().getColor(R.color.colorLightBlack));
                                    // The note names an audio file in the book's audio folder;
                                    // only an existing, non-empty file gets the indicator icon,
                                    // the path tag and the click listener.
                                    if (!notestr.trim().equals("\\")) {
                                        disk_path = MainApp.filesDir + "/book" + MainApp.lessonState.selectedId + "/audio/" + notestr;
                                        sf = new File(disk_path);
                                        if (sf.exists() && sf.isFile() && sf.length() > 0) {
                                            basemargin += getResources().getDimensionPixelSize(R.dimen.App_size_dp24);
                                            Drawable icyDrawable = ContextCompat.getDrawable(activity, R.drawable.ic_icon_indicator);
                                            if (icyDrawable != null)
                                                icyDrawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                                            txt.setCompoundDrawables(icyDrawable, null, null, null);
                                            basemargin += getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
                                            txt.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                                            txt.setTag(disk_path);
                                            txt.setOnClickListener(myAudioListener);
                                        }
                                    }
                                    wordExample.addView(txt);
                                }
                                // The translation is smaller and plain, indented by the basemargin
                                // worked out for its source line.
                                if (targstr.length() > 0) {
                                    TextView txt = new TextView(activity);
                                    LinearLayout.LayoutParams myparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    myparam.setMarginStart(basemargin);
                                    txt.setLayoutParams(myparam);
                                    txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                    txt.setTextColor(getResources().getColor(R.color.colorAndroidText));
                                    txt.setText(Html.fromHtml(targstr));
                                    wordExample.addView(txt);
                                }
                            }
                        }
                    }
                }
                // Same layout as the sentence block, but it reads soursText lines with soursName
                // notes and its own counter, effenotecnt.
                if (effstr.length() > 0) {
                    String subsent[] = effstr.split("\r\n");
                    for (String subsf : subsent) {
                        if (subsf.length() > 0) {
                            String notesource;
                            if (effenotecnt < effenote.length) {
                                notesource = effenote[effenotecnt];
                                effenotecnt++;
                                if (notesource.trim().length() == 0)
                                    notesource = "\\";
                            } else
                                notesource = "\\";
                            if (!(subsf.trim().equals("\\"))) {
                                int eetr = subsf.indexOf("##");
                                String srcstr = "", targstr = "", notestr = notesource;
                                if (eetr >= 0) {
                                    srcstr = subsf.substring(0, eetr);
                                    targstr = subsf.substring(eetr + 2);
                                } else
                                    srcstr = subsf;
                                srcstr = srcstr.replace("<u>", "<u><font color=\"#F96037\">").replace("</u>", "</font></u>");
                                int basemargin = 0;
                                if (srcstr.length() > 0) {
                                    TextView txt = new TextView(activity);
                                    basemargin += getResources().getDimensionPixelSize(R.dimen.App_size_dp8);
                                    LinearLayout.LayoutParams myparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    myparam.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                                    txt.setLayoutParams(myparam);
                                    txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                                    txt.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                                    txt.setText(Html.fromHtml(srcstr));
                                    txt.setTextColor(getResources().getColor(R.color.colorLightBlack));
                                    if (!notestr.trim().equals("\\")) {
                                        disk_path = MainApp.filesDir + "/book" + MainApp.lessonState.selectedId + "/audio/" + notestr;
                                        sf = new File(disk_path);
                                        if (sf.exists() && sf.isFile() && sf.length() > 0) {
                                            basemargin += getResources().getDimensionPixelSize(R.dimen.App_size_dp24);
                                            Drawable icyDrawable = ContextCompat.getDrawable(activity, R.drawable.ic_icon_indicator);
                                            if (icyDrawable != null)
                                                icyDrawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp24), getResources().getDimensionPixelSize(R.dimen.App_size_dp24));
                                            txt.setCompoundDrawables(icyDrawable, null, null, null);
                                            basemargin += getResources().getDimensionPixelSize(R.dimen.App_size_dp2);
                                            txt.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.App_size_dp2));
                                            txt.setTag(disk_path);
                                            txt.setOnClickListener(myAudioListener);
                                        }
                                    }
                                    wordExample.addView(txt);
                                }
                                if (targstr.length() > 0) {
                                    TextView txt = new TextView(activity);
                                    LinearLayout.LayoutParams myparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                    myparam.setMarginStart(basemargin);
                                    txt.setLayoutParams(myparam);
                                    txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                    txt.setTextColor(getResources().getColor(R.color.colorAndroidText));
                                    txt.setText(Html.fromHtml(targstr));
                                    wordExample.addView(txt);
                                }
                            }
                        }
                    }
                }
                // A thin divider follows every meaning except the last index of arr, even when
                // that last entry was skipped as empty.
                if (f < arr.length - 1) {
                    View vw = new View(activity);
                    LinearLayout.LayoutParams myparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.App_size_dp1));
                    myparam.setMargins(getResources().getDimensionPixelSize(R.dimen.App_size_dp8), 0, getResources().getDimensionPixelSize(R.dimen.App_size_dp8), 0);
                    vw.setLayoutParams(myparam);
                    vw.setBackgroundColor(getResources().getColor(R.color.colorLTGray));
                    wordExample.addView(vw);
                }
                hasExample = true;
            }
        }
        // Only a non-empty meaning sets hasExample, so a card whose meanings are all empty hides
        // the whole section.
        if (!hasExample)
            wordExample.setVisibility(View.GONE);
        // Each remaining section shows one HTML line from a WordItem field and is hidden when that
        // field is empty; exampleSound fills llAntonym.
        if (item.exampleSound.length() > 0) {
            wordAntonym.setVisibility(View.VISIBLE);
            TextView txt = new TextView(activity);
            LinearLayout.LayoutParams myparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            myparam.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            txt.setLayoutParams(myparam);
            txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            txt.setTextColor(getResources().getColor(R.color.colorAndroidText));
            txt.setText(Html.fromHtml(item.exampleSound));
            wordAntonym.addView(txt);
        } else {
            wordAntonym.setVisibility(View.GONE);
        }
        // The section also shows when only voiceDuration is set. A voiceDuration above 0 adds a
        // link that sends it as similarid in a type-73 request, and onDataReceived opens the reply
        // in a dialog.
        if (item.exampleCn.length() > 0 || item.voiceDuration > 0) {
            wordSynonym.setVisibility(View.VISIBLE);
            TextView txt = new TextView(activity);
            LinearLayout.LayoutParams myparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            myparam.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            txt.setLayoutParams(myparam);
            txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            txt.setTextColor(getResources().getColor(R.color.colorAndroidText));
            if (item.voiceDuration > 0) {
                txt.setText(Html.fromHtml(item.exampleCn +
                        "<u><font color=\"#303F9F\">(查看辨析)</font></u>"));
                txt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View vnt) {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("similarid", String.valueOf(item.voiceDuration));
                        JsonRequestTask task = new JsonRequestTask("https://api.lessons.example/v3/bookdata/wordsimilar", 73, params, activity);
                        task.executeOnExecutor(cachedThreadPool, new String[0]);
                    }
                });
            } else
                txt.setText(Html.fromHtml(item.exampleCn));
            wordSynonym.addView(txt);
        } else
            wordSynonym.setVisibility(View.GONE);
        // In the next blocks, example fills llCollocation, sentenceSource fills llSpelling,
        // soursNote fills llForms, soursImgName fills llNote and soursEnglish fills llDiffer.
        if (item.example.length() > 0) {
            wordCollocation.setVisibility(View.VISIBLE);
            TextView txt = new TextView(activity);
            LinearLayout.LayoutParams myparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            myparam.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            txt.setLayoutParams(myparam);
            txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            txt.setTextColor(getResources().getColor(R.color.colorAndroidText));
            txt.setText(Html.fromHtml(item.example));
            wordCollocation.addView(txt);
        } else
            wordCollocation.setVisibility(View.GONE);
        if (item.sentenceSource.length() > 0) {
            wordSpelling.setVisibility(View.VISIBLE);
            TextView txt = new TextView(activity);
            LinearLayout.LayoutParams myparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            myparam.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            txt.setLayoutParams(myparam);
            txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            txt.setTextColor(getResources().getColor(R.color.colorAndroidText));
            txt.setText(Html.fromHtml(item.sentenceSource));
            wordSpelling.addView(txt);
        } else
            wordSpelling.setVisibility(View.GONE);
        if (item.soursNote.length() > 0) {
            wordForms.setVisibility(View.VISIBLE);
            TextView txt = new TextView(activity);
            LinearLayout.LayoutParams myparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            myparam.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            txt.setLayoutParams(myparam);
            txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            txt.setTextColor(getResources().getColor(R.color.colorAndroidText));
            txt.setText(Html.fromHtml(item.soursNote));
            wordForms.addView(txt);
        } else
            wordForms.setVisibility(View.GONE);
        if (item.soursImgName.length() > 0) {
            wordNote.setVisibility(View.VISIBLE);
            TextView txt = new TextView(activity);
            LinearLayout.LayoutParams myparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            myparam.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            txt.setLayoutParams(myparam);
            txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            txt.setTextColor(getResources().getColor(R.color.colorAndroidText));
            txt.setText(Html.fromHtml(item.soursImgName));
            wordNote.addView(txt);
        } else
            wordNote.setVisibility(View.GONE);
        if (item.soursEnglish.length() > 0) {
            wordDiffer.setVisibility(View.VISIBLE);
            TextView txt = new TextView(activity);
            LinearLayout.LayoutParams myparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            myparam.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            txt.setLayoutParams(myparam);
            txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            txt.setTextColor(getResources().getColor(R.color.colorAndroidText));
            txt.setText(Html.fromHtml(item.soursEnglish));
            wordDiffer.addView(txt);
        } else
            wordDiffer.setVisibility(View.GONE);
        // Group entries come from sentence split on "##" and are shown only when pictureIndex is
        // above 0. Each click stores its index and sends pictureIndex as groupid in a type-74
        // request. selectedGroupIndex matches only if the reply lists the entries in the same
        // order.
        if (item.sentence.length() > 0 && item.pictureIndex > 0) {
            wordGroup.setVisibility(View.VISIBLE);
            String grouplist = item.sentence;
            String wordgroup[] = grouplist.split("##");
            for (int i = 0; i < wordgroup.length; ++i) {
                String wg = wordgroup[i] + "<u><font color=\"#303F9F\">(点击查看)</font></u>";
                final int wgg = i;
                TextView txt = new TextView(activity);
                LinearLayout.LayoutParams myparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                myparam.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
                txt.setLayoutParams(myparam);
                txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                txt.setTextColor(getResources().getColor(R.color.colorAndroidText));
                txt.setText(Html.fromHtml(wg));
                txt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View vnt) {
                        selectedGroupIndex = wgg;
                        HashMap<String, String> params = new HashMap<>();
                        params.put("groupid", String.valueOf(item.pictureIndex));
                        JsonRequestTask task = new JsonRequestTask("https://api.lessons.example/v3/bookdata/wordgroup", 74, params, activity);
                        task.executeOnExecutor(cachedThreadPool, new String[0]);
                    }
                });
                wordGroup.addView(txt);
            }
        } else
            wordGroup.setVisibility(View.GONE);
        // soursChinese fills llDerived.
        if (item.soursChinese.length() > 0) {
            wordDerived.setVisibility(View.VISIBLE);
            TextView txt = new TextView(activity);
            LinearLayout.LayoutParams myparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            myparam.setMarginStart(getResources().getDimensionPixelSize(R.dimen.App_size_dp8));
            txt.setLayoutParams(myparam);
            txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            txt.setTextColor(getResources().getColor(R.color.colorAndroidText));
            txt.setText(Html.fromHtml(item.soursChinese));
            wordDerived.addView(txt);
        } else
            wordDerived.setVisibility(View.GONE);

        // load the letter sound data used for spelling
        disk_path = MainApp.filesDir + "/Letter.data";
        sf = new File(disk_path);
        // The file is read with one call into a buffer sized by available(). letterData stays null
        // when the file is missing, has zero size, the read returns 0 or less, or an IOException
        // is thrown, and spelling is then skipped.
        byte[] lettr = null;
        if (sf.exists()) {
            try {
                FileInputStream freader = new FileInputStream(sf);
                if (freader.getChannel().size() != 0) {
                    byte[] buffer = new byte[freader.available()];
                    int rcnt = freader.read(buffer);
                    freader.close();
                    if (rcnt > 0)
                        lettr = buffer;
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.letterData = lettr;
        // Stores the last studied word under a key ending in pendingAction, replacing the earlier
        // value for the same action.
        SharedPreferences settings = activity.getApplicationContext().getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("ItemStudied" + activity.pendingAction, "您学习了单词 " + item.word);
        editor.apply();
        // With loginState 3, the next button ends the list on the last card ("结束") or advances
        // ("下一个"). When lessonState.active is set, the previous button becomes a pause toggle and
        // PlaybackTask starts; otherwise the first enabled header audio plays once.
        if (activity.loginState == 3) {
            if (activity.currentWordIndex == maxcnt - 1)
                nextButton.setText("结束");
            else
                nextButton.setText("下一个");

            if (MainApp.lessonState.active) {
                audioIndex = 0;
                pauseState = 0;
                previousButton.setText("暂停");
                previousButton.setVisibility(View.VISIBLE);
                // The handler and task are reused if they already exist; a 0 delay runs the first
                // tick on the main looper soon after this method returns.
                if (playbackHandler == null)
                    playbackHandler = new Handler(Looper.getMainLooper());
                if (playbackTask == null) {
                    playbackTask = new PlaybackTask();
                }
                playbackHandler.postDelayed(playbackTask, 0);
            } else {
                previousButton.setText("上一个");
                if (audioOne.isEnabled())
                    myAudioListener.onClick(audioOne);
                else if (audioTwo.isEnabled())
                    myAudioListener.onClick(audioTwo);
            }
        }
        else{
            // Other login states always use the "继续" label on the next button, which
            // NavClickListener sends to id_wordread.
            nextButton.setText("继续");
            previousButton.setText("上一个");
            if (audioOne.isEnabled())
                myAudioListener.onClick(audioOne);
            else if (audioTwo.isEnabled())
                myAudioListener.onClick(audioTwo);
        }
    }

    @Override
    public void onDataReceived(int reqType, String tag, JSONArray jsonList, String jsonObject, byte[] binData) {
        // Type-72 replies with another request tag are ignored; a jsonObject of "OK" means
        // success, and anything else shows the try-again message.
        if (reqType == 72) {
            if (!tag.equals(pendingRequestTag))
                return;
            final String strlead = activity.unitId == -100? "移出":"添加";
            String word = wordText.getText().toString();
            String msg;
            if (jsonObject.equals("OK"))
                msg = strlead+"单词“"+word+"”成功。";
            else
                msg = "未能正确"+strlead+"单词“"+word+"，请稍后再试。";
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        }else if (reqType == 73) {
            // Item 0 is added to the dialog title and item 1 is the dialog body; missing items
            // become empty strings.
            String delv = jsonList.optString(0, "");
            String description = jsonList.optString(1, "");
            new InfoDialog(activity, description, StringUtils.concatTwo("近义词辨析:", delv), null, 12, null).show();
        }else if (reqType == 74) {
            // Splits the group list on "##" again, takes the entry clicked earlier and splits it
            // at the first "|" into title word and meaning; e.g. "take off|to leave the ground"
            // gives "take off" and "to leave the ground".
            String grouplist = jsonList.optString(0, "");
            String wordgroup[] = grouplist.split("##");
            String wg = wordgroup[selectedGroupIndex];
            int segs = wg.indexOf("|");
            String wgword = wg.substring(0, segs);
            String wgmeaning = wg.substring(segs + 1);
            new InfoDialog(activity, wgmeaning, wgword, null, 12, null).show();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the queued callback keeps PlaybackTask from running after the view is gone;
        // with both fields null, any tick that does run returns early.
        if (playbackHandler != null) {
            if (playbackTask != null) {
                playbackHandler.removeCallbacks(playbackTask);
                playbackTask = null;
            }
            playbackHandler = null;
        }
        // Stops and releases the shared player; the listeners check for null after this.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing before reading the position keeps the saved value in step with what was on
        // screen.
        videoView.pause();
        savedPosition = videoView.getCurrentPosition();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes only when onPause saved a position other than 0, so a video still at its start,
        // or never played, is not started.
        if (savedPosition != 0) {
            videoView.seekTo(savedPosition);
            videoView.start();
        }
    }

    /**
     * Handles both bottom buttons, branching on loginState, the button labels and the index range.
     * Every move to another card navigates to id_wordmain, so the new card is built from scratch.
     */
    public class NavClickListener implements View.OnClickListener {
        public void onClick(View v) {
            int naviId = 0;
            // With loginState 3 the previous button is first a pause toggle: the "暂停" label sets
            // pauseState to 1 and the "继续" label sets it back to 0, and neither leaves the card.
            // Only the "上一个" label steps back, and never below card 0.
            if (v == previousButton) {
                if (activity.loginState == 3) {
                    if (previousButton.getText() == "暂停") {
                        pauseState = 1;
                        previousButton.setText("继续");
                        return;
                    }else if (previousButton.getText() == "继续") {
                        pauseState = 0;
                        previousButton.setText("暂停");
                        return;
                    }else if (previousButton.getText() != "上一个")
                        return;
                    if (activity.currentWordIndex <= 0)
                        return;
                } else if (activity.currentWordIndex <= 0)
                        return;
                activity.playClickSound();
                activity.currentWordIndex--;
                activity.navController.navigate(R.id.id_wordmain);
                return;
            } else if (v == nextButton) {
                // Outside loginState 3 the next button always leads to id_wordread. Otherwise "结束"
                // returns to the word book or the word list depending on unitId, and "下一个"
                // advances unless this is the last card.
                if (activity.loginState != 3) {
                    activity.playClickSound();
                    naviId = R.id.id_wordread;
                } else if (nextButton.getText() == "结束") {
                    naviId = (activity.unitId == -100) ? R.id.id_wordbook : R.id.id_words;
                } else if (nextButton.getText() == "下一个") {
                    if (activity.currentWordIndex >= activity.wordCards.size() - 1)
                        return;
                    activity.playClickSound();
                    activity.currentWordIndex++;
                    naviId = R.id.id_wordmain;
                } else
                    return;
            } else
                return;
            activity.navController.navigate(naviId);
        }
    }

    /**
     * Runs timed repeats on the main looper with a 100 ms tick. It starts a clip, waits while it
     * plays, then counts silent time and starts the next clip after lessonState.mode seconds,
     * until lessonState.step clips have played and one more gap has passed. Example: step 3 and
     * mode 2 play path0, path1, path0 with 2-second gaps, then wait 2 seconds and move to the next
     * card.
     */
    public class PlaybackTask implements Runnable {
        /**
         * Set on the first silent tick after a clip so that elapsedMs restarts at 0; cleared on
         * every tick while the player is playing.
         */
        public boolean wasPlaying = false;
        /**
         * Milliseconds of silence since the last clip ended, raised by 100 on each silent tick.
         */
        public int elapsedMs;
        /**
         * The first tick plays at once without waiting out a gap.
         */
        public boolean firstTick = true;
        @Override
        public void run() {
            // Once the fragment is detached, the task removes itself and clears the field instead
            // of re-posting.
            if (getActivity() == null) {
                if (playbackHandler != null) {
                    if (playbackTask != null) {
                        playbackHandler.removeCallbacks(playbackTask);
                        playbackTask = null;
                    }
                }
                return;
            }
            // A null handler or task field means onDestroyView or a move to the next card has
            // already run, so this tick stops.
            if (playbackHandler == null || playbackTask == null)
                return;
            // While paused, the tick only re-posts itself, so elapsedMs does not grow and the gap
            // picks up where it stopped.
            if (pauseState != 0) {
                playbackHandler.postDelayed(this, 100);
                return;
            }
            boolean isFirstTick = firstTick;
            boolean moveToNext;
            // A null player counts as finished and moves on at once.
            if (mediaPlayer != null) {
                if (!mediaPlayer.isPlaying()) {
                    if (!wasPlaying) {
                        wasPlaying = true;
                        elapsedMs = 0;
                    }else
                        elapsedMs += 100;
                    // Once audioIndex reaches step, only the last gap is left. A step of 0 still
                    // plays one clip, because the first tick skips this test.
                    if (!isFirstTick && audioIndex >= MainApp.lessonState.step) {
                        // all repeats played: go on to the next word once the pause is over
                        moveToNext = elapsedMs >= MainApp.lessonState.mode * 1000;
                    } else {
                        if (isFirstTick || elapsedMs >= MainApp.lessonState.mode * 1000) {
                            String filepath;
                            // Even counts pick audioPath0 and odd counts pick audioPath1, each
                            // falling back to the other. If both are empty nothing plays but the
                            // count still rises, so the loop still ends.
                            if (audioIndex % 2 == 0)
                                filepath = TextUtils.isEmpty(audioPath0) ? audioPath1 : audioPath0;
                            else
                                filepath = TextUtils.isEmpty(audioPath1) ? audioPath0 : audioPath1;
                            if (!TextUtils.isEmpty(filepath)) {
                                try {
                                    // reset is needed before setDataSource on a player that has
                                    // already been used; an IOException is only printed, and the
                                    // count still rises.
                                    mediaPlayer.reset();
                                    mediaPlayer.setDataSource(filepath);
                                    mediaPlayer.prepare();
                                    mediaPlayer.start();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            ++audioIndex;
                        }
                        moveToNext = false;
                    }
                }else {
                    // While a clip plays, wasPlaying is cleared so the gap count restarts from 0
                    // when the clip ends.
                    wasPlaying = false;
                    moveToNext = false;
                }
            } else
                moveToNext = true;
            if (firstTick)
                firstTick = false;
            // Moving on stops this task and, unless this is the last card, advances the index and
            // rebuilds the view for the next card; on the last card playback just stops.
            if (moveToNext) {
                playbackHandler.removeCallbacks(playbackTask);
                playbackTask = null;
                if (activity.currentWordIndex < activity.wordCards.size() - 1) {
                    activity.currentWordIndex++;
                    activity.navController.navigate(R.id.id_wordmain);
                }
            } else
                playbackHandler.postDelayed(this, 100);
        }
    }

    /**
     * Plays the audio path stored in a view's tag. For the two header icons, when
     * lessonState.finished is set and letterData is loaded, it first plays the word's letters and
     * then the clip through playbackCallback.
     */
    public class AudioClickListener implements View.OnClickListener {
        public void onClick(final View v) {
            if (mediaPlayer == null) return;
            if (!audioReady) return;
            // A clip that is already playing is stopped and its icon updated before the new view's
            // id is recorded.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                View mview = rootView.findViewById(audioViewId);
                if (mview instanceof ImageView) {
                    applyImageLevel((ImageView) mview);
                }
            }
            audioViewId = v.getId();
            final String path = (String) v.getTag();
            // Tags shorter than 3 characters, or naming no existing file, are ignored, but
            // audioViewId has already moved to this view.
            if (path == null || path.length() < 3 || !StringUtils.fileExists(path)) return;
            if (v.getId() == R.id.ivAudio1 || v.getId() == R.id.ivAudio0) {
                if (MainApp.lessonState.finished && letterData != null) {
                    // ivAudio0 uses sound sets 2 and 3; ivAudio1 uses sets 0 and 1.
                    boolean spell = (v.getId() == R.id.ivAudio1) ? false : true;
                    audioReady = false;
                    PlaybackCallback callback = null;
                    String word = wordText.getText().toString();
                    // The callback clears itself, re-enables clicks and plays the word's own file.
                    // It is stored in playbackCallback so the completion listener runs it after
                    // the letters.
                    callback = new PlaybackCallback() {
                        @Override
                        public void onPlaybackFinished() {
                            playbackCallback = null;
                            audioReady = true;
                            if (mediaPlayer != null) {
                                try {
                                    mediaPlayer.reset();
                                    mediaPlayer.setDataSource(path);
                                    mediaPlayer.prepare();
                                    mediaPlayer.start();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    };
                    playbackCallback = callback;
                    // Only ASCII letters are kept, in upper case; e.g. "Ice-cream" becomes
                    // "ICECREAM", so subtracting 65 maps each char to 0..25.
                    word = word.replaceAll("[^a-zA-Z]", "").toUpperCase();
                    byte[] outData = new byte[320000];
                    int pos = 0;
                    char[] chars = word.toCharArray();

                    // join the letter sounds; the last letter uses its own sound set
                    for (int ii = 0; ii < chars.length; ++ii) {
                        char c = chars[ii];
                        // Entry mtype*26 + letter gives the start offset and the next entry gives
                        // the end; mtype is 2 when spelling (0 otherwise), plus 1 on the last
                        // letter. Example: "CAT" from ivAudio0 uses entries 54 and 52 for C and A
                        // in set 2, and entry 97 for T in set 3.
                        int idx1 = 2 * (spell ? 1 : 0);
                        if (ii == chars.length - 1)
                            idx1++;
                        int mtype = idx1;
                        int startoffset = AudioConstants.offsets[mtype * 26 + c - 65];
                        int endoffset = AudioConstants.offsets[mtype * 26 + c - 65 + 1];
                        // The slices are appended end to end in outData, and pos ends as the total
                        // number of bytes to write.
                        System.arraycopy(letterData, startoffset, outData, pos, endoffset - startoffset);
                        pos += endoffset - startoffset;
                    }
                    try {
                        // The joined bytes go to one fixed temp file, overwritten on each spelling
                        // and marked for deletion at exit, and PlayFileRunnable is posted with the
                        // callback. If writing fails, the callback runs directly so the word clip
                        // still plays and clicks are re-enabled.
                        File sff = new File(MainApp.filesDir + "/TempLetter");
                        sff.deleteOnExit();
                        FileOutputStream fwriter = new FileOutputStream(sff);
                        fwriter.write(outData, 0, pos);
                        fwriter.close();
                        new Handler().post(new PlayFileRunnable(mediaPlayer, sff, callback));
                    } catch (IOException e) {
                        e.printStackTrace();
                        callback.onPlaybackFinished();
                    }
                    return;
                }
            }
            // Plain playback drops any pending spelling callback and marks audio as ready before
            // replacing the player's source.
            playbackCallback = null;
            audioReady = true;
            if (mediaPlayer == null)
                return;
            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens a popup listing every card's word. Each item's id is its index plus 1 and its order is
     * the index, so a click subtracts 1 to get the index back and rebuilds the view on that card.
     */
    public class MenuClickListener implements View.OnClickListener {
        public void onClick(View v) {
            if (activity.wordCards == null)
                return;
            activity.playClickSound();
            PopupMenu popup = new PopupMenu(activity, v);
            Menu menu = popup.getMenu();
            int cnt = activity.wordCards.size();
            for (int ii = 0; ii < cnt; ++ii) {
                WordsFragment.WordItem item = activity.wordCards.get(ii);
                menu.add(Menu.NONE, ii + 1, ii, item.word);
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    activity.playClickSound();
                    int ii = item.getItemId() - 1;
                    activity.currentWordIndex = ii;
                    activity.navController.navigate(R.id.id_wordmain);
                    return true;
                }
            });
            popup.show();
        }
    }
}
