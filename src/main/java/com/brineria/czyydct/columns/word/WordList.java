/*
 * Shows the current unit's words in a list, each row with a play button for its audio, a picture
 * and three star marks, and lets the user pick a study mode and open a word in it. When the unit
 * has no words yet, onViewCreated shows a loading popup and sends request 110. onWordDataReceived
 * then turns each JSON row into a WordItem2 with its exercises, queues missing images and audio
 * through downloadFile, and builds the adapter. totalCount and loadedCount count queued and
 * finished downloads, and the popup closes once they meet. One MediaPlayer, created in
 * onViewCreated and released in onDestroyView, is shared by every row, and
 * MainApp.lessonState.mode carries the chosen mode to navigateToMode.
 */
package com.brineria.czyydct.columns.word;

import app.autoswitch.common.dialog.menu.MenuPopup;
import app.autoswitch.listener.ApiRequest;
import app.autoswitch.listener.AudioLoadTask;
import app.autoswitch.listener.BaseColumnFragment;
import app.autoswitch.common.listener.BitmapLoadTask;
import app.autoswitch.common.model.ExerciseInfo;
import app.autoswitch.common.model.WordItem2;
import app.io.file.helper.BitmapUtil;
import app.util.path.helper.AppUtils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.navigation.NavController;

import com.brineria.czyydct.R;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.userdata.BookInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The inner listeners and the adapter read the fields declared further down (mediaPlayer,
 * playingImage, popupWindow, the two folder paths), so they only work after onViewCreated has set
 * those fields.
 */
public class WordList extends BaseColumnFragment {

    // 音频播放列表项的点击事件处理类
    public class AudioClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // mediaPlayer is set to null in onDestroyView, so a tap that arrives after the view is
            // torn down does nothing.
            if (mediaPlayer == null) {
                return;
            }
            // getView puts audioPath + audioName on the play button as its tag, so the tag is the
            // full path of the word's clip.
            String filePath = (String) view.getTag();
            File file = new File(filePath);
            // A missing or zero-length file, such as a download that has not finished, is ignored,
            // and the clip already playing keeps going.
            if (file.exists() && file.length() > 0) {
                // 停止当前音频播放
                if (mediaPlayer.isPlaying()) {
                    // The icon of the clip being cut off goes to updatePlayIcon before
                    // playingImage is overwritten just below, otherwise that row would be left out
                    // of step.
                    updatePlayIcon(playingImage);
                    mediaPlayer.pause();
                }
                playingImage = (ImageView) view;
                // reset returns the player to its idle state, and setDataSource is only legal
                // there, so without it a second tap would throw IllegalStateException.
                mediaPlayer.reset();
                try {
                    mediaPlayer.setDataSource(filePath);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (IOException e) {
                    // A failed load is only logged, and playingImage still points at the tapped
                    // icon.
                    e.printStackTrace();
                }
            }
        }
    }

    public class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A non-null popupWindow means the loading popup is up. The popup is not touchable, so
            // taps reach the list beneath it and must be dropped here until the downloads finish.
            if (popupWindow != null) {
                return;
            }
            // The adapter wraps currentUnit.m_wordlist directly, so the list position is also the
            // word's index in that list.
            navigateToMode(WordList.this, position);
        }
    }

    public class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (popupWindow != null) {
                return;
            }
            // The menu is only offered once the book's unit list has been loaded.
            if (MainApp.currentBook.unitList == null) {
                return;
            }
            host.hideLoading();
            MenuPopup popup = new MenuPopup(host);
            popup.show();
        }
    }

    /**
     * Holds the same ArrayList object that is stored in currentUnit.m_wordlist, so
     * notifyDataSetChanged after downloads redraws from the shared list.
     */
    public class WordAdapter extends BaseAdapter {
        public final ArrayList<WordItem2> items;
        public WordAdapter(ArrayList<WordItem2> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            // A null list gives an empty list view instead of a crash.
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Caches the row's child views and is stored as the row's tag, so recycled rows skip
         * findViewById.
         */
        public class ViewHolder {
            public ImageView playButton;
            public TextView wordView;
            public TextView meaningView;
            public ImageView star1ImageView;
            public ImageView star2ImageView;
            public ImageView star3ImageView;
            public ImageView wordImage;
        }

        @Override
        public View getView(int position, View itemView, final ViewGroup parent) {
            ViewHolder holder;
            // A null itemView means there is no recycled row, so one is inflated and its holder is
            // built. Otherwise the holder is read back from the tag.
            if (itemView == null) {
                itemView = layoutInflater.inflate(R.layout.item_wordlist, parent, false);
                holder = new ViewHolder();
                holder.playButton = itemView.findViewById(R.id.ivclickplay);
                holder.wordView = itemView.findViewById(R.id.tvWord);
                holder.meaningView = itemView.findViewById(R.id.tvWordcn);
                holder.star1ImageView = itemView.findViewById(R.id.ivStar1);
                holder.star2ImageView = itemView.findViewById(R.id.ivStar2);
                holder.star3ImageView = itemView.findViewById(R.id.ivStar3);
                holder.wordImage = itemView.findViewById(R.id.ivWord);
                itemView.setTag(holder);
            } else {
                holder = (ViewHolder) itemView.getTag();
            }
            WordItem2 item = items.get(position);
            holder.wordView.setText(item.word);
            String meaning = item.meaning;
            // The stored meaning uses <br> as its line break. Here "|" and "<br>" become spaces so
            // the meaning fits on one line, and the phonetic is put in front with no separator.
            // For example, phonetic "[kæt]" and meaning "n. cat<br>pet" give "[kæt]n. cat pet",
            // which Html.fromHtml then renders.
            meaning = meaning.replace("|", " ");
            meaning = item.phonetic + meaning.replace("<br>", " ");
            holder.meaningView.setText(Html.fromHtml(meaning));
            // 加载单词图片
            holder.wordImage.setImageDrawable(null);
            holder.wordImage.setTag(null);
            // Needs both a file name and a URL, and the joined path must resolve inside imagePath.
            // A name such as "../x.png" fails the check, so no picture is shown.
            if (!TextUtils.isEmpty(item.imageFile) && !TextUtils.isEmpty(item.imageUrl)
                && isInFolder(imagePath, imagePath + item.imageFile)) {
                final String filePath = imagePath + item.imageFile;
                holder.wordImage.setTag(filePath);
                File file = new File(filePath);
                // A zero-length file counts as missing and is fetched again.
                if (!file.exists() || !file.isFile() || file.length() <= 0) {
                    // 图片文件不存在，需要下载
                    final ImageView imageView = holder.wordImage;
                    BitmapLoadTask.Callback callback = new BitmapLoadTask.Callback() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap) {
                            // By the time the download ends, the row may have been recycled for
                            // another word. The bitmap is only set if the view's tag still equals
                            // this path.
                            if (filePath.equals(imageView.getTag())) {
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    };
                    // The task gets the URL first and the destination path second, and runs on the
                    // shared ApiRequest executor.
                    new BitmapLoadTask(callback, true).executeOnExecutor(ApiRequest.executor, item.imageUrl, filePath);
                } else {
                    // 图片文件存在，直接加载到界面上
                    Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                    // decodeFile runs on the calling thread, and when it returns null the image
                    // view stays empty.
                    holder.wordImage.setImageBitmap(bitmap);
                }
            }
            // 设置星级显示
            if (item.star1Level < 3) {
                // The first star is lit from star1Level, which comes from row index 34. For
                // example, 2 shows it off and 3 shows it on.
                holder.star1ImageView.setImageResource(R.drawable.ic_star_off);
            } else {
                holder.star1ImageView.setImageResource(R.drawable.ic_star_on);
            }
            if (item.star2Level < 3) {
                holder.star2ImageView.setImageResource(R.drawable.ic_star_off);
            } else {
                holder.star2ImageView.setImageResource(R.drawable.ic_star_on);
            }
            // The third star depends on the exercise ranks when either rank is set. A unitRank of
            // 0–2 turns it off. Otherwise it is lit when groupRank is unset or at least 3. For
            // example, unitRank 4 with groupRank -1 gives on, unitRank 4 with groupRank 1 gives
            // off, and unitRank -1 with groupRank 2 also gives off.
            if (item.unitRank != -1 || item.groupRank != -1) {
                if (item.unitRank >= 0 && item.unitRank < 3) {
                    holder.star3ImageView.setImageResource(R.drawable.ic_star_off);
                } else if (item.groupRank < 0 || item.groupRank >= 3) {
                    holder.star3ImageView.setImageResource(R.drawable.ic_star_on);
                } else {
                    holder.star3ImageView.setImageResource(R.drawable.ic_star_off);
                }
            } else {
                // With no exercise ranks at all (no exercises), the third star is lit only when
                // both of the other stars are lit.
                if (item.star1Level >= 3 && item.star2Level >= 3) {
                    holder.star3ImageView.setImageResource(R.drawable.ic_star_on);
                } else {
                    holder.star3ImageView.setImageResource(R.drawable.ic_star_off);
                }
            }
            // Every row shares one listener, and it finds the clip through the tag set on the next
            // line.
            holder.playButton.setOnClickListener(audioClickListener);
            holder.playButton.setTag(audioPath + item.audioName);
            updatePlayIcon(holder.playButton);
            return itemView;
        }
    }

    public AudioClickListener audioClickListener;
    public LayoutInflater layoutInflater;
    public ListView wordListView;
    public TextView titleView;
    public MediaPlayer mediaPlayer;
    /**
     * The icon of the row whose clip was last started. The prepared and completion listeners
     * update it.
     */
    public ImageView playingImage;
    public WordAdapter wordAdapter;
    public String imagePath;
    public String audioPath;
    public ProgressBar progressBar;
    /**
     * Number of downloads queued through downloadFile during the current parse. It is reset when a
     * 110 response arrives.
     */
    public int totalCount;
    /**
     * Number of downloads that reported onLoaded. The popup closes when this reaches totalCount.
     */
    public int loadedCount;
    /**
     * Names already in the image folder, plus names queued during parsing, so a file shared by
     * several words or exercises is only fetched once.
     */
    public List<String> imageFileNames;
    public List<String> audioFileNames;

    /**
     * Static, so it can be called with any WordList. It stores the tapped position as the unit's
     * StudyingIndex, then picks the screen from lessonState.mode: 1 goes to wordread, 2 to
     * wordwrite, and any other value, 0 and 3 included, to wordmain.
     */
    public static void navigateToMode(WordList fragment, int position) {
        fragment.host.hideLoading();
        MainApp.currentBook.currentUnit.StudyingIndex = position;
        NavController controller = fragment.host.navController;
        int mode = MainApp.lessonState.mode;
        if (mode == 1) { // 跟读模式
            controller.navigate(R.id.id_wordread, null, null);
        } else if (mode == 2) { // 默写
            controller.navigate(R.id.id_wordwrite, null, null);
        } else { // 学习模式
            controller.navigate(R.id.id_wordmain, null, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so the adapter can inflate rows later.
        layoutInflater = inflater;
        tag = "WordList";
        return inflater.inflate(R.layout.fragment_wordlist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        BookInfo.UnitInfo unitInfo = MainApp.currentBook.currentUnit;
        // With no unit chosen there is nothing to list, so the user is sent back to the unit
        // screen.
        if (unitInfo == null) {
            host.navController.navigate(R.id.id_wordunit, null, null);
            return;
        }
        host.setTitleBar("单词学习", unitInfo.unitname);
        // 每次进入单词列表页面时都重置模式为学习模式
        MainApp.lessonState.mode = 0;

        // 图片保存目录
        imagePath = AppUtils.buildPath(
            new StringBuilder().append(MainApp.filesDir).append("/book"),
            MainApp.currentBook.currentBookId,
            "/img/"
        );
        // 音频保存目录，点击列表项时据此设置播放路径
        audioPath = AppUtils.buildPath(
            new StringBuilder().append(MainApp.filesDir).append("/book"),
            MainApp.currentBook.currentBookId,
            "/audio/"
        );
        // 读取图片目录下的文件列表
        imageFileNames = BitmapUtil.listFileNames(imagePath);
        // 读取音频目录下的文件列表
        audioFileNames = BitmapUtil.listFileNames(audioPath);

        // Created before any adapter exists, because getView hands this instance to every play
        // button.
        audioClickListener = new AudioClickListener();

        // 创建音频播放器
        mediaPlayer = new MediaPlayer();
        // The play icon of the clip being prepared is set to level 0.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (playingImage != null) {
                    playingImage.setImageLevel(0);
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Completion is ignored while the inherited isPaused flag is set.
                if (isPaused) {
                    return;
                }
                if (playingImage != null) {
                    updatePlayIcon(playingImage);
                }
            }
        });
        wordListView = rootView.findViewById(R.id.lvWords);
        titleView = rootView.findViewById(R.id.tvTitle);
        // Unit name as the title. onWordDataReceived replaces it when the response holds no words.
        titleView.setText(MainApp.currentBook.currentUnit.unitname);

        // Back goes to the unit list, but not while the loading popup is up.
        View view1 = rootView.findViewById(R.id.ivBack);
        view1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (popupWindow != null) {
                    return;
                }
                host.hideLoading();
                host.navController.navigate(R.id.id_wordunit, null, null);
            }
        });

        View menuButton = rootView.findViewById(R.id.ivMenu);
        menuButton.setOnClickListener(new MenuClickListener());

        Button studyButton = rootView.findViewById(R.id.btStudy);
        Button followButton = rootView.findViewById(R.id.btFollow);
        Button dictationButton = rootView.findViewById(R.id.btDictation);
        Button readButton = rootView.findViewById(R.id.btRead);
        // The study button starts highlighted, to match the mode being reset to 0 above.
        studyButton.setBackgroundResource(R.drawable.ic_button_primary);
        // Each mode button works in two steps. The first tap selects the mode and highlights only
        // this button. A second tap while that mode is selected opens the first word (position 0).
        // For example, with mode 0, one tap on Follow sets mode 1, and a second tap opens
        // wordread.
        studyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainApp.lessonState.mode == 0) {
                    // 如果当前模式是学习模式，则直接进入单词学习
                    navigateToMode(WordList.this, 0);
                } else {
                    MainApp.lessonState.mode = 0;
                    studyButton.setBackgroundResource(R.drawable.ic_button_primary);
                    followButton.setBackgroundResource(R.drawable.ic_button_accent);
                    dictationButton.setBackgroundResource(R.drawable.ic_button_accent);
                    readButton.setBackgroundResource(R.drawable.ic_button_accent);
                }
            }
        });
        // Selects follow-read mode (1). If it is already selected, opens word 0 in it.
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainApp.lessonState.mode == 1) {
                    // 如果当前模式是跟读模式，则直接进入单词学习
                    navigateToMode(WordList.this, 0);
                } else {
                    MainApp.lessonState.mode = 1;
                    studyButton.setBackgroundResource(R.drawable.ic_button_accent);
                    followButton.setBackgroundResource(R.drawable.ic_button_primary);
                    dictationButton.setBackgroundResource(R.drawable.ic_button_accent);
                    readButton.setBackgroundResource(R.drawable.ic_button_accent);
                }
            }
        });
        // Selects dictation mode (2). If it is already selected, opens word 0 in it.
        dictationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainApp.lessonState.mode == 2) {
                    // 如果当前模式是默写模式，则直接进入单词学习
                    navigateToMode(WordList.this, 0);
                } else {
                    MainApp.lessonState.mode = 2;
                    studyButton.setBackgroundResource(R.drawable.ic_button_accent);
                    followButton.setBackgroundResource(R.drawable.ic_button_accent);
                    dictationButton.setBackgroundResource(R.drawable.ic_button_primary);
                    readButton.setBackgroundResource(R.drawable.ic_button_accent);
                }
            }
        });
        readButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mode 3 has no branch of its own in navigateToMode, so this opens wordmain, the
                // same screen as study mode.
                if (MainApp.lessonState.mode == 3) {
                    // 如果当前已选中该模式，则直接进入单词学习
                    navigateToMode(WordList.this, 0);
                } else {
                    MainApp.lessonState.mode = 3;
                    studyButton.setBackgroundResource(R.drawable.ic_button_accent);
                    followButton.setBackgroundResource(R.drawable.ic_button_accent);
                    dictationButton.setBackgroundResource(R.drawable.ic_button_accent);
                    readButton.setBackgroundResource(R.drawable.ic_button_primary);
                }
            }
        });

        // A missing or empty word list triggers a server fetch behind the popup. Otherwise the
        // cached list is shown at once.
        if (MainApp.currentBook.currentUnit.m_wordlist == null ||
            MainApp.currentBook.currentUnit.m_wordlist.size() == 0) {
            // 打开提示框
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            // The popup is neither focusable nor touchable, so touches pass through to the page.
            // That is why each click handler checks popupWindow itself.
            popupWindow.setFocusable(false);
            popupWindow.setOutsideTouchable(false);
            popupWindow.setTouchable(false);
            View popupView = View.inflate(getContext(), R.layout.popwindow_loading, null);
            progressBar = popupView.findViewById(R.id.pbLoading);
            // Progress starts at 0. Its maximum is only known after parsing, when
            // onWordDataReceived calls setMax(totalCount).
            progressBar.setProgress(0);
            popupWindow.setContentView(popupView);
            popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            // Request code 110 is the one onWordDataReceived handles, and the unit's _id picks
            // which unit's words are returned.
            new ApiRequest(host).request(
                String.valueOf(110),
                String.valueOf(MainApp.currentBook.currentUnit._id),
                "1");
        } else {
            // 如果已经有单词列表数据，则直接设置单词列表
            wordAdapter = new WordAdapter(MainApp.currentBook.currentUnit.m_wordlist);
            // The adapter is built on the cached list itself, so later edits to that list show
            // after notifyDataSetChanged.
            wordListView.setAdapter(wordAdapter);
            wordListView.setOnItemClickListener(new ItemClickListener());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // isDestroyed is inherited from the base fragment and is set before the popup and player
        // are torn down.
        isDestroyed = true;
        // The popup is dismissed so it does not outlive the fragment's window, and it is set to
        // null so the click guards and download callbacks see it as gone.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        if (mediaPlayer != null) {
            // stop is only called while playing. release frees the player, and the null that
            // follows makes AudioClickListener ignore later taps.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    // 下载文件
    public final void downloadFile(String url, String filePath) {
        // The target must resolve inside the image or audio folder. Anything else is skipped and
        // not counted, so it cannot keep the popup open.
        if (!isInFolder(imagePath, filePath) && !isInFolder(audioPath, filePath)) {
            return;
        }
        // Counted when the download is queued, not when it finishes, so totalCount is complete by
        // the time parsing ends and sets the progress maximum.
        totalCount += 1;
        AudioLoadTask.Callback callback = new AudioLoadTask.Callback() {
            @Override
            public void onProgress(Integer... values) {
            }

            @Override
            public void onLoaded(String filePath) {
                // 文件下载完成后，更新进度
                loadedCount += 1;
                // Each finished file moves the bar by one. The bar's maximum is totalCount.
                progressBar.setProgress(loadedCount);
                // Checking popupWindow makes sure the popup is closed and the list refreshed only
                // once, even if more callbacks arrive.
                if (loadedCount >= totalCount && popupWindow != null) {
                    // 所有文件下载完成后，关闭提示框
                    popupWindow.dismiss();
                    popupWindow = null;
                    // 刷新单词列表
                    wordAdapter.notifyDataSetChanged();
                }
            }
        };
        new AudioLoadTask(callback).executeOnExecutor(
            ApiRequest.executor,
            url,
            filePath
        );
    }

    // 判断文件路径是否位于指定目录之内
    private static boolean isInFolder(String folder, String filePath) {
        // A null folder or path is treated as outside.
        if (folder == null || filePath == null) {
            return false;
        }
        try {
            // getCanonicalPath resolves ".." and links, and the trailing separator stops a sibling
            // folder from matching. For example, ".../img2/a.png" does not start with ".../img/".
            String base = new File(folder).getCanonicalPath() + File.separator;
            return new File(filePath).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside, so nothing is written for it.
            return false;
        }
    }

    /**
     * 处理服务器返回的数据
     * @param statusCode 请求编号
     * @param jsonArray JSON数组数据
     */
    @Override
    public void onWordDataReceived(int statusCode,
                                   String message,
                                   JSONArray jsonArray,
                                   String url,
                                   byte[] resultJson) {
        // Only the response to request 110 is handled. Other codes are ignored.
        if (statusCode == 110) {
            // Counters start from zero for each response, so counts from an earlier load do not
            // carry over.
            totalCount = 0;
            loadedCount = 0;
            progressBar.setProgress(loadedCount);
            // 清空之前的单词列表
            if (MainApp.currentBook.currentUnit.m_wordlist != null) {
                MainApp.currentBook.currentUnit.m_wordlist.clear();
                MainApp.currentBook.currentUnit.m_wordlist.trimToSize();
                MainApp.currentBook.currentUnit.m_wordlist = null;
            }
            // 新建单词列表
            MainApp.currentBook.currentUnit.m_wordlist = new ArrayList<WordItem2>();
            // Each word counts 2 questions, plus 1 for each of its exercises. For example, 3 words
            // with 2, 0 and 1 exercises give 6 + 3 = 9.
            int questionCount = 0;
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); ++i) {
                    // Each word is a positional JSON array. Index 0 is the id, 1 the word, 2 the
                    // meaning, 3 the phonetic, 4–7 two audio name/URL pairs, 10–11 the image name
                    // and URL, 19–20 and 23–24 "##"-separated audio name and URL lists, 29–40
                    // integers, and 42 the exercises. optString and optInt return the given
                    // default when an index is absent.
                    JSONArray item2 = jsonArray.optJSONArray(i);
                    questionCount += 2; // 每个单词计两道题
                    int wordId = item2.optInt(0, 0);
                    String word = item2.optString(1, "");
                    String meaning = item2.optString(2, "");
                    String phonetic = item2.optString(3, "");
                    String audioName = item2.optString(4, "");
                    String audioUrl = item2.optString(5, "");
                    String audioName2 = item2.optString(6, "");
                    String audioUrl2 = item2.optString(7, "");
                    String audioTag = item2.optString(8, "");
                    String groupNames = item2.optString(9, "");
                    String imageFile = item2.optString(10, "");
                    String imageUrl = item2.optString(11, "");
                    String example = item2.optString(14, "");
                    String sentence = item2.optString(15, "");
                    String level = item2.optString(16, "");
                    String source = item2.optString(17, "");
                    String cover = item2.optString(18, "");
                    String audioNames = item2.optString(19, "");
                    String audioUrls = item2.optString(20, "");
                    String category = item2.optString(21, "");
                    String extraText = item2.optString(22, "");
                    String audioNames2 = item2.optString(23, "");
                    String audioUrls2 = item2.optString(24, "");
                    String picture = item2.optString(25, "");
                    String audio = item2.optString(26, "");
                    String extra = item2.optString(27, "");
                    String remark = item2.optString(28, "");
                    int sortIndex = item2.optInt(29, 0);
                    int flags = item2.optInt(30, 0);
                    item2.optInt(31, 0);
                    int correctCounts = item2.optInt(33, 0);
                    int correctCounts2 = item2.optInt(34, 0);
                    int reviewCount = item2.optInt(35, 0);
                    int reviewCount2 = item2.optInt(36, 0);
                    int solveCount = item2.optInt(37, 0);
                    int answerCount = item2.optInt(38, 0);
                    int rightCount = item2.optInt(39, 0);
                    int wrongCount = item2.optInt(40, 0);
                    item2.optInt(41, 0);
                    JSONArray questionArray = item2.optJSONArray(42);
                    item2.optString(43, "");
                    WordItem2 wordItem2 = new WordItem2();
                    ArrayList<ExerciseInfo> exerciseArrayList = new ArrayList<ExerciseInfo>();
                    // Each exercise is also positional: 1 is the type, 2 the content, 3 the
                    // question, 4 the image names, 5 the image URLs, 6 the answer, 7 the media
                    // name and 8 the media URL.
                    for (int j = 0; j < questionArray.length(); ++j) {
                        questionCount += 1;
                        JSONArray questionArray2 = questionArray.optJSONArray(j);
                        int qIndex = questionArray2.optInt(1, 0);
                        String content = questionArray2.optString(2, "");
                        String question = questionArray2.optString(3, "");
                        String shows = questionArray2.optString(4, "");
                        String imageUrls = questionArray2.optString(5, "");
                        String answer = questionArray2.optString(6, "");
                        String mediaName = questionArray2.optString(7, "");
                        String mediaUrl = questionArray2.optString(8, "");
                        String extra3 = questionArray2.optString(9, "");
                        String extra4 = questionArray2.optString(10, "");
                        // Type 2 pairs "\r\n"-separated image names and URLs by index and also has
                        // a media audio file. Type 1 uses the media fields as an image. Other
                        // types queue no downloads.
                        if (qIndex == 2) {
                            // 类型2：下载图片组和语音文件
                            if (shows != null && shows.trim().length() > 0 && imageUrls != null && imageUrls.trim().length() > 0) {
                                String[] shows2 = shows.split("\r\n");
                                String[] urls2 = imageUrls.split("\r\n");
                                for (int k = 0; k < urls2.length; ++k) {
                                    // A URL of 2 characters or fewer counts as none. Adding the
                                    // name right after queuing it stops another word from fetching
                                    // the same file again.
                                    if (urls2[k].length() > 2 && !imageFileNames.contains(shows2[k])) {
                                        // 下载图片文件
                                        downloadFile(urls2[k], imagePath + shows2[k]);
                                        // 把图片文件名加入全局列表
                                        imageFileNames.add(shows2[k]);
                                    }
                                }
                            }
                            // 判断是否需要下载语音文件
                            if (mediaUrl.length() > 2 && !audioFileNames.contains(mediaName)) {
                                // 下载语音文件
                                downloadFile(mediaUrl, audioPath + mediaName);
                                // 把语音文件名加入全局列表
                                audioFileNames.add(mediaName);
                            }
                        } else if (qIndex == 1) {
                            // 判断是否需要下载图片文件
                            if (mediaUrl.length() > 2 && !imageFileNames.contains(mediaName)) {
                                // 下载图片文件
                                downloadFile(mediaUrl, imagePath + mediaName);
                                // 把图片文件名加入全局列表
                                imageFileNames.add(mediaName);
                            }
                        }
                        // An ExerciseInfo is stored for every type, whether or not it needed
                        // downloads.
                        ExerciseInfo exerciseInfo = new ExerciseInfo();
                        exerciseInfo.type = qIndex;
                        exerciseInfo.question = question;
                        exerciseInfo.imageNames = shows;
                        exerciseInfo.answer = answer;
                        exerciseInfo.audioName = mediaName;
                        exerciseInfo.content = content;
                        exerciseInfo.extra = extra3;
                        exerciseInfo.extra2 = extra4;
                        exerciseArrayList.add(exerciseInfo);
                    }
                    // 准备习题
                    wordItem2.exercises = exerciseArrayList;
                    // 把换行变为<br>
                    // 把^替换为<br>，统一换行标识
                    // 把连续的<br><br>变为<br>
                    meaning = meaning.replace("\r\n", "<br>");
                    // Collapses the unified breaks after the earlier replacements. For example,
                    // "a\r\n\r\nb" becomes "a<br><br>b" and then "a<br>b". Since one replace pass
                    // does not overlap, three breaks in a row still leave two.
                    meaning = meaning.replace("^", "<br>");
                    meaning = meaning.replace("<br><br>", "<br>");
                    wordItem2.id = wordId;
                    wordItem2.word = word;
                    wordItem2.meaning = meaning;
                    wordItem2.phonetic = phonetic;
                    wordItem2.example = example;
                    wordItem2.sentence = sentence;
                    wordItem2.source = source;
                    wordItem2.cover = cover;
                    wordItem2.audioNames = audioNames;
                    wordItem2.category = category;
                    wordItem2.level = level;
                    wordItem2.extraText = extraText;
                    wordItem2.extraAudioNames = audioNames2;
                    // correctCount comes from index 33, star1Level from 34, progress from 35 and
                    // star2Level from 36. The star levels drive the first two stars in getView.
                    wordItem2.correctCount = correctCounts;
                    wordItem2.star1Level = correctCounts2;
                    wordItem2.progress = reviewCount;
                    wordItem2.star2Level = reviewCount2;
                    // 没有习题时四个等级都设为-1
                    // 只有一道习题时只设置前两个等级，后两个设为-1
                    if (exerciseArrayList.size() == 0) {
                        wordItem2.unitRank = -1;
                        wordItem2.lessonRank = -1;
                        wordItem2.groupRank = -1;
                        wordItem2.totalRank = -1;
                    } else if (exerciseArrayList.size() == 1) {
                        wordItem2.unitRank = solveCount;
                        wordItem2.lessonRank = answerCount;
                        wordItem2.groupRank = -1;
                        wordItem2.totalRank = -1;
                    } else {
                        // With two or more exercises, all four ranks come from indexes 37–40.
                        // getView reads unitRank and groupRank for the third star.
                        wordItem2.unitRank = solveCount;
                        wordItem2.lessonRank = answerCount;
                        wordItem2.groupRank = rightCount;
                        wordItem2.totalRank = wrongCount;
                    }
                    wordItem2.picture = picture;
                    wordItem2.audio = audio;
                    wordItem2.extra = extra;
                    wordItem2.remark = remark;
                    wordItem2.sortIndex = sortIndex;
                    wordItem2.flags = flags;
                    // These four text fields are not in the response and always start empty.
                    wordItem2.notes = "";
                    wordItem2.hint = "";
                    wordItem2.tip = "";
                    wordItem2.memo = "";
                    wordItem2.audioName = audioName;
                    wordItem2.audioName2 = audioName2;
                    wordItem2.audioTag = audioTag;
                    // The group names from index 9 are kept in extra2.
                    wordItem2.extra2 = groupNames;
                    wordItem2.imageFile = imageFile;
                    wordItem2.imageUrl = imageUrl;
                    // 跳过过短的下载地址
                    if (audioUrl.length() > 2 && !audioFileNames.contains(audioName)) {
                        // 下载音频文件
                        downloadFile(audioUrl, audioPath + audioName);
                        // 把音频文件名加入全局列表
                        audioFileNames.add(audioName);
                    }
                    // The second audio pair is handled the same way as the first: short URLs and
                    // names already known are skipped.
                    if (audioUrl2.length() > 2 && !audioFileNames.contains(audioName2)) {
                        // 下载音频文件
                        downloadFile(audioUrl2, audioPath + audioName2);
                        // 把音频文件名加入全局列表
                        audioFileNames.add(audioName2);
                    }
                    // 下载音频文件
                    if (audioNames != null && audioNames.trim().length() > 0 &&
                        audioUrls != null && audioUrls.trim().length() > 0) {
                        // Names and URLs are paired by position, and the URL list sets how many
                        // pairs there are.
                        String[] audios = audioNames.split("##");
                        String[] urls = audioUrls.split("##");
                        for (int k = 0; k < urls.length; ++k) {
                            if (urls[k].length() > 2 && !audioFileNames.contains(audios[k])) {
                                // 下载音频文件
                                downloadFile(urls[k], audioPath + audios[k]);
                                // 把音频文件名加入全局列表
                                audioFileNames.add(audios[k]);
                            }
                        }
                    }
                    // 下载音频文件
                    if (audioNames2 != null && audioNames2.trim().length() > 0 &&
                        audioUrls2 != null && audioUrls2.trim().length() > 0) {
                        // The second "##" list, from indexes 23–24, is processed like the first.
                        String[] audios = audioNames2.split("##");
                        String[] urls = audioUrls2.split("##");
                        for (int k = 0; k < urls.length; ++k) {
                            if (urls[k].length() > 2 && !audioFileNames.contains(audios[k])) {
                                // 下载音频文件
                                downloadFile(urls[k], audioPath + audios[k]);
                                // 把音频文件名加入全局列表
                                audioFileNames.add(audios[k]);
                            }
                        }
                    }
                    // The word is added only after all of its files are queued, so the list order
                    // follows the response order.
                    MainApp.currentBook.currentUnit.m_wordlist.add(wordItem2);
                }
            }
            // The maximum is set only now, once every download of this response has been counted.
            progressBar.setMax(totalCount);
            // An empty response leaves the list without an adapter, and the title shows a "data
            // processing" message instead.
            if (MainApp.currentBook.currentUnit.m_wordlist.size() > 0) {
                wordAdapter = new WordAdapter(MainApp.currentBook.currentUnit.m_wordlist);
                wordListView.setAdapter(wordAdapter);
                wordListView.setOnItemClickListener(new ItemClickListener());
            } else {
                titleView.setText("数据整理中...");
            }
            // 设置题目数量
            MainApp.currentBook.currentUnit.m_questionCount = questionCount;
            // 如果没有需要下载的文件，直接关闭提示框
            if (loadedCount >= totalCount && popupWindow != null) {
                // 所有文件下载完成后，关闭提示框
                popupWindow.dismiss();
                // When nothing was queued, both counters are 0 and the popup closes here, because
                // no onLoaded call will come to close it.
                popupWindow = null;
            }
        }
    }
}
