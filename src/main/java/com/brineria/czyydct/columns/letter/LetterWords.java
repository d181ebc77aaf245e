package com.brineria.czyydct.columns.letter;

import app.ui.core.data.WordHolder;
import app.ui.core.data.WordItem2;
import app.util.core.helper.AppUtils;
import app.media.core.helper.BitmapUtil;

import app.autoswitch.listener.ApiRequest;
import app.autoswitch.listener.AudioLoadTask;
import app.autoswitch.listener.BaseColumnFragment;
import app.ui.core.base.ImageLoadTask;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brineria.czyydct.R;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.utilitis.AutoRowHeightGridView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class LetterWords extends BaseColumnFragment {
    public ArrayList<WordItem2> wordItems;
    public AutoRowHeightGridView wordGrid;
    public TextView title;
    public WordAdapter adapter;
    public LayoutInflater inflater;
    public int totalCount;
    public int loadedCount;
    public String imageDir;
    public String audioDir;
    public List<String> downloadedFiles;
    public ProgressBar progressBar;

    // Checks that a file name resolves to a location below the given folder.
    private static boolean isInside(String dir, String name) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(dir, name).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    // Downloads one file and closes the loading popup once every pending download has finished.
    public final void downloadResource(final String url, final String save) {
        totalCount++;
        new AudioLoadTask(new AudioLoadTask.Callback() {
            @Override
            public void onFinished(String filePath) {
                loadedCount++;
                progressBar.setProgress(loadedCount);
                if (loadedCount >= totalCount && loadingPopup != null) {
                    loadingPopup.dismiss();
                    loadingPopup = null;
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onProgress(Integer... values) {
            }
        }).executeOnExecutor(ApiRequest.executor, url, save);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        tag = "LetterWords";
        return inflater.inflate(R.layout.fragment_letterwords, container, false);
    }

    @Override
    public void onPause() {
        paused = true;
        if (loadingPopup != null) {
            loadingPopup.dismiss();
            loadingPopup = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        host.saveStudy(MainApp.currentBook.bookId, "");
        imageDir = AppUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.bookDir, "/img/");
        File imgDir = new File(imageDir);
        if (!imgDir.exists()) {
            if (!imgDir.mkdirs()) {
                return;
            }
        }
        audioDir = AppUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.bookDir, "/audio/");
        downloadedFiles = BitmapUtil.listFileNames(audioDir);

        wordGrid = rootView.findViewById(R.id.gvWords);
        title = rootView.findViewById(R.id.tvTitle);
        title.setText(WordHolder.title);
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loadingPopup != null) {
                    return;
                }
                host.popStack();
                host.navigator.navigate(R.id.id_letterunit, null, null);
            }
        });
        loadingPopup = new PopupWindow();
        loadingPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingPopup.setFocusable(false);
        loadingPopup.setOutsideTouchable(false);
        loadingPopup.setTouchable(false);
        View popContent = View.inflate(getContext(), R.layout.popwindow_loading, null);
        progressBar = popContent.findViewById(R.id.pbLoading);
        progressBar.setProgress(0);
        loadingPopup.setContentView(popContent);
        loadingPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        new ApiRequest(host).request(String.valueOf(110), WordHolder.apiUrl, "0");
        SharedPreferences.Editor editor = AppUtils.getPrefs(host, "", 0);
        editor.putString(AppUtils.newBuilder("ItemStudied").append(host.studyKey).toString(), "您学习了字母 " + WordHolder.title);
        editor.apply();
    }

    @Override
    public void onApiResult(int api, String url, JSONArray jsArray, String jsText, byte[] binData) {
        if (api == 110) {
            totalCount = 0;
            loadedCount = 0;
            progressBar.setProgress(0);
            if (jsArray != null) {
                wordItems = new ArrayList<>();
                WordItem2 item;
                for (int i = 0; i < jsArray.length(); i++) {
                    JSONArray js = jsArray.optJSONArray(i);
                    int theorder = js.optInt(0, 0);
                    String themes = js.optString(1, "");
                    String pp_name = js.optString(2, "");
                    String pp_shortname = js.optString(3, "");
                    String pp_mp3 = js.optString(4, "");
                    String pp_mp3url = js.optString(5, "");
                    String pp_mp3s = js.optString(6, "");
                    String pp_mp3surl = js.optString(7, "");
                    String pp_remark = js.optString(8, "");
                    String pp_remarkcn = js.optString(9, "");
                    String pp_img = js.optString(10, "");
                    String pp_imgurl = js.optString(11, "");
                    String pp_note = js.optString(12, "");
                    String pp_clickurl = js.optString(13, "");

                    pp_name = pp_name.replace("\r\n", "").replace("^", "").replace("", "");
                    item = new WordItem2();
                    item.number = theorder;
                    item.word = themes;
                    item.translation = pp_name;
                    item.phonetic = pp_shortname;
                    item.wordAudio = pp_mp3;
                    item.sentenceAudio = pp_mp3s;
                    item.exampleEn = pp_remark;
                    item.exampleCn = pp_remarkcn;
                    item.imageFile = pp_img;
                    item.imageUrl = pp_imgurl;
                    item.note = pp_note;
                    item.remark = pp_clickurl;

                    // Queue audio that is not yet stored locally
                    if (pp_mp3url.length() > 2 && !downloadedFiles.contains(pp_mp3) && isInside(audioDir, pp_mp3)) {
                        downloadResource(pp_mp3url, audioDir + pp_mp3);
                        downloadedFiles.add(pp_mp3);
                    }
                    if (pp_mp3surl.length() > 2 && !downloadedFiles.contains(pp_mp3s) && isInside(audioDir, pp_mp3s)) {
                        downloadResource(pp_mp3surl, audioDir + pp_mp3s);
                        downloadedFiles.add(pp_mp3s);
                    }
                    item.position = wordItems.size();
                    wordItems.add(item);
                }
            }
            progressBar.setMax(totalCount);
            if (wordItems != null && wordItems.size() > 0) {
                adapter = new WordAdapter(wordItems);
                wordGrid.setAdapter(adapter);
                wordGrid.setOnItemClickListener(new ItemClickListener());
            } else {
                title.setText("");
            }
            if (loadedCount >= totalCount && loadingPopup != null) {
                loadingPopup.dismiss();
                loadingPopup = null;
            }
        }
    }

    public class WordAdapter extends BaseAdapter {
        public final ArrayList<WordItem2> items;

        public WordAdapter(ArrayList<WordItem2> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_letterwords, parent, false);
                holder = new ViewHolder();
                holder.titleView = convertView.findViewById(R.id.tvTitle);
                holder.translationView = convertView.findViewById(R.id.tvcn);
                holder.faceView = convertView.findViewById(R.id.ivWordface);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            WordItem2 item = items.get(position);
            holder.titleView.setText(item.word);
            String trans = item.translation.replace("|", " ").replace("", " ");
            holder.translationView.setText(Html.fromHtml(trans + item.phonetic));
            if (!TextUtils.isEmpty(item.imageFile) && !TextUtils.isEmpty(item.imageUrl) && isInside(imageDir, item.imageFile)) {
                final ImageView imageView = holder.faceView;
                String fileName = imageDir + item.imageFile;
                File imageFile = new File(fileName);
                // Use the cached image if present, otherwise download and store it
                if (imageFile.exists() && imageFile.isFile() && imageFile.length() > 0) {
                    imageView.setImageBitmap(BitmapFactory.decodeFile(fileName));
                } else {
                    new ImageLoadTask(new ImageLoadTask.Callback() {
                        @Override
                        public void onLoaded(Bitmap bitmap) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }, true).executeOnExecutor(ApiRequest.executor, item.imageUrl, fileName);
                }
            }
            return convertView;
        }

        public class ViewHolder {
            public TextView titleView;
            public TextView translationView;
            public ImageView faceView;
        }
    }

    public class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (loadingPopup != null) {
                return;
            }
            host.popStack();

            WordHolder.wordList = wordItems;
            WordHolder.selectedIndex = position;
            host.navigator.navigate(R.id.id_lettermain, null, null);
        }
    }
}
