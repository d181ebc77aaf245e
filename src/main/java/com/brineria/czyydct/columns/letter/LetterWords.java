/*
 * Shows the words of the selected letter unit in a grid. On view creation it prepares image and
 * audio folders under the book's files directory, shows a loading popup and requests the unit's
 * word rows. onDataReceived turns the rows into WordItem2 records and queues audio that is not yet
 * on disk; totalCount and loadedCount track those downloads, and the popup closes when they have
 * all finished. The adapter draws each cell and takes its picture from disk or downloads it. While
 * the popup is open, the back button and word taps do nothing; a tap hands the list and position
 * to WordHolder before navigating.
 */
package com.brineria.czyydct.columns.letter;

import app.media.AppUtils;
import app.media.ContentFragment;
import app.media.FileDownloadTask;
import app.media.ImageLoadTask;
import app.media.JsonRequestTask;
import app.text.StringUtils;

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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brineria.czyydct.R;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.userdata.UnitState;
import com.brineria.czyydct.userdata.WordHolder;
import com.brineria.czyydct.userdata.WordItem2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class LetterWords extends ContentFragment {
    public ArrayList<WordItem2> wordItems;
    public GridView wordGrid;
    public TextView title;
    public WordAdapter adapter;
    public LayoutInflater inflater;
    /**
     * totalCount counts the downloads started by downloadResource and loadedCount counts the ones
     * that have finished; onDataReceived resets both, and the popup closes once loadedCount
     * reaches totalCount.
     */
    public int totalCount;
    public int loadedCount;
    public String imageDir;
    public String audioDir;
    /**
     * Holds the names already in the audio folder plus the names queued in this session, so a file
     * named by two rows is fetched only once.
     */
    public List<String> downloadedFiles;
    public ProgressBar progressBar;

    // Checks that a file name resolves to a location below the given folder.
    private static boolean isInside(String dir, String name) {
        // Canonical paths resolve ".." and symbolic links, and the separator is added to the base
        // so that a sibling such as "/x/imgs/a" does not match "/x/img". For example, dir
        // "/x/img/" and name "../a.mp3" give "/x/a.mp3", which fails the prefix test; an
        // IOException also rejects the name.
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
        // The total is raised before the task starts, so the completion check compares against a
        // count that already includes this download.
        totalCount++;
        new FileDownloadTask(new FileDownloadTask.DownloadCallback() {
            @Override
            public void onComplete(String filePath) {
                loadedCount++;
                progressBar.setProgress(loadedCount);
                // The adapter is refreshed only here, when the last download ends, so cells are
                // redrawn once all queued files have arrived.
                if (loadedCount >= totalCount && popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onProgress(Integer... values) {
            }
        }).executeOnExecutor(cachedThreadPool, url, save);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        cachePath = "LetterWords";
        return inflater.inflate(R.layout.fragment_letterwords, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Setting the field to null matters beyond the dismissal: the back button and word taps
        // check it, and later download callbacks then skip the dismissal.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(activity.bookTitle, "");
        imageDir = StringUtils.appendIntAndText(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.lessonState.selectedId, "/img/");
        File imgDir = new File(imageDir);
        // If the image folder can't be made, the method returns before any popup or request, so
        // the grid stays empty.
        if (!imgDir.exists()) {
            if (!imgDir.mkdirs()) {
                return;
            }
        }
        audioDir = StringUtils.appendIntAndText(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.lessonState.selectedId, "/audio/");
        // Snapshot of the audio file names present at this moment; later rows are checked against
        // it.
        downloadedFiles = AppUtils.listFileNames(audioDir);

        wordGrid = rootView.findViewById(R.id.gvWords);
        title = rootView.findViewById(R.id.tvTitle);
        title.setText(UnitState.unitName);
        rootView.findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores the back button while the loading popup is still showing.
                if (popupWindow != null) {
                    return;
                }
                activity.navController.popBackStack();
                activity.navController.navigate(R.id.id_letterunit);
            }
        });
        // The popup takes no focus or touches, so it only shows progress; taps are blocked by the
        // popupWindow null checks in the handlers instead.
        popupWindow = new PopupWindow();
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setTouchable(false);
        View popContent = View.inflate(getContext(), R.layout.popwindow_loading, null);
        progressBar = popContent.findViewById(R.id.pbLoading);
        // The maximum is set later, in onDataReceived, once the number of downloads is known.
        progressBar.setProgress(0);
        popupWindow.setContentView(popContent);
        popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        HashMap<String, String> params = StringUtils.singletonMap("unitid", String.valueOf(UnitState.unitId));
        params.put("type", "0");
        // Request code 110 is the value onDataReceived matches to handle this response.
        new JsonRequestTask("https://app.service.example/v3/bookdata/columnword", 110, params, activity).executeOnExecutor(cachedThreadPool);
        SharedPreferences.Editor editor = activity.getSharedPreferences("XLBCZDCTShareFiles", 0).edit();
        // The key joins "ItemStudied" with the activity's pendingAction, and the stored text names
        // the current unit.
        editor.putString(StringUtils.startBuilder("ItemStudied").append(activity.pendingAction).toString(), "您学习了字母 " + UnitState.unitName);
        editor.apply();
    }

    @Override
    public void onDataReceived(int api, String url, JSONArray jsArray, String jsText, byte[] binData) {
        if (api == 110) {
            // A new response restarts the download count, so the counters and the progress bar go
            // back to zero before any download is queued.
            totalCount = 0;
            loadedCount = 0;
            progressBar.setProgress(0);
            // With a null array, wordItems keeps its earlier value; on the first load that is
            // null, so the title is cleared below.
            if (jsArray != null) {
                wordItems = new ArrayList<>();
                WordItem2 item;
                for (int i = 0; i < jsArray.length(); i++) {
                    // Each row is a positional array of fourteen fields; missing entries fall back
                    // to 0 or an empty string.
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
                    item.id = theorder;
                    item.word = themes;
                    // The translation holds field 2 and the phonetic field 3, and the adapter
                    // later shows them joined.
                    item.translation = pp_name;
                    item.phonetic = pp_shortname;
                    item.soundFile = pp_mp3;
                    item.soundFile2 = pp_mp3s;
                    item.example = pp_remark;
                    item.exampleTranslation = pp_remarkcn;
                    item.imageName = pp_img;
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
                    // index records the item's position in the list.
                    item.index = wordItems.size();
                    wordItems.add(item);
                }
            }
            // The maximum is set after the loop, when totalCount holds the number of downloads
            // queued for this response.
            progressBar.setMax(totalCount);
            if (wordItems != null && wordItems.size() > 0) {
                adapter = new WordAdapter(wordItems);
                wordGrid.setAdapter(adapter);
                wordGrid.setOnItemClickListener(new ItemClickListener());
            } else {
                title.setText("");
            }
            // When nothing was queued, 0 >= 0 closes the popup here; otherwise the download
            // callback closes it.
            if (loadedCount >= totalCount && popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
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
            // Returns zero for a null list, so an adapter built without items shows no cells.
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
            // Cells are reused: a new view is inflated only when no recycled one is passed in, and
            // its child views are cached in a ViewHolder tag.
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
            // The "|" and "<br>" markers become spaces, and the phonetic is appended with no
            // separator before the text is parsed as HTML.
            String trans = item.translation.replace("|", " ").replace("<br>", " ");
            holder.translationView.setText(Html.fromHtml(trans + item.phonetic));
            // Clearing the picture and tagging the view with its item stops a recycled cell from
            // showing the previous word's image.
            holder.faceView.setImageDrawable(null);
            holder.faceView.setTag(item);
            if (!TextUtils.isEmpty(item.imageName) && !TextUtils.isEmpty(item.imageUrl) && isInside(imageDir, item.imageName)) {
                final ImageView imageView = holder.faceView;
                String fileName = imageDir + item.imageName;
                File imageFile = new File(fileName);
                // Use the cached image if present, otherwise download and store it
                if (imageFile.exists() && imageFile.isFile() && imageFile.length() > 0) {
                    imageView.setImageBitmap(BitmapFactory.decodeFile(fileName));
                } else {
                    new ImageLoadTask(new ImageLoadTask.ImageCallback() {
                        @Override
                        public void onImageLoaded(Bitmap bitmap) {
                            // If the cell was reused for another word while the bitmap loaded, the
                            // late result is dropped.
                            if (imageView.getTag() != item) { return; }
                            imageView.setImageBitmap(bitmap);
                        }
                    }, true).executeOnExecutor(cachedThreadPool, item.imageUrl, fileName);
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
            // Taps are ignored until the loading popup has closed.
            if (popupWindow != null) {
                return;
            }
            activity.navController.popBackStack();

            // The next screen gets the list and the tapped position through WordHolder's static
            // fields.
            WordHolder.wordList = wordItems;
            WordHolder.selectedIndex = position;
            activity.navController.navigate(R.id.id_lettermain);
        }
    }
}
