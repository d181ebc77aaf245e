/*
 * Shows the list of listening units for the selected book and opens a unit's listening screen when
 * it is tapped. When the activity's cached book differs from the selected one, onViewCreated shows
 * a waiting popup, replaces the activity's shared row list and sends a request; onDataReceived
 * then fills that same list, refreshes the adapter, records the loaded book and closes the popup.
 * Each row's cover image is served from a per-book folder or downloaded into it, and locked units
 * get a lock overlay. Tapping a locked unit opens a purchase dialog; tapping any other stores the
 * unit's ID and title on the activity before navigating.
 */
package com.brineria.czyydct.columns.Listening;

import app.media.AppUtils;
import app.media.ContentFragment;
import app.media.ImageLoadTask;
import app.media.JsonRequestTask;
import app.splash.PurchaseDialog;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class listeningUnit extends ContentFragment {
    public String unitDir;
    public SimpleAdapter adapter;
    /**
     * Binds the nested "UnitFace" map to the cover image and hides the two Integer-valued columns;
     * any other pair returns false so SimpleAdapter applies its default binding, such as setting
     * the row texts.
     */
    public class UnitFaceBinder implements SimpleAdapter.ViewBinder {
        @Override
        public boolean setViewValue(final View view, final Object data, String textRepresentation) {
            if ((view instanceof ImageView) && (data instanceof HashMap)) {
                final ImageView imageView = (ImageView) view;
                HashMap<String, Object> info = (HashMap<String, Object>) data;
                String unitFaceName = (String) info.get("Name");
                String unitFaceUrl = (String) info.get("URL");
                final int userType = (int) info.get("UserType");
                final LinearLayout parent = (LinearLayout) imageView.getParent();
                final String unitFacePath = unitDir+unitFaceName;
                // The tag records which file this view should show, so a download that finishes
                // after the row has been recycled for another unit is ignored by the tag check
                // below.
                imageView.setTag(unitFacePath);
                File faceImage = new File(unitFacePath);
                // A cached cover counts only if it is a regular file with at least one byte, so an
                // empty leftover file is downloaded again.
                boolean faceImageNotExist = !(faceImage.exists() && faceImage.isFile() && faceImage.length() > 0);
                if (faceImageNotExist) {
                    ImageLoadTask imageLoadTask = new ImageLoadTask(new ImageLoadTask.ImageCallback() {
                        @Override
                        public void onImageLoaded(Bitmap image) {
                            // isAdded guards against setting images after the fragment has left
                            // its activity.
                            if (isAdded() && unitFacePath.equals(imageView.getTag()))
                                setUnitFace(listeningUnit.this, image, userType, imageView, parent);
                        }
                    }, true);
                    // The task receives both the URL and the target path, so the downloaded cover
                    // can be found at that path next time.
                    imageLoadTask.executeOnExecutor(ContentFragment.cachedThreadPool, new String[]{unitFaceUrl, unitFacePath});
                } else {
                    Bitmap image = BitmapFactory.decodeFile(unitFacePath);
                    setUnitFace(listeningUnit.this, image, userType, imageView, parent);
                }
                return true;
            } else if ((view instanceof ImageView) && (data instanceof Integer)) {
                ((ImageView) view).setVisibility(View.GONE);
                return true;
            } else if ((view instanceof TextView) && (data instanceof Integer)) {
                ((TextView) view).setVisibility(View.GONE);
                return true;
            }
            return false;
        }
    }
    /**
     * Scales a lock icon to the 60dp size and blends it over the cover when userType is zero or
     * negative. The tvFree label is shown only for userType 1 to 99; for others it is INVISIBLE,
     * which keeps its layout space, rather than GONE.
     */
    public static void setUnitFace(listeningUnit listeningUnit, Bitmap image, int userType, ImageView imageView, LinearLayout parent) {
        int px = listeningUnit.getResources().getDimensionPixelSize(R.dimen.App_size_dp60);
        if (userType <= 0) {
            Bitmap lock = AppUtils.createDrawableBitmap(listeningUnit.activity, R.drawable.ic_locked, px, px, false);
            AppUtils.createDrawableBitmap(listeningUnit.activity, R.drawable.ic_square, px, px, false);
            image = AppUtils.overlayBitmapWithAlpha(image, lock, 90, 0.5f);
        }
        imageView.setImageBitmap(image);
        TextView tvFree = parent.findViewById(R.id.tvFree);
        if (tvFree != null) {
            if ((userType > 0) && (userType < 100)) tvFree.setVisibility(View.VISIBLE);
            else tvFree.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Reads the tapped row's map through the adapter, so its keys must match those built in
     * onDataReceived.
     */
    public class UnitItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View itemNuit, int position, long id) {
            HashMap<String, Object> dataThis = (HashMap<String, Object>) adapterView.getItemAtPosition(position);
            int userType = (Integer) dataThis.get("UserType");
            // A locked unit stops here, so the activity's unit fields and the navigation are left
            // untouched.
            if (userType <= 0) {
                PurchaseDialog purchaseDialog = new PurchaseDialog(listeningUnit.this.activity);
                purchaseDialog.show();
                return;
            }
            listeningUnit.this.activity.playClickSound();
            // These activity fields are set before navigating, so the listening screen can read
            // the chosen unit.
            listeningUnit.this.activity.zalreniaIndex = (Integer) dataThis.get("UnitID");
            listeningUnit.this.activity.bookTitle = (String) dataThis.get("ENText");
            listeningUnit.this.activity.navController.navigate(R.id.id_listenstart);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle state) {
        // cachePath and layoutResId are assigned here, before the view is inflated.
        cachePath = "ListeningUnit";
        layoutResId = R.layout.fragment_listeningunit;
        return inflater.inflate(layoutResId, container, false);
    }

    @Override
    public void onDataReceived(int tag, String weburl, JSONArray resultArray, String resultMessage,  byte[] resultBuffer) {
        // Tag 82 matches the request sent from onViewCreated, so other responses are ignored. The
        // list is cleared in place rather than replaced, so the adapter, which holds this same
        // list, sees the new rows.
        if (tag == 82) {//听力数据加载完成
            activity.recordsD.clear();
            activity.recordsD.trimToSize();
            if (resultArray != null) {
                for (int i = 0; i < resultArray.length(); i++) {
                    JSONArray each = resultArray.optJSONArray(i);
                    // Each row is a positional array; missing entries fall back to 0 or an empty
                    // string. For example, caption "Unit 1" and separator "A" give ENText "Unit 1
                    // A".
                    int unitid = each.optInt(0, 0);
                    String caption = each.optString(1, "");
                    String seprate = each.optString(2, "");
                    String summary = each.optString(3, "");
                    int userType = each.optInt(4, 0);
                    String imageName = each.optString(5, "");//封面文件名
                    String imageUrl = each.optString(6, "");//封面文件URL
                    HashMap<String, Object> mapData = new HashMap<String, Object>();
                    HashMap<String, Object> unitFace = new HashMap<String, Object>();
                    unitFace.put("Name", imageName);
                    unitFace.put("URL", imageUrl);
                    unitFace.put("UserType", userType);
                    mapData.put("UnitFace", unitFace);
                    mapData.put("ENText", caption + ' ' + seprate);
                    mapData.put("CNText", summary);
                    mapData.put("ImgDone", -1);
                    mapData.put("TvDone", -1);
                    mapData.put("UnitID", unitid);
                    mapData.put("UserType", userType);
                    activity.recordsD.add(mapData);
                }
            }
            adapter.notifyDataSetChanged();
            // Recording the loaded book here makes the next onViewCreated for the same book skip
            // the request and reuse the rows.
            activity.cardPosition = MainApp.lessonState.selectedId;
            // The popup exists only while a load is in progress, so it is closed and cleared once.
            if (this.popupWindow != null) {//dismiss popup only on its showing
                this.popupWindow.dismiss();
                this.popupWindow = null;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the waiting popup if the view goes away before the data arrives, so it is not
        // left on screen.
        if (this.popupWindow != null) {//dismiss popup only on its showing
            this.popupWindow.dismiss();
            this.popupWindow = null;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Covers are cached per book, under a "book" folder plus the selected ID. If the folder
        // cannot be created, the method returns before the base call and before the list is set
        // up.
        unitDir = MainApp.filesDir + "/book" + MainApp.lessonState.selectedId + "/unit/";
        File tempDir = new File(unitDir);
        if (!tempDir.exists()) {
            if (!tempDir.mkdirs()) return;
        }
        boolean needLoad = (activity.cardPosition != MainApp.lessonState.selectedId);//区分是否需要装载内容
        if (needLoad) {//状态变化，更新课程内容
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            View popup = View.inflate(getActivity(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(popup);
            popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            // The old list is replaced before the adapter is built below, so the new adapter binds
            // to the list that onDataReceived will fill.
            if (activity.recordsD != null) {
                activity.recordsD.clear();
                activity.recordsD.trimToSize();
                activity.recordsD = null;
            }
            activity.recordsD = new ArrayList<HashMap<String, Object>>();
            HashMap<String, String> paramsL = new HashMap<String, String>();
            paramsL.put("marketid", "D");
            paramsL.put("bookid", String.valueOf(MainApp.lessonState.selectedId));
            JsonRequestTask taskRequest = new JsonRequestTask("https://app.lessons.example/v3/bookdata/listeningunit", 82, paramsL, activity);
            taskRequest.executeOnExecutor(ContentFragment.cachedThreadPool);
        }//if (needLoad)
        super.onViewCreated(view, savedInstanceState);
        // The list view is looked up in rootView only after the base onViewCreated call.
        ListView listView = (ListView) rootView.findViewById(R.id.lvUnitlist);
        adapter = new SimpleAdapter(activity,
                activity.recordsD, R.layout.item_unit,
                new String[]{"UnitFace", "ENText", "CNText", "ImgDone", "TvDone"},
                new int[]{R.id.imgUnitface, R.id.tven, R.id.tvcn, R.id.imgdone, R.id.tvdone});
        adapter.setViewBinder(new UnitFaceBinder());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new UnitItemClickListener());
        // Without a new request, the rows already stored on the activity are shown at once; with a
        // request, the refresh happens in onDataReceived.
        if (!needLoad) adapter.notifyDataSetChanged();
    }
}
