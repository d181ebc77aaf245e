/*
 * Plays a unit's dictation word list aloud: each word is played repeatCount times, with its
 * sentence recording on odd repeats, a configurable gap, speed, shuffle and loop. When the unit
 * has no cached words, onViewCreated shows a loading popup and sends a request, and onDataReceived
 * parses the reply into WordItem objects, queues audio downloads through downloadAudio and then
 * calls buildWordList, which filters by type mask, may shuffle and installs a WordAdapter.
 * playWord starts MediaPlayer and a PlaybackTimer sized to the clip. The timer's onFinish then
 * decides whether to replay, advance or stop, and posts the next playWord through a Handler after
 * the interval. currentItem, repeatIndex, timer and handler are shared by all these paths, so each
 * path that switches or stops words cancels the timer and pending posts first.
 */
package com.brineria.czyydct.columns.tingxie;

import app.media.AppUtils;
import app.media.ContentFragment;
import app.media.FileDownloadTask;
import app.media.JsonRequestTask;
import app.text.StringUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.brineria.czyydct.R;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.userdata.BookInfo;
import com.brineria.czyydct.userdata.WordItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class DtWordPaper extends ContentFragment {

    /**
     * Directory holding this book's audio files, ending in a slash so file names are appended
     * directly; set in onViewCreated before any download or playback.
     */
    public String basePath;
    /**
     * Names already on disk at start plus every name queued for download since, so each audio file
     * is fetched at most once even when several words share it.
     */
    public List<String> playedFiles;
    /**
     * Captured when the fragment is constructed; onViewCreated returns early if it is null.
     */
    public final BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;

    /**
     * Zero-based index of the play within the current word's repeat cycle; even values play
     * audioFile, odd ones the sentence recording when there is one.
     */
    public int repeatIndex;
    public ListView listView;
    public Button actionButton;
    public TextView intervalText, repeatText, speedText;
    public SeekBar intervalBar, repeatBar, speedBar;
    public Switch loopSwitch, orderSwitch;
    public ProgressBar progressBar;

    /**
     * Holds the delayed playWord post made by onFinish; emptied with removeCallbacksAndMessages
     * whenever playback is switched, paused or torn down.
     */
    public Handler handler;
    /**
     * Non-null only while a clip's timed slot is running; onFinish nulls it, and the null check
     * there drops a finish from a timer already replaced.
     */
    public PlaybackTimer timer;
    public MediaPlayer mediaPlayer;
    public WordAdapter adapter;
    /**
     * Word being played or last played; its position field indexes adapter.items.
     */
    public WordItem currentItem;

    /**
     * interval is seconds between plays (0 to 8 from the seek bar), repeatCount is plays per word
     * (1 to 5), and speed is the playback rate in tenths, so 10 is normal rate.
     */
    public int interval, repeatCount, speed;
    public boolean shuffle, loop;

    /**
     * Downloads queued and downloads completed for the current request; the loading popup closes
     * when finishedCount reaches totalCount.
     */
    public int totalCount, finishedCount;

    /**
     * Times one play of a clip; it does nothing per tick and does all its work in onFinish.
     */
    public class PlaybackTimer extends CountDownTimer {
        public PlaybackTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // stopped is checked before and after the timer is cleared, so a finish arriving after
            // onDestroy touches nothing; setting timer to null marks this slot as used.
            if (stopped) return;
            if (timer == null) return;
            timer = null;
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            if (activity.isFinishing() || stopped) return;
            if (mediaPlayer == null) return;
            // Silences any remaining sound before the next play starts after the interval.
            if (mediaPlayer.isPlaying()) mediaPlayer.pause();

            if (currentItem == null) return;
            // Repeat the current word until repeatCount is reached, then move on (or wrap when looping)
            int nextIndex = -1;
            // With repeatCount 3, repeatIndex goes 0 to 1 to 2 replaying the same word, and at 2
            // the test 3 >= 3 resets it to 0 and moves to the next row; with repeatCount 1 every
            // finish advances.
            if (repeatIndex + 1 >= repeatCount) {
                repeatIndex = 0;
                currentItem.playing = false;

                View child = getChildAtPosition(listView, currentItem.position);
                if (child != null) {
                    child.findViewById(R.id.ivclickplay).setVisibility(View.GONE);
                }

                // On the last row nextIndex stays -1 unless loop is on, in which case playback
                // wraps to row 0.
                if (currentItem.position >= adapter.items.size() - 1) {
                    if (loop) {
                        nextIndex = 0;
                    }
                } else {
                    nextIndex = currentItem.position + 1;
                }
            } else {
                repeatIndex++;
                nextIndex = currentItem.position;
            }
            // The delay is interval seconds in milliseconds, e.g. interval 2 gives 2000 ms of
            // silence before the next play; a fresh Handler holds the post, the earlier one having
            // been emptied above.
            if (nextIndex >= 0) {
                final int targetIndex = nextIndex;
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playWord(targetIndex);
                    }
                }, interval * 1000);
            } else {
                // No next word: the highlight and play icon are cleared and currentItem is
                // dropped, so the action button later starts again from row 0.
                View view = getChildAtPosition(listView, currentItem.position);
                if (view != null) {
                    AppUtils.setBackgroundAndChildVisibility(view, R.drawable.shape_textview, R.id.ivclickplay, View.GONE);
                }
                currentItem.playing = false;
                currentItem = null;
                actionButton.setText("");
            }
        }
    }

    public class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Tapping a row always starts its repeat cycle from the first play.
            repeatIndex = 0;
            playWord(position);
        }
    }

    public void playWord(final int pos) {
        // An out-of-range position, a missing adapter or a missing player ends the call without
        // touching the current state.
        if ((pos < 0) || (adapter == null) || (adapter.items == null) || (pos > adapter.items.size() - 1)) return;
        WordItem item = adapter.items.get(pos);
        if (item == null) return;
        if (mediaPlayer == null) return;
        // The old timer and any pending post are cancelled first; otherwise a finish or delayed
        // post from the previous word could jump playback elsewhere.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        String audioPath = null;
        // The previous row's highlight is cleared only if it is on screen; off-screen rows get the
        // right look from WordAdapter.getView, which reads currentItem.
        if (currentItem != null) {
            View previousView = getChildAtPosition(listView, currentItem.position);
            if (previousView != null) {
                AppUtils.setBackgroundAndChildVisibility(previousView, R.drawable.shape_textview, R.id.ivclickplay, View.GONE);
            }
            currentItem.playing = false;
        }
        currentItem = item;
        View itemView = getChildAtPosition(listView, item.position);
        if (itemView != null) {
            AppUtils.setBackgroundAndChildVisibility(itemView, R.drawable.shape_textview_p, R.id.ivclickplay, View.VISIBLE);
        }
        currentItem.playing = true;
        // Odd repeats use the alternate recording when there is one
        if (repeatIndex % 2 == 0) {
            audioPath = basePath + item.audioFile;
        } else {
            // An empty sentenceAudioFile falls back to the main recording, so words without one
            // play the same clip on every repeat.
            if (TextUtils.isEmpty(item.sentenceAudioFile))
                audioPath = basePath + item.audioFile;
            else
                audioPath = basePath + item.sentenceAudioFile;
        }
        boolean success = true;
        String fullPath = audioPath;
        // reset returns the player to its idle state, which setDataSource needs after an earlier
        // clip; a missing file or a failed prepare leaves success false and no sound starts.
        if (StringUtils.fileExists(fullPath)) {
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(audioPath);
                mediaPlayer.prepare();
            } catch (IOException e) {
                success = false;
                e.printStackTrace();
            }
        } else {
            success = false;
        }
        if (success) {
            // Speed can only be set from API 23; it is changed only when it differs from speed /
            // 10 by more than 0.01, e.g. speed 15 asks for 1.5x.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Math.abs(mediaPlayer.getPlaybackParams().getSpeed() - speed / 10f) > 0.01) {
                    mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed / 10f));
                }
            }
            mediaPlayer.start();
        }
        // The timer is started even when the clip failed, so onFinish still runs and the sequence
        // can move on; its length is the duration scaled by speed, e.g. a 2000 ms clip at speed 20
        // gives 2000 * 10 / 20 = 1000 ms.
        timer = new PlaybackTimer(mediaPlayer.getDuration() * 10 / speed, 17);
        timer.start();

        // Scrolls the list only when the word is outside the visible range.
        if ((currentItem.position < listView.getFirstVisiblePosition()) || (currentItem.position > listView.getLastVisiblePosition())) {
            listView.requestFocusFromTouch();
            listView.setSelection(currentItem.position);
        }
        actionButton.setText("");
    }

    /**
     * Maps an adapter position to an on-screen child, since ListView children are only the visible
     * rows: with first visible 10, position 12 is child 2; rows off screen give null.
     */
    public View getChildAtPosition(ListView listview, final int position) {
        if (listview == null) return null;
        final int firstPosition = listview.getFirstVisiblePosition();
        final int lastPosition = listview.getLastVisiblePosition();
        if ((position < firstPosition) || (position > lastPosition)) {
            return null;
        }
        return listview.getChildAt(position - firstPosition);
    }

    /**
     * Cancelling the timer and pending post stops automatic advancing; currentItem is kept, so the
     * action button resumes at the same word with repeatIndex reset to 0.
     */
    public void pausePlayback() {
        if (activity.isFinishing() || stopped) return;
        if (mediaPlayer == null) return;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (currentItem != null) {
            currentItem.playing = false;
            View child = getChildAtPosition(listView, currentItem.position);
            if (child != null) {
                child.findViewById(R.id.ivclickplay).setVisibility(View.GONE);
            }
        }
        if (mediaPlayer.isPlaying()) mediaPlayer.pause();
        actionButton.setText("");
    }

    /**
     * Rebuilds the adapter from unitInfo.m_dtwordlist; called when data arrives, at startup with
     * cached data, and when the shuffle switch changes.
     */
    public final void buildWordList() {
        if (unitInfo.m_dtwordlist != null && unitInfo.m_dtwordlist.size() > 0) {
            // Keep only the word types enabled in the unit's m_wordtype mask
            ArrayList<WordItem> items = new ArrayList<>();
            for (WordItem item : unitInfo.m_dtwordlist) {
                // Each allowed type has its own bit, e.g. a mask of 0x05 keeps types 0 and 3 and
                // drops 1 and 5; any other type value is never kept.
                if (((item.wordType == 0) && ((unitInfo.m_wordtype & 0x01) > 0))
                        || ((item.wordType == 1) && ((unitInfo.m_wordtype & 0x02) > 0))
                        || ((item.wordType == 3) && ((unitInfo.m_wordtype & 0x04) > 0))
                        || ((item.wordType == 5) && ((unitInfo.m_wordtype & 0x08) > 0))) {
                    items.add(item);
                }
            }
            if (items.size() > 0) {
                // currentItem is dropped because positions are about to be renumbered and would no
                // longer point at the same word.
                if (currentItem != null) {
                    currentItem.playing = false;
                    currentItem = null;
                }
                if (shuffle) Collections.shuffle(items);
                // position is set to the index after shuffling; playWord, onFinish and
                // getChildAtPosition all treat it as the adapter index. These WordItem objects are
                // the ones in m_dtwordlist, so the fields change there too.
                for (int i = 0; i < items.size(); i++) {
                    items.get(i).position = i;
                    items.get(i).playing = false;
                }
                adapter = new WordAdapter(getActivity(), items);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new ItemClickListener());
            } else {
                // An empty filtered list or an empty unit leaves the existing adapter in place and
                // only shows a message.
                Toast.makeText(getActivity(), "没有符合的单词。", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getActivity(), "单元没有单词信息。", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Resolves both paths canonically and requires the target to begin with the base, so names
     * that climb out with parent segments are refused; an IOException also yields false.
     */
    private boolean isUnderBasePath(String name) {
        try {
            String base = new File(basePath).getCanonicalPath();
            String target = new File(basePath + name).getCanonicalPath();
            return target.startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * totalCount is raised before the task runs so the popup cannot close while this download is
     * pending; each completion raises finishedCount and moves the progress bar.
     */
    public final void downloadAudio(String url, String fileName) {
        totalCount++;
        new FileDownloadTask(new FileDownloadTask.DownloadCallback() {
            @Override
            public void onComplete(String f) {
                finishedCount++;
                progressBar.setProgress(finishedCount);
                if (finishedCount >= totalCount) {
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                        popupWindow = null;
                    }
                }
            }

            @Override
            public void onProgress(Integer... values) {

            }
        }).executeOnExecutor(cachedThreadPool, url, fileName);
    }

    @Override
    public void onDataReceived(int command, String type, JSONArray ossarr, String ossurl, byte[] bytes) {
        // Only reply 33, the word-list request sent from onViewCreated, is handled; counters and
        // progress are reset for this batch.
        if (command == 33) {
            totalCount = 0;
            finishedCount = 0;
            progressBar.setProgress(0);
            if (ossarr != null) {
                // Replaces the unit's word list; each entry is a positional array: 0 word, 1
                // meaning, 2 phonetic, 3 audio file, 4 audio URL, 5 sentence file, 6 sentence URL,
                // 7 word type, with empty text or 0 for a missing slot.
                unitInfo.m_dtwordlist = new ArrayList<>();
                String english, chinese, phonetic, audiofile, soundurl, pastfile, fallfileurl;
                int nDixie;
                for (int i = 0; i < ossarr.length(); i++) {
                    JSONArray wordobject = ossarr.optJSONArray(i);
                    english = wordobject.optString(0, "");
                    chinese = wordobject.optString(1, "");
                    phonetic = wordobject.optString(2, "");
                    audiofile = wordobject.optString(3, "");
                    soundurl = wordobject.optString(4, "");
                    pastfile = wordobject.optString(5, "");
                    fallfileurl = wordobject.optString(6, "");
                    nDixie = wordobject.optInt(7, 0);
                    WordItem item = new WordItem();
                    item.word = english;
                    item.meaning = chinese;
                    item.phonetic = phonetic;
                    item.audioFile = audiofile;
                    item.audioUrl = soundurl;
                    item.sentenceAudioFile = pastfile;
                    item.sentenceAudioUrl = fallfileurl;
                    item.wordType = nDixie;
                    unitInfo.m_dtwordlist.add(item);

                    // A file is downloaded only when its URL is longer than two characters, it is
                    // not yet in playedFiles and it stays under basePath; adding it to playedFiles
                    // at once keeps a later word from queuing it again.
                    if ((soundurl.length() > 2) && !playedFiles.contains(audiofile) && isUnderBasePath(audiofile)) {
                        downloadAudio(soundurl, basePath + audiofile);
                        playedFiles.add(audiofile);
                    }
                    if ((fallfileurl.length() > 2) && !playedFiles.contains(pastfile) && isUnderBasePath(pastfile)) {
                        downloadAudio(fallfileurl, basePath + pastfile);
                        playedFiles.add(pastfile);
                    }
                }
                buildWordList();
            }
            // The bar's maximum is set after the loop, once totalCount is known; if nothing was
            // queued, 0 >= 0 closes the popup at once.
            progressBar.setMax(totalCount);
            if (finishedCount >= totalCount) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        cachePath = "DTWordPaper";

        return inflater.inflate(R.layout.fragment_dtwordpaper, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Without a current unit nothing is set up, not even the base class's view handling.
        if (unitInfo == null) return;
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles("", "");

        SharedPreferences.Editor editor = activity.getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE).edit();
        // Records the unit name under a key built from activity.pendingAction.
        editor.putString("ItemStudied" + activity.pendingAction, "" + unitInfo.unitname + "");
        editor.apply();

        // Audio is kept per book under the app's files directory, and playedFiles starts from the
        // names already there.
        basePath = MainApp.filesDir + "/book" + MainApp.lessonState.selectedId + "/mp3/";
        playedFiles = AppUtils.listFileNames(basePath);

        TextView titleText = rootView.findViewById(R.id.tvTitle);
        intervalText = rootView.findViewById(R.id.tvInterval);
        intervalBar = rootView.findViewById(R.id.sbInterval);
        repeatText = rootView.findViewById(R.id.tvRepeat);
        repeatBar = rootView.findViewById(R.id.sbRepeat);
        orderSwitch = rootView.findViewById(R.id.swOrder);
        loopSwitch = rootView.findViewById(R.id.swLoop);
        speedBar = rootView.findViewById(R.id.sbSpeed);
        speedText = rootView.findViewById(R.id.tvSpeed);
        listView = rootView.findViewById(R.id.lvWordlist);
        actionButton = rootView.findViewById(R.id.btAction);

        SharedPreferences preferences = activity.getApplicationContext().getSharedPreferences("", Context.MODE_PRIVATE);
        // Saved settings, with defaults of interval 0, repeatCount 3, no shuffle, no loop and
        // speed 10.
        interval = preferences.getInt("DTWordInterval", 0);
        repeatCount = preferences.getInt("DTWordRepeat", 3);
        shuffle = preferences.getBoolean("DTWordDisturb", false);
        loop = preferences.getBoolean("DTWordLoop", false);
        speed = preferences.getInt("DTWordSpeed", 10);

        // The bars store offsets: repeat progress is repeatCount - 1 and speed progress is speed -
        // 3, reversed in their listeners.
        intervalBar.setMax(8);
        intervalBar.setProgress(interval);
        intervalText.setText(String.format(Locale.getDefault(), "", interval));
        repeatBar.setMax(4);
        repeatBar.setProgress(repeatCount - 1);
        repeatText.setText(String.format(Locale.getDefault(), "", repeatCount));
        orderSwitch.setChecked(shuffle);
        loopSwitch.setChecked(loop);
        speedBar.setProgress(speed - 3);

        String strSpeed = String.format(Locale.CHINESE, "", speed / 10.0);
        // A suffix is picked by speed band: below 6, below 8, below 10, exactly 10, below 13,
        // below 16, and 16 upward.
        if (speed < 6) strSpeed += "";
        else if (speed < 8) strSpeed += "";
        else if (speed < 10) strSpeed += "";
        else if (speed == 10) strSpeed += "";
        else if (speed < 13) strSpeed += "";
        else if (speed < 16) strSpeed += "";
        else strSpeed += "";
        speedText.setText(strSpeed);

        ArrayList<WordItem> wordList = unitInfo.m_dtwordlist;
        // With no cached words a loading popup with a progress bar is shown and the list is
        // requested, and onDataReceived fills and closes it; otherwise the list is built at once.
        if ((wordList == null) || (wordList.size() <= 0)) {
            popupWindow = new PopupWindow();
            popupWindow.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(RelativeLayout.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            View view2 = View.inflate(getActivity(), R.layout.popwindow_loading, null);
            progressBar = (ProgressBar) view2.findViewById(R.id.pbLoading);
            progressBar.setProgress(0);
            popupWindow.setContentView(view2);
            popupWindow.showAtLocation(getActivity().getWindow().getDecorView(),
                    Gravity.CENTER, 0, 0);

// The request names the selected book and the current unit and carries command 33 back to
// onDataReceived.
HashMap<String, String> params = new HashMap<>();
            params.put("bookid", String.valueOf(MainApp.lessonState.selectedId));
            params.put("unitid", String.valueOf(MainApp.currentBook.currentUnit._id));
            new JsonRequestTask("https://app.example/v3/bookdata/dictationword", 33, params, activity).executeOnExecutor(cachedThreadPool);
        } else {
            buildWordList();
        }

        repeatIndex = 0;
        titleText.setText(String.format(Locale.getDefault(), "", unitInfo.unitname));
        actionButton.setText("");

        // The speed bar and label are set again with the same values as above.
        speedBar.setProgress(speed - 3);
        strSpeed = String.format(Locale.CHINESE, "", speed / 10.0);
        if (speed < 6) strSpeed += "";
        else if (speed < 8) strSpeed += "";
        else if (speed < 10) strSpeed += "";
        else if (speed == 10) strSpeed += "";
        else if (speed < 13) strSpeed += "";
        else if (speed < 16) strSpeed += "";
        else strSpeed += "";
        speedText.setText(strSpeed);

        mediaPlayer = new MediaPlayer();
        // Completion only clears the playing flag and refreshes rows; moving on to the next play
        // is left to PlaybackTimer.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (stopped) return;
                if (currentItem != null) {
                    currentItem.playing = false;
                    adapter.notifyDataSetChanged();
                }
            }
        });
        // Returning false makes MediaPlayer call the completion listener too; since currentItem is
        // already null, that listener and the running timer's onFinish both return without
        // advancing.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (currentItem != null) {
                    currentItem.playing = false;
                    currentItem = null;
                    adapter.notifyDataSetChanged();
                }
                return false;
            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's label decides the action: when it equals the literal here, playback
                // starts at the current word, or row 0 if none, from the first repeat; otherwise
                // playback pauses.
                String strAction = actionButton.getText().toString();
                if (strAction.equals("")) {
                    repeatIndex = 0;
                    playWord(currentItem == null ? 0 : currentItem.position);
                } else {
                    pausePlayback();
                }
            }
        });
        intervalBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only a changed value plays the click and is saved; the new interval applies from
                // the next delayed post.
                if (interval != progress) {
                    activity.playClickSound();
                    String text = String.format(Locale.CHINESE, "", progress);
                    intervalText.setText(text);
                    interval = progress;
                    SharedPreferences.Editor editor = activity.getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE).edit();
                    editor.putInt("DTWordInterval", interval);
                    editor.apply();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        repeatBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 to 4 maps to 1 to 5 plays; a word already past a lowered count
                // advances at its next finish, since onFinish tests repeatIndex + 1 >=
                // repeatCount.
                final int nextCount = progress + 1;
                if (nextCount != repeatCount) {
                    activity.playClickSound();
                    String text = String.format(Locale.CHINESE, "", nextCount);
                    repeatText.setText(text);
                    repeatCount = nextCount;
                    SharedPreferences.Editor editor = activity.getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE).edit();
                    editor.putInt("DTWordRepeat", repeatCount);
                    editor.apply();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        loopSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (loop != isChecked) {
                    activity.playClickSound();
                    // loop is read only when onFinish reaches the last row.
                    loop = isChecked;
                    SharedPreferences.Editor editor = activity.getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("DTWordLoop", loop);
                    editor.apply();
                }
            }
        });
        orderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (shuffle != isChecked) {
                    activity.playClickSound();
                    // Playback is paused before shuffle changes and the list is rebuilt, so no
                    // timer or post refers to the old order.
                    pausePlayback();
                    shuffle = isChecked;
                    SharedPreferences.Editor editor = activity.getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("DTWordDisturb", shuffle);
                    editor.apply();
                    buildWordList();
                }
            }
        });
        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress maps to speed in tenths, e.g. progress 7 gives speed 10, normal rate;
                // it takes effect at the next playWord and is saved on every call.
                speed = progress + 3;
                String strSpeed = String.format(Locale.CHINESE, "", speed / 10.0);
                if (speed < 6) strSpeed += "";
                else if (speed < 8) strSpeed += "";
                else if (speed < 10) strSpeed += "";
                else if (speed == 10) strSpeed += "";
                else if (speed < 13) strSpeed += "";
                else if (speed < 16) strSpeed += "";
                else strSpeed += "";
                speedText.setText(strSpeed);
                SharedPreferences.Editor editor = activity.getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE).edit();
                editor.putInt("DTWordSpeed", speed);
                editor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stopped is set first so timer and completion callbacks already queued return early; the
        // player is stopped, released and nulled last, which playWord checks.
        stopped = true;
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Shows the filtered word list; items is the list buildWordList built, read by playback code
     * through adapter.items.
     */
    public class WordAdapter extends BaseAdapter {

        public ArrayList<WordItem> items = null;
        public LayoutInflater inflater = null;

        public WordAdapter(final Context context, final ArrayList<WordItem> wordlist) {
            items = wordlist;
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
            // Item ids are positions, matching WordItem.position after buildWordList.
            return position;
        }

        public class ViewHolder {
            public ImageView playIcon;
            public TextView englishText, phoneticText, chineseText;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Rows are recycled with a ViewHolder so findViewById runs only when a row is first
            // inflated.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_dttext, parent, false);
                holder = new ViewHolder();
                holder.playIcon = (ImageView) convertView.findViewById(R.id.ivclickplay);
                holder.englishText = (TextView) convertView.findViewById(R.id.tvShowen);
                holder.phoneticText = (TextView) convertView.findViewById(R.id.tvPhonetic);
                holder.chineseText = (TextView) convertView.findViewById(R.id.tvTxtcn);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            WordItem item = items.get(position);
            // Background and icon are set on every bind because a recycled row may carry another
            // word's highlight; the highlight follows currentItem and the icon follows playing.
            convertView.setBackgroundResource(currentItem != null && item.position == currentItem.position ? R.drawable.shape_textview_p : R.drawable.shape_textview);
            holder.englishText.setText(item.word);
            holder.phoneticText.setText(item.phonetic);

            holder.playIcon.setVisibility(item.playing ? View.VISIBLE : View.GONE);
            holder.chineseText.setText(item.meaning);
            return convertView;
        }
    }

}
