/*
 * Runs a timed word-dictation screen that loads a book's units, then a unit's words and their
 * audio files, and plays each word's recordings in turn. Picking a unit sends a word request,
 * queues downloads for missing audio, and shows a loading popup with a progress bar. Two paths can
 * close that popup, and the one that runs last closes it: the end of the word list or the last
 * finished download. While playing, a PlayTask ticks about every 100 ms. Each tick scrolls the
 * DictationView, waits out the interval, plays recordings and moves to the next word, all through
 * state held on that view. The action button's text doubles as the play/pause state that every
 * handler checks.
 */
package com.brineria.czyydct.columns.tingxie;

import app.media.AppUtils;
import app.media.AudioConstants;
import app.media.ContentFragment;
import app.media.FileDownloadTask;
import app.media.JsonRequestTask;
import app.model.TextRecord;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;
import com.brineria.czyydct.utilitis.GifView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;

public class Dictation extends ContentFragment {
    public LayoutInflater inflater;
    public Spinner unitSpinner;
    public TextView intervalText;
    public TextView repeatText;
    public DictationView dictationView;
    public Button actionButton;
    public Switch orderSwitch;
    public ProgressBar progressBar;
    public UnitItem selectedUnit;
    public ArrayList<TextRecord> words;
    public ArrayList<UnitItem> units;
    public UnitAdapter unitAdapter;
    public List<String> audioFiles;
    public String audioDir;
    public boolean loadComplete;
    public int totalCount;
    public int loadedCount;
    public PlayTask playTask;
    /**
     * Acts only as a timer. The background loop publishes a progress tick about every 100 ms, and
     * each tick on the UI thread advances scrolling and playback. cancel(true) sets the cancelled
     * flag and interrupts the sleep. The interrupt is caught, and the loop then sees isCancelled()
     * and exits.
     */
    @SuppressLint("StaticFieldLeak")
    public class PlayTask extends AsyncTask<String, Integer, String> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        public String doInBackground(String... strings) {
            while(true) {
                if(isCancelled()) break;
                try {
                    Thread.sleep(100);
                    publishProgress();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }}
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // scroll toward the current word, at most 30 per tick
            Float currentScrollY = dictationView.getOffsetY();
            // The step is the distance from the current word's row to centerY, divided by unitId.
            // For example, with offsetY 0, currentIndex 5, itemHeight 60, centerY 200 and unitId
            // 2, the step is (0+300-200)/2 = 50, which is clamped to 30 so the list eases toward
            // the word.
            Float scrollY = (float)(dictationView.offsetY +  dictationView.currentIndex *  dictationView.itemHeight - dictationView.centerY) / dictationView.unitId;
            scrollY = scrollY > 30 ? 30 : scrollY;
            scrollY = scrollY < -30 ? -30 : scrollY;
            currentScrollY -= scrollY;
            dictationView.setOffsetY(currentScrollY);
            dictationView.invalidate();

            // Becomes true when the list finishes without looping or when no player exists. The
            // button is then clicked at the end of this tick to stop the task.
            boolean playEnd = false;
            if(dictationView.mediaPlayer != null) {
                if(dictationView.mediaPlayer.isPlaying()) {
                    dictationView.isIdle = false;
                } else {
                    // The first idle tick after a clip ends resets slideY to 0. Each later idle
                    // tick adds 100, so slideY roughly counts milliseconds of silence, which is
                    // measured against interval.
                    if(dictationView.isIdle)
                        dictationView.slideY += 100;
                    else {
                        dictationView.isIdle = true;
                        dictationView.slideY = 0;
                    }

                    // Once slideIndex reaches repeatTimes, the word has had all its plays and the
                    // view moves on. At the last word it wraps to index 0, and playback ends there
                    // unless looping is on.
                    if(dictationView.slideIndex >= dictationView.repeatTimes) {
                        dictationView.resetScroll();
                        if(dictationView.currentIndex >= dictationView.items.size() - 1) {
                            dictationView.currentIndex = 0;
                            if (!dictationView.ifRepeat)
                                playEnd = true;
                        } else dictationView.currentIndex++;
                        dictationView.snapToCurrent();
                    } else {
                        if (dictationView.slideY >= dictationView.interval) {
                            final TextRecord item = dictationView.items.get(dictationView.currentIndex);
                            // alternate between the two recordings, falling back to whichever exists
                            String filePath;
                            // Even plays prefer url and odd plays prefer label. With repeatTimes
                            // 2, play 0 uses url, play 1 uses label, and then the word is done. A
                            // path of 3 or fewer characters counts as absent, so the other one is
                            // used instead.
                            if(dictationView.slideIndex % 2 == 0) {
                                filePath = item.url.length() > 3 ? item.url : item.label;
                            } else {
                                filePath = item.label.length() > 3 ? item.label : item.url;
                            }
                            // If neither path is usable, nothing is played, but slideIndex still
                            // advances so the word cannot stall.
                            if (filePath.length() > 3) {
                                try {
                                    dictationView.mediaPlayer.reset();
                                    dictationView.mediaPlayer.setDataSource(filePath);
                                    dictationView.mediaPlayer.prepare();
                                    dictationView.mediaPlayer.start();
                                    System.currentTimeMillis();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Counted even when prepare or start throws, which keeps the repeat
                            // count moving after a failed file.
                            dictationView.slideIndex++;
                        }}}
            } else {
                playEnd = true;
            }

            // Clicking the button while it shows the pause text runs the pause branch of
            // PlayClickListener, which cancels this task and restores the play text.
            if(playEnd && actionButton.getText() == "暂停")
                actionButton.callOnClick();
        }
    }
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState
    ) {
        // Kept so UnitAdapter.bindView can inflate spinner rows.
        this.inflater = inflater;
        cachePath = "Dictation";
        layoutResId = R.layout.fragment_dictation;
        return inflater.inflate(R.layout.fragment_dictation, container, false);
    }

    @Override
    public void onDestroyView() {
        // Teardown runs in this order: the popup is dismissed, the tick task is cancelled, and the
        // player is stopped and released. The player is then nulled, so any tick that still
        // arrives takes the end-of-playback branch.
        super.onDestroyView();

        if(popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }

        if(playTask != null && playTask.getStatus() == AsyncTask.Status.RUNNING)
            playTask.cancel(true);
        if(dictationView != null) {
            if (dictationView.mediaPlayer != null) {
                if (dictationView.mediaPlayer.isPlaying())
                    dictationView.mediaPlayer.stop();
                dictationView.mediaPlayer.release();
                dictationView.mediaPlayer = null;
            }
        }
    }
    /**
     * Resolves both the directory and the joined path to canonical form. It accepts the name only
     * if the result lies under the directory plus a separator, so a name containing ".." that
     * climbs out is rejected. An IOException also rejects the name.
     */
    private boolean isInAudioDir(String fileName) {
        try {
            String base = new File(audioDir).getCanonicalPath();
            String target = new File(audioDir + fileName).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
    public final void downloadAudio(String url, String fileName) {
        // The total is raised before the task starts, so a finished download is always measured
        // against a count that already includes itself.
        ++totalCount;
        new FileDownloadTask(new FileDownloadTask.DownloadCallback() {
            @Override
            public void onProgress(Integer... Values) {
            }
            @Override
            public void onComplete(String result) {
                // loadedCount rises on every completion whatever the result string says, so it
                // counts finished downloads, not successful ones.
                progressBar.setProgress(++loadedCount);
                // close the loading popup once every queued file is done and the word list is in
                if(loadedCount >= totalCount && loadComplete) {
                    if(popupWindow != null) {
                        popupWindow.dismiss();
                        popupWindow = null;
                        dictationView.layoutForUnit(4);
                        dictationView.invalidate();
                    }
                }
            }
        }).executeOnExecutor(ContentFragment.cachedThreadPool, url, fileName);
    }
    @Override
    public void onDataReceived(int requestId, String result, JSONArray data, String errMsg, byte[] bytes) {
        // Request 32 returns the unit list and request 33 returns the words of one unit. Each row
        // is a JSONArray read by position.
        if(requestId == 32) {
            if (data != null) {
                for (int i = 0; i < data.length(); ++i) {
                    JSONArray row = data.optJSONArray(i);
                    int unitid = row.optInt(0, -1);
                    int wordcount = row.optInt(1, 0);
                    String unitname = row.optString(2, "");
                    UnitItem item = new UnitItem(unitname, wordcount, unitid);
                    // Appended after the blank placeholder at index 0, so spinner positions for
                    // real units start at 1.
                    units.add(item);
                }
                unitAdapter.notifyDataSetChanged();
            }

            // Closes the waiting popup from onViewCreated even when data is null, so a failed unit
            // request does not block the screen.
            if(popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        } else if(requestId == 33) {
            if (data != null) {
                // Counters are reset because a new unit starts a new download batch, and words is
                // cleared so units are not mixed.
                totalCount = loadedCount = 0;
                progressBar.setProgress(loadedCount);
                words.clear();
                for (int i = 0; i < data.length(); ++i) {
                    JSONArray row = data.optJSONArray(i);

                    String wordText = row.optString(0, "");
                    String wordMeaning = row.optString(1, "");
                    String wordPhoneTic = row.optString(2, "");

                    String audioWord = row.optString(3, "");
                    String wordUrl = row.optString(4, "");
                    String audioMeaning = row.optString(5, "");
                    String meaningUrl = row.optString(6, "");

                    boolean wordInDir = isInAudioDir(audioWord);
                    boolean meaningInDir = isInAudioDir(audioMeaning);

                    // audioFiles starts as the names already in audioDir. A name is downloaded
                    // only when absent and is recorded at once, so files already on disk are
                    // skipped and a name shared by several rows is fetched once. The URL must be
                    // longer than 3 characters.
                    if(wordInDir && wordUrl.length() > 3 && !audioFiles.contains(audioWord))
                    {downloadAudio(wordUrl, audioDir + audioWord); audioFiles.add(audioWord);}
                    if(meaningInDir && meaningUrl.length() > 3 && !audioFiles.contains(audioMeaning))
                    {downloadAudio(meaningUrl, audioDir + audioMeaning); audioFiles.add(audioMeaning);}

                    TextRecord item = new TextRecord();
                    item.title = wordText + " " + wordPhoneTic + " " + wordMeaning;
                    // The stored path is empty unless the name passed isInAudioDir and its trimmed
                    // length exceeds 3. PlayTask treats an empty path as missing and falls back to
                    // the other recording.
                    item.url = wordInDir && audioWord.trim().length() > 3 ? (audioDir + audioWord) : "";
                    item.label = meaningInDir && audioMeaning.trim().length() > 3 ? (audioDir + audioMeaning) : "";
                    words.size();
                    words.add(item);
                }

                // The view plays its own copy of the list, so shuffling never changes the load
                // order kept in words.
                dictationView.items.clear();
                dictationView.items.addAll(words);
                if (orderSwitch.isChecked())
                    Collections.shuffle(dictationView.items);
            }
            progressBar.setMax(totalCount);
            loadComplete = true;
            // Covers the case where every download finished before the list arrived, or none were
            // queued. For example, if all files were already on disk, totalCount is 0 and 0 >= 0
            // closes the popup here.
            if(loadedCount >= totalCount && popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
                dictationView.layoutForUnit(4);
                dictationView.invalidate();
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The waiting popup and the unit request start before the views are looked up. The popup
        // is closed by the request-32 branch of onDataReceived.
        popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            View contentView = View.inflate(getActivity(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(contentView);
            popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        selectedUnit = null;
            HashMap<String, String> params = new HashMap<>();
            params.put("bookid", String.valueOf(MainApp.lessonState.selectedId));
            params.put("marketid", "D");
            JsonRequestTask task = new JsonRequestTask("https://app.example/v3/bookdata/dictationunit", 32, params, activity);
            task.executeOnExecutor(ContentFragment.cachedThreadPool);

        super.onViewCreated(view, savedInstanceState);
        unitSpinner = rootView.findViewById(R.id.spUnit);
        final SeekBar intervalSeekBar = rootView.findViewById(R.id.sbInterval);
        final SeekBar repeatSeekBar = rootView.findViewById(R.id.sbRepeat);
        intervalText = rootView.findViewById(R.id.tvInterval);
        repeatText = rootView.findViewById(R.id.tvRepeat);
        dictationView = rootView.findViewById(R.id.dvWords);
        actionButton = rootView.findViewById(R.id.btAction);
        Switch repeatSwitch = rootView.findViewById(R.id.swLoop);
        orderSwitch = rootView.findViewById(R.id.swOrder);
        GifView gifView = rootView.findViewById(R.id.ivLogo);

        Random random = new Random();
        gifView.setMovieResource(AudioConstants.iconIdsB[random.nextInt(AudioConstants.iconIdsB.length)]);

        audioDir = MainApp.filesDir + "/book" + MainApp.lessonState.selectedId  + "/audio" + "/";
        // Seeds the duplicate check in onDataReceived with files already saved for this book.
        audioFiles = AppUtils.listFileNames(audioDir);
        words = new ArrayList<>();

        units = new ArrayList<>();
        // Index 0 holds a blank entry with unitId 0 and wordCount 0. Selecting it loads nothing,
        // and empty units are sent back to it.
        units.add(new UnitItem("", 0, 0));
        unitAdapter = new UnitAdapter(activity, android.R.layout.simple_spinner_item, units);
        unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitSpinner.setAdapter(unitAdapter);
        unitSpinner.setOnItemSelectedListener(new UnitSelectedListener());

        ((TextView)rootView.findViewById(R.id.tvTitle)).setText("单词听写");
        ((TextView)rootView.findViewById(R.id.tvInfo)).setText("请准备好纸笔，点击播放按钮开始播放单词录音。");
        // Interval progress 0..8 is shown as that many seconds. Repeat progress 0..4 maps to 1..5
        // plays.
        intervalSeekBar.setMax(8);
        repeatSeekBar.setMax(4);
        // These values are set before the listeners are attached, so no listener fires for them.
        // That is why the matching interval 1 and repeat count 2 are pushed to the view explicitly
        // below.
        intervalSeekBar.setProgress(1);
        repeatSeekBar.setProgress(1);
        intervalText.setText("读音间隔：1秒");
        repeatText.setText("重复次数：2次");
        repeatSwitch.setChecked(false);
        orderSwitch.setChecked(false);

        dictationView.setRepeatTimes(2);
        dictationView.setInterval(1);

        intervalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                activity.playClickSound();
                String text = String.format(Locale.CHINESE, "读音间隔：%d秒", i);
                intervalText.setText(text);
                dictationView.setInterval(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        repeatSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                activity.playClickSound();
                // Adds one because progress 0 still means a single play.
                String text = String.format(Locale.CHINESE, "重复次数：%d次", i + 1);
                repeatText.setText(text);
                dictationView.setRepeatTimes(i + 1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        actionButton.setText("播放");
        actionButton.setOnClickListener(new PlayClickListener());

        repeatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                activity.playClickSound();
                dictationView.setifRepeat(b);
            }
        });

        orderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                activity.playClickSound();
                // Rebuilds from words each time, so turning the switch off restores the load order
                // rather than keeping the last shuffle.
                dictationView.items.clear();
                dictationView.items.addAll(words);
                if (b)
                    Collections.shuffle(dictationView.items);
                dictationView.invalidate();
            }
        });

    }
    /**
     * One spinner entry built from a unit-list row, or the blank placeholder. Entries with
     * wordCount 0 or less are shown disabled.
     */
    public class UnitItem {
        public String text;
        public int wordCount;
        public int unitId;
        public UnitItem(String text, int wordCount, int unitId) {
            this.text = text; this.wordCount = wordCount; this.unitId = unitId;
        }
    }
    public class UnitAdapter extends ArrayAdapter<UnitItem> {
        public UnitAdapter(@NonNull Context context, int resource, @NonNull List<UnitItem> objects) {
            super(context, resource, objects);
        }
        public class ViewHolder {
            public TextView label;
        }
        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            return bindView(position, convertView, parent, android.R.layout.simple_spinner_item);
        }
        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            return bindView(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
        }
        /**
         * Shared by the closed and drop-down spinner views. New rows are tagged with a ViewHolder
         * so recycled rows skip findViewById.
         */
        public final View bindView(int position, View convertView, ViewGroup parent, int layoutId) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = inflater.inflate(layoutId, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.label = convertView.findViewById(android.R.id.text1);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final UnitItem item = getItem(position);
            if (item != null) {
                viewHolder.label.setText(item.text);
                // Marks empty units, and the placeholder at index 0, as unavailable in the list.
                // The selection listener enforces this by refusing them.
                if (item.wordCount <= 0) {
                    viewHolder.label.setEnabled(false);
                }
            }

            return convertView;
        }
    }

    public class UnitSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            selectedUnit = units.get(position);
            if(selectedUnit == null)
                return;

            // Choosing a real unit with no words jumps back to the placeholder. That jump fires
            // this listener again at position 0, where unitId 0 makes it do nothing.
            if(position > 0) {
                if(selectedUnit.wordCount <= 0)
                {
                    unitSpinner.setSelection(0, true);
                    return;
                }
            }

            if(selectedUnit.unitId > 0) {
                activity.playClickSound();
                // Playback is paused first so the old list is not ticking while the view's items
                // are replaced.
                if (actionButton.getText() == "暂停")
                    actionButton.callOnClick();

                    if(popupWindow != null)
                        popupWindow.dismiss();
                    popupWindow = new PopupWindow();
                    popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                    popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                    // The loading popup ignores touches, so the user cannot act until the load
                    // finishes. PlayClickListener also refuses to start while any popup is
                    // showing.
                    popupWindow.setFocusable(false);
                    popupWindow.setOutsideTouchable(false);
                    popupWindow.setTouchable(false);
                    View contentView = View.inflate(getActivity(), R.layout.popwindow_loading, null);
                    // This is the only place progressBar is assigned, so downloadAudio and the
                    // request-33 branch rely on a unit having been chosen here first.
                    progressBar = contentView.findViewById(R.id.pbLoading);
                    progressBar.setProgress(0);
                    popupWindow.setContentView(contentView);
                    popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                    // Cleared before the request is sent, so download completions from this batch
                    // cannot close the popup until the word list has been handled.
                    loadComplete = false;

                    HashMap<String, String> params = new HashMap<>();
                    params.put("bookid", String.valueOf(MainApp.lessonState.selectedId));
                    params.put("unitid", String.valueOf(selectedUnit.unitId));
                    JsonRequestTask task = new JsonRequestTask("https://app.example/v3/bookdata/dictationword", 33, params, activity);
                    task.executeOnExecutor(ContentFragment.cachedThreadPool);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }
    public class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            activity.playClickSound();
            // Starting requires loaded words and no popup showing. A record naming the unit is
            // saved under a key built from activity.pendingAction.
            if(actionButton.getText() == "播放") {
                if(words.size() <= 0)
                    return;

                if(popupWindow != null && popupWindow.isShowing())
                    return;

                activity.getApplicationContext().getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE).edit()
                        .putString("ItemStudied" + activity.pendingAction, "您听写了单元 " + selectedUnit.text).apply();

                dictationView.snapToCurrent();
                // Any earlier task is cancelled before a new one starts, so only one timer drives
                // the view.
                if(playTask != null) {
                    if(!playTask.isCancelled()) playTask.cancel(true);
                }
                playTask = new PlayTask();
                playTask.executeOnExecutor(ContentFragment.cachedThreadPool);
                actionButton.setText("暂停");
            }
            else if(actionButton.getText() == "暂停") {
                // Pausing only stops the ticks. The player and the view's counters are left as
                // they are, and the next start snaps back to currentIndex.
                if(playTask != null) {
                    if(!playTask.isCancelled())
                        playTask.cancel(true);
                }
                actionButton.setText("播放");
            }
        }
    }
}
