/*
 * Shows a list of pronunciation exercises where each row can play its reference audio, record the
 * user's own reading and replay that take with a score display. onViewCreated prepares a per-word
 * recording directory, keeps the type 1 exercises of the first word item and binds them to
 * PhoneticAdapter. A row's record button asks for the microphone permission, and
 * RecordPermissionListener then stops the running recording or starts AudioRecorder with a time
 * limit enforced by PlayTimer. All rows share the fragment's one MediaPlayer, playingIcon,
 * audioRecorder and playTimer, which onDestroy releases.
 */
package com.brineria.czyydct.columns.phonetic;


import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brineria.czyydct.R;
import app.media.ContentFragment;
import app.media.AudioRecorder;
import app.phonetic.image.PlayIconResetListener;
import app.phonetic.image.PlaybackErrorListener;
import app.phonetic.image.PlaybackStartListener;
import app.phonetic.image.RecordScoreCallback;
import app.text.StringUtils;
import com.brineria.czyydct.userdata.ExerciseInfo;
import com.brineria.czyydct.userdata.WordHolder;
import com.brineria.czyydct.userdata.WordItem2;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.utilitis.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class PhoneticFollow extends ContentFragment {

    /**
     * Same list object the adapter holds, so a row position indexes both the list view and this
     * field.
     */
    public ArrayList<ExerciseInfo> followItems;
    /**
     * Created lazily by playAudio, then reset and reused for every clip until onDestroy releases
     * it.
     */
    public MediaPlayer mediaPlayer;
    /**
     * Icon of the row whose audio was last started; playAudio restores its idle image before
     * switching to another row.
     */
    public ImageView playingIcon;
    /**
     * Null whenever no recording is running; set to the shared singleton when one starts and
     * cleared when it is stopped by a tap, the timer or onDestroy.
     */
    public AudioRecorder audioRecorder;
    /**
     * Stays -1 until a record permission is granted, then holds the position of that row, even if
     * that position is out of range.
     */
    public int selectedIndex;
    /**
     * Ends with a slash, so a timestamp can be appended directly to form a recording file name.
     */
    public String recordDir;
    /**
     * Counts down the recording time limit for the current take; null when no limit is pending.
     */
    public PlayTimer playTimer;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets the inherited cachePath before the layout is inflated.
        cachePath = "PhoneticFollow";
        return inflater.inflate(R.layout.fragment_phoneticfollow, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("国际音标", "练一练");
        // Combines the app files directory, the selected lesson id and WordHolder.selectedIndex
        // into the directory that holds this word's recordings.
        recordDir = StringUtils.appendTwo(new StringBuilder().append(MainApp.filesDir).append("/book").append(MainApp.lessonState.selectedId).append("/"), String.valueOf(WordHolder.selectedIndex), "/ybrecord/");
        File recordDirFile = new File(recordDir);
        // If the directory is missing and cannot be created, setup stops here, so the list gets no
        // adapter and the continue button gets no listener.
        if (!recordDirFile.exists() && !recordDirFile.mkdirs()) {
            return;
        }
        Button continueButton = rootView.findViewById(R.id.continue_bt);
        ListView listView = rootView.findViewById(R.id.lvPhoneticFollow);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.navController.navigate(R.id.id_phoneticexercise);
            }
        });
        ArrayList<WordItem2> wordItems = WordHolder.wordList;
        // A null or empty word list means nothing can be shown, so the user is sent back to the
        // reading page instead.
        if (wordItems == null || wordItems.size() <= 0) {
            Toast.makeText(activity, "数据初始化失败", Toast.LENGTH_SHORT).show();
            activity.navController.navigate(R.id.id_phoneticread);
            return;
        }

        followItems = new ArrayList<>();
        // Only the first word item's exercises are used, and only those with type 1 are kept, in
        // their original order.
        if (wordItems.get(0).exercises != null && wordItems.get(0).exercises.size() > 0) {
            for (int i = 0; i < wordItems.get(0).exercises.size(); i++) {
                if (wordItems.get(0).exercises.get(i).type == 1) {
                    followItems.add(wordItems.get(0).exercises.get(i));
                }
            }
        }
        PhoneticAdapter phoneticAdapter = new PhoneticAdapter(activity, followItems);
        listView.setAdapter(phoneticAdapter);
        selectedIndex = -1;
    }

    public class PhoneticAdapter extends BaseAdapter {
        public LayoutInflater inflater;
        public ArrayList<ExerciseInfo> items;

        public PhoneticAdapter(Context context, ArrayList<ExerciseInfo> infos) {
            items = infos;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_phonetic_follow, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.textView = convertView.findViewById(R.id.tv1);
                viewHolder.recordingText = convertView.findViewById(R.id.tvRecording);
                viewHolder.scoreIcon1 = convertView.findViewById(R.id.iv_s1);
                viewHolder.scoreIcon2 = convertView.findViewById(R.id.iv_s2);
                viewHolder.scoreIcon4 = convertView.findViewById(R.id.iv_s4);
                viewHolder.scoreIcon5 = convertView.findViewById(R.id.iv_s5);
                viewHolder.scoreIcon6 = convertView.findViewById(R.id.iv_s6);
                viewHolder.hfIcon = convertView.findViewById(R.id.hf_iv);
                viewHolder.clickLayout = convertView.findViewById(R.id.ll2);
                viewHolder.scoreLayout = convertView.findViewById(R.id.score_ll);
                viewHolder.playIcon = convertView.findViewById(R.id.plays_iv);
                viewHolder.recordIcon = convertView.findViewById(R.id.fayin_iv);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            final ExerciseInfo item = items.get(position);
            viewHolder.textView.setText(Html.fromHtml(item.text));
            // A row counts as scored only with both a recording path and a non-negative score;
            // otherwise the score area and replay icon are hidden.
            if (item.recordPath != null && item.score >= 0) {
                viewHolder.scoreIcon1.setVisibility(View.GONE);
                viewHolder.scoreIcon2.setVisibility(View.GONE);
                viewHolder.scoreIcon4.setVisibility(View.GONE);
                viewHolder.scoreIcon5.setVisibility(View.GONE);
                viewHolder.scoreIcon6.setVisibility(View.GONE);
                final ViewHolder clickHolder = viewHolder;
                // Exactly three icons are shown for any score: 85 shows icons 4, 5 and 6, 70 shows
                // 4, 5 and 1, and 40 shows 4, 1 and 2.
                if (item.score >= 80) {
                    viewHolder.scoreIcon4.setVisibility(View.VISIBLE);
                    viewHolder.scoreIcon5.setVisibility(View.VISIBLE);
                    viewHolder.scoreIcon6.setVisibility(View.VISIBLE);
                } else if (item.score >= 60) {
                    viewHolder.scoreIcon4.setVisibility(View.VISIBLE);
                    viewHolder.scoreIcon5.setVisibility(View.VISIBLE);
                    viewHolder.scoreIcon1.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.scoreIcon4.setVisibility(View.VISIBLE);
                    viewHolder.scoreIcon1.setVisibility(View.VISIBLE);
                    viewHolder.scoreIcon2.setVisibility(View.VISIBLE);
                }
                viewHolder.scoreLayout.setVisibility(View.VISIBLE);
                viewHolder.hfIcon.setVisibility(View.VISIBLE);
                viewHolder.clickLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Replays the user's own take through the shared player, with the replay
                        // icon marked as playing.
                        PhoneticFollow.playAudio(PhoneticFollow.this, item.recordPath, clickHolder.hfIcon);
                    }
                });
            } else {
                // Unscored rows hide the score icons without freeing their space, while the score
                // layout and replay icon collapse entirely.
                viewHolder.scoreIcon1.setVisibility(View.INVISIBLE);
                viewHolder.scoreIcon2.setVisibility(View.INVISIBLE);
                viewHolder.scoreIcon4.setVisibility(View.INVISIBLE);
                viewHolder.scoreIcon5.setVisibility(View.INVISIBLE);
                viewHolder.scoreIcon6.setVisibility(View.INVISIBLE);
                viewHolder.scoreLayout.setVisibility(View.GONE);
                viewHolder.hfIcon.setVisibility(View.GONE);
            }

            // The recording flag drives both the record button image, pause while recording, and
            // the visibility of the recording label.
            if (item.recording) {
                viewHolder.recordIcon.setImageResource(R.drawable.ic_pause_accent);
                viewHolder.recordingText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.recordIcon.setImageResource(R.drawable.ic_record_accent);
                viewHolder.recordingText.setVisibility(View.GONE);
            }
            final ViewHolder playHolder = viewHolder;
            viewHolder.playIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A cached copy named cache dir + lesson id + "_" + audio name is used only if
                    // it exists and is non-empty; otherwise the proxy server gives a URL for the
                    // remote audio with the file name appended.
                    String cacheURL = MainApp.videoCacheDir + MainApp.lessonState.selectedId + "_" + item.audioName;
                    File file = new File(cacheURL);
                    String proxyURL;
                    if (file.exists() && file.length() > 0) {
                        proxyURL = cacheURL;
                    } else {
                        proxyURL = MainApp.getProxyServer().getProxyUrl(item.audioUrl + "&filename=" + item.audioName);
                    }

                    PhoneticFollow.playAudio(PhoneticFollow.this, proxyURL, playHolder.playIcon);
                }
            });
            viewHolder.recordIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Request code 9 must match the check in RecordPermissionListener; the row
                    // position and replay icon travel with the callback.
                    activity.requestAppPermissions(9, new RecordPermissionListener(position, playHolder.hfIcon), Manifest.permission.RECORD_AUDIO);
                }
            });
            return convertView;
        }


        /**
         * Runs after the microphone permission request and toggles recording for one row: a
         * recording row is stopped, any other row starts a new timed take.
         */
        public class RecordPermissionListener implements BaseActivity.PermissionResultCallback {
            public final int position;
            public final ImageView iconView;

            public RecordPermissionListener(int position, ImageView iconView) {
                this.position = position;
                this.iconView = iconView;
            }

            @Override
            public void onPermissionResult(int requestCode, int[] grantResults) {
                // Results for other request codes belong to other callers and are ignored.
                if (requestCode != 9) {
                    return;
                }
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getPhoneticFollow().selectedIndex = position;
                    if (position >= getPhoneticFollow().followItems.size()) {
                        return;
                    }
                    // Any playing clip is paused before a take starts or stops.
                    if (getPhoneticFollow().mediaPlayer != null && getPhoneticFollow().mediaPlayer.isPlaying()) {
                        getPhoneticFollow().mediaPlayer.pause();
                    }
                    ExerciseInfo exerciseInfo = getPhoneticFollow().followItems.get(getPhoneticFollow().selectedIndex);
                    // For a row already recording, this tap ends the take early: the timer is
                    // cancelled first so its onFinish cannot stop the recorder a second time.
                    if (exerciseInfo.recording) {
                        if (getPhoneticFollow().playTimer != null) {
                            getPhoneticFollow().playTimer.cancel();
                            getPhoneticFollow().playTimer = null;
                        }
                        if (getPhoneticFollow().audioRecorder != null) {
                            try {
                                getPhoneticFollow().audioRecorder.stop();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                            getPhoneticFollow().audioRecorder = null;
                        }
                    } else {
                        // The flag is set and the list refreshed before recording starts, so the
                        // row shows its pause icon and recording label right away.
                        exerciseInfo.recording = true;
                        notifyDataSetChanged();
                        // The millisecond timestamp gives each take a new file in recordDir
                        // instead of overwriting the last one.
                        String recordFileID = String.valueOf(new Date().getTime());
                        String recordFileName = StringUtils.appendTwo(new StringBuilder(), getPhoneticFollow().recordDir, recordFileID);
                        // recording time limit in seconds grows with the text length
                        int recordTimeLength = 2 + (exerciseInfo.text.length() / 8);
                        if (getPhoneticFollow().audioRecorder == null) {
                            getPhoneticFollow().audioRecorder = AudioRecorder.SingletonHolder.INSTANCE;
                        }
                        // The callback gets the adapter, file name, exercise and id for this take.
                        getPhoneticFollow().audioRecorder.setup(recordFileName, new RecordScoreCallback(PhoneticAdapter.this, recordFileName, exerciseInfo, recordFileID));
                        // The timer ticks once a second but does no tick work; only onFinish
                        // matters, and its third argument is not used.
                        getPhoneticFollow().playTimer = getPhoneticFollow().new PlayTimer(recordTimeLength * 1000, 1000L, null);
                        getPhoneticFollow().playTimer.start();
                        getPhoneticFollow().audioRecorder.start2(null);

                    }
                } else {
                    Toast.makeText(activity, "没有录音权限，无法录音。", Toast.LENGTH_SHORT).show();
                }
            }
        }

        public class ViewHolder {
            public TextView textView, recordingText;
            public ImageView scoreIcon1, scoreIcon2, scoreIcon4, scoreIcon5, scoreIcon6, hfIcon, playIcon, recordIcon;
            public LinearLayout clickLayout, scoreLayout;
        }

        public final PhoneticFollow getPhoneticFollow() {
            return PhoneticFollow.this;
        }
    }


    /**
     * Enforces the recording time limit: when it runs out it stops the recorder, unless the page
     * is finishing or stopped.
     */
    public class PlayTimer extends CountDownTimer {
        public PlayTimer(long millisInFuture, long countDownInterval, Object p_Obj) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // Uses the inherited stopped flag so a limit that expires after the page has stopped
            // does not touch the recorder.
            if (activity.isFinishing() || stopped) {
                return;
            }
            // The recorder is already null if the user stopped the take by tapping before the
            // limit.
            if (audioRecorder != null) {
                try {
                    audioRecorder.stop();
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
                // Clearing the field lets the next take pick up the singleton again in
                // RecordPermissionListener.
                audioRecorder = null;
            }
        }
    }

   /**
    * Plays one URL or file path through the page's shared player and marks imgview as the playing
    * icon, after restoring the previous icon: the replay icon gets ic_playdd, any other icon
    * ic_play_accent.
    */
   public static void playAudio(final PhoneticFollow page, String audioURL, ImageView imgview) {
        if (page.playingIcon != null) {
            if (page.playingIcon.getId() == R.id.hf_iv) {
                page.playingIcon.setImageResource(R.drawable.ic_playdd);
            } else {
                page.playingIcon.setImageResource(R.drawable.ic_play_accent);
            }
            page.playingIcon = null;
        }
        if (page.mediaPlayer == null) {
            page.mediaPlayer = new MediaPlayer();
        } else {
            // Reset returns a used player to its idle state so a new data source can be set.
            page.mediaPlayer.reset();
        }

        page.playingIcon = imgview;
        try {
            page.mediaPlayer.setDataSource(audioURL);
            page.mediaPlayer.prepareAsync();
            page.mediaPlayer.setOnPreparedListener(new PlaybackStartListener(page, imgview, null));
            page.mediaPlayer.setOnCompletionListener(new PlayIconResetListener(page, imgview, null));
            page.mediaPlayer.setOnErrorListener(new PlaybackErrorListener(page, null));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The player is stopped only while playing, then released and cleared; the recorder is
     * released and the timer cancelled so it cannot fire on a destroyed page.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (audioRecorder != null) {
            audioRecorder.release();
            audioRecorder = null;
        }
        if (playTimer != null) {
            playTimer.cancel();
            playTimer = null;
        }
    }

}
