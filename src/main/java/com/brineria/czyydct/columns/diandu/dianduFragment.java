/*
 * Shows the unit list of the book chosen in MainApp.lessonState. onViewCreated asks the server for
 * the units only when activity.gameCrossIndex differs from the selected book id, showing a waiting
 * popup meanwhile. onDataReceived turns the reply into row maps in activity.bookRecords, which is
 * the same list the adapter reads, then refreshes it. UnitCoverBinder draws each cover from the
 * book's local unit folder or downloads it there, with a lock overlay for unpurchased units.
 * Tapping a row opens the unit's pages or a purchase dialog.
 */
package com.brineria.czyydct.columns.diandu;

import app.splash.PurchaseDialog;
import app.media.AppUtils;
import app.media.ContentFragment;
import app.media.ImageLoadTask;
import app.media.JsonRequestTask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class dianduFragment extends ContentFragment {

    public class UnitCoverBinder implements SimpleAdapter.ViewBinder {
        @SuppressWarnings("unchecked")
        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            if ((view instanceof ImageView) && (data instanceof HashMap)) {
                // 单元封面图片

                final int userType;
                final ImageView imageView = (ImageView)view;
                HashMap<String, Object> map = (HashMap<String, Object>)data;
                String remotePath = (String)map.get("Name");
                String imageUrl = (String)map.get("URL");
                userType = (Integer)map.get("UserType");
                final LinearLayout parentLayout = (LinearLayout)imageView.getParent();
                String path = MainApp.filesDir + "/book" + MainApp.lessonState.selectedId + "/unit";
                final String localPath = path + "/" + remotePath;
                // The tag marks which file this view currently wants, so a late download for a
                // recycled row is not drawn over a newer row.
                imageView.setTag(localPath);
                File file = new File(localPath);
                // Canonical paths reject names such as "../x" that would resolve outside the unit
                // folder. Returning true stops SimpleAdapter's default binding and leaves the
                // image as it was.
                if (!isInsideDir(new File(path), file)) { // 文件名不在unit目录内，不加载
                    return true;
                }
                // Download when the file is missing, is not a regular file, or is empty. A
                // zero-length leftover therefore counts as absent.
                boolean isDownload = (!file.exists() || !file.isFile() || file.length() <= 0);
                if (isDownload) { // 如果本地文件不存在，则需要从服务器下载
                    ImageLoadTask task = new ImageLoadTask(new ImageLoadTask.ImageCallback() {
                        @Override
                        public void onImageLoaded(Bitmap bitmap) {
                            // Skip the update if the fragment was detached or the view now carries
                            // another row's path.
                            if (isAdded() && localPath.equals(imageView.getTag())) {
                                updateUnitCover(bitmap, userType, imageView, parentLayout);
                            }
                        }
                    }, true);
                    task.executeOnExecutor(cachedThreadPool, imageUrl, localPath);
                } else {
                    Bitmap bitmap = BitmapFactory.decodeFile(localPath);
                    updateUnitCover(bitmap, userType, imageView, parentLayout);
                }

                return true;
            } else if ((view instanceof ImageView) && (data instanceof Integer)) {
                ImageView ivDone = (ImageView) view;
                int done = ((Integer) data).intValue();
                ivDone.setImageLevel(done);
                return true;
            } else {
                // Returning false lets SimpleAdapter bind the text columns itself.
                return false;
            }
        }
    }

    private void updateUnitCover(Bitmap bitmap, int userType, ImageView imageView, LinearLayout parentLayout) {
        int objwidth = (int)getResources().getDimensionPixelSize(R.dimen.App_size_dp60);
        Bitmap lockBitmap;
        // Units with userType 0 or below get the lock image blended over the cover.
        if (userType <= 0) { // 未购买的单元叠加锁图标
            lockBitmap = AppUtils.createDrawableBitmap(activity, R.drawable.ic_locked, objwidth, objwidth, false);
            Bitmap squareBitmap = AppUtils.createDrawableBitmap(activity, R.drawable.ic_square, objwidth, objwidth, false);
            bitmap = AppUtils.overlayBitmapWithAlpha(bitmap, lockBitmap, 90, 0.5f);
        }
        imageView.setImageBitmap(bitmap);
        TextView TvFree = (TextView)parentLayout.findViewById(R.id.tvFree);
        if (TvFree != null) {
            // The free label shows only for userType 1 to 99. For example, 1 shows it, while 0 and
            // 100 hide it.
            if (userType <= 0 || userType >= 100)
                TvFree.setVisibility(View.INVISIBLE);
            else
                TvFree.setVisibility(View.VISIBLE);
        }
    }

    public class UnitItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Rows are the maps built in onDataReceived, so UserType, UnitID and ENText are always
            // present.
            HashMap<String, Object> map =(HashMap<String, Object>)adapterView.getItemAtPosition(i);
            int userType = (int)map.get("UserType"); // 当前单元是否购买 0:未购买  1:已购买
            if (userType <= 0) {
                new PurchaseDialog(activity).show();
            } else {
                activity.playClickSound();
                // The unit id and English title are stored on the activity before navigating, so
                // they must be set first.
                activity.unitCount = (int)map.get("UnitID");
                activity.bookTitle = (String)map.get("ENText");
                activity.navController.navigate(R.id.id_diandupages);
            }
        }
    }

    /**
     * Created in onViewCreated and refreshed by onDataReceived after it fills the shared list.
     */
    public SimpleAdapter unitAdapter;

    private static boolean isInsideDir(File dir, File file) {
        try {
            // The trailing separator stops a sibling such as ".../unit2/a.png" from matching the
            // prefix ".../unit".
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // If a path cannot be resolved, it is treated as outside the folder, so nothing is
            // loaded.
            return false;
        }
    }


    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Both base-class fields are set before inflating so they are ready when the base class's
        // onViewCreated runs.
        cachePath="DianDu";
        layoutResId = R.layout.fragment_diandu;
        return inflater.inflate(R.layout.fragment_diandu, container, false);
    }

    @Override
    public void onDataReceived(int res, String error_words, JSONArray array
            , String result_str, byte[] result_byte) {
        switch (res) {
            // 15 is the request code that onViewCreated passes to JsonRequestTask for the unit
            // list.
            case 15:
                String path = MainApp.filesDir + "/book" + MainApp.lessonState.selectedId + "/unit";
                File bookdir = new File(path);
                // If the unit folder cannot be created, the method returns early and the list
                // stays empty.
                if (!bookdir.exists()) {// unit目录不存在
                    if (!bookdir.mkdirs()) {
                        return;
                    }
                }
                // The list is cleared in place rather than replaced, because the adapter holds a
                // reference to this exact object.
                activity.bookRecords.clear();
                activity.bookRecords.trimToSize();
                if (array != null) {
                    // Each element is a positional array: id, English text, Chinese text,
                    // userType, cover file name, cover URL and study flag. Missing entries fall
                    // back to the given defaults.
                    for (int i=0; i<array.length(); i++) {
                        JSONArray object = array.optJSONArray(i);
                        int UnitID = object.optInt(0, 0);
                        String ENText = object.optString(1, "");
                        String CNText = object.optString(2, "");
                        int userType = object.optInt(3, 0);
                        String UnitFace = object.optString(4, "");
                        String Face_URL = object.optString(5, "");
                        // A missing flag defaults to 1, meaning not yet studied. For example, 1
                        // gives ImgDone 0 and "未学", while 0 gives ImgDone 1 and "已学".
                        int iDownloadd = object.optInt(6, 1);

                        HashMap<String, Object> map = new HashMap<>();
                        // Cover name, URL and userType are packed together because UnitCoverBinder
                        // receives only this one value for the cover view.
                        HashMap<String, Object> coveraddr = new HashMap<>();
                        coveraddr.put("Name", UnitFace);
                        coveraddr.put("URL", Face_URL);
                        coveraddr.put("UserType", userType);
                        map.put("UnitFace", coveraddr);
                        map.put("ENText", ENText);
                        map.put("CNText", CNText);
                        map.put("ImgDone", (iDownloadd>0? 0:1));
                        map.put("TvDone", (iDownloadd>0? "未学":"已学"));
                        map.put("UnitID", UnitID);
                        map.put("UserType", userType); //如果userType=0,后面将显示付费信息
                        activity.bookRecords.add(map);
                    }
                }
                unitAdapter.notifyDataSetChanged();
                // Remembering the loaded book lets a later visit to the same book skip the
                // request.
                activity.gameCrossIndex = MainApp.lessonState.selectedId;
                if (popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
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
        // gameCrossIndex is set only after a successful reply, so a new book or a failed load
        // triggers the request again.
        if (activity.gameCrossIndex != MainApp.lessonState.selectedId) { // 当前书的单元列表尚未读取
            needrequest = true;
            popupWindow = new PopupWindow();
            popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            View popupView = View.inflate(getActivity(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(popupView);
            popupWindow.showAtLocation(this.requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            // A fresh list is made before the adapter is built below, so the adapter and
            // onDataReceived share it.
            if (activity.bookRecords != null) {
                activity.bookRecords.clear();
                activity.bookRecords.trimToSize();
                activity.bookRecords = null;
            }
            activity.bookRecords = new ArrayList<HashMap<String, Object>>();
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("bookid", String.valueOf(MainApp.lessonState.selectedId));
            map.put("marketid", "D");
            // The book id and market "D" are sent, and the reply returns to onDataReceived with
            // code 15.
            JsonRequestTask getunits = new JsonRequestTask("https://app.mystair.cn/v3/bookdata/dianduuniturl", 15, map, activity);
            getunits.executeOnExecutor(cachedThreadPool);
        }
        super.onViewCreated(view, savedInstanceState);
        final ListView lvUnitList = (ListView) rootView.findViewById(R.id.lvUnitlist);
        // Keys pair with view ids in order. The UnitFace map and the ImgDone Integer reach
        // UnitCoverBinder's two branches, while the strings fall through to default text binding.
        unitAdapter = new SimpleAdapter(activity, activity.bookRecords, R.layout.item_unit,
                new String[] {"UnitFace", "ENText", "CNText", "ImgDone", "TvDone"},
                new int[] {R.id.imgUnitface, R.id.tven, R.id.tvcn, R.id.imgdone, R.id.tvdone});
        unitAdapter.setViewBinder(new UnitCoverBinder());
        lvUnitList.setAdapter(unitAdapter);
        lvUnitList.setOnItemClickListener(new UnitItemClickListener());
        // When the book is already loaded, the existing records are shown at once without a
        // request.
        if (!needrequest) {
            unitAdapter.notifyDataSetChanged();
        }
    }
}
