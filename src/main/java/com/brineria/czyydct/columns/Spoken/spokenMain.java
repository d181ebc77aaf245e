/*
 * Plays one spoken-lesson video, chosen by activity.spokenIndex from activity.favoriteList, and
 * shows that entry's ENText and CNText. Previous and next buttons and a popup menu move between
 * entries. Each move changes spokenIndex and navigates to this same destination, so onViewCreated
 * rebuilds the whole screen for the new entry. The video comes from a local file under the
 * selected book's spoken folder when one exists; otherwise it is downloaded from the entry's
 * VideoURL on cachedThreadPool. onPause saves the playback position, onResume seeks back to it,
 * and each view writes a study record to shared preferences.
 */
package com.brineria.czyydct.columns.Spoken;

import app.text.StringUtils;
import app.media.ContentFragment;
import app.media.FileDownloadTask;
import app.spoken.listeners.SpokenDownloadCallback;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;
import com.brineria.czyydct.utilitis.CustomVideoView;

import java.util.HashMap;

public class spokenMain extends ContentFragment {

    public CustomVideoView videoView;
    public ProgressBar progressBar = null;
    public ProgressBar loadingBar = null;
    public Button prevButton;
    public Button nextButton;
    /**
     * Milliseconds into the video, saved by onPause; 0 means there is nothing to restore, so
     * onResume leaves playback alone.
     */
    public int playPosition = 0;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        cachePath = "SpokenMain";
        layoutResId = R.layout.fragment_spokenmain;
        return inflater.inflate(R.layout.fragment_spokenmain, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Resets a stale index to the first entry before get() uses it, e.g. index 5 left over
        // when favoriteList now holds 3 entries.
        if (activity.spokenIndex >= activity.favoriteList.size()) {
            activity.spokenIndex = 0;
        }


        // rootView is read only after super.onViewCreated has run.
        TextView tvTitle = rootView.findViewById(R.id.tvTitle);
        videoView = rootView.findViewById(R.id.vvSpoken);
        prevButton = rootView.findViewById(R.id.btPre);
        nextButton = rootView.findViewById(R.id.btNxt);
        playPosition = 0;

        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playClickSound();
                activity.navController.navigate(R.id.id_spokenlist);
            }
        });

        rootView.findViewById(R.id.ivMenu).setOnClickListener(new MenuClickListener());

        final HashMap<String, Object> item = activity.favoriteList.get(activity.spokenIndex);
        tvTitle.setText(activity.bookTitle);
        NavClickListener navigator = new NavClickListener();
        prevButton.setOnClickListener(navigator);
        nextButton.setOnClickListener(navigator);
        // The first entry hides the previous button and the last entry hides the next button;
        // INVISIBLE keeps their space in the layout. With a single entry, both are hidden.
        if (activity.spokenIndex == 0) {
            prevButton.setVisibility(View.INVISIBLE);
        } else prevButton.setVisibility(View.VISIBLE);
        if (activity.spokenIndex == activity.favoriteList.size() - 1) {
            nextButton.setVisibility(View.INVISIBLE);
        } else nextButton.setVisibility(View.VISIBLE);
        prevButton.setText("上一个");
        nextButton.setText("下一个");


        loadingBar = rootView.findViewById(R.id.pbLoading);
        // Stays up until onPrepared or a buffering-end event hides it.
        loadingBar.setVisibility(View.VISIBLE);
        progressBar = rootView.findViewById(R.id.pbProgress);


        videoView.initPlayer();
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) videoView.getLayoutParams();
        // Height is 0.67 of the screen width, e.g. 1080 px wide gives (int) 723.6 = 723 px; the
        // width stays as the layout set it.
        layoutParams.height = (int) (MainApp.screenWidth * 0.67);//设置视频播放器的高度
        videoView.setLayoutParams(layoutParams);
        // Copied after setLayoutParams so the player's own size fields match the new height.
        videoView.videoWidth = layoutParams.width;
        videoView.videoHeight = layoutParams.height;
        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                int visibility = View.VISIBLE;
                // Buffering start shows the loading bar. Buffering end hides it only while the
                // player is actually playing, so a stall during a pause keeps it shown. Returning
                // true marks the event as handled.
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {  //开始缓冲
                    loadingBar.setVisibility(visibility);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) { //结束缓冲
                    if (mp.isPlaying()) {
                        visibility = View.GONE;
                        loadingBar.setVisibility(visibility);
                    }
                }
                return true;
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                loadingBar.setVisibility(View.GONE);
            }
        });
        String videoName = (String) item.get("VideoName");
        // A name of two characters or fewer counts as absent. The same path is checked for a local
        // copy and is passed to the download task as its destination.
        if (videoName != null && videoName.length() > 2) {
            String fileName = MainApp.filesDir + "/book" + MainApp.lessonState.selectedId + "/spoken/" + videoName;//视频本地文件名带路径
            if (StringUtils.fileExists(fileName)) {
                videoView.setVideoPath(fileName);
                videoView.requestFocus();
                videoView.start();
            } else {//如果没下载，尝试读取网络
                String url = (String) item.get("VideoURL");//服务器上的资源
                if (url != null && url.length() > 2) {
                    // When there is no usable URL, nothing plays and the loading bar set visible
                    // above stays shown.
                    progressBar.setVisibility(View.VISIBLE);//显示进度条
                    FileDownloadTask downloadTask = new FileDownloadTask(new SpokenDownloadCallback(this, fileName));
                    downloadTask.executeOnExecutor(cachedThreadPool, url, fileName);//开始下载
                }
            }
        }
        String enTexts = (String) item.get("ENText");
        // A missing ENText or CNText shows as empty text rather than null.
        if (enTexts == null) enTexts = "";
        ((TextView) rootView.findViewById(R.id.tvEn)).setText(enTexts);
        String cnTexts = (String) item.get("CNText");
        if (cnTexts == null) cnTexts = "";
        ((TextView) rootView.findViewById(R.id.tvCn)).setText(cnTexts);
        // The key is ItemStudied followed by activity.pendingAction, so each pending action keeps
        // only its latest record. apply() writes asynchronously.
        SharedPreferences preferences = activity.getApplicationContext().getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(StringUtils.startBuilder("ItemStudied").append(activity.pendingAction).toString(), StringUtils.startBuilder("您学习了口语 ").append(activity.bookTitle).toString());
        editor.apply();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses before reading the position, so the saved value is where playback stopped.
        videoView.pause();
        playPosition = videoView.getCurrentPosition();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On first display playPosition is 0 and playback already started in onViewCreated, so
        // nothing happens here. A position of exactly 0 after a pause is also not restarted.
        if (playPosition != 0) {
            videoView.seekTo(playPosition);
            videoView.start();
        }
    }

    /**
     * Builds a fresh popup on every tap, listing each entry's CNText in list order.
     */
    public class MenuClickListener implements View.OnClickListener {
        public void onClick(View view) {
            if (activity.favoriteList == null) return;
            activity.playClickSound();
            PopupMenu popupMenu = new PopupMenu(activity, view);
            final Menu menu = popupMenu.getMenu();
            int size = activity.favoriteList.size();
            for (int i = 0; i < size; i++) {
                String title = (String) activity.favoriteList.get(i).get("CNText");
                int id = i + 1;//menu item ids start at 1
                menu.add(Menu.NONE, id, i, title);
            }
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    activity.playClickSound();
                    activity.spokenIndex = item.getItemId() - 1;//menu item ids start at 1
                    // Navigating to this fragment's own destination rebuilds it for the chosen
                    // entry.
                    activity.navController.navigate(R.id.id_spokenmain);
                    return true;
                }
            });
            popupMenu.show();
        }
    }

    public class NavClickListener implements View.OnClickListener {

        public NavClickListener() {
        }

        @Override
        public void onClick(View v) {
            if (v == prevButton) {
                // The bounds check keeps spokenIndex - 1 inside the list.
                if ((activity.spokenIndex > 0) && (activity.spokenIndex < activity.favoriteList.size())) {
                    int needBuy = (Integer) activity.favoriteList.get(activity.spokenIndex - 1).get("NeedBuy");
                    // a purchased book unlocks every lesson
                    if (MainApp.lessonState.hasValidSelection()) needBuy += 100;
                    // Moving is allowed when the adjusted value is 0 or at least 100. NeedBuy 0
                    // moves freely; NeedBuy 1 is blocked with a toast unless hasValidSelection
                    // lifts it to 101.
                    if (needBuy < 100 && needBuy != 0) {
                        Toast.makeText(activity, "无法读取前一课信息，请检查您是否已购买本书。", Toast.LENGTH_SHORT).show();
                    } else {
                        activity.playClickSound();
                        activity.spokenIndex--;
                        activity.navController.navigate(R.id.id_spokenmain);
                    }
                }
            } else if (v == nextButton) {
                // Mirrors the previous-button rule, using the entry at spokenIndex + 1.
                if ((activity.spokenIndex < activity.favoriteList.size() - 1) && (activity.spokenIndex >= 0)) {
                    int needBuy = (Integer) activity.favoriteList.get(activity.spokenIndex + 1).get("NeedBuy");
                    if (MainApp.lessonState.hasValidSelection()) needBuy += 100;
                    if (needBuy < 100 && needBuy != 0) {
                        Toast.makeText(activity, "无法读取后一课信息，请检查您是否已购买本书。", Toast.LENGTH_SHORT).show();
                    } else {
                        activity.playClickSound();
                        activity.spokenIndex++;
                        activity.navController.navigate(R.id.id_spokenmain);
                    }
                }
            }
        }
    }
}
