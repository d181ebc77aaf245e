/*
 * Shows the spoken-practice units of the selected book in a list, fetching them from the server
 * only when the book differs from the one whose units are already loaded. onViewCreated prepares
 * the cover-image folder, shows a waiting popup and sends a request tagged 70. onDataReceived
 * turns each JSON row into a map in activity.dictionaryList, which the adapter reads, then
 * refreshes the list and closes the popup. ImageBinder loads each cover from a cached file or
 * downloads it, and showUnitCover adds a lock overlay for units without access. Tapping a unit
 * either opens a purchase dialog or navigates to its lesson list.
 */
package com.brineria.czyydct.columns.Spoken;

import app.text.StringUtils;
import app.splash.PurchaseDialog;
import app.media.ContentFragment;
import app.media.ImageLoadTask;
import app.media.JsonRequestTask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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

public class spokenUnit extends ContentFragment{

    /**
     * Per-book cover folder, e.g. filesDir + "/book3/unit/" when selectedId is 3; the trailing
     * slash lets file names be appended directly.
     */
    public String unitDir;
    public SimpleAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        cachePath = "SpokenUnit";
        layoutResId = R.layout.fragment_spokenunit;
        return inflater.inflate(R.layout.fragment_spokenunit, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        unitDir = MainApp.filesDir + "/book" + MainApp.lessonState.selectedId + "/unit/";
        File folder = new File(unitDir);
        if (!folder.exists()) {
            // If the folder cannot be created the method returns before super.onViewCreated, so no
            // list or adapter is set up.
            if (!folder.mkdirs()) return;
        }
        // wordPosition2 holds the id of the book whose units are already in dictionaryList; a
        // match means the existing rows are reused.
        boolean downloadFromServer = activity.wordPosition2 != MainApp.lessonState.selectedId;
        if (downloadFromServer) {
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            View popView = View.inflate(getActivity(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(popView);
            popupWindow.showAtLocation(this.requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

            // A new list replaces the old one so the adapter built below binds to the list that
            // onDataReceived will fill.
            if (activity.dictionaryList != null) {
                activity.dictionaryList.clear();
                activity.dictionaryList.trimToSize();
                activity.dictionaryList = null;
            }
            activity.dictionaryList = new ArrayList<>();
            HashMap<String, String> params = StringUtils.singletonMap("marketid", "D");
            params.put("bookid", String.valueOf(MainApp.lessonState.selectedId));
            // The request code 70 is the status matched in onDataReceived.
            new JsonRequestTask("https://api.example/v3/bookdata/spokenunit", 70, params, activity).executeOnExecutor(cachedThreadPool);
        }
        super.onViewCreated(view, savedInstanceState);
        ListView listView = rootView.findViewById(R.id.lvUnitlist);
        // The adapter holds activity.dictionaryList by reference, so rows added later show up
        // after notifyDataSetChanged; the "UnitFace" value is a map handled by ImageBinder.
        adapter = new SimpleAdapter(activity, activity.dictionaryList,
                R.layout.item_spokenunit, new String[]{"UnitFace", "ENText", "CNText"}, new int[]{R.id.imgUnitface, R.id.tven, R.id.tvcn});
        adapter.setViewBinder(new ImageBinder());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new UnitClickListener());
        if (!downloadFromServer) adapter.notifyDataSetChanged();
    }

    public class UnitClickListener implements android.widget.AdapterView.OnItemClickListener {
        public void onItemClick(android.widget.AdapterView<?> adapterView, View view, int i, long l) {
            // Items are the maps built in onDataReceived, which always store UserType and UnitID
            // as Integers.
            HashMap<String, Object> item = (HashMap<String, Object>) adapterView.getItemAtPosition(i);
            int usertype = (Integer) item.get("UserType");
            // A UserType of zero or below marks a unit without access.
            if (usertype <= 0) {
                PurchaseDialog popWindow = new PurchaseDialog(activity);
                popWindow.show();
            } else {
                activity.playClickSound();
                activity.unitId = (Integer) item.get("UnitID");
                activity.bookTitle = (String) item.get("ENText");
                activity.navController.navigate(R.id.id_spokenlist);
            }
        }
    }

    public class ImageBinder implements SimpleAdapter.ViewBinder {
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            // Returning false for other views leaves the two text fields to SimpleAdapter's
            // default text binding.
            if (view instanceof ImageView & data instanceof HashMap) {
                final ImageView imageView = (ImageView) view;
                final HashMap<String, Object> dataRepresentation = (HashMap<String, Object>) data;
                final String fileName = (String) dataRepresentation.get("Name");
                final String fileUrl = (String) dataRepresentation.get("URL");
                final int userType = (Integer) dataRepresentation.get("UserType");
                final String pathName = unitDir + fileName;
                // The tag records which file this view currently expects, so a late download for a
                // reused row can be recognised.
                imageView.setTag(pathName);
                File imageFile = new File(pathName);
                // A missing path, a directory or an empty file all count as not cached.
                boolean downloadFromServer = !imageFile.exists() || !imageFile.isFile() || imageFile.length() <= 0;
                if (downloadFromServer) {
                    ImageLoadTask.ImageCallback callback = new ImageLoadTask.ImageCallback() {
                        @Override
                        public void onImageLoaded(Bitmap bitmap) {
                            // Drops the bitmap if the fragment is detached or the row now shows
                            // another unit, whose path replaced the tag.
                            if (!isAdded() || !pathName.equals(imageView.getTag())) return;
                            showUnitCover(spokenUnit.this, bitmap, userType, imageView);
                        }
                    };
                    ImageLoadTask imageLoadTask = new ImageLoadTask(callback, true);
                    imageLoadTask.executeOnExecutor(cachedThreadPool, fileUrl, pathName);
                } else {
                    // decodeFile returns null for an unreadable file, which leaves the image
                    // empty.
                    Bitmap bitmap = BitmapFactory.decodeFile(pathName);
                    showUnitCover(spokenUnit.this, bitmap, userType, imageView);
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Static, so the fragment is passed in for its resources; expects the item layout to nest the
     * image in a FrameLayout inside a LinearLayout.
     */
    public static void showUnitCover(final spokenUnit unit, final Bitmap bitmap, final int userType, final ImageView imageView) {
        FrameLayout frameLayout = (FrameLayout) imageView.getParent();
        if (frameLayout == null) return;
        Drawable drawable2 = userType > 0 ? null : unit.getResources().getDrawable(R.drawable.ic_locked);
        frameLayout.setForeground(drawable2);//lock overlay for units without access
        LinearLayout linearLayout = (LinearLayout) frameLayout.getParent();
        // Without the outer LinearLayout the lock overlay is set but the bitmap is not shown.
        if (linearLayout == null) return;
        imageView.setImageBitmap(bitmap);
        TextView tvFree = linearLayout.findViewById(R.id.tvFree);
        // The free label is hidden once a cover has been shown.
        if (tvFree!=null) tvFree.setVisibility(View.GONE);
    }

    @Override
    public void onDataReceived(int status, String message, JSONArray array, String baseURL, byte[] imageData) {
        switch (status) {
            case 70:
                // The list is cleared in place because the adapter keeps a reference to this same
                // object.
                activity.dictionaryList.clear();
                activity.dictionaryList.trimToSize();
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONArray row = array.optJSONArray(i);
                        // Row layout: 0 unit id, 1 and 2 English parts, 3 Chinese text, 4 user
                        // type, 5 cover file name, 6 cover URL; absent values fall back to 0 or
                        // "".
                        int unitId = row.optInt(0, 0);
                        String enText1 = row.optString(1, "");
                        String enText2 = row.optString(2, "");
                        String cnText = row.optString(3, "");
                        int userType = row.optInt(4, 0);
                        String faceName = row.optString(5, "");
                        String faceUrl = row.optString(6, "");
                        HashMap<String, Object> unit = new HashMap<>();
                        HashMap<String, Object> subItem = new HashMap<>();
                        subItem.put("Name", faceName);
                        subItem.put("URL", faceUrl);
                        // UserType is stored here for ImageBinder and again at the top level for
                        // the click handler.
                        subItem.put("UserType", userType);
                        unit.put("UnitFace", subItem);
                        // The two English parts are joined with a space, e.g. "Unit" and "1"
                        // become "Unit 1".
                        unit.put("ENText", enText1 + " " + enText2);
                        unit.put("CNText", cnText);
                        unit.put("UnitID", unitId);
                        unit.put("UserType", userType);

                        activity.dictionaryList.add(unit);
                    }
                }
                adapter.notifyDataSetChanged();
                // Recording the loaded book lets the next visit skip the download.
                activity.wordPosition2 = MainApp.lessonState.selectedId;
                if (popupWindow != null) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
                break;

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the waiting popup if the view goes away before the response arrives.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }
}
