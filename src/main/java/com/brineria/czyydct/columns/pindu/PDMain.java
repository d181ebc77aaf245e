/*
 * Plays the videos of the unit chosen in PDHome, with a grid of entries to switch between them.
 * onViewCreated requests the items of UnitState.unitId as request type 136 and sets up the video
 * view. onDataReceived builds the LetterItem entries, binds the grid and plays the first entry.
 * selectLetter is the one path into playback: it checks the lock, records the studied item in
 * shared preferences, picks a cached file or a proxy URL and starts the video. The playback
 * position is kept in resumePosition across pause and resume, and across the full-screen player,
 * which reports its position back through onActivityResult.
 */
package com.brineria.czyydct.columns.pindu;

import app.media.ContentFragment;
import app.media.JsonRequestTask;
import app.splash.PurchaseDialog;
import app.text.StringUtils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.brineria.czyydct.R;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.columns.quanovia.FilmPlayPortrait;
import com.brineria.czyydct.userdata.LetterItem;
import com.brineria.czyydct.userdata.UnitState;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

public class PDMain extends ContentFragment {
    /**
     * The entry that is selected and played as soon as the list arrives.
     */
    public static final int zeroIndex = 0;
    public GridView letterGrid;
    public TextView titleView;
    public MediaController mediaController;
    public VideoView videoView;
    public ProgressBar loadingBar;
    public ArrayList<LetterItem> letters;
    public LetterAdapter letterAdapter;
    public String videoUrl;
    public String currentTitle;
    /**
     * Index of the last requested entry. It stays -1 until the first selectLetter call, which
     * keeps onResume from starting playback before anything was chosen.
     */
    public int currentIndex = -1;
    /**
     * Position in milliseconds to seek to on resume; onPause and onActivityResult write it.
     */
    public int resumePosition = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        cachePath = "PDMain";
        return inflater.inflate(R.layout.fragment_letterinduction, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles("", UnitState.unitName);

        titleView = (TextView)rootView.findViewById(R.id.tt_tv);
        videoView = (VideoView)rootView.findViewById(R.id.video_view);
        Button full = (Button) rootView.findViewById(R.id.qp_bt);
        letterGrid = (GridView)rootView.findViewById(R.id.gridView);
        loadingBar = (ProgressBar)rootView.findViewById(R.id.pbLoading);

        activity.setTitles(null, UnitState.unitName);
        // onDataReceived recognises this reply by request type 136; UnitState.unitId must already
        // have been set by the unit list.
        new JsonRequestTask("https://app.service.example/v3/bookdata/columnitem", 136, StringUtils.singletonMap("columnid", String.valueOf(UnitState.unitId)), activity).executeOnExecutor(cachedThreadPool);

        mediaController = new MediaController(activity);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        // Hides the loading bar that selectLetter shows, once the player is prepared.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                loadingBar.setVisibility(View.GONE);
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // When playback ends, the controller is shown again unless stopped is set, so the
                // user can replay.
                if (!stopped) mediaController.show();
            }
        });
        full.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pauses playback and hands the current position over as time, so the portrait
                // player can continue from the same point; onActivityResult matches request code
                // 11.
                videoView.pause();
                Intent intent = new Intent(activity, FilmPlayPortrait.class);
                intent.putExtra("title", currentTitle);
                intent.putExtra("url", videoUrl);
                intent.putExtra("time", videoView.getCurrentPosition());
                startActivityForResult(intent, 11);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Playback restarts only after an entry was chosen and the list exists. It seeks to the
        // position kept by onPause or returned by the full-screen player.
        if (videoView != null && currentIndex != -1 && letters != null) {
            videoView.seekTo(resumePosition);
            videoView.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        videoView.pause();

        // The position is read after pausing, so it matches where playback stopped.
        resumePosition = videoView.getCurrentPosition();
    }

    @Override
    public void onDataReceived(int dataType, String result, JSONArray data, String state, byte[] succBytes) {
        if (dataType == 136) {
            if (data != null) {
                letters = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    LetterItem sub = new LetterItem();

                    // Each row is a JSON array read by position. Only the name (1), file name (8)
                    // and video URL (9) are copied into the LetterItem, and index is its place in
                    // the list.
                    JSONArray dr = data.optJSONArray(i);
                    int id = dr.optInt(0, 0);
                    String name = dr.optString(1, "");
                    String contacts = dr.optString(2, "");
                    String remarks = dr.optString(3, "");
                    String sample = dr.optString(4, "");
                    String sound = dr.optString(5, "");
                    String img = dr.optString(6, "");
                    String create = dr.optString(7, "");
                    String fileName = dr.optString(8, "");//视频文件名
                    String videoUrl = dr.optString(9, "");//视频URL
                    String letter = dr.optString(10, "");

                    String teacher = dr.optString(11, "");
                    String signature= dr.optString(12, "");
                    String signtime = dr.optString(13, "");
                    sub.title = name;
                    sub.fileName = fileName;
                    sub.url = videoUrl;
                    contacts = contacts.replace("|", "\r\n");
                    sub.index = letters.size();
                    letters.add(sub);
                }
                if (letters.size() > 0) {
                    // The first entry is marked selected before the adapter is created, so the
                    // first draw already highlights it.
                    letters.get(zeroIndex).selected = true;
                    letterAdapter = new LetterAdapter(activity, letters);
                    letterGrid.setAdapter(letterAdapter);
                    letterGrid.setOnItemClickListener(new LetterClickListener());

                    selectLetter(zeroIndex);
                }
            }
        }
    }

    public final void selectLetter(int index) {
        // currentIndex is set before the lock check, so it holds the requested index even when the
        // purchase dialog is shown. For example, index 3 (the fourth entry) with neither flag set
        // opens the dialog and returns.
        currentIndex = index;
        // only the first three letters are open unless the course is unlocked
        if (index >= 3 && !MainApp.lessonState.hasValidSelection() && !MainApp.cacheCleanPaused) {
            new PurchaseDialog(activity).show();
            return;
        }

        LetterItem letter = letters.get(index);
        titleView.setText(letter.title);
        currentTitle = letter.title;
        SharedPreferences prefs = activity.getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The key is ItemStudied followed by activity.pendingAction, so each pending action keeps
        // only the last title studied under it.
        String key = (new StringBuilder().append("ItemStudied").append(activity.pendingAction)).toString();
        editor.putString(key, (new StringBuilder().append("您学习了字母组合“").append(currentTitle).append("").toString()));
        editor.apply();

        // A local copy is looked for first: selectedId 7 and fileName a.mp4 give videoCacheDir
        // followed by 7_a.mp4. If that file is missing or empty, the remote URL, with the file
        // name appended as a query parameter, is routed through the proxy server.
        videoUrl = MainApp.videoCacheDir + MainApp.lessonState.selectedId + "_" + letter.fileName;
        File localName = new File(videoUrl);
        if (!localName.exists() || localName.length() <= 0) {
            videoUrl = MainApp.getProxyServer().getProxyUrl(letter.url + "&filename=" + letter.fileName);
        }
        // Exactly one entry carries selected, and LetterAdapter uses it for the highlight colour.
        for (int i = 0; i < letters.size(); i++) {
            letters.get(i).selected = (i == currentIndex);
        }
        if (videoView.isPlaying()) videoView.pause();
        loadingBar.setVisibility(View.VISIBLE);
        videoView.setVideoPath(videoUrl);
        videoView.start();
        // The grid is redrawn to move the highlight only for indexes above 0. The first load
        // selects index 0 right after the adapter was created with that entry already marked.
        if (index > 0) letterAdapter.notifyDataSetChanged();
    }

    public class LetterClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            LetterItem selectLetter = (LetterItem) parent.getItemAtPosition(position);
            if (selectLetter == null) return;

            selectLetter(position);
        }
    }

    /**
     * Binds entries to item_letters cells and reuses views through the LetterViewHolder kept in
     * each tag; the item id is the position.
     */
    public class LetterAdapter extends BaseAdapter {
        public ArrayList<LetterItem> letters;
        public LayoutInflater inflater;

        public LetterAdapter(Context context, ArrayList<LetterItem> list) {
            letters = list;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return letters.size();
        }

        @Override
        public Object getItem(int position) {
            return letters.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LetterViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_letters, parent, false);
                holder = new LetterViewHolder();
                holder.titleView = (TextView)convertView.findViewById(R.id.tv);
                holder.layoutLetter = (LinearLayout)convertView.findViewById(R.id.ll);
                convertView.setTag(holder);
            } else {
                holder = (LetterViewHolder) convertView.getTag();
            }
            LetterItem letter = letters.get(position);

            // The lock overlay uses the same rule as selectLetter: positions 3 and up are covered
            // unless the lesson has a valid selection or cacheCleanPaused is set.
            if (position >= 3 && !MainApp.lessonState.hasValidSelection() && !MainApp.cacheCleanPaused) {
                holder.layoutLetter.setVisibility(View.VISIBLE);
            } else {
                holder.layoutLetter.setVisibility(View.GONE);
            }

            holder.titleView.setText(letter.title);
            // The selected entry gets the accent colour and all others get white, so a recycled
            // cell never keeps an old highlight.
            if (letter.selected) {
                holder.titleView.setBackgroundColor(getResources().getColor(R.color.colorAccent));
            } else {
                holder.titleView.setBackgroundColor(Color.WHITE);
            }

            return convertView;
        }

        public class LetterViewHolder {
            public TextView titleView;
            public LinearLayout layoutLetter;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 11) {
            // The full-screen player returns its position in the result extra; with no data,
            // playback restarts from 0. onResume runs after this and seeks to that position.
            resumePosition = data == null ? 0 : data.getIntExtra("result", 0);
        }
    }
}
