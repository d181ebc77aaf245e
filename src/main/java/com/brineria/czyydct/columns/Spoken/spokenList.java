/*
 * Lists the spoken-practice items of the activity's current unit, each with a cover, two text
 * lines and a lock state, and opens the chosen item. onViewCreated always shows a waiting popup,
 * resets activity.favoriteList, zeroes the two download counters and sends a request tagged 71
 * before building the adapter over that list. onDataReceived turns each returned row into a map,
 * reading covers already on disk and starting a download for each missing one; pendingCount and
 * loadedCount track those downloads so the popup closes only after the last one finishes, or at
 * once if none were started. SpokenCoverBinder stores each row's lock state in the cover frame's
 * tag, which SpokenItemClickListener reads to decide between the purchase dialog and navigation.
 */
package com.brineria.czyydct.columns.Spoken;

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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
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

import org.json.JSONArray;

public class spokenList extends ContentFragment {
    public SimpleAdapter adapter;
    /**
     * Number of cover downloads started for the current list; the popup closes once loadedCount
     * catches up.
     */
    public int pendingCount;
    public int loadedCount;
    public String spokenDir;

    public class SpokenCoverBinder implements SimpleAdapter.ViewBinder {
        @Override
        public boolean setViewValue(final View frame, final Object tagged, String textRepresentation) {
            // Only NeedBuy is an Integer bound to a FrameLayout; other columns return false for
            // default binding.
            if ((frame instanceof FrameLayout) && (tagged instanceof Integer)) {
                FrameLayout flCover = (FrameLayout) frame;
                TextView tvFree = (TextView) ((LinearLayout) flCover.getParent()).findViewById(R.id.tvFree);
                // Example: NeedBuy 1 without a valid selection gives 1 (locked); with one it gives
                // 101 (open); NeedBuy 0 gives 0 or 100.
                int state = (Integer) tagged + (MainApp.lessonState.hasValidSelection() ? 100 : 0);
                // The tag carries the computed state to the click listener.
                flCover.setTag(state);
                if (state >= 100) {
                    flCover.setForeground(null);
                } else {
                    if (state == 0) {
                        flCover.setForeground(null);
                        tvFree.setVisibility(View.VISIBLE);
                        // State 0 shows the "free" label and returns early so the GONE below does
                        // not hide it again.
                        return true;
                    } else {
                        // Any other state under 100, including negative NeedBuy values, gets the
                        // lock foreground.
                        flCover.setForeground(spokenList.this.getResources().getDrawable(R.drawable.ic_locked));
                    }
                }
                tvFree.setVisibility(View.GONE);
                return true;
            }
            return false;
        }
    }

    public class SpokenItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View itemSpoken, int position, long id) {
            // Clicks are ignored while the waiting popup is still showing.
            if (spokenList.this.popupWindow != null) return;
            // Defaults to 1, a locked state, when the row has no cover frame.
            int state = 1;
            FrameLayout frame = (FrameLayout) itemSpoken.findViewById(R.id.flTextUnit);
            if (frame!=null) state = (Integer) frame.getTag();
            if ((state < 100) && (state != 0)) {
                PurchaseDialog purchaseDialog = new PurchaseDialog(spokenList.this.activity);
                purchaseDialog.show();
                return;
            }
            spokenList.this.activity.playClickSound();
            // Stores the list position, not SpokenID, as the index for the next screen.
            spokenList.this.activity.spokenIndex = position;
            spokenList.this.activity.navController.navigate(R.id.id_spokenmain);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle state) {
        cachePath = "SpokenList";
        layoutResId = R.layout.fragment_spokenunit;
        return inflater.inflate(layoutResId, container, false);
    }

    @Override
    public void onDataReceived(int tag, String weburl, JSONArray resultArray, String resultMessage,  byte[] resultBuffer) {
        // Tag 71 matches the request started in onViewCreated.
        if (tag == 71) {//口语数据加载完成
            activity.favoriteList.clear();
            activity.favoriteList.trimToSize();
            if (resultArray != null) {
                for (int i = 0; i < resultArray.length(); i++) {
                    // Each row is an array: id, caption, second line, cover name, cover URL, video
                    // name, video URL, purchase flag.
                    JSONArray each = resultArray.optJSONArray(i);
                    int spokenid = each.optInt(0, 0);
                    String caption = each.optString(1, "");
                    String seprate = each.optString(2, "");
                    String photoname = each.optString(3, "");//封面文件名
                    String photourl = each.optString(4, "");//封面文件URL
                    String videofn = each.optString(5, "");//视频文件名
                    String videourl = each.optString(6, "");//视频文件URL
                    int needBuy = each.optInt(7, 0);//是否需要购买
                    HashMap<String, Object> mapData = new HashMap<String, Object>();
                    // URLs of two characters or fewer skip cover handling, leaving the row without
                    // a PhotoFile entry.
                    if (photourl.length() > 2) {
                        String filePath = spokenDir + photoname;
                        mapData.put("PhotoFile", filePath);
                        boolean fileExist = new File(filePath).exists();
                        if (fileExist) {//存在就直接打开
                            Bitmap image = null;
                            // An existing cover is decoded on this thread; a read error leaves a
                            // null Photo value.
                            try (FileInputStream fin = new FileInputStream(filePath)) {
                                image = BitmapFactory.decodeStream(fin);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            mapData.put("Photo", image);
                        } else {//开启线程加载图片
                            // Counted before the download starts so loadedCount cannot reach the
                            // total early.
                            pendingCount++;
                            ImageLoadTask imageLoadTask = new ImageLoadTask(new ImageLoadTask.ImageCallback() {
                                @Override
                                public void onImageLoaded(Bitmap image) {
                                    mapData.put("Photo", image);
                                    loadedCount++;
                                    // Rebinds the rows after each cover arrives.
                                    adapter.notifyDataSetChanged();
                                    // Only the callback that brings loadedCount up to pendingCount
                                    // closes the popup.
                                    if (loadedCount >= pendingCount) {
                                        if (spokenList.this.popupWindow != null) {//dismiss popup only on its showing
                                            spokenList.this.popupWindow.dismiss();
                                            spokenList.this.popupWindow = null;
                                        }
                                    }
                                }
                            }, true);
                            imageLoadTask.executeOnExecutor(ContentFragment.cachedThreadPool, new String[]{photourl, filePath});
                        }
                    }
                    mapData.put("ENText", caption);
                    mapData.put("CNText", seprate);
                    mapData.put("SpokenID", spokenid);
                    mapData.put("VideoName", videofn);
                    mapData.put("VideoURL", videourl);
                    mapData.put("NeedBuy", needBuy);
                    activity.favoriteList.add(mapData);
                }
            }
            MainActivity mainActivity = this.activity;
            int unitId = mainActivity.unitId;
            // True when no download was started or all have finished; otherwise the last download
            // callback refreshes and closes the popup.
            if (loadedCount >= pendingCount) {
                adapter.notifyDataSetChanged();
                if (popupWindow != null) {//dismiss popup only on its showing
                    popupWindow.dismiss();
                    popupWindow = null;
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (this.popupWindow != null) {//dismiss popup only on its showing
            this.popupWindow.dismiss();
            this.popupWindow = null;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        popupWindow = new PopupWindow();
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        View popup = View.inflate(getActivity(), R.layout.popwindow_waiting, null);
        popupWindow.setContentView(popup);
        popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        // The old list is cleared and released before a new one is made for the adapter built
        // below.
        if (activity.favoriteList!=null){
            activity.favoriteList.clear();
            activity.favoriteList.trimToSize();
            activity.favoriteList=null;
        }
        activity.favoriteList = new ArrayList<HashMap<String, Object>>();
        spokenDir = MainApp.filesDir+"/book" + MainApp.lessonState.selectedId + "/spoken/";
        File tempDir = new File(spokenDir);
        // If the folder cannot be created, the method returns before the request and adapter are
        // set up.
        if (!tempDir.exists()) {
            if (!tempDir.mkdirs()) return;
        }
        // Counters restart for each new list so the popup logic reflects only this request.
        loadedCount = 0;
        pendingCount = 0;
        HashMap<String, String> paramsL = new HashMap<String, String>();
        paramsL.put("marketid", "D");
        paramsL.put("unitid", ((Integer) this.activity.unitId).toString());
        JsonRequestTask taskRequest = new JsonRequestTask("https://app.lessons.example/v3/bookdata/spokenlist", 71, paramsL, activity);
        taskRequest.executeOnExecutor(ContentFragment.cachedThreadPool);
        super.onViewCreated(view, savedInstanceState);
        ListView listView = (ListView) rootView.findViewById(R.id.lvUnitlist);
        // Binds the cover path string to the image view; only NeedBuy goes through
        // SpokenCoverBinder.
        adapter = new SimpleAdapter(activity,
                activity.favoriteList, R.layout.item_spokenunit,
                new String[]{"PhotoFile", "ENText", "CNText", "NeedBuy"},//使用"PhotoFile"绑定（반드시 이 순서로 대응가능해야 한다.）
                new int[]{R.id.imgUnitface, R.id.tven, R.id.tvcn, R.id.flTextUnit});
        adapter.setViewBinder(new SpokenCoverBinder());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new SpokenItemClickListener());
        // Shows the empty list at once; rows appear when onDataReceived refreshes the adapter.
        adapter.notifyDataSetChanged();
    }

}
