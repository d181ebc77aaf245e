/*
 * Shows the phonetic lesson for the first entry of WordHolder.wordList: an optional video paused
 * on its first frame, a list of phonetic lines whose rows play their own audio when tapped, and a
 * continue button that requests exercises. onViewCreated needs a non-empty word list; otherwise it
 * shows a toast and navigates back to the phonetic main screen before anything else is set up.
 * Tapped rows share one MediaPlayer and the currentItem pointer, which keep a single row's playing
 * flag set. The exercise reply comes back through onDataReceived, which stores the exercises on
 * the same first word and then navigates onward. onDestroy releases the player.
 */
package com.brineria.czyydct.columns.phonetic;


import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.brineria.czyydct.R;
import app.media.ContentFragment;
import app.media.FileDownloadTask;
import app.media.JsonRequestTask;
import app.phonetic.image.PlayIconResetListener;
import app.phonetic.image.PlaybackErrorListener;
import app.phonetic.image.PlaybackStartListener;
import com.brineria.czyydct.userdata.ExerciseInfo;
import com.brineria.czyydct.userdata.PhoneticLine;
import com.brineria.czyydct.userdata.WordHolder;
import com.brineria.czyydct.userdata.WordItem2;
import com.brineria.czyydct.application.MainApp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class PhoneticRead extends ContentFragment {
    /**
     * Created on the first playable row tap, then reused through reset() for later taps, and
     * released and set to null in onDestroy.
     */
    public MediaPlayer mediaPlayer;
    public ProgressBar progressBar;
    public VideoView videoView;
    public MediaController mediaController;
    /**
     * Taken from WordHolder.wordList in onViewCreated; only element 0 is ever read, for the video,
     * the list rows, the request id and the stored exercises.
     */
    public List<WordItem2> wordList;
    /**
     * The row whose playing flag was last set to true, kept so the next tap can clear that flag
     * before setting a new one.
     */
    public PhoneticLine currentItem;

    /**
     * Binds each PhoneticLine to one row, reusing recycled row views through the holder kept in
     * each view's tag.
     */
    public class PhoneticAdapter extends BaseAdapter {
        public ArrayList<PhoneticLine> items;
        public LayoutInflater inflater;

        public PhoneticAdapter(Context context, ArrayList<PhoneticLine> items) {
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PhoneticAdapterViewHolder holder;
            // A null convertView means a new row: inflate it and cache its three child views in a
            // holder, so recycled rows skip findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_phonetic_read, parent, false);
                holder = new PhoneticAdapterViewHolder();
                holder.wordView = (TextView) convertView.findViewById(R.id.tv1);
                holder.hintView = (TextView) convertView.findViewById(R.id.tv2);
                holder.playIcon = (ImageView) convertView.findViewById(R.id.play_iv);
                convertView.setTag(holder);
            } else {
                holder = (PhoneticAdapterViewHolder) convertView.getTag();
            }

            PhoneticLine line = items.get(position);

            // Rows with a hint render both word and hint as HTML on a white background; rows
            // without one show the word as plain text on the other background color.
            if (!TextUtils.isEmpty(line.hint)) {
                convertView.setBackgroundColor(getResources().getColor(R.color.colorWhite));
                holder.hintView.setVisibility(View.VISIBLE);
                holder.wordView.setText(Html.fromHtml(line.word));
                holder.wordView.setTextColor(Color.RED);
                holder.hintView.setText(Html.fromHtml(line.hint));
            } else {
                convertView.setBackgroundColor(getResources().getColor(R.color.colorPrimaryBKLT));
                holder.wordView.setText(line.word);
                holder.wordView.setTextColor(Color.RED);
                // INVISIBLE rather than GONE keeps the hint's space, so rows with and without
                // hints keep the same layout.
                holder.hintView.setVisibility(View.INVISIBLE);
            }
            // Both names must be longer than three characters for the icon to show, e.g. "a.mp3"
            // (5) passes while an empty string fails; the click handler uses the same test.
            if (line.audioFileName.length()>3&&line.audioUrl.length()>3) {
                holder.playIcon.setVisibility(View.VISIBLE);
            } else {
                holder.playIcon.setVisibility(View.GONE);
            }
            // The icon follows the line's playing flag, so notifyDataSetChanged after a tap
            // redraws every visible row with the right icon.
            if (line.playing) {
                holder.playIcon.setImageResource(R.drawable.ic_pausedd);
            } else {
                holder.playIcon.setImageResource(R.drawable.ic_playdd);
            }
            return convertView;
        }

        public class PhoneticAdapterViewHolder {
            public TextView wordView;
            public TextView hintView;
            public ImageView playIcon;
        }
    }

    public PhoneticAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before the layout is inflated, so the cache location this fragment uses is fixed
        // before any view or request exists.
        cachePath = "PhoneticRead";

        return inflater.inflate(R.layout.fragment_phoneticread, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity.setTitles("国际音标", "跟我读");

        videoView = (VideoView) getView().findViewById(R.id.video_view);
        Button btContinue = (Button) getView().findViewById(R.id.continue_bt);
        ListView lvPhonetic = (ListView) getView().findViewById(R.id.lvPhonetic);
        FrameLayout flVideo = (FrameLayout) getView().findViewById(R.id.flVideo);
        progressBar = (ProgressBar) getView().findViewById(R.id.pbLoading);

        btContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //显示等待框
                popupWindow = new PopupWindow();
                popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                //设置点击弹框外部，弹框消失
                popupWindow.setFocusable(true);
                View contentView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
                popupWindow.setContentView(contentView);

                View rootView = getActivity().getWindow().getDecorView();
                popupWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);

                HashMap<String, String> params = new HashMap<>();
                // Only the first word's id is sent, and request code 139 is the value
                // onDataReceived checks to recognize this reply.
                params.put("wordid", String.valueOf(wordList.get(0).id));
                params.put("type", "(4,8,17)");
                params.put("count", "0");
                params.put("random", "0");
                new JsonRequestTask("https://service.example/v3/exerdata/wordexercises", 139, params, activity).executeOnExecutor(cachedThreadPool);
            }
        });

        wordList = WordHolder.wordList;
        // A null or empty list stops setup here, so the adapter, the video and the list click
        // handler below are never created.
        if (wordList == null || wordList.size() <= 0) {
            Toast.makeText(activity, "数据初始化失败", Toast.LENGTH_SHORT).show();
            activity.navController.navigate(R.id.id_phoneticmain);
            return;
        }

        // The video area is set up only when the first word names a video file; otherwise its
        // frame is hidden.
        if (!TextUtils.isEmpty(wordList.get(0).videoFileName)) {
            mediaController = new MediaController(activity);
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);

            progressBar.setVisibility(View.VISIBLE);

            // A cached copy is preferred, e.g. selectedId 12 and file "v.mp4" give videoCacheDir +
            // "12_v.mp4"; a missing or zero-length file falls back to the proxy URL built from the
            // word's video URL and file name.
            String url = MainApp.videoCacheDir + MainApp.lessonState.selectedId + "_" + wordList.get(0).videoFileName;
            File file = new File(url);
            if (!file.exists() || file.length() <= 0) {
                url = MainApp.getProxyServer().getProxyUrl(wordList.get(0).videoUrl + "&filename=" + wordList.get(0).videoFileName);
            }

            videoView.setVideoPath(url);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    progressBar.setVisibility(View.GONE);
                    // 当视频准备播放时的回调方法
                    videoView.start();
                    videoView.requestFocus();
                    videoView.pause(); // 设置视频第一帧画面
                    mediaController.show();
                }
            });
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Once the fragment is stopped, completion no longer brings back the
                    // controller.
                    if (stopped) return;
                    // 当视频播放完成时的回调方法
                    mediaController.show();
                }
            });
        } else {
            flVideo.setVisibility(View.GONE);
        }

        // The adapter wraps the word's own list, so playing flags changed on click are changed on
        // the same objects the rows read.
        ArrayList<PhoneticLine> items = wordList.get(0).phoneticLines;
        adapter = new PhoneticAdapter(getContext(), items);
        lvPhonetic.setAdapter(adapter);
        // 设置ListView的点击事件
        lvPhonetic.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final PhoneticLine item = (PhoneticLine) parent.getItemAtPosition(position);
                if (item == null) return;
                // Rows without a playable audio name and URL ignore taps, matching the rows where
                // getView hides the icon.
                if (item.audioFileName.length() > 3 && item.audioUrl.length() > 3) {
                    final ImageView ivPlay = (ImageView) view.findViewById(R.id.play_iv);
                    // Clearing the previous row's flag first keeps at most one row marked as
                    // playing.
                    if (currentItem != null) {
                        currentItem.playing = false;
                    }
                    item.playing = true;
                    currentItem = item;
                    adapter.notifyDataSetChanged();
                    // 优先使用本地缓存，否则通过代理地址播放
                    String url = MainApp.videoCacheDir+MainApp.lessonState.selectedId + "_" + item.audioFileName;
                    File file = new File(url);
                    if (!file.exists() || file.length() <= 0) {
                        url = MainApp.getProxyServer().getProxyUrl(item.audioUrl + "&filename=" + item.audioFileName);
                    }
                    // reset() returns a reused player to its idle state, which setDataSource
                    // requires; a fresh player starts idle.
                    if(mediaPlayer==null)
                        mediaPlayer = new MediaPlayer();
                    else
                        mediaPlayer.reset();
                    try {
                        mediaPlayer.setDataSource(url);
                        mediaPlayer.prepareAsync();
                        // Preparation is asynchronous; these listeners receive the row's icon and
                        // line so they can change its state when playback starts, ends or fails.
                        mediaPlayer.setOnPreparedListener(new PlaybackStartListener(PhoneticRead.this, ivPlay, item));
                        mediaPlayer.setOnCompletionListener(new PlayIconResetListener(PhoneticRead.this, ivPlay, item));
                        mediaPlayer.setOnErrorListener(new PlaybackErrorListener(PhoneticRead.this, item));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onDataReceived(final int respCode, final String funcid,final JSONArray datas, final String errorMsg,final byte[] binary) {
        // Only replies to request 139 with data are handled; other replies pass through with no
        // effect here.
        if(respCode==139&&datas!=null){
            ArrayList<ExerciseInfo> alLines=new ArrayList<>();
            for(int i=0;i<datas.length();i++){
                ExerciseInfo line = new ExerciseInfo();
                JSONArray jaArgs = datas.optJSONArray(i);
                int id = jaArgs.optInt(0,0);
                int type = jaArgs.optInt(1,0);
                String text = jaArgs.optString(3,"");
                String hint = jaArgs.optString(4,"");
                String voice = jaArgs.optString(6,"");
                String audio = jaArgs.optString(7,"");
                String image = jaArgs.optString(8,"");
                String video = jaArgs.optString(9,"");
                // Type 8 becomes 1 and 17 becomes 3; any other value, such as 4, is kept
                // unchanged.
                switch (type){
                    case 8:
                        type=1;
                        break;
                    case 17:
                        type=3;
                        break;
                }
                line.id =id;
                line.type =type;
                line.text =text;
                line.options =hint;
                line.answerIndex =voice;
                line.audioName =audio;
                line.audioUrl =image;
                line.translations =video;

                // Starts a background download of column 8's URL into the cache, named by
                // selectedId and column 7, e.g. "12_x.mp3"; it does not wait for completion.
                String imgCache = MainApp.videoCacheDir + MainApp.lessonState.selectedId + "_" + audio;
                new FileDownloadTask(new FileDownloadTask.DownloadCallback() {
                    @Override
                    public void onComplete(String result) {
                    }

                    @Override
                    public void onProgress(Integer... progress) {
                    }
                }).executeOnExecutor(cachedThreadPool,image,imgCache);
                alLines.add(line);
            }
            // Replaces the first word's exercise list, which the next screen reads after
            // navigation.
            wordList.get(0).exercises =alLines;

            // Closes the waiting popup opened by the continue button, then clears the field so a
            // second dismiss cannot happen.
            if(popupWindow!=null){
                popupWindow.dismiss();
                popupWindow=null;
            }
            // An empty reply shows a toast and returns to the phonetic main screen instead of
            // opening the follow screen.
            if(alLines.size()>0) {
                activity.navController.navigate(R.id.id_phoneticfollow);
            }else{
                Toast.makeText(activity, "数据整理中...", Toast.LENGTH_SHORT).show();
                activity.navController.navigate(R.id.id_phoneticmain);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops playback only if it is running, then releases the player and clears the field so
        // it is not used again.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
