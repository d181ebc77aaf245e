/*
 * Shows the pages of the chosen unit in a GridView backed by activity.recordsH, and makes sure the
 * unit's page images and audio files are on disk. When activity.selectedUnitId differs from
 * activity.unitCount, onViewCreated opens a non-touchable progress popup and sends two requests
 * whose replies reach onDataReceived in either order. One reply builds a map per page holding its
 * image and a table of per-area details; the other downloads any missing audio files. Both replies
 * and every download callback feed one progress bar whose maximum is pages plus audio files, and
 * the popup closes only once pagesLoaded and mp3Loaded are both true.
 */
package com.brineria.czyydct.columns.diandu;

import app.media.AppUtils;
import app.media.ContentFragment;
import app.media.FileDownloadTask;
import app.media.ImageLoadTask;
import app.media.JsonRequestTask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;

public class dianduPagesFragment extends ContentFragment {

    /**
     * Binds the PageImg entry, a one-entry SparseArray whose key is the done flag and whose value
     * is the page bitmap. A null bitmap or any other data returns false, which leaves binding to
     * SimpleAdapter.
     */
    public class PageImageBinder implements SimpleAdapter.ViewBinder {
        @SuppressWarnings("unchecked")
        @Override
        public boolean setViewValue(View view, Object data, String s) {
            if (data == null) {
                return false;
            }
            if (view instanceof ImageView  && (data instanceof SparseArray))  {
                ImageView pagesView = (ImageView)view;
                SparseArray<Bitmap> array = (SparseArray<Bitmap>)data;
                int done = array.keyAt(0);
                Bitmap bitmap = array.valueAt(0);
                if (bitmap == null) {
                    return false;
                }
                int imgWidth = bitmap.getWidth();
                int imgHeight = bitmap.getHeight();
                // Worked example: a 1080 px screen gives round(360 - 36) = 324 px wide and
                // round(324 * 1.3875) = round(449.55) = 450 px high. The source aspect ratio is
                // ignored, since each axis is scaled separately.
                int reqWidth = (int) Math.round((MainApp.screenWidth/3.0-36));
                int reqHeight = (int) Math.round(reqWidth*1.3875);
                Matrix matrix = new Matrix();
                matrix.postScale((float) reqWidth / imgWidth, (float) reqHeight / imgHeight);
                Bitmap newbitmap = Bitmap.createBitmap(bitmap, 0, 0, imgWidth, imgHeight, matrix, true);
                if (done > 0) {
                    // The done icon is an eighth of the width, 40 px in the example above, and is
                    // drawn 4 px in from the top-left corner.
                    int obj = reqWidth / 8;
                    Bitmap donebitmap = AppUtils.createDrawableBitmap(activity, R.drawable.ic_done_d, obj, obj, false);
                    if (donebitmap != null) {
                        // createBitmap can return an immutable bitmap, and a Canvas needs a
                        // mutable one, so the bitmap is copied first.
                        if(!newbitmap.isMutable()) {
                            newbitmap = newbitmap.copy(Bitmap.Config.ARGB_8888, true);
                        }
                        Canvas canvas = new Canvas(newbitmap);
                        Paint paint = new Paint();
                        canvas.drawBitmap(donebitmap, 4f, 4f, paint);
                    }
                }
                pagesView.setImageBitmap(newbitmap);
                return true;

            } else {
                return false;
            }
        }
    }

    public class PageItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            activity.playClickSound();
            // The grid position equals the index of the page's map in activity.recordsH, because
            // the grid is bound to that list.
            activity.selectedPageIndex = i;
            activity.navController.navigate(R.id.id_tracks);
        }
    }

    public SimpleAdapter pageAdapter;
    /**
     * pageCount and loadedPageCount track page images, while mp3Count and mp3LoadedCount track
     * audio files. The sums of these counters drive progressBar.
     */
    public int pageCount;
    public int loadedPageCount;
    public ProgressBar progressBar;
    public int mp3Count;
    public int mp3LoadedCount;
    /**
     * Each flag is set when its counter reaches its total. Whichever flag is set second closes the
     * popup, because the two replies and their downloads can finish in any order.
     */
    public boolean pagesLoaded;
    public boolean mp3Loaded;

    /**
     * Uses the same canonical-prefix check as the unit screen: pages2/x is not inside pages, and
     * an IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        cachePath="DianDuPage";
        layoutResId = R.layout.fragment_diandupages;
        return inflater.inflate(R.layout.fragment_diandupages, container, false);
    }

    @Override
    public void onDataReceived(int res, String error_words, JSONArray array
            , String result_str, byte[] result_byte) {
        int i;
        // Both request codes need an array, so a null reply is ignored for either one.
        if (array == null) {
            return;
        }
        switch (res) {
            // 19 is the page-list request code sent from onViewCreated.
            case 19: {
                int nlen;
                int done;
                // The bitmaps in the previous unit's maps are recycled before those maps are
                // cleared.
                for (HashMap<String, Object> map : activity.recordsH) {
                    SparseArray<Bitmap> arrayBitmap = (SparseArray<Bitmap>) map.get("PageImg");
                    if (arrayBitmap != null) {
                        Bitmap bitmap = arrayBitmap.valueAt(0);
                        if (bitmap != null && !bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    }
                }
                System.gc();
                activity.recordsH.clear();
                loadedPageCount = 0;
                pageCount = array.length();
                // The maximum uses whatever mp3Count is known at this point. The audio reply sets
                // the maximum again, so the order of the two replies does not matter.
                progressBar.setMax(pageCount + mp3Count);
                String path = MainApp.filesDir + "/book" + MainApp.lessonState.selectedId + "/pages";
                File bookdir = new File(path);
                if (!bookdir.exists()) {// pages目录不存在
                    if (!bookdir.mkdirs()) {
                        return;
                    }
                }
                boolean brequesting = false;
                for (i = 0; i < pageCount; i++) {
                    JSONArray object = array.optJSONArray(i);
                    // A missing or -1 page id marks the reply as invalid. Rows added before it
                    // stay in recordsH, and the failure branch after the loop runs.
                    final int pageID = object.optInt(0, -1);
                    if (pageID == -1) { // 页面信息无效，跳出
                        brequesting = true;
                        break;
                    }
                    final int IndexID = object.optInt(1);
                    String DianduImgUrl = object.optString(2, "");
                    final String DianduImgUrl_URL = object.optString(3, "");
                    // done becomes the SparseArray key, which PageImageBinder reads to decide
                    // whether to draw the done icon.
                    done = object.optInt(4, 0);

                    final HashMap<String, Object> map = new HashMap<>();
                    map.put("PageID", pageID);
                    map.put("PageIndex", "第" + IndexID + "页");
                    final String localPath = path + "/" + DianduImgUrl;
                    final int iDownloadd = done;
                    final File file = new File(localPath);
                    boolean isDownload = (!file.exists() || !file.isFile() || file.length() <= 0);
                    // A name that resolves outside pages gets a null bitmap, so the binder shows
                    // no image for it. It still counts as loaded, so the popup can close.
                    if (!isInsideDir(bookdir, file)) { // 文件名不在pages目录内，不加载图像
                        SparseArray arrayBitmap = new SparseArray<Bitmap>();
                        arrayBitmap.put(iDownloadd, null);
                        map.put("PageImg", arrayBitmap);
                        ++loadedPageCount;
                    } else if (isDownload) { // 如果本地文件不存在，则需要从服务器下载
                        ImageLoadTask task = new ImageLoadTask(new ImageLoadTask.ImageCallback() {
                            @Override
                            public void onImageLoaded(Bitmap bitmap) {
                                SparseArray arrayBitmap = new SparseArray<>();
                                arrayBitmap.put(iDownloadd, bitmap);
                                map.put("PageImg", arrayBitmap);
                                // The callback fills in the map that was already added to
                                // recordsH, then refreshes the grid and the progress.
                                pageAdapter.notifyDataSetChanged();
                                progressBar.setProgress(++loadedPageCount+mp3LoadedCount);
                                if (loadedPageCount >= pageCount) { // 得到所有的页面图像后，销毁等待弹窗
                                    pagesLoaded = true;
                                    if (mp3Loaded && popupWindow != null) {
                                        popupWindow.dismiss();
                                        popupWindow = null;
                                    }
                                }
                            }
                        }, true);
                        task.executeOnExecutor(cachedThreadPool, DianduImgUrl_URL, localPath);
                    } else { // 本地已经有图像文件，直接读取
                        SparseArray arrayBitmap = new SparseArray<Bitmap>();
                        Bitmap bitmap;
                        // A page read from a local file is counted at once. The check after the
                        // loop covers pages for which no download was started.
                        try (FileInputStream pageIn = new FileInputStream(localPath)) {
                            bitmap = BitmapFactory.decodeStream(pageIn);
                            ++loadedPageCount;
                        } catch (IOException e) {
                            e.printStackTrace();
                            bitmap = null;
                        }
                        arrayBitmap.put(iDownloadd, bitmap);
                        map.put("PageImg", arrayBitmap);
                    }
                    // Each page carries an array of areas, and each area becomes a 16-slot Object
                    // array: columns 0 to 8 (2, 7 and 8 as strings, the rest as doubles), then
                    // five zero slots, column 9 as an int and column 10 as a string.
                    JSONArray rects = object.optJSONArray(5);
                    int rectCount = rects.length();
                    Object[] objects = new Object[rectCount];
                    for ( int j=0; j < rectCount; j++ ) {
                        Object[] object1 = new Object[16];
                        JSONArray rect = rects.optJSONArray(j);
                        nlen = 0;
                        object1[nlen++] = rect.optDouble(0, 0.0);
                        object1[nlen++] = rect.optDouble(1, 0.0);
                        object1[nlen++] = rect.optString(2, "");
                        object1[nlen++] = rect.optDouble(3, 0.0f);
                        object1[nlen++] = rect.optDouble(4, 0.0f);
                        object1[nlen++] = rect.optDouble(5, 0.0f);
                        object1[nlen++] = rect.optDouble(6, 0.0f);
                        String enText = rect.optString(7, "");
                        object1[nlen++] = enText;
                        String url = rect.optString(8, "");
                        object1[nlen++] = url;
                        object1[nlen++] = 0;
                        object1[nlen++] = 0;
                        object1[nlen++] = 0;
                        object1[nlen++] = 0;
                        object1[nlen++] = 0;
                        object1[nlen++] = rect.optInt(9, 0);
                        // 第10项缺省时沿用第7项文本
                        String text = rect.optString(10, enText);
                        object1[nlen++] = text;
                        objects[j] = object1;
                    }
                    map.put("PageDetail", objects);
                    activity.recordsH.add(map);
                }
                // Worked example: with 12 pages all decoded from disk, loadedPageCount reaches 12
                // here, so the grid refreshes and pagesLoaded is set now. An empty page list also
                // passes, since 0 >= 0.
                if (!brequesting) { //如果请求读取页图像信息成功
                    // Marking the unit as loaded lets a return to this screen skip both requests.
                    activity.selectedUnitId = activity.unitCount;
                    // 判断是否完成全部图像资源加载
                    if (loadedPageCount >= pageCount) {
                        pageAdapter.notifyDataSetChanged();
                        pagesLoaded = true;
                        if (mp3Loaded && popupWindow != null) {
                            popupWindow.dismiss();
                            popupWindow = null;
                        }
                    }
                } else {
                    // Resetting the id to -1 makes the next visit request this unit again.
                    activity.selectedUnitId = -1;
                    Toast.makeText(activity, "读取点读信息出错，请检查您是否已购买本书。", Toast.LENGTH_SHORT).
                            show();
                    if (popupWindow != null) {
                        popupWindow.dismiss();
                        popupWindow = null;
                    }
                    navigateHome();
                }
            }
            break;
            // 20 is the audio-list request code sent from onViewCreated.
            case 20:
                String path;
                File bookdir;
                mp3Count = array.length();
                mp3LoadedCount = 0;
                progressBar.setMax(pageCount+mp3Count);
                path = MainApp.filesDir + "/book" + MainApp.lessonState.selectedId + "/mp3";
                bookdir = new File(path);
                if (!bookdir.exists()) {// mp3目录不存在
                    if (!bookdir.mkdirs()) {
                        return;
                    }
                }
                boolean wrong = false;
                for ( i=0; i < mp3Count; i++ ) {
                    JSONArray object = array.optJSONArray(i);
                    final String MP3ID = object.optString(0, "");
                    final String MP3_URL = object.optString(1, "");
                    // An id of -1 ends the loop and skips the completion check below.
                    if (MP3ID.equals("-1")) {
                        wrong = true;
                        break;
                    }
                    final String localPath = path + "/" + MP3ID;
                    final File file = new File(localPath);
                    // Files that resolve outside mp3 are not fetched, but they count as loaded so
                    // the total can still be reached.
                    if (!isInsideDir(bookdir, file)) { // 文件名不在mp3目录内，跳过
                        ++mp3LoadedCount;
                        continue;
                    }
                    boolean isDownload = (!file.exists() || !file.isFile() || file.length() <= 0);
                    if (isDownload) {
                        FileDownloadTask fdTask = new FileDownloadTask(new FileDownloadTask.DownloadCallback() {
                            @Override
                            public void onComplete(String savePath) {
                                // Each finished download adds one to mp3LoadedCount, and the
                                // progress shown is that count plus the pages loaded.
                                progressBar.setProgress(++mp3LoadedCount + loadedPageCount);
                                if (mp3LoadedCount >= mp3Count) { //已经完成全部mp3资源加载
                                    mp3Loaded = true;
                                    if (pagesLoaded && popupWindow != null) {
                                        popupWindow.dismiss();
                                        popupWindow = null;
                                    }
                                }
                            }
                            @Override
                            public void onProgress(Integer... integers) {

                            }
                        });
                        fdTask.executeOnExecutor(cachedThreadPool, MP3_URL, localPath);
                    } else {
                        ++mp3LoadedCount;
                    }
                }
                // This covers the case where every file was already on disk or fell outside mp3,
                // so no callback would ever set mp3Loaded.
                if (!wrong) { //mp3资源列表信息读取成功
                    if (mp3LoadedCount >= mp3Count) { //已经完成全部mp3资源加载
                        mp3Loaded = true;
                        if (pagesLoaded && popupWindow != null) {
                            popupWindow.dismiss();
                            popupWindow = null;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (popupWindow!=null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        boolean needrequest = false;
        // unitCount is set when a unit is tapped, so a mismatch means recordsH does not yet hold
        // that unit's pages.
        if (activity.selectedUnitId != activity.unitCount) { //还未读取当前单元数据
            needrequest = true;
            popupWindow = new PopupWindow();
            popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(false);
            popupWindow.setOutsideTouchable(false);
            popupWindow.setTouchable(false);
            View popupView = View.inflate(getActivity(), R.layout.popwindow_loading, null);
            progressBar = (ProgressBar)popupView.findViewById(R.id.pbLoading);
            progressBar.setProgress(0);
            popupWindow.setContentView(popupView);
            popupWindow.showAtLocation(this.requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            // Both flags are cleared before the requests go out, so state left over from an
            // earlier unit cannot close the new popup.
            pagesLoaded = false;
            mp3Loaded = false;
            HashMap<String, String> map = new HashMap<>();
            map.put("marketid", "D");
            map.put("bookid", String.valueOf(MainApp.lessonState.selectedId));
            map.put("unitid", String.valueOf(activity.unitCount));
            progressBar.setProgress(0);
            // Both requests share one parameter map and run on cachedThreadPool, so their replies
            // may arrive in either order.
            JsonRequestTask getpages = new JsonRequestTask("https://app.mystair.cn/v3/bookdata/unitpages", 19, map, activity);
            getpages.executeOnExecutor(cachedThreadPool);
            JsonRequestTask getmp3 = new JsonRequestTask("https://app.mystair.cn/v3/bookdata/unitmp3", 20, map, activity);
            getmp3.executeOnExecutor(cachedThreadPool);
        }

        super.onViewCreated(view, savedInstanceState);

        GridView gvDiandu = (GridView) rootView.findViewById(R.id.gvPage);
        // The adapter wraps activity.recordsH itself; onDataReceived clears and refills that list
        // in place, and the download callbacks update its maps.
        pageAdapter = new SimpleAdapter(activity, activity.recordsH, R.layout.item_pages,
                new String[]{"PageIndex", "PageImg"},
                new int[]{R.id.tvPageName, R.id.imgPage});
        pageAdapter.setViewBinder(new PageImageBinder());
        gvDiandu.setAdapter(pageAdapter);
        gvDiandu.setOnItemClickListener(new PageItemClickListener());
        if (!needrequest) { // 数据已存在，直接刷新
            pageAdapter.notifyDataSetChanged();
        }
    }
}
