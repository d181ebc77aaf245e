/*
 * Shows the list of units for the selected book. Units are fetched as JSON only when the book
 * differs from the one last loaded; otherwise the rows already kept on the activity are reused.
 * onViewCreated builds the local cover directory, may show a waiting popup and start request 87,
 * and then binds a SimpleAdapter over activity.recordsE using UnitFaceBinder. onDataReceived
 * refills that shared list, refreshes the adapter, marks the book as loaded and closes the popup.
 * Tapping a row either opens a purchase dialog or navigates to the note list.
 */
package com.brineria.czyydct.columns.XBNotes;

import app.text.StringUtils;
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

public class noteUnit extends ContentFragment {
    /**
     * Cover directory for the selected book: filesDir, "/book", the book id and "/unit/" joined in
     * onViewCreated, so a face file name is appended straight after it.
     */
    public String unitDir;
    /**
     * Built in onViewCreated; onDataReceived calls notifyDataSetChanged on it when the response
     * arrives.
     */
    public SimpleAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        cachePath = "NoteUnit";

        // 设置UI布局ID
        layoutResId = R.layout.fragment_noteunit;

        return inflater.inflate(R.layout.fragment_noteunit, container, false);
    }

    /**
     * Binds the three non-text keys: a HashMap fills the cover image, and Integer placeholders
     * hide the done icon and done label. Returning false leaves SimpleAdapter's default text
     * binding for ENText and CNText.
     */
    public class UnitFaceBinder implements SimpleAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {

            if ((view instanceof ImageView) && (data instanceof HashMap)) {  // 检查目标视图的类型，这里即ImageView类型
                final ImageView imageView = (ImageView) view;

                HashMap<String, Object> faceItem = (HashMap<String, Object>)data;

                String name = (String) faceItem.get("Name");
                String path = (String) faceItem.get("URL");
                Object nUser = faceItem.get("UserType");
                // onDataReceived always stores UserType as a boxed int, so this cast holds for
                // rows it built.
                final int userType = ((Integer) nUser).intValue();

                // The parent layout is passed on so applyUnitFace can find the tvFree label beside
                // the image.
                LinearLayout outLayout = (LinearLayout) imageView.getParent(); //按钮多套了一层Layout
                String strFullFaceFile = StringUtils.appendTwo(new StringBuilder(), unitDir, name);

                File imgFile = new File(strFullFaceFile);
                // Canonical paths stop a face name such as "../x" from resolving outside unitDir;
                // such a row is reported as bound without setting any image.
                if (!isInsideDir(unitDir, imgFile)) {
                    return true;
                }

                // ListView recycles row views, so the tag records which file this view now
                // expects; the callback below compares it so a late download cannot paint a view
                // that has moved to another row.
                imageView.setTag(strFullFaceFile);
                // A cached file counts only if it exists, is a regular file and is non-empty, so a
                // zero-length file is fetched again.
                boolean bFileNeedDown = !(imgFile.exists() && imgFile.isFile() && (imgFile.length() >0));

                if (bFileNeedDown) {
                    ImageLoadTask imageTask = new ImageLoadTask(new ImageLoadTask.ImageCallback() {
                        @Override
                        public void onImageLoaded(Bitmap bitmap) {
                            // Skips the result if the fragment was detached or the view was
                            // rebound while downloading.
                            if (isAdded() && strFullFaceFile.equals(imageView.getTag())) {
                                applyUnitFace(noteUnit.this, bitmap, userType, imageView, outLayout);
                            }
                        }
                    }, true);

                    // Downloads from the row's URL into strFullFaceFile on the shared thread pool.
                    imageTask.executeOnExecutor(cachedThreadPool, path, strFullFaceFile);
                } else {
                    Bitmap bitmap = BitmapFactory.decodeFile(strFullFaceFile);
                    applyUnitFace(noteUnit.this, bitmap, userType, imageView, outLayout);
                }

                return true;
            }
            else if ((view instanceof ImageView) && (data instanceof Integer)) {

                ImageView imageView = (ImageView)view;
                imageView.setVisibility(View.GONE);
                return true;
            }
            else if ((view instanceof TextView) && (data instanceof Integer)) {
                TextView textView = (TextView)view;
                textView.setVisibility(View.GONE);
                return true;
            }

            return false;
        }
    }

    @Override
    public void onDataReceived(int requestCode, String strMessage, JSONArray jsonData, String rawResponse, byte[] rawData) {

        // 87 is the request code passed to JsonRequestTask in onViewCreated.
        if (requestCode == 87) {
            // The list is cleared in place because the adapter holds this same instance; replacing
            // it would leave the adapter on the old list.
            activity.recordsE.clear();
            activity.recordsE.trimToSize();

            // With null data the list stays empty, but the adapter is still refreshed and the book
            // is still marked as loaded.
            if (jsonData != null) {
                for (int i = 0; i < jsonData.length(); i++) {
                    // Each row is a positional array: 0 id, 1 and 2 English parts, 3 Chinese text,
                    // 4 user type, 5 face file name, 6 face URL; missing values fall back to 0 or
                    // "".
                    JSONArray newRow = jsonData.optJSONArray(i);

                    int nID = newRow.optInt(0, 0);

                    String strENTextA = newRow.optString(1, "");
                    String strENTextB = newRow.optString(2, "");
                    String strCNText = newRow.optString(3, "");
                    int nUser = newRow.optInt(4, 0);
                    String faceName = newRow.optString(5, "");

                    HashMap<String, Object> newItem = new HashMap<>();

                    HashMap<String, Object> faceItem = new HashMap<>();
                    faceItem.put("Name", faceName);
                    faceItem.put("URL", newRow.optString(6, ""));
                    faceItem.put("UserType", nUser);


                    newItem.put("UnitFace", faceItem);
                    // For example, "Unit 1" and "Hello" become "Unit 1 Hello".
                    newItem.put("ENText", StringUtils.appendThree(new StringBuilder(), strENTextA, " ", strENTextB));
                    newItem.put("CNText", strCNText);
                    newItem.put("ImgDone", Integer.valueOf(-1));
                    newItem.put("TvDone", Integer.valueOf(-1));
                    newItem.put("UnitID", Integer.valueOf(nID));
                    newItem.put("UserType", nUser);

                    activity.recordsE.add(newItem);
                }
            }

            adapter.notifyDataSetChanged();

            // Records which book recordsE now holds; onViewCreated compares against it to skip
            // reloading.
            activity.cardPosition2 = MainApp.lessonState.selectedId;

            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Closes the waiting popup if the view is torn down before the response arrives.
        super.onDestroyView();

        // 关闭等待提示框
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    public class UnitClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            HashMap<String, Object> noteItem = (HashMap<String, Object>) parent.getItemAtPosition(position);

            Object oUserType = noteItem.get("UserType");
            int userType = ((Integer) oUserType).intValue();

            // Zero or below marks a locked unit, the same test applyUnitFace uses to draw the lock
            // overlay.
            if (userType <= 0) {
                new PurchaseDialog(activity).show();
            } else {
                activity.playClickSound();

                // These activity fields carry the selection to the note list destination.
                activity.noteListPosition = position;
                activity.unitId = (Integer)noteItem.get("UnitID");
                activity.bookTitle = (String)noteItem.get("ENText");

                activity.navController.navigate(R.id.id_notelist);
            }
        }
    }

    private static boolean isInsideDir(String baseDir, File file) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = file.getCanonicalPath();
            // A separator is appended to the base, so "/x/unit" does not match "/x/unit2/a"; an
            // IOException rejects the file.
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public static void applyUnitFace(noteUnit unit, Bitmap bitmap, int nUser, ImageView imageView, LinearLayout outLayout) {
        // The overlay bitmaps are built at this size.
        int shortLen = unit.getResources().getDimensionPixelSize(R.dimen.App_size_dp60);

        // Locked covers get the lock icon blended over them.
        if (nUser <= 0) { // 等级不够，不能学习
            Bitmap overlay = AppUtils.createDrawableBitmap(unit.activity, R.drawable.ic_locked, shortLen, shortLen, false);
            AppUtils.createDrawableBitmap(unit.activity, R.drawable.ic_square, shortLen, shortLen, false);
            bitmap = AppUtils.overlayBitmapWithAlpha(bitmap, overlay, 90, 0.5f);
        }

        imageView.setImageBitmap(bitmap);
        TextView textView = (TextView) outLayout.findViewById(R.id.tvFree);

        if (textView != null) {
            // The free label is visible only for user types 1 to 99. Other values use INVISIBLE,
            // so the row layout keeps its space.
            if (nUser > 0 && nUser < 100) {
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        StringBuilder strRes = new StringBuilder().append(MainApp.filesDir).append("/book");
        unitDir = StringUtils.appendIntAndText(strRes, MainApp.lessonState.selectedId, "/unit/");

        File dirFile = new File(unitDir);

        // If the directory neither exists nor can be created, the method returns before the list
        // is set up.
        if (!(dirFile.exists() || dirFile.mkdirs())) {
            return;
        }

        boolean bLoadData = false;

        // Reloads only when the selected book differs from the one whose rows recordsE holds.
        if (activity.cardPosition2 != MainApp.lessonState.selectedId) {
            popupWindow = new PopupWindow();

            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);

            //加载 PopupWindow 要显示的布局
            View contentView = View.inflate(getActivity(), R.layout.popwindow_waiting, null);

            //设置 PopupWindow 的显示内容
            popupWindow.setContentView(contentView);

            int locationX = 0, locationY = 0; //在中央显示
            popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(),
                    Gravity.CENTER, locationX, locationY);

            // A new list replaces the old one before the adapter is built below, so the adapter
            // binds to the list onDataReceived will fill.
            if (activity.recordsE != null) {
                activity.recordsE.clear();
                activity.recordsE.trimToSize();
                activity.recordsE = null;
            }

            activity.recordsE = new ArrayList<>();

            // The request sends a fixed marketid of "D" and the selected book id.
            HashMap<String, String> params = StringUtils.singletonMap("marketid", "D");
            params.put("bookid", String.valueOf(MainApp.lessonState.selectedId));

            JsonRequestTask jsonTask = new JsonRequestTask("https://app.mystair.cn/v3/bookdata/noteunit", 87, params, activity);
            jsonTask.executeOnExecutor(cachedThreadPool);

            bLoadData = true;
        }

        super.onViewCreated(view, savedInstanceState);

        ListView lvUnitList = (ListView)rootView.findViewById(R.id.lvUnitlist);
        adapter = new SimpleAdapter(activity, activity.recordsE, R.layout.item_unit,
                new String[] {"UnitFace", "ENText", "CNText", "ImgDone", "TvDone"},
                new int[] {R.id.imgUnitface, R.id.tven, R.id.tvcn, R.id.imgdone, R.id.tvdone});
        adapter.setViewBinder(new UnitFaceBinder());
        lvUnitList.setAdapter(adapter);

        // 监听单项点击事件
        lvUnitList.setOnItemClickListener(new UnitClickListener());

        // When rows are reused the list is refreshed here; when loading, onDataReceived refreshes
        // it instead.
        if (!bLoadData) {
            adapter.notifyDataSetChanged();
        }
    }
}
