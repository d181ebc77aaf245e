/*
 * Shows one word at a time from a shared word list and, after the learner taps "继续", turns the
 * page into a panel for recording and scoring. onViewCreated sets up the cache folders, both media
 * players, the views and the letter-sound data, then calls showWord for WordHolder.selectedIndex.
 * showWord stops everything tied to the previous word, fills the image or video, text and audio
 * icons, and auto-clicks the first audio icon. A click on an audio icon may first spell the word
 * letter by letter by joining clips cut from the Letter.data bytes. After that the word's own
 * audio file plays through a PlaybackHost chained to audioPlayer's completion. The inner listeners
 * and timers share the public fields, and recordState, canPlay and the button labels act as the
 * page's state flags.
 */
package com.brineria.czyydct.columns.letter;

import app.letter.listener.LetterCompletionListener;
import app.letter.listener.PlayRecordClickListener;
import app.letter.listener.RecordResultListener;
import app.zalrenia.listener.PlayFileRunnable;
import app.media.AudioConstants;
import app.media.AudioRecorder;
import app.media.AudioScoreUploader;
import app.media.ContentFragment;
import app.media.ImageLoadTask;
import app.text.StringUtils;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brineria.czyydct.R;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.userdata.WordHolder;
import com.brineria.czyydct.userdata.WordItem2;
import com.brineria.czyydct.utilitis.BaseActivity;
import com.brineria.czyydct.utilitis.CustomVideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Every piece of page state is a public field, so the inner listener and timer classes can read
 * and change it directly. The listener classes built with LetterMain.this as an argument receive
 * the fragment itself.
 */
public class LetterMain extends ContentFragment {

    public WordItem2 currentWord;
    public TextView titleView;
    public TextView wordEnView;
    public TextView wordCnView;
    public TextView phoneticView;
    public ImageView audioIcon0;
    public ImageView audioIcon1;
    public ImageView wordImage;
    public CustomVideoView brushVideo;
    public CustomVideoView quanoVia;
    public ImageView playVideoIcon;
    public ImageView playVideoIcon2;
    public FrameLayout videoLayout2;
    public Button prevButton;
    public Button nextButton;
    public LinearLayout spellLayout;
    public RelativeLayout playRecordLayout;
    public RelativeLayout recordLayout;
    public TextView recordTextView;
    public ImageView playRecordIcon;
    public ImageView recordIcon;
    public TextView scoreView;
    public TextView commentView;
    public String audioDir; //点读路径
    public String imgDir; //图片路径
    /**
     * Position in words of the word on screen. It is changed only by showWord, after that method's
     * range check.
     */
    public int wordIndex;
    public MediaPlayer audioPlayer;
    /**
     * Id of the audio icon clicked last. Both audioPlayer listeners look it up in rootView and set
     * its image level: 0 once playback is prepared, 1 when it is idle or complete.
     */
    public int playingViewId;
    /**
     * Timer that highlights one letter per tick while the letters are spelled. It is replaced on
     * each spelling click and cancelled by showWord and onDestroyView.
     */
    public LetterTextTimer wordTimer;
    /**
     * Set false while letter clips play, so audio clicks are ignored until the PlaybackHost sets
     * it back to true.
     */
    public boolean canPlay;
    /**
     * Reread from SharedPreferences on every showWord call. When false, the letter spelling is
     * skipped.
     */
    public boolean soundEnabled;
    public boolean animateWord;
    /**
     * Non-null only while letter clips are playing. audioPlayer's completion listener calls it so
     * the word's own audio plays next.
     */
    public PlaybackHost playbackHost;
    /**
     * Whole contents of Letter.data, cut into clips with AudioConstants.offsets. It stays null
     * when the file is missing, empty or unreadable, and null turns letter spelling off.
     */
    public byte[] letterData;

    /**
     * Holds the same list object as WordHolder.wordList, not a copy, so changes made through
     * either name are seen by both.
     */
    public final ArrayList<WordItem2> words = WordHolder.wordList;

    /**
     * When true, ScoreListener plays the new recording back as soon as a score arrives.
     */
    public boolean autoPlayRecord;
    /**
     * 0 means a recording may start. RecordClickListener sets it to 1 at the first tap, and the
     * "继续" handler sets it back to 0. RecordTimer updates the countdown text only while it is 1.
     */
    public int recordState;
    public AudioRecorder recorder;
    public boolean scored;
    public RecordTimer recordTimer;
    /**
     * Recording length in seconds, computed in the "继续" handler as word length / 12 + 2. For
     * example, "cat" gives 3/12 + 2 = 2, and a 13-character word gives 1 + 2 = 3.
     */
    public int recordSeconds;
    /**
     * Player for the learner's own recording, kept separate from audioPlayer so the two never
     * reset each other.
     */
    public MediaPlayer recordPlayer;

    /**
     * Receives the score for one recording, tagged with the id of the word that was recorded.
     */
    public class ScoreListener implements AudioScoreUploader.ScoreCallback {
        public final int wordId;

        public ScoreListener(int wordId) {
            this.wordId = wordId;
        }

        @Override
        public void onScore(int code, String score, int nbest, String detail) {
            // A result is dropped if the activity is finishing, the fragment is stopped, or the
            // learner has moved to another word since recording. Without the last check, a slow
            // score would show under the wrong word.
            if (activity.isFinishing() || stopped || wordId != currentWord.id) {
                return;
            }
            String scoreStr = String.format(Locale.CHINESE, "得分：%s", score);
            scoreView.setText(scoreStr);
            commentView.setText(detail);
            scored = true;

            // Puts the record prompt and icon back to their ready state, then plays the recording
            // from the path stored in playRecordIcon's tag.
            if (autoPlayRecord) {
                scoreStr = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
                recordTextView.setText(scoreStr);
                recordIcon.setImageResource(R.drawable.ic_record);
                playRecording(playRecordIcon);
            }
        }
    }

    /**
     * Counts down the recording length. When it finishes it stops the recorder and drops the
     * reference to it.
     */
    public class RecordTimer extends CountDownTimer {
        public final int totalSeconds;

        public RecordTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // Whole seconds in the countdown. For example, 3000 ms gives 3; this is the upper
            // bound for the displayed number.
            totalSeconds = (int) (millisInFuture / 1000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (activity.isFinishing() || stopped || recorder == null) {
                return;
            }

            if (recordState == 1) {
                // Integer division truncates, so 2,999 ms left is shown as 2 seconds.
                int remain = (int) (millisUntilFinished / 1000);
                if (remain >= 0 && remain <= totalSeconds) {
                    String str = String.format(Locale.CHINESE, "%d秒后结束", remain);
                    recordTextView.setText(str);
                }
            }
        }

        @Override
        public void onFinish() {
            if (activity.isFinishing() || stopped || recorder == null) {
                return;
            }

            // A failing stop() is caught so that the recorder reference is still cleared below.
            try {
                recorder.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            // With recorder null, cancelRecording skips release, and the next recording fetches
            // the singleton and calls setup again.
            recorder = null;
        }
    }

    /**
     * Starts a recording after asking for the microphone permission.
     */
    public class RecordClickListener implements View.OnClickListener {
        public final LetterMain main = LetterMain.this;

        @Override
        public void onClick(View v) {
            // Taps are ignored unless recordState is 0. It is set to 1 before the permission
            // request, so repeat taps while the permission dialog is open start nothing.
            if (recordState != 0) {
                return;
            }

            recordState = 1;
            // Request code 9 must match the check in PermissionCallback.
            activity.requestAppPermissions(9, new PermissionCallback(), Manifest.permission.RECORD_AUDIO);
        }

        public class PermissionCallback implements BaseActivity.PermissionResultCallback {
            @Override
            public void onPermissionResult(int requestCode, int[] grantResults) {
                // Results for any other request code are ignored.
                if (!(requestCode == 9)) {
                    return;
                }

                // An empty grantResults array counts as a denial, the same as an explicit refusal.
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    playRecordIcon.setImageLevel(0);
                    // The recording is named userId_wordId and stored in this book's audio folder,
                    // the same folder the "继续" handler checks for the .wav file.
                    String recordId = MainApp.lessonState.userId + "_" + currentWord.id;
                    recordIcon.setImageResource(R.drawable.ic_record_u);
                    String pathName = MainApp.filesDir + "/book" + MainApp.lessonState.selectedId + "/audio/" + recordId;

                    if (recorder == null) {
                        // The recorder is the shared singleton instance. It is fetched again after
                        // any step that set the field to null.
                        recorder = AudioRecorder.SingletonHolder.INSTANCE;
                    }
                    recorder.setup(pathName, new RecordResultListener(RecordClickListener.this, pathName, recordId));
                    // The countdown starts just before the recorder. For example, recordSeconds 2
                    // gives a 2000 ms timer that ticks every second.
                    recordTimer = new RecordTimer((long) recordSeconds * 1000, 1000L);
                    recordTimer.start();
                    recorder.start2(null);
                }
                else {
                    Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Callback run when letter spelling ends, or at once when there is no spelling, to play the
     * word's own audio file.
     */
    public interface PlaybackHost {
        void onFinished();
    }

    /**
     * Highlights one letter of wordEnView per tick, moving left to right. charIndex counts the
     * ticks.
     */
    public class LetterTextTimer extends CountDownTimer {
        public int charIndex = 0;

        public LetterTextTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            if (stopped) {
                return;
            }

            //播放结束后重置单词显示
            String word = wordEnView.getText().toString();
            // getText().toString() drops the spans, so writing the plain string back removes the
            // last highlight.
            wordEnView.setText(word);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Spans are rebuilt from the plain text on every tick, so only the letter at charIndex
            // is highlighted. Once charIndex passes the end, no letter is highlighted.
            String word = wordEnView.getText().toString();
            SpannableString ss = new SpannableString(word);
            for (int i = 0; i < word.length(); i++) {
                if (i == charIndex) {
                    ForegroundColorSpan span1 = new ForegroundColorSpan(Color.GREEN);
                    // The current letter is drawn green and at 1.2 times its normal size.
                    ss.setSpan(span1, i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    RelativeSizeSpan span2 = new RelativeSizeSpan(1.2f);
                    ss.setSpan(span2, i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            wordEnView.setText(ss);
            charIndex++;
        }
    }

    /**
     * Shared by both audio icons. showWord also calls it directly to auto-play the word.
     */
    public class AudioClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (audioPlayer == null) {
                return;
            }
            if (!canPlay) {
                return;
            }

            // A click during playback stops the current audio and puts the old icon back to its
            // idle level.
            if (audioPlayer.isPlaying()){
                audioPlayer.stop();
                View oldView = rootView.findViewById(playingViewId);
                if (oldView instanceof ImageView) {
                    ((ImageView) oldView).setImageLevel(1);
                }
            }

            // The id is recorded before the tag check, so even a click that plays nothing changes
            // which icon the player listeners update.
            playingViewId = v.getId();

            final String audioFile = (String) v.getTag();
            // showWord stores the local audio path in the tag only when the file exists and is not
            // empty. Without it, there is nothing to play.
            if (TextUtils.isEmpty(audioFile) || audioFile.length() < 3) {
                return;
            }
            if (v.getId() != R.id.ivAudio1 && v.getId() != R.id.ivAudio0) {
                return;
            }

            rotateWord(LetterMain.this);

            // Plays the word audio. It clears playbackHost first, so the completion that follows
            // the word audio does not call it again and loop.
            final PlaybackHost host = new PlaybackHost() {
                @Override
                public void onFinished() {
                    playbackHost = null;
                    canPlay = true;

                    if (audioPlayer != null) {
                        try {
                            // reset() puts the player back to idle, which setDataSource needs
                            // after an earlier playback.
                            audioPlayer.reset();
                            audioPlayer.setDataSource(audioFile);
                            audioPlayer.prepare();
                            audioPlayer.start();
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };

            // Spelling needs the sound setting on, the letter data loaded, and more than one
            // character on screen. Any other case plays the word audio directly.
            if (soundEnabled && letterData != null && wordEnView.getText().toString().length() > 1) {
                boolean isFemaleAudio = (v.getId() == R.id.ivAudio1);
                canPlay = false;
                String word = wordEnView.getText().toString();
                // ivAudio1 uses 1100 ms per letter and ivAudio0 uses 700 ms. For "CAT" with 700
                // ms, the timer runs 3 × 700 + 100 = 2200 ms and ticks every 700 ms.
                int audioSpeed = isFemaleAudio ? 1100 : 700;
                wordTimer = new LetterTextTimer(audioSpeed * word.length() + 100, audioSpeed);
                playbackHost = host;

                // Removing non-letters and upper-casing leaves only A to Z, so ch - 'A' is always
                // between 0 and 25 in the index below.
                word = word.replaceAll("[^a-zA-Z]", "").toUpperCase();
                byte[] buffer = new byte[320000];
                char[] chars = word.toCharArray();
                wordTimer.start();
                int len = 0;
                //拼接每个字母的发音片段，最后一个字母使用结尾的片段
                for (int i = 0; i < chars.length; i++) {
                    char ch = chars[i];
                    // Offsets come in blocks of 26, one block per type. ivAudio1 uses types 0 and
                    // 1, ivAudio0 uses types 2 and 3, and the higher type of each pair is for the
                    // last letter. A clip runs from its entry to the next one. For example, the
                    // final 'C' on ivAudio0 has type 3 and index 3 × 26 + 2 = 80, so the bytes
                    // from offsets[80] to offsets[81] are used.
                    int type = isFemaleAudio ? 0 : 2;
                    if (i == chars.length - 1) {
                        type += 1;
                    }
                    int startIndex = AudioConstants.offsets[type * 26 + ch - 'A'];
                    int endIndex = AudioConstants.offsets[type * 26 + ch - 'A' + 1];
                    System.arraycopy(letterData, startIndex, buffer, len, endIndex - startIndex);
                    // len counts the bytes joined so far and becomes the length written to the
                    // file.
                    len += endIndex - startIndex;
                }

                try {
                    // The joined clips are written to one fixed temp file, which is overwritten on
                    // every spelling click.
                    File tempLetterFile = new File(MainApp.filesDir + "/" + "TempLetter");
                    tempLetterFile.deleteOnExit();
                    FileOutputStream fos = new FileOutputStream(tempLetterFile);
                    fos.write(buffer, 0, len);
                    fos.close();

                    Handler handler = new Handler();
                    // PlayFileRunnable receives the player, the file and host::onFinished, and is
                    // posted to a Handler created on the thread running this click.
                    handler.post(new PlayFileRunnable(audioPlayer, tempLetterFile, host::onFinished));
                }
                catch (IOException e) {
                    e.printStackTrace();
                    // If writing the file fails, the spelling is skipped, and the word audio plays
                    // at once and canPlay is restored.
                    host.onFinished();
                }
            }
            else {
                host.onFinished();
            }
        }
    }

    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            activity.navController.popBackStack();
        }
    }

    /**
     * Releases the recorder and clears the field, so the next recording fetches it and sets it up
     * again.
     */
    private void cancelRecording() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    // 播放自己的录音（路径在图标的tag中）
    public final void playRecording(ImageView icon) {
        // Nothing happens when the file at the tag path does not exist. stopRecordPlaying resets
        // the player first, because setDataSource needs the idle state.
        String path = (String) icon.getTag();
        if (!StringUtils.fileExists(path)) return;
        try {
            stopRecordPlaying();
            recordPlayer.setDataSource(path);
            recordPlayer.prepare();
            recordPlayer.start();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * reset() runs even when nothing is playing, so recordPlayer is always idle after this call.
     */
    private void stopRecordPlaying() {
        if (recordPlayer != null) {
            if (recordPlayer.isPlaying()) {
                recordPlayer.stop();
            }
            recordPlayer.reset();
        }
    }

    /**
     * Does nothing unless word animation is enabled in the settings. The large camera distance
     * keeps the 3D flip from looking stretched, and the image turns once over two seconds.
     */
    public static void rotateWord(LetterMain main) {
        if (main.animateWord) {
            main.wordImage.setCameraDistance(60000f);
            ObjectAnimator rotateY = ObjectAnimator.ofFloat(main.wordImage, "rotationY", 0f, 360f);
            rotateY.setDuration(2000L);
            rotateY.start();
        }
    }

    /**
     * An index out of range is ignored; with an empty list every index is rejected. Before any
     * view changes, it stops the previous word's letter timer, audio, recording timer, recorder
     * and playback.
     */
    public final void showWord(int index) {
        if (index < 0 || index > words.size() - 1) {
            return;
        }

        if (wordTimer != null) {
            wordTimer.cancel();
        }
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.stop();
        }

        cancelRecordTimer();
        cancelRecording();

        if (recordPlayer != null && recordPlayer.isPlaying()) {
            recordPlayer.stop();
        }

        // Every word opens in learning mode: the second video area is shown and the spelling panel
        // is hidden.
        videoLayout2.setVisibility(View.VISIBLE);
        spellLayout.setVisibility(View.GONE);

        wordIndex = index;
        currentWord = words.get(index);
        canPlay = true;

        // The sound and animation settings are read again for each word, so a change made
        // elsewhere takes effect on the next word.
        SharedPreferences sp = activity.getApplicationContext().getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE);
        soundEnabled = sp.getBoolean("AbdcLetterSound", true);
        animateWord = sp.getBoolean("AbdcWordAnimate", true);

        int total = words.size();
        // The position in the title counts from 1. For example, index 0 of 26 words shows 1/26.
        String title = String.format(Locale.CHINESE, "爱背单词（第%d/%d个）", index + 1, total);
        titleView.setText(title);

        // A type 0 word of one character shows the brush video in place of the picture. This video
        // takes its file name and URL from the word's audioName and audioUrl.
        if (currentWord.type == 0 && currentWord.word.length() == 1) {
            brushVideo.setVisibility(View.VISIBLE);
            wordImage.setVisibility(View.GONE);

            brushVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (stopped) {
                        return;
                    }

                    playVideoIcon.setVisibility(View.VISIBLE);
                }
            });

            // Once prepared, the video is started, focused and paused at once, so it waits for a
            // tap on the play icon.
            brushVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.setLooping(false);
                    mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                    brushVideo.start();
                    brushVideo.requestFocus();
                    brushVideo.pause();
                }
            });

            // Deletes the file at the view's mTempPath, if it is a file, and resets the player.
            // Returning false reports the error as not handled.
            brushVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    File videoFile = new File(brushVideo.mTempPath);
                    if (videoFile.isFile() && videoFile.exists()) {
                        videoFile.delete();
                    }
                    mp.reset();
                    return false;
                }
            });

            String fullPath = MainApp.videoCacheDir + MainApp.lessonState.selectedId + "_" + currentWord.audioName;
            File localFile = new File(fullPath);

            // A missing or empty cached file is streamed through the proxy URL with the file name
            // added. If the URL or name is empty, no video path is set.
            if (!localFile.exists() || !localFile.isFile() || localFile.length() <= 0L) {
                WordItem2 item = currentWord;
                String url = item.audioUrl;
                String filename = item.audioName;

                if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(filename)) {
                    fullPath = MainApp.getProxyServer().
                            getProxyUrl(url + "&filename=" + filename);

                    playVideoIcon.setVisibility(View.VISIBLE);
                    brushVideo.setVideoPath(fullPath);
                }
            }
            else {
                playVideoIcon.setVisibility(View.VISIBLE);
                brushVideo.setVideoPath(fullPath);
            }

            playVideoIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    brushVideo.start();
                    playVideoIcon.setVisibility(View.GONE);
                }
            });
        }
        else {
            brushVideo.setVisibility(View.GONE);
            wordImage.setVisibility(View.VISIBLE);
            playVideoIcon.setVisibility(View.GONE);

            // A cached picture is decoded directly. Otherwise ImageLoadTask fetches imageUrl on
            // cachedThreadPool, passing fullPath as its second argument, and the callback shows
            // the bitmap.
            String fullPath = imgDir + currentWord.imageName;
            File localFile = new File(fullPath);

            if (localFile.exists() && localFile.isFile() && localFile.length() > 0L) {
                Bitmap bitmap = BitmapFactory.decodeFile(fullPath);
                wordImage.setImageBitmap(bitmap);
            }
            else {
                new ImageLoadTask(new ImageLoadTask.ImageCallback() {
                    @Override
                    public void onImageLoaded(Bitmap bitmap) {
                        wordImage.setImageBitmap(bitmap);
                    }
                }, true).executeOnExecutor(cachedThreadPool, currentWord.imageUrl, fullPath);
            }
        }

        // The second video is shown only when the word has a videoName. It uses the same caching,
        // proxy and error steps as the brush video.
        if (!TextUtils.isEmpty(currentWord.videoName)) {
            videoLayout2.setVisibility(View.VISIBLE);
            quanoVia.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (stopped) {
                        return;
                    }
                    playVideoIcon2.setVisibility(View.VISIBLE);
                }
            });

            quanoVia.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.setLooping(false);
                    mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                    quanoVia.start();
                    quanoVia.requestFocus();
                    quanoVia.pause();
                }
            });

            quanoVia.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    File videoFile = new File(quanoVia.mTempPath);
                    if (videoFile.isFile() && videoFile.exists()) {
                        videoFile.delete();
                    }
                    mp.reset();
                    return false;
                }
            });

            String fullPath = MainApp.videoCacheDir + MainApp.lessonState.selectedId + "_" + currentWord.videoName;

            File localFile = new File(fullPath);
            if (!localFile.exists() || !localFile.isFile() || localFile.length() <= 0L) {
                WordItem2 item = currentWord;
                String url = item.videoUrl;
                String filename = item.videoName;

                if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(filename)) {
                    fullPath = MainApp.getProxyServer().
                            getProxyUrl(url + "&filename=" + filename);

                    playVideoIcon2.setVisibility(View.VISIBLE);
                    quanoVia.setVideoPath(fullPath);
                }
            }
            else {
                playVideoIcon2.setVisibility(View.VISIBLE);
                quanoVia.setVideoPath(fullPath);
            }

            playVideoIcon2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playVideoIcon2.setVisibility(View.GONE); //开始播放后消失
                    quanoVia.start();
                }
            });
        }
        else {
            videoLayout2.setVisibility(View.GONE);
        }

        wordEnView.setText(currentWord.word);

        // A "|" in the translation marks a line break. For example, "a|b" becomes "a<br>b" and
        // shows as two lines.
        String wordCn = currentWord.translation.replace("|", "<br>");

        wordCnView.setText(Html.fromHtml(wordCn));
        phoneticView.setText(currentWord.phonetic);

        AudioClickListener clickListener = new AudioClickListener();
        if (!TextUtils.isEmpty(currentWord.soundFile)) {
            audioIcon0.setImageLevel(1);
            audioIcon0.setOnClickListener(clickListener);
            audioIcon0.setEnabled(true);

            // The tag is cleared first, so a path from the previous word is never used when this
            // word's file is missing.
            audioIcon0.setTag(null);
            String localFile = audioDir + currentWord.soundFile;
            File audio0 = new File(localFile);
            if (audio0.exists() && audio0.isFile() && audio0.length() > 0L) {
                audioIcon0.setTag(localFile);
            }
        }
        else {
            audioIcon0.setImageLevel(0);
            audioIcon0.setEnabled(false);
        }

        if (!TextUtils.isEmpty(currentWord.soundFile2)) {
            audioIcon1.setImageLevel(1);
            audioIcon1.setOnClickListener(clickListener);
            audioIcon1.setEnabled(true);

            audioIcon1.setTag(null);
            String localFile = audioDir + currentWord.soundFile2;
            File audio1 = new File(localFile);
            if (audio1.exists() && audio1.isFile() && audio1.length() > 0L) {
                audioIcon1.setTag(localFile);
            }
        }
        else {
            audioIcon1.setImageLevel(0);
            audioIcon1.setEnabled(false);
        }

        // Auto-plays the first enabled icon, trying ivAudio0 before ivAudio1.
        if (audioIcon0.isEnabled()) {
            clickListener.onClick(audioIcon0);
        }
        else if (audioIcon1.isEnabled()) {
            clickListener.onClick(audioIcon1);
        }

        // On the first word, prevButton goes back to the word list instead of to a previous word.
        if (wordIndex == 0) {
            prevButton.setText("返回");
        }
        else {
            prevButton.setText("上一个");
        }
        // The label text is the state that the button handlers switch on. "继续" opens the spelling
        // panel, "下一个" moves to the next word, and "返回" opens the word list.
        if (spellLayout.getVisibility() == View.GONE) {
            nextButton.setText("继续");
        }
        else {
            if (wordIndex == words.size() - 1) {
                nextButton.setText("返回");
            }
            else {
                nextButton.setText("下一个");
            }
        }
    }

    /**
     * Cancels the countdown and clears the field, so a later cancel does nothing.
     */
    private void cancelRecordTimer() {
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles(activity.bookTitle, "趣学字母");

        audioDir = MainApp.filesDir + "/book" + MainApp.lessonState.selectedId + "/audio/";
        File audioCache = new File(audioDir);

        if (!audioCache.exists()) {
            boolean result = audioCache.mkdirs();
            if (!result) {
                return;
            }
        }

        imgDir = MainApp.filesDir + "/book" + MainApp.lessonState.selectedId + "/img/";
        File imageCache = new File(imgDir);

        if (!imageCache.exists()) {
            boolean result = imageCache.mkdirs();
            if (!result) {
                return;
            }
        }

        // The prepared listener puts the clicked icon into its playing level. The completion
        // listener puts it back to idle and runs any pending PlaybackHost, which is how spelling
        // leads into the word audio.
        audioPlayer = new MediaPlayer();
        audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                View oldView = rootView.findViewById(playingViewId);
                if (oldView instanceof ImageView) {
                    ((ImageView) oldView).setImageLevel(0);
                }
            }
        });

        audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (stopped) {
                    return;
                }

                if (mp != null && rootView != null) {
                    View oldView = rootView.findViewById(playingViewId);
                    if (oldView instanceof ImageView) {
                        ((ImageView) oldView).setImageLevel(1);
                    }
                }

                if (playbackHost != null) {
                    playbackHost.onFinished();
                }
            }
        });

        // recordPlayer gets its completion listener only in the "继续" handler.
        recordPlayer = new MediaPlayer();

        titleView = rootView.findViewById(R.id.tvTitle);
        wordEnView = rootView.findViewById(R.id.tvWorden);
        wordCnView = rootView.findViewById(R.id.tvWordcn);
        phoneticView = rootView.findViewById(R.id.tvPhonetic);

        audioIcon0 = rootView.findViewById(R.id.ivAudio0);
        audioIcon1 = rootView.findViewById(R.id.ivAudio1);
        wordImage = rootView.findViewById(R.id.ivWord);
        brushVideo = rootView.findViewById(R.id.vvBrush);
        quanoVia = rootView.findViewById(R.id.vvWord);
        playVideoIcon = rootView.findViewById(R.id.ivPlayVideo);
        playVideoIcon2 = rootView.findViewById(R.id.ivPlayVideo2);

        ProgressBar progressBar = rootView.findViewById(R.id.pbLoading);
        ProgressBar progressBar2 = rootView.findViewById(R.id.pbLoading2);

        FrameLayout frameLayout = rootView.findViewById(R.id.flVideo);
        videoLayout2 = rootView.findViewById(R.id.flVideo2);

        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);

        spellLayout = rootView.findViewById(R.id.llSpell);

        playRecordLayout = rootView.findViewById(R.id.rlPlayRecord);
        recordLayout = rootView.findViewById(R.id.rlRecord);
        recordTextView = rootView.findViewById(R.id.tvRecordText);
        playRecordIcon = rootView.findViewById(R.id.ivPlayrecord);
        recordIcon = rootView.findViewById(R.id.ivRecord);
        scoreView = rootView.findViewById(R.id.tvScore);
        commentView = rootView.findViewById(R.id.tvComment);

        LinearLayout.LayoutParams flParam = (LinearLayout.LayoutParams) frameLayout.getLayoutParams();
        // The video frame height is 0.56 × (screen width − 40). For example, a width of 1080 gives
        // 582. The second video layout reuses the same params object.
        flParam.height = (int) (0.56 * (MainApp.screenWidth - 40));
        frameLayout.setLayoutParams(flParam);

        videoLayout2.setLayoutParams(flParam);

        // The loading bars are assigned before initPlayer, so each video view has its bar before
        // it is set up.
        brushVideo.loadingBar = progressBar;
        quanoVia.loadingBar = progressBar2;
        brushVideo.initPlayer();
        quanoVia.initPlayer();

        String filename = MainApp.filesDir + "/Letter.data";
        File dataFile = new File(filename);
        letterData = null;
        if (dataFile.exists()) {
            try {
                FileInputStream fis = new FileInputStream(dataFile);
                FileChannel channel = fis.getChannel();
                // An empty file is skipped. The buffer size comes from available(), and letterData
                // is set only when read() returns bytes.
                if (channel.size() != 0L) {
                    byte[] buffer = new byte[fis.available()];
                    int len = fis.read(buffer);
                    fis.close();
                    if (len > 0) {
                        letterData = buffer;
                    }
                }
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        View iconBack = rootView.findViewById(R.id.ivBack); //监听返回按钮
        iconBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops this page before opening the word list.
                activity.navController.popBackStack();
                activity.navController.navigate(R.id.id_letterwords); //返回单词表页面
            }
        });

        View iconMenu = rootView.findViewById(R.id.ivMenu); //目录按钮
        iconMenu.setOnClickListener(new MenuClickListener());
        wordImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotateWord(LetterMain.this);
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts according to the label that showWord set.
                if (prevButton.getText().toString().equals("返回")) {
                    activity.navController.navigate(R.id.id_letterwords);
                }
                else if (prevButton.getText().toString().equals("上一个")) {
                    showWord(wordIndex - 1);
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "继续" pauses both videos and stops any recording or playback. It then swaps the
                // video area for the spelling panel, sets the next-button label, the record length
                // and prompt, clears the old score, and allows a new recording.
                if (nextButton.getText().toString().equals("继续")) {

                    brushVideo.pause();
                    quanoVia.pause();

                    stopRecordPlaying();
                    cancelRecordTimer();
                    cancelRecording();

                    videoLayout2.setVisibility(View.GONE);
                    spellLayout.setVisibility(View.VISIBLE);

                    if (wordIndex == words.size() - 1) {
                        nextButton.setText("返回");
                    }
                    else {
                        nextButton.setText("下一个");
                    }

                    recordSeconds = currentWord.word.length() / 12 + 2;
                    String str3 = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
                    recordTextView.setText(str3);
                    scoreView.setText("");
                    commentView.setText("");
                    recordIcon.setImageResource(R.drawable.ic_record);
                    recordState = 0;

                    // The learner's earlier recording for this word is userId_wordId.wav. If it
                    // exists, the play icon shows its active level.
                    String recordedName = MainApp.filesDir + "/book" + MainApp.lessonState.selectedId + "/audio/" + MainApp.lessonState.userId + "_";
                    recordedName = recordedName + currentWord.id + ".wav";

                    File recorded = new File(recordedName);
                    if (recorded.exists() && recorded.isFile() && recorded.length() > 0L) {
                        playRecordIcon.setImageLevel(1);
                    }
                    else {
                        playRecordIcon.setImageLevel(0);
                    }

                    // The tag holds the path that playRecording reads, whether or not the file
                    // exists yet.
                    playRecordIcon.setTag(recordedName);
                    playRecordLayout.setOnClickListener(new PlayRecordClickListener(LetterMain.this, recordedName));

                    RecordClickListener recordClickListener = new RecordClickListener();
                    recordLayout.setOnClickListener(recordClickListener);

                    // The completion listener receives the record prompt built above, together
                    // with the fragment.
                    recordPlayer.setOnCompletionListener(new LetterCompletionListener(LetterMain.this, str3));

                }
                else if (nextButton.getText().toString().equals("返回")) {
                    activity.navController.navigate(R.id.id_letterwords);
                }
                else if (nextButton.getText().toString().equals("下一个")) {
                    showWord(wordIndex + 1);
                }
            }
        });

        // Starts from the word picked in the list. An out-of-range index leaves the page empty.
        int startIndex = WordHolder.selectedIndex;
        showWord(startIndex);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (audioPlayer != null) {
            if (audioPlayer.isPlaying()) {
                audioPlayer.stop();
            }
            audioPlayer.release();
            audioPlayer = null;
        }

        if (recordPlayer != null) {
            if (recordPlayer.isPlaying()) {
                recordPlayer.stop();
            }
            recordPlayer.release();
            recordPlayer = null;
        }

        if (wordTimer != null) {
            wordTimer.cancel();
        }

        cancelRecordTimer();
        cancelRecording();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        cachePath = "LetterMain";

        return inflater.inflate(R.layout.fragment_lettermain, container, false);
    }
}
