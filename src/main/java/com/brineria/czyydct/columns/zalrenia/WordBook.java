/*
 * Shows the user's word book as a list and prepares the picture and audio files its rows need.
 * onViewCreated builds the book's image and audio folders, then on first run or a unit change
 * shows a loading popup, replaces activity.wordCards and sends a request tagged 75. onDataReceived
 * turns each returned row into a WordsFragment.WordItem, reads cached pictures from disk or starts
 * image tasks, and starts downloads for missing audio. The image counters and download counters
 * set imagesLoaded and audioLoaded, and whichever finishes last dismisses the popup. WordAdapter
 * draws activity.wordCards, PlayClickListener plays a row's audio through the shared MediaPlayer,
 * and the buttons and item clicks navigate after setting activity.currentWordIndex and
 * activity.loginState.
 */
package com.brineria.czyydct.columns.zalrenia;

import app.media.AppUtils;
import app.media.ContentFragment;
import app.media.ImageLoadTask;
import app.media.JsonRequestTask;
import app.media.FileDownloadTask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brineria.czyydct.MainActivity;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class WordBook extends ContentFragment {

    public TextView titleView;
    /**
     * Base for the loginState values the follow and dictation buttons store (1 and 2); the study
     * button leaves the 0 set in onViewCreated.
     */
    public static final int START_INDEX = 0;
    public WordAdapter adapter;

    public LayoutInflater inflater;
    public MediaPlayer mediaPlayer;
    public PlayClickListener playClickListener;
    public ImageView currentPlayingView;
    public String imageDir;
    public String audioDir;
    /**
     * File names found on disk when the view was created; onDataReceived uses them to choose
     * between reading a file and fetching it, and adds each audio name it starts downloading.
     */
    public List<String> imageFiles;
    public List<String> audioFiles;
    /**
     * Image and download counters, reset at the start of each response; the popup closes only
     * after both imagesLoaded and audioLoaded are true.
     */
    public int loadedImageCount;
    public int totalImageCount;
    public boolean imagesLoaded;
    public int totalDownloadCount;
    public int completedDownloadCount;
    public boolean audioLoaded;
    public ProgressBar progressBar;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        // Inherited ContentFragment fields, set on every view creation before the layout is
        // inflated.
        cachePath = "WordBook";
        layoutResId = R.layout.fragment_wordbook;
        return inflater.inflate(R.layout.fragment_wordbook, container, false);
    }

    @Override
    public void onDataReceived(int dataType, String errorMessage, JSONArray data, String sign, byte[] binaryData) {
        // 75 is the tag passed to JsonRequestTask in onViewCreated; responses with any other type
        // are ignored.
        if (dataType != 75) {
            return;
        }
        // The shared list and all counters are reset before parsing, so a response replaces
        // earlier contents instead of adding to them.
        activity.wordCards.clear();
        activity.wordCards.trimToSize();
        loadedImageCount = 0;
        totalImageCount = 0;
        totalDownloadCount = 0;
        completedDownloadCount = 0;
        progressBar.setProgress(0);
        imagesLoaded = false;
        audioLoaded = false;
        if (data != null) {
            // Each field falls back to its optInt default when missing, e.g. pageSize becomes 20.
            int pageIndex = data.optInt(0, 0);
            int pageSize = data.optInt(1, 20);
            int totalRecords = data.optInt(2, 0);
            int totalPages = data.optInt(3, 0);
            JSONArray dataList = data.optJSONArray(4);
            if (dataList != null) {
                // Each element is a positional array; the indexes below fix which column feeds
                // which WordItem field.
                for (int i = 0; i < dataList.length(); i++) {
                    JSONArray item = dataList.optJSONArray(i);
                    int id = item.optInt(0, 0);
                    int nid = item.optInt(1, 0);
                    String nword = item.optString(2, "");
                    String tword = item.optString(3, "");
                    String wordLetters = item.optString(4, "");
                    String nledname = item.optString(5, "");
                    String nled = item.optString(6, "");
                    String nseledname = item.optString(7, "");
                    String nsled = item.optString(8, "");
                    String picname = item.optString(9, "");
                    String picname2 = item.optString(10, "");
                    String picname3 = item.optString(11, "");
                    String picname4 = item.optString(12, "");
                    String ncomselectone = item.optString(13, "");
                    String ncomselectname = item.optString(14, "");
                    String etext = item.optString(15, "");
                    String ctext = item.optString(16, "");
                    String linkurl = item.optString(17, "");
                    String seledCnTxt = item.optString(18, "");
                    String seledSenm = item.optString(19, "");
                    String cSenm = item.optString(20, "");
                    String cSenmLed = item.optString(21, "");
                    String seledtxt = item.optString(22, "");
                    String seledKps = item.optString(23, "");
                    String seledPop = item.optString(24, "");
                    String seledEn = item.optString(25, "");
                    String dialogueEn = item.optString(26, "");
                    String dialogueZh = item.optString(27, "");
                    String dialogueEnRole = item.optString(28, "");
                    String enTxt = item.optString(29, "");
                    int enTxtLas = item.optInt(30, 0);
                    int enTxtSmp = item.optInt(31, 0);
                    String enTxtStc = item.optString(32, "");
                    int handLevel = item.optInt(33, 0);
                    int ykpattern = item.optInt(34, 0);
                    int colorpattern = item.optInt(35, 0);
                    String pinyin = item.optString(36, "");
                    String pinyinSub = item.optString(37, "");
                    String colorWord = item.optString(38, "");
                    String tRow = item.optString(39, "");
                    String tRowPic = item.optString(40, "");

                    WordsFragment.WordItem wordItem = new WordsFragment.WordItem();
                    wordItem.id = id;
                    wordItem.word = nword;
                    wordItem.meaning = tword;
                    wordItem.phonetic = wordLetters;
                    // Every word book entry is marked learned; getView uses this 1 as the done
                    // icon's image level.
                    wordItem.learned = 1;
                    wordItem.learnedText = "已学";
                    wordItem.example = etext;
                    wordItem.exampleCn = ctext;
                    wordItem.sentence = seledCnTxt;
                    wordItem.sentenceCn = seledSenm;
                    wordItem.sentenceNote = cSenm;
                    wordItem.sentenceSource = seledtxt;
                    wordItem.soursImgName = dialogueEn;
                    wordItem.soursNote = dialogueZh;
                    wordItem.soursEnglish = dialogueEnRole;
                    wordItem.soursChinese = enTxt;
                    wordItem.voiceDuration = enTxtLas;
                    wordItem.pictureIndex = enTxtSmp;
                    wordItem.memo = pinyin;

                    // A picture is used only when picname3 is longer than two characters and
                    // resolves inside imageDir. Otherwise the row has no picture and is left out
                    // of the image counters.
                    if (picname3.length() > 2 && isInsideDir(imageDir, picname3)) {
                        String picPath = imageDir + picname3;
                        // A file already on disk is decoded at once on this thread. On IOException
                        // the picture stays null and the counter is not raised.
                        if (imageFiles.contains(picname3)) {
                            Bitmap picBmp;
                            try (FileInputStream picStream = new FileInputStream(picPath)) {
                                picBmp = BitmapFactory.decodeStream(picStream);
                                loadedImageCount++;
                            } catch (IOException e) {
                                e.printStackTrace();
                                picBmp = null;
                            }
                            wordItem.picture = picBmp;
                        } else {
                            // The total is raised before the task starts. With three pictures
                            // missing and none cached, total is 3, each callback adds one to
                            // loadedImageCount, and the third callback sets imagesLoaded.
                            totalImageCount++;
                            ImageLoadTask task = new ImageLoadTask(new ImageLoadTask.ImageCallback() {
                                @Override
                                public void onImageLoaded(Bitmap bitmap) {
                                    wordItem.picture = bitmap;
                                    loadedImageCount++;
                                    if (loadedImageCount >= totalImageCount) {
                                        imagesLoaded = true;
                                        // The popup closes here only if audio finished first;
                                        // otherwise the last download callback in downloadFile
                                        // closes it.
                                        if (audioLoaded) {
                                            if (popupWindow != null) {
                                                popupWindow.dismiss();
                                                popupWindow = null;
                                            }
                                        }
                                    }
                                    // Refreshed on every arrival so each row shows its picture as
                                    // soon as it loads.
                                    adapter.notifyDataSetChanged();
                                }
                            }, true);
                            task.executeOnExecutor(cachedThreadPool, picname4, picPath);
                        }
                    }

                    wordItem.soundName = nledname;
                    wordItem.darpicName = nseledname;
                    wordItem.imgName = picname;
                    wordItem.picName = picname2;

                    // A link of two characters or fewer counts as absent. Adding the name right
                    // after starting the download keeps a second row with the same sound name from
                    // downloading it again.
                    if (nled.length() > 2) {
                        if (!audioFiles.contains(nledname) && isInsideDir(audioDir, nledname)) {
                            downloadFile(nled, audioDir + nledname);
                            audioFiles.add(nledname);
                        }
                    }
                    if (nsled.length() > 2) {
                        if (!audioFiles.contains(nseledname) && isInsideDir(audioDir, nseledname)) {
                            downloadFile(nsled, audioDir + nseledname);
                            audioFiles.add(nseledname);
                        }
                    }

                    // cSenm and cSenmLed are "##"-separated lists paired by index. For example,
                    // "a.mp3##b.mp3" with "u1##u2" downloads u1 to audioDir+"a.mp3" and u2 to
                    // audioDir+"b.mp3". Links with no matching name are skipped by the si bound.
                    if (cSenm != null && cSenm.trim().length() > 0 && cSenmLed != null && cSenmLed.trim().length() > 0) {
                        String[] cSenmArry = cSenm.split("##");
                        String[] cSenmLedArry = cSenmLed.split("##");
                        for (int si = 0; si < cSenmLedArry.length; si++) {
                            if (cSenmLedArry[si].length() > 2) {
                                if (si < cSenmArry.length && !audioFiles.contains(cSenmArry[si]) && isInsideDir(audioDir, cSenmArry[si])) {
                                    downloadFile(cSenmLedArry[si], audioDir + cSenmArry[si]);
                                    audioFiles.add(cSenmArry[si]);
                                }
                            }
                        }
                    }
                    wordItem.questions = new ArrayList<>();
                    activity.wordCards.add(wordItem);
                }
            }
        }
        if (activity.wordCards.size() == 0) {
            this.titleView.setText("您尚未添加单词到单词本。");
        } else {
            this.titleView.setText("单词本");
        }
        // The maximum is set only after the loop, once every download for this response has been
        // counted.
        progressBar.setMax(totalDownloadCount);
        // Records which unit the list was loaded for; onViewCreated compares writeIndex with
        // unitId to decide whether to reload.
        activity.writeIndex = activity.unitId;
        // Covers responses that start no downloads. With zero downloads both counters are 0, so
        // audioLoaded becomes true at once.
        if (completedDownloadCount >= totalDownloadCount) {
            audioLoaded = true;
        }
        // Likewise closes the popup when no picture had to be fetched and audio is already done.
        if (loadedImageCount >= totalImageCount) {
            adapter.notifyDataSetChanged();
            imagesLoaded = true;
            if (audioLoaded) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
            }
        }
    }

    /**
     * Resolves dir and dir+name to canonical paths and accepts only targets strictly below dir.
     * With dir "/f/book1/img/", "../x.png" resolves to "/f/book1/x.png" and is rejected. An empty
     * name resolves to dir itself and also fails, since the separator is required. Any IOException
     * counts as outside.
     */
    private static boolean isInsideDir(String dir, String name) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(dir + name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Each call adds to totalDownloadCount before the task runs. Completion is counted whatever
     * result string the task reports, so failed downloads still advance the progress bar.
     */
    public final void downloadFile(String mFileUrl, String fullpath) {
        totalDownloadCount++;
        FileDownloadTask task = new FileDownloadTask(new FileDownloadTask.DownloadCallback() {
            @Override
            public void onProgress(Integer... integers) {}

            @Override
            public void onComplete(String result) {
                completedDownloadCount++;
                progressBar.setProgress(completedDownloadCount);
                // Mirrors the image callback: the popup is dismissed only if images are already
                // done.
                if (completedDownloadCount >= totalDownloadCount) {
                    audioLoaded = true;
                    if (imagesLoaded) {
                        if (popupWindow != null) {
                            popupWindow.dismiss();
                            popupWindow = null;
                        }
                    }
                }
            }
        });
        task.executeOnExecutor(cachedThreadPool, mFileUrl, fullpath);
    }

    @Override
    public void onDestroyView() {
        // Releasing the player and closing the popup stop playback and the overlay once the view
        // is gone. Nulling popupWindow also lets item clicks through again.
        super.onDestroyView();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if(popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    /**
     * Reads activity.wordCards at call time, so a replaced list is shown after the next
     * notifyDataSetChanged.
     */
    public class WordAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return activity.wordCards.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are looked up by position in getView, not through getItem.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows reuse the ViewHolder stored in the view's tag, so findViewById runs
            // only when a row is first inflated.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_words, parent, false);
                holder = new ViewHolder();
                holder.playButton = convertView.findViewById(R.id.ivclickplay);
                holder.wordText = convertView.findViewById(R.id.tvWord);
                holder.meaningText = convertView.findViewById(R.id.tvWordcn);
                holder.doneIcon = convertView.findViewById(R.id.ivDone);
                holder.doneText = convertView.findViewById(R.id.tvDone);
                holder.wordImage = convertView.findViewById(R.id.ivWord);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // 获取当前位置词汇内容
            WordsFragment.WordItem word = activity.wordCards.get(position);

            // The second line is the phonetic text followed directly by the meaning, with no
            // separator.
            StringBuilder ssb = new StringBuilder(word.phonetic);
            ssb.append(word.meaning);
            // 填充图标和文字内容
            holder.wordText.setText(word.word);
            holder.meaningText.setText(ssb.toString());
            holder.wordImage.setImageBitmap(word.picture);
            holder.doneIcon.setImageLevel(word.learned);
            holder.doneText.setText(word.learnedText);

            // 绑定点击事件
            holder.playButton.setOnClickListener(playClickListener);
            // The tag carries the absolute audio path that PlayClickListener reads. The button is
            // passed to applyImageLevel, the same call made when playback is interrupted or
            // completes.
            holder.playButton.setTag(audioDir + word.soundName);
            applyImageLevel(holder.playButton);
            return convertView;
        }

        public class ViewHolder {
            public ImageView playButton;
            public TextView wordText;
            public TextView meaningText;
            public ImageView doneIcon;
            public TextView doneText;
            public ImageView wordImage;
        }
    }

    public class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Clicks do nothing before onViewCreated creates the player or after onDestroyView
            // releases it.
            if (mediaPlayer == null) {
                return;
            }
            String path = (String) v.getTag();
            File file = new File(path);
            // A missing or empty file is ignored, which covers audio whose download has not
            // finished.
            if (file.exists() && file.length() > 0) {
                // The previously playing button is passed to applyImageLevel before playback
                // switches to the new file.
                if (mediaPlayer.isPlaying()) {
                    applyImageLevel(currentPlayingView);
                    mediaPlayer.pause();
                }
                currentPlayingView = (ImageView) v;
                // reset() is required before setDataSource on a player that has played before.
                // prepare() is synchronous and triggers onPrepared, which sets the new button's
                // level to 0.
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(path);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // True only when a request was sent, so the adapter is not refreshed before the response
        // arrives.
        boolean isLoading = false;
        activity.loginState = 0;
        // Both folders belong to the selected book and end in "/", so names from the response are
        // appended directly.
        imageDir = MainApp.filesDir + "/book" + MainApp.lessonState.selectedId + "/img/";
        audioDir = MainApp.filesDir + "/book" + MainApp.lessonState.selectedId + "/audio/";
        imageFiles = AppUtils.listFileNames(imageDir);
        audioFiles = AppUtils.listFileNames(audioDir);
        // Reloads only on first run or when the unit differs from the one last loaded; otherwise
        // the existing activity.wordCards is shown as is.
        if (activity.isFirstRun || activity.writeIndex != activity.unitId) {
            activity.isFirstRun = false;
            popupWindow = new PopupWindow();
            popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            // The popup takes no focus or touches and is centered over the window's decor view; it
            // stays until both loads finish or the view is destroyed.
            popupWindow.setFocusable(false);
            popupWindow.setOutsideTouchable(false);
            popupWindow.setTouchable(false);
            View rootView = View.inflate(getActivity(), R.layout.popwindow_loading, null);
            progressBar = rootView.findViewById(R.id.pbLoading);
            progressBar.setProgress(0);
            popupWindow.setContentView(rootView);
            popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            if(activity.wordCards != null) {
                activity.wordCards.clear();
                activity.wordCards.trimToSize();
                activity.wordCards = null;
            }
            activity.wordCards = new ArrayList<>();
            HashMap<String, String> params = new HashMap<>();
            // Page 1 with size 10000 asks for the whole word book in one response.
            params.put("pageindex", "1");
            params.put("pagesize", "10000");
            JsonRequestTask task = new JsonRequestTask("https://api.wordapp.example/v3/wordbook/getwordbook", 75, params, activity);
            task.executeOnExecutor(cachedThreadPool);
            isLoading = true;
        }
        super.onViewCreated(view, savedInstanceState);
        playClickListener = new PlayClickListener();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (currentPlayingView != null) {
                    currentPlayingView.setImageLevel(0);
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (currentPlayingView != null) {
                    applyImageLevel(currentPlayingView);
                }
            }
        });
        // rootView here is the inherited field, not the popup layout inflated above, whose
        // variable is scoped to the if block.
        ListView wordListView = rootView.findViewById(R.id.lvWords);
        titleView = rootView.findViewById(R.id.tvTitle);
        titleView.setText("单词本");
        adapter = new WordAdapter();
        wordListView.setAdapter(adapter);
        wordListView.setOnItemClickListener(new ItemClickListener());
        // 更新完成状态
        if (!isLoading) {
            adapter.notifyDataSetChanged();
        }
        // 绑定活动按钮点击事件
        rootView.findViewById(R.id.btStudy).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each button does nothing while the list is empty, then starts from the first
                // word.
                if (activity.wordCards.size() <= 0) {
                    return;
                }
                activity.playClickSound();
                activity.currentWordIndex = 0;
                activity.navController.navigate(R.id.id_wordmain);
            }
        });
        rootView.findViewById(R.id.btFollow).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (activity.wordCards.size() <= 0) {
                    return;
                }
                // Follow mode stores loginState 1 before navigating to the reading screen.
                int loginState = START_INDEX + 1;
                activity.loginState = loginState;
                activity.playClickSound();
                activity.currentWordIndex = 0;
                activity.navController.navigate(R.id.id_wordread);
            }
        });
        rootView.findViewById(R.id.btDictation).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (activity.wordCards.size() <= 0) {
                    return;
                }
                // Dictation mode stores loginState 2 before navigating to the writing screen.
                int loginState = START_INDEX + 2;
                activity.loginState = loginState;
                activity.playClickSound();
                activity.currentWordIndex = 0;
                activity.navController.navigate(R.id.id_wordwrite);
            }
        });
    }

    /**
     * Clicks are ignored while the loading popup is still shown; otherwise the tapped position
     * becomes the starting word for the word screen.
     */
    public class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if(popupWindow != null){
                return;
            }
            activity.playClickSound();
            activity.currentWordIndex = position;
            activity.navController.navigate(R.id.id_wordmain);
        }
    }

}
