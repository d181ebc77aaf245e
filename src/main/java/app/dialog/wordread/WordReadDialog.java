/*
 * Runs a practice dialog for one word: it shows the word, its translation and phonetic, plays up
 * to two reference clips and the user's own recording, and records the user's voice for a set
 * number of seconds. A shared state field keeps actions apart: playback and recording only begin
 * from 0, set it to 3 or 1, and the completion listener or failure branches set it back to 0.
 * Audio paths are kept as view tags and checked on disk again before an icon is relit at image
 * level 1. Dismissing the dialog releases the player, recorder and timer and sets dismissed, which
 * the timer and score callbacks check before touching views.
 */
package app.dialog.wordread;

import app.media.AudioRecorder;
import app.media.AudioScoreUploader;
import app.text.StringUtils;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brineria.czyydct.MainActivity;
import com.brineria.czyydct.R;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.userdata.WordItem2;
import com.brineria.czyydct.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class WordReadDialog implements View.OnClickListener {

    public final WordItem2 wordItem;
    public final Dialog dialog;
    public final View rootView;
    public final TextView wordText;
    public final TextView recordText;
    public final TextView scoreValue;
    public final TextView commentText;
    public final ImageView recordImage;
    public final ImageView audioImage0;
    public final ImageView audioImage1;
    public final ImageView playRecordImage;
    /**
     * Recording length in whole seconds, fixed at construction from the word length; it drives
     * both the countdown timer and the idle prompt text.
     */
    public final int recordSeconds;
    public RecordCountdownTimer countdownTimer;
    public MainActivity activity;
    /**
     * Set only by the dismiss listener; timer and score callbacks return early once it is true,
     * because the player and recorder may already be released.
     */
    public boolean dismissed;
    /**
     * Set when playback completes or fails to prepare; ScoreListener reads it to decide whether it
     * may restore the idle record prompt itself.
     */
    public boolean playbackFinished;
    public AudioRecorder recorder;
    public MediaPlayer mediaPlayer;
    // 0 = idle, 1 = recording, 3 = playing
    public int state;
    /**
     * View id of the last control that started playback; the completion and error branches use it
     * to pick which icon to relight.
     */
    public int lastClickedId;
    /**
     * Set by ScoreListener; the completion listener restores the idle prompt only after a score
     * has arrived.
     */
    public boolean scored;

    /**
     * The context must be a MainActivity, or the cast throws ClassCastException.
     */
    public WordReadDialog(Context context, WordItem2 item) {
        activity = (MainActivity) context;
        wordItem = item;
        rootView = View.inflate(context, R.layout.dialog_abdcread, null);
        dialog = new Dialog(context, R.style.DialogTools);
        dismissed = false;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dismissed = true;

                // Stops and releases the player and clears the field, so PlayClickListener and the
                // completion listener see null and do nothing afterwards.
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.release();
                    mediaPlayer = null;
                }

                if (recorder != null) {
                    recorder.release();
                    recorder = null;
                }
                if (countdownTimer != null) {
                    countdownTimer.cancel();
                    countdownTimer = null;
                }
            }
        });

        final Button back = (Button) rootView.findViewById(R.id.btBack);
        final ScrollView sv = (ScrollView) rootView.findViewById(R.id.svContent);
        back.setOnClickListener(this);
        // Runs once after the first layout to cap the scroll area so long translations do not
        // stretch the dialog past the screen.
        sv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so resetting the layout params below does not trigger this
                // listener again.
                sv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int h = sv.getMeasuredHeight();
                // For example, with screenHeight 1920 the cap is 1152 pixels; a content height of
                // 1300 is cut to 1152, while 900 is left as it is.
                int h_ = (int) (MainApp.screenHeight * 0.6);
                if (h > h_) {
                    ViewGroup.LayoutParams lp = sv.getLayoutParams();
                    lp.height = h_;
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    sv.setLayoutParams(lp);
                }
            }
        });

        mediaPlayer = new MediaPlayer();
        wordText = (TextView) rootView.findViewById(R.id.tvWorden);
        TextView wordCNText = (TextView) rootView.findViewById(R.id.tvWordcn);
        TextView pronounceText = (TextView) rootView.findViewById(R.id.tvPhonetic);
        audioImage0 = (ImageView) rootView.findViewById(R.id.ivAudio0);
        audioImage1 = (ImageView) rootView.findViewById(R.id.ivAudio1);
        RelativeLayout playRecordRl = (RelativeLayout)
                rootView.findViewById(R.id.rlPlayRecord);
        RelativeLayout recordRl = rootView.findViewById(R.id.rlRecord);
        TextView playRecordTv = rootView.findViewById(R.id.tvPlayrecordText);
        recordText = rootView.findViewById(R.id.tvRecordText);
        playRecordImage = rootView.findViewById(R.id.ivPlayrecord);
        recordImage = rootView.findViewById(R.id.ivRecord);
        scoreValue = rootView.findViewById(R.id.tvScore);
        commentText = rootView.findViewById(R.id.tvComment);
        PlayClickListener pcl = new PlayClickListener();
        wordText.setText(wordItem.word);
        // Translation parts separated by "|" become HTML line breaks, so each part shows on its
        // own line.
        wordCNText.setText(Html.fromHtml(wordItem.translation.replace("|", "<br>")));
        pronounceText.setText(wordItem.phonetic);
        // Integer division adds one second per 12 characters: a 5-letter word gets 0 + 2 = 2
        // seconds, a 24-character phrase gets 2 + 2 = 4.
        recordSeconds = wordItem.word.length() / 12 + 2;
        final String text = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
        recordText.setText(text);
        state = 0;
        // Reference audio lives under the audio folder of the book chosen by
        // lessonState.selectedId.
        String pathAudio = MainApp.filesDir +
                "/book" + MainApp.lessonState.selectedId +
                "/audio/" + wordItem.soundFile;
        File audioFile = new File(pathAudio);
        // The icon is enabled and lit only when the clip is a non-empty regular file; otherwise it
        // stays disabled at level 0, so later relighting skips it.
        if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
            audioImage0.setTag(pathAudio);
            audioImage0.setImageLevel(1);
            audioImage0.setOnClickListener(pcl);
            audioImage0.setEnabled(true);
        } else {
            audioImage0.setImageLevel(0);
            audioImage0.setEnabled(false);
        }

        final String pathAudio1 = MainApp.filesDir +
                "/book" + MainApp.lessonState.selectedId +
                "/audio/" + wordItem.soundFile2;
        audioFile = new File(pathAudio1);
        if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
            audioImage1.setTag(pathAudio1);
            audioImage1.setImageLevel(1);
            audioImage1.setOnClickListener(pcl);
            audioImage1.setEnabled(true);
        } else {
            audioImage1.setImageLevel(0);
            audioImage1.setEnabled(false);
        }

        // Path of the user's recording, built from the files dir, book id, user id, word id and a
        // .wav suffix; the icon is lit only if a non-empty file is already there.
        final String pathRecord = StringUtils.appendTwo(new StringBuilder().append(MainApp.filesDir)
                        .append("/book").append(MainApp.lessonState.selectedId)
                        .append("/audio/").append(MainApp.lessonState.userId).append("_"),
                String.valueOf(wordItem.id), ".wav");
        audioFile = new File(pathRecord);
        if (audioFile.exists() && audioFile.isFile() && audioFile.length() > 0) {
            playRecordImage.setImageLevel(1);
        } else {
            playRecordImage.setImageLevel(0);
        }
        // The same path is tagged on three views so a tap on any of them plays the recording;
        // lastClickedId later tells them apart.
        playRecordRl.setTag(pathRecord);
        playRecordRl.setOnClickListener(pcl);
        playRecordTv.setTag(pathRecord);
        playRecordTv.setOnClickListener(pcl);
        playRecordImage.setOnClickListener(pcl);
        playRecordImage.setTag(pathRecord);

        recordRl.setOnClickListener(new RecordClickListener());
        // Resets the player for reuse and returns to idle, then relights only the icon that was
        // dimmed when playback began.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                if (mediaPlayer != null) {
                    mediaPlayer.reset();
                    state = 0;
                    recordImage.setImageResource(R.drawable.ic_record);
                    if (lastClickedId == R.id.ivAudio0) {
                        activateIfFileExists(audioImage0);
                    } else if (lastClickedId == R.id.ivAudio1) {
                        activateIfFileExists(audioImage1);
                    } else if (lastClickedId == R.id.ivPlayrecord ||
                            lastClickedId == R.id.rlPlayRecord ||
                            lastClickedId == R.id.tvPlayrecordText) {
                        activateIfFileExists(playRecordImage);
                    }
                    playbackFinished = true;

                    if (scored) {
                        recordText.setText(text);
                    }
                }
            }
        });
    }

    /**
     * Relights an icon only when it is enabled and its tag names a non-empty file; it never sets
     * level 0, so dimming is left to the callers. Tags shorter than three characters are ignored.
     */
    public void activateIfFileExists(ImageView iv) {
        if (iv == null) {
            return;
        }
        if (!iv.isEnabled()) {
            return;
        }
        String path = (String) iv.getTag();
        if (path == null || (path.length() < 3)) {
            return;
        }
        File file = new File(path);
        if (file.exists() && file.isFile() && file.length() > 0) {
            iv.setImageLevel(1);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btBack) {
            dialog.dismiss();
        }
    }

    /**
     * Plays the file whose path is tagged on the clicked view; all three play controls and both
     * reference icons share one instance.
     */
    public class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Taps are ignored while recording (1) or playing (3).
            if (state != 0) {
                return;
            }
            String path = (String) view.getTag();
            if (path == null) {
                return;
            }

            if (!StringUtils.fileExists(path)) {
                return;
            }
            if (mediaPlayer == null) {
                return;
            }
            // Marked as playing before preparing; the IOException branch sets it back to 0.
            state = 3;
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }

            try {
                // Reset, set the source, then prepare is the order MediaPlayer accepts from any
                // state, including after an earlier completion.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepare();
            } catch (IOException e) {
                // On a prepare failure the icons and idle prompt are restored as if playback had
                // finished, so the dialog stays usable.
                recordImage.setImageResource(R.drawable.ic_record);
                if (lastClickedId == R.id.ivAudio0) {
                    activateIfFileExists(audioImage0);
                } else if (lastClickedId == R.id.ivAudio1) {
                    activateIfFileExists(audioImage1);
                } else if (lastClickedId == R.id.ivPlayrecord ||
                        lastClickedId == R.id.rlPlayRecord ||
                        lastClickedId == R.id.tvPlayrecordText) {
                    activateIfFileExists(playRecordImage);
                }
                playbackFinished = true;
                state = 0;
                final String text = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
                recordText.setText(text);
                return;
            }
            // The clicked control's icon is dimmed to level 0 while playing, and the other two are
            // relit if their files exist.
            if (!mediaPlayer.isPlaying()) {
                lastClickedId = view.getId();
                if (lastClickedId == R.id.ivAudio0) {
                    audioImage0.setImageLevel(0);
                    activateIfFileExists(audioImage1);
                    activateIfFileExists(playRecordImage);
                } else if (lastClickedId == R.id.ivAudio1) {
                    audioImage1.setImageLevel(0);
                    activateIfFileExists(audioImage0);
                    activateIfFileExists(playRecordImage);
                } else if (lastClickedId == R.id.ivPlayrecord ||
                        lastClickedId == R.id.rlPlayRecord ||
                        lastClickedId == R.id.tvPlayrecordText) {
                    playRecordImage.setImageLevel(0);
                    activateIfFileExists(audioImage1);
                    activateIfFileExists(audioImage0);
                }
                mediaPlayer.start();
            }
        }
    }

    /**
     * Starts a recording, but only after RECORD_AUDIO permission is granted.
     */
    public class RecordClickListener implements View.OnClickListener {
        public final WordReadDialog dialog = WordReadDialog.this;


        @Override
        public void onClick(View v) {
            if (state != 0) {
                return;
            }
            // Set to recording before the permission request, so further taps are ignored while it
            // is pending; a denial sets it back to 0.
            state = 1;
            // Request code 9 is matched in PermissionResultHandler, which ignores results for
            // other codes.
            activity.requestAppPermissions(9, new PermissionResultHandler(), Manifest.permission.RECORD_AUDIO);
        }

        public class PermissionResultHandler implements BaseActivity.PermissionResultCallback {

            @Override
            public void onPermissionResult(int requestCode, int[] grantResults) {
                if (requestCode == 9) {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        playRecordImage.setImageLevel(0);
                        recordImage.setImageResource(R.drawable.ic_record_u);

                        // Named from the user id and word id, the same pair used for the playback
                        // path built in the constructor.
                        final String recordName = MainApp.lessonState.userId + "_" + wordItem.id;
                        final String recordPath = StringUtils.appendIntAndText(new StringBuilder()
                                        .append(MainApp.filesDir).append("/book"),
                                MainApp.lessonState.selectedId, "/audio/" + recordName);
                        // Reuses the recorder singleton; onFinish clears the field, so each new
                        // recording fetches it again.
                        if (recorder == null) {
                            recorder = AudioRecorder.SingletonHolder.INSTANCE;
                        }
                        recorder.setup(recordPath,
                                new RecordingCallback(RecordClickListener.this, recordPath, recordName));
                        // For a 2-second word this counts down 2000 ms, ticking each second, and
                        // onFinish stops the recorder.
                        countdownTimer = new RecordCountdownTimer(recordSeconds * 1000, 1000);
                        countdownTimer.start();
                        recorder.start2(null);
                    } else {
                        state = 0;
                        Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Shows the seconds left while recording and stops the recorder when time runs out.
     */
    public class RecordCountdownTimer extends CountDownTimer {

        public final int totalSeconds;

        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public RecordCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // For 2000 ms this is 2, the upper bound for a displayed value in onTick.
            totalSeconds = (int) (millisInFuture / 1000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Does nothing after the dialog is dismissed or the activity is finishing, since the
            // views and recorder may be gone.
            if (activity.isFinishing() || dismissed) {
                return;
            }
            if (recorder == null) {
                return;
            }
            if (state == 1) {
                // Division floors the value: 1999 ms left shows as 1 second.
                final int seconds = (int) (millisUntilFinished / 1000);
                if (seconds >= 0 && seconds <= totalSeconds) {
                    String text = String.format(Locale.CHINESE, "%d秒后结束", seconds);
                    recordText.setText(text);
                }
            }
        }

        @Override
        public void onFinish() {
            if (activity.isFinishing() || dismissed) {
                return;
            }
            if (recorder != null) {
                try {
                    recorder.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                recorder = null;
            }
        }
    }

    /**
     * Shows the score and comment returned for a recording. If playback has already finished it
     * restores the idle prompt and icons here; otherwise setting scored lets the completion
     * listener do so.
     */
    public class ScoreListener implements AudioScoreUploader.ScoreCallback {

        @Override
        public void onScore(int code, String scoreValue, int userId, String comment) {
            if (activity.isFinishing() || dismissed) {
                return;
            }

            String text = String.format(Locale.CHINESE, "得分：%s", scoreValue);
            WordReadDialog.this.scoreValue.setText(text);
            WordReadDialog.this.commentText.setText(comment);
            scored = true;
            if (playbackFinished) {
                text = String.format(Locale.CHINESE, "点击录音，%d秒后自动结束", recordSeconds);
                recordText.setText(text);
                recordImage.setImageResource(R.drawable.ic_record);
                activateIfFileExists(playRecordImage);
            }
        }
    }
}
