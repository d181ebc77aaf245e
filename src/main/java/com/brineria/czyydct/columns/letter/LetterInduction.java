/*
 * Plays letter-teaching videos for one book column. After the view exists, a JSON request fetches
 * the letter rows, and onDataReceived turns them into a grid and plays the first one. Tapping a
 * cell calls playLetter, which either shows the purchase dialog for a locked entry or plays the
 * video from a local cache file, falling back to a proxied URL. selectedIndex is shared by the
 * grid highlight and the player. The playback position is saved in onPause, and also taken from
 * FilmPlayPortrait's result, so that onResume can seek back to it.
 */
package com.brineria.czyydct.columns.letter;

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
import android.widget.Toast;
import android.widget.VideoView;

import com.brineria.czyydct.R;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.columns.quanovia.FilmPlayPortrait;
import com.brineria.czyydct.userdata.LetterItem;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

public class LetterInduction extends ContentFragment {
    
    /**
     * Stays null until a reply with data arrives, so any code that indexes it has to run after
     * onDataReceived.
     */
    public ArrayList<LetterItem> letters;
    public LetterAdapter letterAdapter;
    /**
     * Holds -1 until the first reply, so no cell matches it and none is highlighted before then.
     */
    public int selectedIndex = -1;
    public static final int defaultIndex = 0;
    public MediaController mediaController;
    public VideoView videoView;
    public TextView titleView;
    public ProgressBar loadingBar;
    
    public GridView gridView;
    
    /**
     * Playback position in milliseconds. Zero means "nothing to restore", so onResume does not
     * seek or start the player.
     */
    public int resumePosition = 0;

    /**
     * Kept so the portrait player and the saved study record get the title of the letter now
     * loaded.
     */
    public String currentTitle;
    public String videoUrl;
    
    @Override
    public void onResume() {
        super.onResume();
        
        // A saved position of 0 is the same as "not played yet", so a video paused at its very
        // start is not restarted here.
        if (resumePosition != 0){
            videoView.seekTo(resumePosition);
            videoView.start();
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        // Pausing before reading the position keeps the stored value from running ahead of where
        // the video stopped.
        videoView.pause();
        resumePosition = videoView.getCurrentPosition();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        cachePath = "LetterInduction";
        
        return inflater.inflate(R.layout.fragment_letterinduction, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        activity.setTitles(activity.bookTitle, "");
        
        titleView = (TextView) rootView.findViewById(R.id.tt_tv);
        videoView = (VideoView) rootView.findViewById(R.id.video_view);
        gridView = (GridView) rootView.findViewById(R.id.gridView);

        loadingBar = (ProgressBar) rootView.findViewById(R.id.pbLoading);
        Button questiondButton = (Button) rootView.findViewById(R.id.qp_bt);
        
        // Request code 136 is what onDataReceived matches to pick out this reply. The task runs on
        // the shared cachedThreadPool.
        new JsonRequestTask("https://app.service.example/v3/bookdata/columnitem", 136, StringUtils.singletonMap("columnid", "13577"), activity).executeOnExecutor(cachedThreadPool);
        
        mediaController = new MediaController(activity);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The inherited stopped flag keeps the controls from popping up on a fragment that
                // has already stopped.
                if (stopped) return;
                
                mediaController.show();
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){

            @Override
            public void onPrepared(MediaPlayer mp) {
                // Hides the spinner that playLetter shows before each setVideoPath.
                loadingBar.setVisibility(View.GONE);
            }
            
        });
        
        questiondButton.setOnClickListener(new View.OnClickListener(){
            
            @Override
            public void onClick(View view) {
                // Pauses the inline player so that only the launched activity plays. Its position,
                // in milliseconds, goes out as the "time" extra.
                videoView.pause();
                
                Intent intent = new Intent(activity, FilmPlayPortrait.class);
                intent.putExtra("title", currentTitle);
                intent.putExtra("url", videoUrl);
                intent.putExtra("time", videoView.getCurrentPosition());
                // Request code 11 is the case that onActivityResult handles to pick up the
                // returned position.
                startActivityForResult(intent, 11);
            }
        });
    }
    
    @Override
    public void onDataReceived(int arg0, String arg1, JSONArray data, String requestUrl, byte[] arg4) {
        // Replies to other request codes are ignored here.
        if (arg0 == 136){
            if (data != null) {
                // Each row is a JSON array read by position: 1 is the title, 8 the file name and 9
                // the download URL. Missing entries become "".
                letters = new ArrayList<LetterItem>();
                
                for (int i = 0; i < data.length(); i++){
                    LetterItem item = new LetterItem();
                    
                    JSONArray jsonArray = data.optJSONArray(i);
                    int iId = jsonArray.optInt(0, 0);
                    String title = jsonArray.optString(1, "");
                    String content = jsonArray.optString(3, "");
                    String book_id = jsonArray.optString(4, "");
                    String part_id = jsonArray.optString(5, "");
                    String playon = jsonArray.optString(6, "");
                    String remark = jsonArray.optString(7, "");
                    String cover_path = jsonArray.optString(8, "");
                    String cover_rl = jsonArray.optString(9, "");
                    String cover_ch_path = jsonArray.optString(10, "");
                    String cover_ch_url = jsonArray.optString(11, "");
                    String cover_en_path = jsonArray.optString(12, "");
                    String cover_en_url = jsonArray.optString(13, "");
                    
                    item.title = title;
                    item.fileName = cover_path;
                    item.url = cover_rl;
                    // Every row is appended in order, so index equals the row's position, and also
                    // the grid position passed to playLetter.
                    item.index = letters.size();
                    letters.add(item);
                }
            }
            
            // Covers both a null reply, where letters stays null, and an empty array. Either one
            // leads to the toast instead.
            if (letters != null && letters.size () > 0){
                selectedIndex = 0;
                
                letterAdapter = new LetterAdapter(activity, letters);
                gridView.setAdapter(letterAdapter);
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                        // The grid position is used directly as the list index.
                        playLetter(arg2);
                    }
                });
                
                // Plays the first letter at once. If the first entry were at index 3 or later, the
                // lock check in playLetter would apply.
                playLetter(selectedIndex);
                
            }else{
                Toast.makeText(activity, "", Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * Binds the letter list to item_letters cells. Each cell shows a title and a lock overlay, and
     * is highlighted when it is the selected letter.
     */
    public class LetterAdapter extends BaseAdapter{

        public final ArrayList<LetterItem> letters;
        public LayoutInflater inflater;
        
        public LetterAdapter(Context context, ArrayList<LetterItem> letters) {
            this.letters = letters;
            inflater = LayoutInflater.from(context);
        }
        
        @Override
        public int getCount() {
            // A null list gives zero cells instead of an exception.
            return letters != null ? letters.size() : 0;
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
            LetterViewHolder holder;
            // A recycled view reuses its tagged holder, so the lookups run only once per view.
            if (convertView == null){
                convertView = inflater.inflate(R.layout.item_letters, parent, false);
                holder = new LetterViewHolder();
                
                holder.title = (TextView) convertView.findViewById(R.id.tv);
                
                holder.layout = (LinearLayout) convertView.findViewById(R.id.ll);
                
                
                convertView.setTag(holder);
            }else{
                holder = (LetterViewHolder) convertView.getTag();
            }
            
            LetterItem item = letters.get(position);
            
            // Items from the fourth on are locked unless the book is unlocked
            int lockState = position >= 3 ? (MainApp.lessonState.hasValidSelection() || MainApp.cacheCleanPaused ? 1 : 0) : 1;
            
            // The overlay appears only when lockState is 0, which happens only at positions 3 and
            // up while both MainApp flags are false.
            holder.layout.setVisibility(lockState <=0 ? View.VISIBLE : View.GONE);
            
            holder.title.setText(item.title);
            // Compares against item.index instead of position. The two are equal because items are
            // indexed in insertion order.
            if (selectedIndex == item.index){
                holder.title.setBackgroundColor(getResources().getColor(R.color.colorAccent));
            }else{
                holder.title.setBackgroundColor(Color.WHITE);
            }
            
            
            
            return convertView;
        }
        
        public class LetterViewHolder{
            public LinearLayout layout;
            public TextView title;
        }
    }
    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 11:
            // A missing result Intent sets 0, so onResume leaves the player alone. Otherwise the
            // returned "result" position is resumed there.
            resumePosition = data == null ? 0 : data.getIntExtra("result", 0);
            break;
        }
        
    }

    /**
     * Selects and plays the letter at index, which must be a valid position in letters.
     */
    public final void playLetter(int index){
        // selectedIndex is updated before the lock check, so a locked tap still changes the stored
        // selection.
        selectedIndex = index;
        
        // Uses the same rule as getView's lock overlay: index 3 and up needs hasValidSelection or
        // cacheCleanPaused.
        if (index >= 3 && !MainApp.lessonState.hasValidSelection() && !MainApp.cacheCleanPaused){
            new PurchaseDialog(activity).show();
            return;
        }
        
        LetterItem item = letters.get(index);
        titleView.setText(item.title);
        currentTitle = item.title;
        
        SharedPreferences.Editor editInfo = activity.getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE).edit();
        // The key is "ItemStudied" followed by activity.pendingAction, and the value is a message
        // that includes the current title. apply() writes it asynchronously.
        editInfo.putString(StringUtils.startBuilder("ItemStudied").append(activity.pendingAction).toString(), StringUtils.startBuilder("您学习了字母“").append(currentTitle).append("").toString());
        editInfo.apply();
        
        
        if (videoView.isPlaying()){
            videoView.pause();
        }
        
        // For example, selectedId 7 and fileName "b.mp4" give videoCacheDir + "7_b.mp4". Only an
        // existing, non-empty regular file is played locally.
        String filePath = MainApp.videoCacheDir + MainApp.lessonState.selectedId + "_" + item.fileName;
        File file = new File(filePath);
        if (file.exists() && file.isFile() && file.length() > 0){
            videoUrl = filePath;
        }else{
            // The file name is appended as a query parameter, so item.url is expected to carry a
            // query string already.
            videoUrl = MainApp.getProxyServer().getProxyUrl(item.url + "&filename=" + item.fileName);
        }
        
        loadingBar.setVisibility(View.VISIBLE);
        videoView.setVideoPath(videoUrl);
        videoView.start();
        // Redraws the grid so that the highlight moves to the new selection.
        letterAdapter.notifyDataSetChanged();
    }
}
