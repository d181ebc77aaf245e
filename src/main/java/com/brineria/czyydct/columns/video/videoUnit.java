/*
 * Shows the unit list of the currently selected book, each row with a cover image, English text
 * and Chinese text. On view creation, if activity.cardIndex differs from the selected book id, it
 * opens a waiting popup, replaces the shared activity.recordsC list and starts a JSON request.
 * onDataReceived then fills recordsC with one map per unit, refreshes the adapter, stores the book
 * id in cardIndex and closes the popup. Covers are read from the book's unit directory or fetched
 * from the server, and units with a user type of zero or below get a lock overlay. Tapping a unit
 * opens a purchase dialog or navigates to a video screen.
 */
package com.brineria.czyydct.columns.video;

import app.splash.PurchaseDialog;
import app.media.AppUtils;
import app.media.ContentFragment;
import app.media.ImageLoadTask;
import app.media.JsonRequestTask;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class videoUnit extends ContentFragment {

    /**
     * Created in onViewCreated and used again by onDataReceived to refresh the list after recordsC
     * is refilled.
     */
    public SimpleAdapter adapter;

    /**
     * Per-book directory ending in "/unit/", so cover file names are appended directly; set in
     * onViewCreated and read by the binder.
     */
    public String unitDir;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets inherited ContentFragment fields before the layout is inflated.
        cachePath = "VideoUnit";
        layoutResId = R.layout.fragment_videounit;
        return inflater.inflate(layoutResId, container, false);
    }

    @Override
    public void onDataReceived(int id, String token, JSONArray jsonArray, String path, byte[] bytes) {
        // Handles only the result tagged 79, the id given to the request started in onViewCreated;
        // other ids are ignored.
        if (id == 79) {
            // 清理数据集
            activity.recordsC.clear();
            activity.recordsC.trimToSize();

            // A null array leaves the list empty, but the adapter is still refreshed and the popup
            // closed below.
            if (jsonArray != null) {
                // 创建数据行（Map）并填充至数据集
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each element is an array read by position: 0 unit id, 1 and 2 English parts,
                    // 3 Chinese text, 4 user type, 5 image file name, 6 image URL, 7 video count,
                    // 8 video Chinese text; missing ints default to 0 and strings to "".
                    JSONArray item = jsonArray.optJSONArray(i);
                    int id_unit = item.optInt(0, 0);
                    String ENFirst = item.optString(1, "");
                    String ENSecond = item.optString(2, "");
                    String CNWhole = item.optString(3, "");

                    int usertype = item.optInt(4, 0);

                    String imgName = item.optString(5, "");
                    String serverUrl = item.optString(6, "");
                    int videocount = item.optInt(7, 0);
                    String videoCN = item.optString(8, "");

                    HashMap<String, Object> d_unit = new HashMap<>();

                    // The cover cell gets a nested map so the binder receives file name, URL and
                    // user type together as one data object.
                    HashMap<String, Object> d_unitface = new HashMap<>();
                    d_unitface.put("Name", imgName);
                    d_unitface.put("URL", serverUrl);
                    d_unitface.put("UserType", usertype);

                    d_unit.put("UnitFace", d_unitface);
                    // For example "Unit" and "One" give "Unit One"; an empty second part leaves a
                    // trailing space.
                    d_unit.put("ENText", ENFirst + " " + ENSecond);

                    // A unit with exactly one video and no Chinese unit text shows the video's
                    // Chinese text instead.
                    if (videocount == 1) {
                        if (TextUtils.isEmpty(CNWhole) && !TextUtils.isEmpty(videoCN)) {
                            CNWhole = videoCN;
                        }
                    }

                    d_unit.put("CNText", CNWhole);
                    // These Integer values make the binder hide the done marker image and text
                    // views.
                    d_unit.put("ImgDone", -1);
                    d_unit.put("TvDone", -1);

                    d_unit.put("UnitID", id_unit);
                    d_unit.put("UserType", usertype);
                    d_unit.put("VideoCount", videocount);

                    activity.recordsC.add(d_unit);
                }
            }

            adapter.notifyDataSetChanged();
            // Storing the book id marks the data as loaded, so a later onViewCreated for the same
            // book skips the request and reuses recordsC.
            activity.cardIndex = MainApp.lessonState.selectedId;

            // Closes the waiting popup opened with the request; the null check covers a popup
            // already dismissed in onDestroyView.
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulled after dismissing so onDataReceived does not dismiss it a second time.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // For example book id 3 gives filesDir + "/book3/unit/".
        unitDir = MainApp.filesDir + "/book" + MainApp.lessonState.selectedId + "/unit/";
        File dirFile = new File(unitDir);
        if (!dirFile.exists()) {
            boolean bDirMade = dirFile.mkdirs();
            // Returns before the list, the adapter and any request are set up.
            if (!bDirMade) {
                return;
            }
        }

        // <editor-fold desc="发起程序启动后首次请求">
        boolean boolBookMarked = false;
        // 若为首次请求
        if (activity.cardIndex != MainApp.lessonState.selectedId) {
            // A pending request means onDataReceived will refresh the list, so the refresh at the
            // end of this method is skipped.
            boolBookMarked = true;

            // 开启本栏目本册专属等待窗口
            popupWindow = new PopupWindow();
            popupWindow.setHeight(LayoutParams.WRAP_CONTENT);// 设置控件高度
            popupWindow.setWidth(LayoutParams.WRAP_CONTENT);// 设置控件宽度
            popupWindow.setFocusable(true);// 设置弹出布局可焦点

            View contentView = View.inflate(getActivity(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(contentView);// 设置弹出布局的外观

            // Centered over the activity's decor view.
            popupWindow.showAtLocation(
                    requireActivity().getWindow().getDecorView(),
                    Gravity.CENTER,
                    0,
                    0);

            // 创建数据集
            if (activity.recordsC != null) {
                activity.recordsC.clear();
                activity.recordsC.trimToSize();
                // A new list is assigned so the adapter created below binds to the fresh, empty
                // list.
                activity.recordsC = null;
            }
            activity.recordsC = new ArrayList<>();

            // 发起资料请求
            HashMap<String, String> dictMap = new HashMap<>();
            // Tagged 79, the id onDataReceived checks for.
            dictMap.put("marketid", "D");
            dictMap.put("bookid", String.valueOf(MainApp.lessonState.selectedId));
            new JsonRequestTask("https://service.example/v3/bookdata/videounit", 79, dictMap, activity)
                    .executeOnExecutor(cachedThreadPool);
        }
        // </editor-fold>

        super.onViewCreated(view, savedInstanceState);

        ListView lvUnitlist = rootView.findViewById(R.id.lvUnitlist);
        // Keys and view ids pair up in order: cover map to the image, English and Chinese text to
        // two text views, and the two -1 markers to the done image and text.
        adapter = new SimpleAdapter(activity,
                activity.recordsC,
                R.layout.item_unit,
                new String[]{"UnitFace", "ENText", "CNText", "ImgDone", "TvDone"},
                new int[]{
                        R.id.imgUnitface,
                        R.id.tven,
                        R.id.tvcn,
                        R.id.imgdone,
                        R.id.tvdone});

        // 开启文本绑定
        adapter.setViewBinder(new UnitFaceBinder());

        lvUnitlist.setAdapter(adapter);
        lvUnitlist.setOnItemClickListener(new UnitItemClickListener());

        // Data already loaded for this book is shown at once.
        if (!boolBookMarked) {
            adapter.notifyDataSetChanged();
        }
    }

    // 文本绑定类
    public class UnitFaceBinder implements SimpleAdapter.ViewBinder {

        /**
         * Cover maps load an image, Integer markers are hidden, and returning false lets
         * SimpleAdapter bind the text strings itself.
         */
        @Override
        @SuppressWarnings("unchecked")
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            // 图片类
            if ((view instanceof ImageView) & (data instanceof HashMap)) {

                // 获取参数
                final ImageView imageView = (ImageView) view;
                HashMap<String, Object> imgData = (HashMap<String, Object>) data;
                String fileName = (String) imgData.get("Name");
                String serverUrl = (String) imgData.get("URL");
                // Always stored as an Integer in onDataReceived.
                final int userType = (Integer) imgData.get("UserType");

                LinearLayout parent = (LinearLayout) imageView.getParent();

                // 加载单元封面：本地无有效文件时从服务器下载
                String uniticonPath = unitDir + fileName;
                // The tag records which cover path this row view currently wants, so a late
                // download for a recycled row can be recognised and dropped.
                imageView.setTag(uniticonPath);
                File mFile = new File(uniticonPath);
                Bitmap bitmap;

                // A missing file, a directory or a zero-length file counts as absent and is
                // fetched again.
                boolean bFail = (!(mFile.exists() && mFile.isFile() && mFile.length() > 0));

                if (bFail) {
                    ImageLoadTask.ImageCallback imgCallback = new ImageLoadTask.ImageCallback() {
                        @Override
                        public void onImageLoaded(Bitmap bitmap) {
                            // Skips binding if the fragment is detached or the row's tag now names
                            // another cover.
                            if (!isAdded() || !uniticonPath.equals(imageView.getTag())) return;
                            bindUnitFace(videoUnit.this, bitmap, userType, imageView, parent);
                        }
                    };
                    // Passed the server URL and the local path, and run on the shared thread pool.
                    new ImageLoadTask(imgCallback, true)
                            .executeOnExecutor(cachedThreadPool, serverUrl, uniticonPath);
                } else {
                    bitmap = BitmapFactory.decodeFile(uniticonPath);
                    bindUnitFace(videoUnit.this, bitmap, userType, imageView, parent);
                }

                return true;
            }
            // 隐藏完成标记
            else if ((view instanceof ImageView) & (data instanceof Integer)) {
                // Hides the done image for the -1 marker.
                ImageView iv = (ImageView) view;
                iv.setVisibility(View.GONE);
                return true;
            } else if ((view instanceof TextView) & (data instanceof Integer)) {
                TextView tv = (TextView) view;
                tv.setVisibility(View.GONE);
                return true;
            }
            // Strings fall through to SimpleAdapter's default text binding.
            return false;
        }
    }

    // 条目点击类
    public class UnitItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        @SuppressWarnings("unchecked")
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // 获取条目
            HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);

            // Zero or below opens the purchase dialog; positive types play a sound and store the
            // unit id and English text on the activity for the next screen.
            int unitType = (Integer) item.get("UserType");

            if (unitType <= 0) {
                PurchaseDialog purchaseDialog = new PurchaseDialog(activity);
                purchaseDialog.show();

            } else {
                activity.playClickSound();
                activity.spokenIndex = (int) item.get("UnitID");
                activity.bookTitle = (String) item.get("ENText");
                int videoCount = (Integer) item.get("VideoCount");
                // More than one video goes to the list screen; exactly one goes straight to the
                // player with scorePosition reset to -1; zero does nothing after the sound.
                if (videoCount > 1)
                    activity.navController.navigate(R.id.id_videolist);
                else if (videoCount == 1) {
                    activity.scorePosition = -1;
                    activity.navController.navigate(R.id.id_videomain);
                }
            }

        }
    }

    /**
     * Shared by the local-file path and the download callback; takes the fragment to reach
     * resources and the activity.
     */
    public static void bindUnitFace(videoUnit frag, Bitmap bitmap, final int unitType, ImageView unitFace, LinearLayout parent) {

        Resources res = frag.getResources();

        int dp60 = res.getDimensionPixelSize(R.dimen.App_size_dp60);
        // Locked units get the lock drawable, sized to 60dp, overlaid on the cover before it is
        // shown.
        if (unitType <= 0) {
            Bitmap lockBitmap = AppUtils.createDrawableBitmap(frag.activity, R.drawable.ic_locked, dp60, dp60, false);
            Bitmap shadeBitmap = AppUtils.createDrawableBitmap(frag.activity, R.drawable.ic_square, dp60, dp60, false);
            bitmap = AppUtils.overlayBitmapWithAlpha(bitmap, lockBitmap, 90, 0.5f);
        }

        unitFace.setImageBitmap(bitmap);

        TextView tvFree = parent.findViewById(R.id.tvFree);
        if (tvFree != null) {
            // The free label shows only for types 1 to 99; zero or below and 100 or more hide it
            // but keep its space, since INVISIBLE still takes up layout.
            if (unitType > 0 && unitType < 100) {
                tvFree.setVisibility(View.VISIBLE);
            } else {
                tvFree.setVisibility(View.INVISIBLE);
            }
        }

    }

}
