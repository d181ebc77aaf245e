/*
 * Shows the unit list of the selected book. On view creation it either reuses the unit rows kept
 * on the activity or, when the activity's wordIndex differs from the selected book id, shows a
 * waiting popup and requests that book's units with request type 24. onDataReceived turns each
 * returned record array into a row map in activity.recordsF, the same list the SimpleAdapter was
 * built on, then refreshes the adapter, stores the book id in wordIndex and dismisses the popup.
 * CellViewBinder draws star levels, the progress bar, the lock overlay and the free badge from
 * those maps. ItemClickListener either opens a purchase dialog for locked units or stores the unit
 * and title on the activity and navigates to the word screen.
 */
package com.brineria.czyydct.columns.zalrenia;

import app.splash.PurchaseDialog;
import app.zalrenia.listener.TextScrollRunnable;
import app.media.AppUtils;
import app.media.ContentFragment;
import app.media.JsonRequestTask;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brineria.czyydct.MainActivity;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class zalreniaFragment extends ContentFragment {
    /**
     * Built in onViewCreated over activity.recordsF; onDataReceived only refreshes it and never
     * rebuilds it.
     */
    public SimpleAdapter unitAdapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        cachePath = "ZalreNia";
        layoutResId = R.layout.fragment_zalrenia;
        return inflater.inflate(R.layout.fragment_zalrenia, container, false);
    }

    @Override
    public void onDataReceived(int webApiType, String statusMessage, JSONArray records, String csv, byte[] port) {
        // Only type 24, the type onViewCreated sends for the unit list, is handled; other types
        // are ignored.
        if (webApiType == 24) {
            // The list is emptied in place rather than replaced, because unitAdapter holds a
            // reference to this exact list object.
            activity.recordsF.clear();
            activity.recordsF.trimToSize();
            if (records != null) {
                for (int i = 0; i < records.length(); ++i) {
                    JSONArray unit = records.optJSONArray(i);
                    // Each record is a positional array, and missing entries fall back to the
                    // given defaults, so an absent attribute gives -1 and the unit is treated as
                    // locked.
                    int wordAttrib = unit.optInt(0, -1);
                    int unitID = unit.optInt(1, 0);
                    String unitName = unit.optString(2, "");
                    String unitTitle = unit.optString(3, "");
                    String unitCNTitle = unit.optString(4, "");
                    int donecount = unit.optInt(5, 0);
                    int wordcount = unit.optInt(6, 0);
                    int rightrate = unit.optInt(7, 0);
                    int wrongcount = unit.optInt(8, 0);
                    int readScore = unit.optInt(9, 0);
                    int writeScore = unit.optInt(10, 0);
                    int useScore = unit.optInt(11, 0);
                    // The overall score is the rounded mean of the three scores, e.g. read 3,
                    // write 4, use 4 gives 11/3 = 3.67, rounded to 4.
                    int totalScore = (int) Math.round((readScore + writeScore + useScore) / 3.0);
                    String pre = "";
                    String index = "";

                    // Split the unit name into a prefix, a numeric index and the remaining words,
                    // which are put in front of the unit title
                    String[] arrStr = unitName.split(" ");
                    int len = arrStr.length;
                    // Second word numeric: with "Unit 3 Family Life", pre is "Unit", index is "3",
                    // and the cut at 4 + 1 + 2 = 7 gives "Family Life", which is put before the
                    // title. The +2 counts the single spaces on both sides of the index.
                    if (len >= 2 && AppUtils.isNumericLike(arrStr[1])) {
                        // Third word numeric as well: "Unit 1 2 Greetings" gives pre "Unit 1",
                        // index "2", and the remainder from 6 + 1 + 2 = 9, which is "Greetings".
                        if (len >= 3 && AppUtils.isNumericLike(arrStr[2])) {
                            index = arrStr[2];
                            pre = arrStr[0] + " " + arrStr[1];
                            if (len > 3)
                                unitTitle = unitName.substring(pre.length() + index.length() + 2) + " " + unitTitle;
                        } else {
                            index = arrStr[1];
                            pre = arrStr[0];
                            if (len > 2)
                                unitTitle = unitName.substring(pre.length() + index.length() + 2) + " " + unitTitle;
                        }
                    } else if (len >= 3 && AppUtils.isNumericLike(arrStr[2])) {
                        if (len >= 4 && AppUtils.isNumericLike(arrStr[3])) {
                            index = arrStr[3];
                            pre = arrStr[0] + " " + arrStr[1] + " " + arrStr[2];
                            if (len > 4)
                                unitTitle = unitName.substring(pre.length() + index.length() + 2) + " " + unitTitle;
                        } else {
                            index = arrStr[2];
                            pre = arrStr[0] + " " + arrStr[1];
                            if (len > 3)
                                unitTitle = unitName.substring(pre.length() + 1) + " " + unitTitle;
                        }
                    } else if (len >= 4 && AppUtils.isNumericLike(arrStr[3])) {
                        index = arrStr[3];
                        pre = arrStr[0] + " " + arrStr[1] + " " + arrStr[2];
                        if (len > 4)
                            unitTitle = unitName.substring(pre.length() + 1) + " " + unitTitle;
                    } else {
                        // No numeric word in positions 1 to 3. A name of four or more words
                        // replaces an empty title; otherwise the whole name becomes the prefix and
                        // the index stays empty.
                        if (len > 3 && TextUtils.isEmpty(unitTitle)) {
                            unitTitle = unitName;
                        } else {
                            pre = unitName;
                        }
                    }
                    // Hyphens are stripped from the index, so "1-2" shows as "12".
                    index = index.replace("-", "");
                    // This "done/total" string is bound to both a text view and the progress bar;
                    // CellViewBinder splits it again for the bar.
                    final String progress = donecount + "/" + wordcount;
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("UnitName", unitName);
                    map.put("UnitNamePre", pre);
                    map.put("UnitIndex", index);
                    map.put("UnitTitle", unitTitle);
                    map.put("CNText", unitCNTitle);
                    map.put("Progress", progress);
                    map.put("DoneCount", donecount);
                    map.put("WordCount", wordcount);
                    // rightrate is scaled so that 10000 means 100%: 8750 becomes 0.875 and formats
                    // as "87.5%".
                    DecimalFormat rightratePercent = new DecimalFormat("0.0%");
                    map.put("Rightrate", rightratePercent.format(rightrate / 10000.0));
                    map.put("WrongCount", wrongcount);
                    // Each score becomes five 0/1 flags, one per star, so readScore 3 gives 1, 1,
                    // 1, 0, 0. CellViewBinder applies them as image levels.
                    map.put("ReadScore1", readScore > 0 ? 1 : 0);
                    map.put("ReadScore2", readScore > 1 ? 1 : 0);
                    map.put("ReadScore3", readScore > 2 ? 1 : 0);
                    map.put("ReadScore4", readScore > 3 ? 1 : 0);
                    map.put("ReadScore5", readScore > 4 ? 1 : 0);
                    map.put("WriteScore1", writeScore > 0 ? 1 : 0);
                    map.put("WriteScore2", writeScore > 1 ? 1 : 0);
                    map.put("WriteScore3", writeScore > 2 ? 1 : 0);
                    map.put("WriteScore4", writeScore > 3 ? 1 : 0);
                    map.put("WriteScore5", writeScore > 4 ? 1 : 0);
                    map.put("UseScore1", useScore > 0 ? 1 : 0);
                    map.put("UseScore2", useScore > 1 ? 1 : 0);
                    map.put("UseScore3", useScore > 2 ? 1 : 0);
                    map.put("UseScore4", useScore > 3 ? 1 : 0);
                    map.put("UseScore5", useScore > 4 ? 1 : 0);
                    map.put("TotalScore1", totalScore > 0 ? 1 : 0);
                    map.put("TotalScore2", totalScore > 1 ? 1 : 0);
                    map.put("TotalScore3", totalScore > 2 ? 1 : 0);
                    map.put("TotalScore4", totalScore > 3 ? 1 : 0);
                    map.put("TotalScore5", totalScore > 4 ? 1 : 0);
                    // UserType carries the access attribute that drives the lock overlay, the free
                    // badge and the click check.
                    map.put("UserType", wordAttrib);
                    map.put("UnitID", unitID);
                    activity.recordsF.add(map);
                }
            }
            unitAdapter.notifyDataSetChanged();
            // Recording the loaded book id lets a later onViewCreated for the same book reuse
            // recordsF instead of requesting again.
            activity.wordIndex = MainApp.lessonState.selectedId;
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dismissing here keeps the waiting popup from outliving the view when the view is
        // destroyed before the response arrives.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        boolean webRequested = false;

        // A reload is needed only when the kept rows belong to a book other than the one now
        // selected.
        if (activity.wordIndex != MainApp.lessonState.selectedId) {
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            View contentView = View.inflate(getActivity(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(contentView);
            popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            // A fresh list is installed before the adapter below is built, so the adapter and
            // onDataReceived share it.
            if (activity.recordsF != null) {
                activity.recordsF.clear();
                activity.recordsF.trimToSize();
                activity.recordsF = null;
            }
            activity.recordsF = new ArrayList<>();
            HashMap<String, String> paraValues = new HashMap<>();
            paraValues.put("marketid", "D");
            paraValues.put("bookid", String.valueOf(MainApp.lessonState.selectedId));
            // The 24 is the type onDataReceived checks. The request runs on cachedThreadPool with
            // the market and the selected book id as parameters.
            new JsonRequestTask("https://app.vocabulary.example/v3/bookdata/wordunit2", 24, paraValues, activity).executeOnExecutor(cachedThreadPool);
            webRequested = true;
        }
        super.onViewCreated(view, savedInstanceState);
        ListView lv = rootView.findViewById(R.id.lvUnitlist);
        // Keys map to views by position: "Progress" feeds both the count text and the bar, and
        // "UserType" feeds both the unit frame's lock overlay and the free badge.
        unitAdapter = new SimpleAdapter(activity, activity.recordsF, R.layout.item_wordunit, new String[]{
                "UnitNamePre", "UnitIndex", "UnitTitle", "Progress", "Progress", "Rightrate", "WrongCount",
                "ReadScore1", "ReadScore2", "ReadScore3", "ReadScore4", "ReadScore5",
                "WriteScore1", "WriteScore2", "WriteScore3", "WriteScore4", "WriteScore5",
                "UseScore1", "UseScore2", "UseScore3", "UseScore4", "UseScore5",
                "TotalScore1", "TotalScore2", "TotalScore3", "TotalScore4", "TotalScore5",
                "UserType", "UserType"
        }, new int[]{
                R.id.tvUnitName, R.id.tvUnitIndex, R.id.tvTitle, R.id.tvDonecount, R.id.pbDoneCount, R.id.tvRightrate, R.id.tvWrongCount,
                R.id.ivRead1, R.id.ivRead2, R.id.ivRead3, R.id.ivRead4, R.id.ivRead5,
                R.id.ivWrite1, R.id.ivWrite2, R.id.ivWrite3, R.id.ivWrite4, R.id.ivWrite5,
                R.id.ivUse1, R.id.ivUse2, R.id.ivUse3, R.id.ivUse4, R.id.ivUse5,
                R.id.ivTotal1, R.id.ivTotal2, R.id.ivTotal3, R.id.ivTotal4, R.id.ivTotal5,
                R.id.flUnit, R.id.tvFree
        });
        unitAdapter.setViewBinder(new CellViewBinder());
        lv.setAdapter(unitAdapter);
        lv.setOnItemClickListener(new ItemClickListener());
        // Without a request the list already holds the kept rows, so the adapter is refreshed
        // right away; otherwise onDataReceived refreshes it.
        if (!webRequested)
            unitAdapter.notifyDataSetChanged();
    }

    /**
     * Returning true means the view was bound here. Returning false lets SimpleAdapter do its
     * default binding, such as setting a TextView's text from the value.
     */
    public class CellViewBinder implements SimpleAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            // Bitmap values on image views are accepted without changing the view.
            if (view instanceof ImageView && data instanceof Bitmap) {
                return true;
            } else if (view instanceof ImageView && data instanceof Integer) {
                // The 0/1 star flags select a level of the image's drawable.
                int i = (Integer) data;
                ImageView img = ((ImageView) view);
                img.setImageLevel(i);
                return true;
            } else if (view instanceof ProgressBar && data instanceof String) {
                String progress = (String) data;
                ProgressBar pb = ((ProgressBar) view);
                // "12/40" sets max 40 and then progress 12; setting the max first keeps the
                // progress from being clamped to an older, smaller max.
                int p = progress.indexOf('/');
                int count = Integer.parseInt(progress.substring(0, p));
                pb.setMax(Integer.parseInt(progress.substring(p + 1)));
                pb.setProgress(count);
                return true;
            } else if (view instanceof FrameLayout && data instanceof Integer) {
                int wordAttrib = (Integer) data;
                FrameLayout fl = (FrameLayout) view;
                // An attribute of 0 or below marks a locked unit and draws the lock over the row.
                // Other values clear it, which matters because list rows are reused.
                fl.setForeground(wordAttrib <= 0 ? getResources().getDrawable(R.drawable.ic_locked3) : null);
                return true;
            } else if (view instanceof TextView && data instanceof Integer) {
                TextView tv = (TextView) view;
                // Only tvFree is handled here. Other integer-bound text views, such as the wrong
                // count, fall through to false and get the default text.
                if (tv.getId() == R.id.tvFree) {
                    int wordAttrib = (Integer) data;
                    // The badge shows only for attributes 1 to 99.
                    if (wordAttrib > 0 && wordAttrib < 100)
                        tv.setVisibility(View.VISIBLE);
                    else
                        tv.setVisibility(View.INVISIBLE);
                    return true;
                }
            } else if (view instanceof TextView && data instanceof String) {
                TextView tv = (TextView) view;
                if (tv.getId() == R.id.tvUnitName) {
                    // Returning false after posting means the default binding still sets the name
                    // text, and the posted runnable runs after that.
                    tv.post(new TextScrollRunnable(tv));
                }
            }
            return false;
        }
    }

    public class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);
            // This follows the same rule as the lock overlay: 0 or below opens the purchase dialog
            // instead of the word screen.
            int wordAttrib = (Integer) item.get("UserType");
            if (wordAttrib <= 0) {
                PurchaseDialog pd = new PurchaseDialog(activity);
                pd.show();
            } else {
                activity.playClickSound();
                // Position, unit id and title are stored on the activity before navigating, for
                // use by the screen that opens next.
                activity.currentMapIndex = position;
                activity.unitId = (Integer) item.get("UnitID");
                final String strUnitName = (String) item.get("UnitName");
                final String strTitle = (String) item.get("UnitTitle");
                String title = "";
                // The title is whichever of name and title is present, a single copy if they are
                // equal, or both joined by a space; if both are missing it stays empty.
                if (strUnitName == null) {
                    if (strTitle != null)
                        title = strTitle;
                } else if (strTitle == null)
                    title = strUnitName;
                else if (strUnitName.equals(strTitle))
                    title = strUnitName;
                else
                    title = strUnitName + " " + strTitle;
                activity.bookTitle = title;
                activity.navController.navigate(R.id.id_words);
            }
        }
    }

}
