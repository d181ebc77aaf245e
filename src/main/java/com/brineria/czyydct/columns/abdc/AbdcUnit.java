/*
 * Lets the user pick units of the current book and word-familiarity categories, then passes the
 * choice on as filter strings before moving to the next screen. When the view is created, the unit
 * list is either taken from MainApp.currentBook or requested over the network with request code
 * 100 while a waiting popup is shown. A reply with that code is parsed in onDataReceived and
 * stored back on MainApp.currentBook, and both paths end in populateUnitList, which builds the
 * adapter. Row clicks, the check-all box and the four level boxes change each unit's ischecked
 * flag or the chosen levels, and each change recomputes the word total shown in selectWordText.
 * The start button turns the checked units and levels into WordFilter.units and WordFilter.levels.
 */
package com.brineria.czyydct.columns.abdc;

import app.media.AppUtils;
import app.media.ContentFragment;
import app.media.JsonRequestTask;
import app.splash.PurchaseDialog;
import app.text.StringUtils;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.brineria.czyydct.R;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.userdata.BookInfo;
import com.brineria.czyydct.userdata.WordFilter;
import com.brineria.czyydct.utilitis.ColumnView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Fragment whose list rows are the units of MainApp.currentBook; all selection state lives in the
 * UnitInfo objects themselves (ischecked, userType), not in the views.
 */
public class AbdcUnit extends ContentFragment {

    /**
     * Null until populateUnitList runs, so the check-all and start handlers test it before use.
     */
    public UnitAdapter adapter;
    public ListView unitList;
    public CheckBox checkAllUnits;
    public TextView selectWordText;
    public CheckBox checkLevel1;
    public CheckBox checkLevel2;
    public CheckBox checkLevel3;
    public CheckBox checkLevel4;
    /**
     * Set only around the programmatic setChecked(false) in UnitClickListener, so the check-all
     * listener does not treat that call as a user unchecking every unit.
     */
    private boolean ignoreCheckAll;

    /**
     * Sums the words in every checked unit that fall into the checked level categories, shows the
     * sum in selectWordText and returns it; the start button relies on the return value to decide
     * whether there is anything to study. Example: a unit with wordcount 20, level1word 5,
     * level2word 3, level3word 2 has 20-5-3-2 = 10 unlearned words, so with only checkLevel1 and
     * checkLevel4 ticked it adds 10 + 2 = 12.
     */
    public static int updateSelectedCount(AbdcUnit unit) {
        int total = 0;
        for (int i = 0; i < unit.adapter.getCount(); i++) {
            BookInfo.UnitInfo unitInfo = (BookInfo.UnitInfo) unit.adapter.getItem(i);
            if (unitInfo == null || !unitInfo.ischecked) continue;
            // The first box counts words in none of the three levels, the remainder after
            // subtracting all three level counts from wordcount; each later box maps to the level
            // one below its own number.
            if (unit.checkLevel1.isChecked()) {
                total += unitInfo.wordcount - unitInfo.level1word - unitInfo.level2word - unitInfo.level3word;
            }
            if (unit.checkLevel2.isChecked()) {
                total += unitInfo.level1word;
            }
            if (unit.checkLevel3.isChecked()) {
                total += unitInfo.level2word;
            }
            if (unit.checkLevel4.isChecked()) {
                total += unitInfo.level3word;
            }
        }
        unit.selectWordText.setText(String.format(Locale.getDefault(), "您已经选择了%d个单词。", total));
        return total;
    }

    /**
     * Receives results of the network requests started by this fragment; only code 100, the
     * unit-list request made in onViewCreated, is handled.
     */
    @Override
    public void onDataReceived(int what, String rawResult, JSONArray resultArray,
                            String tag, byte[] rawBytes) {
        if (what != 100) return;
        // A null array leaves the cached unit list untouched, but the popup below is still
        // dismissed so the user is not left waiting.
        if (resultArray != null) {
            // Replaces the book's unit list with the parsed reply, so a later visit to this screen
            // skips the request.
            MainApp.currentBook.unitList = new Gson()
                    .fromJson(resultArray.toString(),
                            new TypeToken<ArrayList<BookInfo.UnitInfo>>() {}.getType());
            populateUnitList();
        }
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // stopped is a field of the base class; it is set here alongside closing the popup, which
        // would otherwise stay on screen after the fragment's view is gone.
        stopped = true;
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // cachePath, a base-class field, is set before the layout is inflated.
        cachePath = "AbdcUnit";
        return inflater.inflate(R.layout.fragment_abdcunit, container, false);
    }

    /**
     * Precondition: MainApp.currentBook.unitList is non-null; both callers ensure this. An empty
     * list shows a toast and leaves the previous adapter, if any, in place.
     */
    public final void populateUnitList() {
        if (MainApp.currentBook.unitList.size() > 0) {
            ArrayList<BookInfo.UnitInfo> filtered = new ArrayList<>();
            for (int i = 0; i < MainApp.currentBook.unitList.size(); i++) {
                BookInfo.UnitInfo unitInfo = MainApp.currentBook.unitList.get(i);
                // _index records the position in the full unit list, before filtering, so it can
                // differ from the adapter position.
                unitInfo._index = i;
                // Units with is_word of zero or less are left out of the list entirely.
                if (unitInfo.is_word <= 0) continue;
                unitInfo.fullName = unitInfo.unittitle != null && !unitInfo.unittitle.equals(unitInfo.unitname)
                        ? unitInfo.unitname + " " + unitInfo.unittitle : unitInfo.unitname;
                // Access type: 102 or 101 from app-wide state, otherwise 2 - is_word, so is_word 1
                // gives 1 (open) and is_word 2 or more gives 0 or less, which every other part of
                // this class treats as locked.
                unitInfo.userType = MainApp.cacheCleanPaused ? 102
                        : MainApp.lessonState.hasValidSelection() ? 101
                        : 2 - unitInfo.is_word;
                // Every rebuild starts with nothing selected, even if the same UnitInfo objects
                // were checked on an earlier visit.
                unitInfo.ischecked = false;
                filtered.add(unitInfo);
            }
            adapter = new UnitAdapter(getContext(), filtered);
            unitList.setAdapter(adapter);
            unitList.setOnItemClickListener(new UnitClickListener());
        } else {
            Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(MainApp.lessonState.selectPrompt, "爱背单词");

        unitList = rootView.findViewById(R.id.lvUnitlist);
        checkAllUnits = rootView.findViewById(R.id.cbAllunit);
        selectWordText = rootView.findViewById(R.id.tvSelectword);
        checkLevel1 = rootView.findViewById(R.id.cbLevel1);
        checkLevel2 = rootView.findViewById(R.id.cbLevel2);
        checkLevel3 = rootView.findViewById(R.id.cbLevel3);
        checkLevel4 = rootView.findViewById(R.id.cbLevel4);
        Button startButton = rootView.findViewById(R.id.btStart);

        // Reuses a list already loaded for this book; otherwise the request below fills it and
        // onDataReceived calls populateUnitList.
        if (MainApp.currentBook.unitList != null && MainApp.currentBook.unitList.size() > 0) {
            populateUnitList();
        } else {
            // Show a waiting popup while the unit list is requested
            popupWindow = new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            // A focusable popup takes input focus while the unit list is being fetched.
            popupWindow.setFocusable(true);
            View popupView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(popupView);
            popupWindow.showAtLocation(getActivity().getWindow().getDecorView(),
                    Gravity.CENTER, 0, 0);
            new JsonRequestTask("https://app.service.example/v3/bookdata/allunit", 100, StringUtils.singletonMap("bookid", String.valueOf(MainApp.lessonState.selectedId)), activity).executeOnExecutor(cachedThreadPool);
        }

        CheckLevelListener levelListener = new CheckLevelListener();
        checkLevel1.setOnCheckedChangeListener(levelListener);
        checkLevel2.setOnCheckedChangeListener(levelListener);
        checkLevel3.setOnCheckedChangeListener(levelListener);
        checkLevel4.setOnCheckedChangeListener(levelListener);

        checkAllUnits.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // ignoreCheckAll is true only when a row click clears this box, and that must not
                // deselect the other units.
                if (adapter == null || ignoreCheckAll) return;
                int totalWords = 0;
                for (int i = 0; i < adapter.getCount(); i++) {
                    BookInfo.UnitInfo unitInfo = (BookInfo.UnitInfo) adapter.getItem(i);
                    if (unitInfo == null) continue;
                    // Locked units (userType <= 0) are never selected, even by check-all; the
                    // count below repeats the rule in updateSelectedCount but only over units
                    // checked here.
                    unitInfo.ischecked = isChecked && unitInfo.userType > 0;
                    if (unitInfo.ischecked) {
                        if (checkLevel1.isChecked()) {
                            totalWords += unitInfo.wordcount - unitInfo.level1word
                                    - unitInfo.level2word - unitInfo.level3word;
                        }
                        if (checkLevel2.isChecked()) {
                            totalWords += unitInfo.level1word;
                        }
                        if (checkLevel3.isChecked()) {
                            totalWords += unitInfo.level2word;
                        }
                        if (checkLevel4.isChecked()) {
                            totalWords += unitInfo.level3word;
                        }
                    }
                }
                // Row icons are drawn from ischecked in getView, so the list must be redrawn after
                // the flags change.
                adapter.notifyDataSetChanged();
                selectWordText.setText(String.format(Locale.getDefault(), "您已经选择了%d个单词。", totalWords));
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // filteredUnits is replaced on every tap, even when the tap ends in one of the
                // warning toasts below.
                MainApp.currentBook.filteredUnits = new ArrayList<>();
                StringBuilder selectedIds = new StringBuilder();
                for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                    BookInfo.UnitInfo unitInfo = (BookInfo.UnitInfo) adapter.getItem(i);
                    if (unitInfo.ischecked) {
                        // Builds a comma-separated id list with a trailing comma, e.g. "12,15,";
                        // an empty builder means no unit was checked.
                        selectedIds.append(unitInfo._id).append(",");
                        MainApp.currentBook.filteredUnits.add(unitInfo);
                    }
                }
                if (selectedIds.toString().equals("")) {
                    Toast.makeText(activity, "没有选择单元。", Toast.LENGTH_LONG).show();
                    return;
                }
                // Recounts instead of trusting the label, so a selection whose chosen levels hold
                // no words is caught here.
                if (updateSelectedCount(AbdcUnit.this) <= 0) {
                    Toast toast;
                    if (!checkLevel1.isChecked() && !checkLevel2.isChecked()
                            && !checkLevel3.isChecked() && !checkLevel4.isChecked()) {
                        toast = Toast.makeText(activity, "您没有勾选要背的单词类别。", Toast.LENGTH_LONG);
                    } else if (checkLevel1.isChecked() && checkLevel2.isChecked()
                            && checkLevel3.isChecked() && !checkLevel4.isChecked()) {
                        toast = Toast.makeText(activity, "所有单词您都已经很熟悉，不需要再背了！", Toast.LENGTH_LONG);
                    } else {
                        // Joins the names of the chosen categories with slashes, then drops the
                        // last slash before adding the ending.
                        String msg = checkLevel1.isChecked() ? "您所选的单元里已经没有没背过/" : "您所选的单元里已经没有";
                        if (checkLevel2.isChecked()) msg += "有印象/";
                        if (checkLevel3.isChecked()) msg += "会读写/";
                        if (checkLevel4.isChecked()) msg += "很熟悉/";
                        msg = msg.substring(0, msg.length() - 1) + "的单词了！";
                        toast = Toast.makeText(activity, msg, Toast.LENGTH_LONG);
                    }
                    toast.show();
                } else {
                    // Level codes of the checked categories, e.g. "(0,1,3)"
                    String whereClause = checkLevel1.isChecked() ? "(0," : "(";
                    if (checkLevel2.isChecked()) whereClause += "1,";
                    if (checkLevel3.isChecked()) whereClause += "3,";
                    if (checkLevel4.isChecked()) whereClause += "5,";
                    whereClause = whereClause.substring(0, whereClause.length() - 1) + ")";
                    WordFilter.levels = whereClause;
                    // Removes the trailing comma, so "12,15," becomes "(12,15)"; the earlier empty
                    // check guarantees there is one to remove.
                    selectedIds.deleteCharAt(selectedIds.length() - 1);
                    WordFilter.units = "(" + selectedIds.toString() + ")";
                    activity.navController.navigate(R.id.id_abdcmain);
                }
            }
        });
    }

    /**
     * One shared listener for all four level boxes; any change only refreshes the total.
     */
    public class CheckLevelListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            updateSelectedCount(AbdcUnit.this);
        }
    }

    /**
     * Toggles a single unit on tap, or opens the purchase dialog for a locked one.
     */
    public class UnitClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            BookInfo.UnitInfo unitInfo = (BookInfo.UnitInfo) parent.getItemAtPosition(position);
            if (unitInfo == null) return;
            // Locked units open the purchase dialog instead of being selected
            if (unitInfo.userType <= 0) {
                new PurchaseDialog(activity).show();
            } else {
                activity.playClickSound();
                // Updates the icon on the tapped row directly instead of redrawing the whole list.
                ImageView iconView = view.findViewById(R.id.ivSelectunit);
                unitInfo.ischecked = !unitInfo.ischecked;
                iconView.setImageResource(unitInfo.ischecked
                        ? R.drawable.ic_check_box : R.drawable.ic_check_box_u);
                // Any manual toggle breaks an "all selected" state, so the box is cleared; the
                // flag keeps its listener from resetting every unit's ischecked.
                ignoreCheckAll = true;
                checkAllUnits.setChecked(false);
                ignoreCheckAll = false;
                updateSelectedCount(AbdcUnit.this);
            }
        }
    }

    /**
     * Adapter over the filtered units from populateUnitList; item ids are simply positions.
     */
    public class UnitAdapter extends BaseAdapter {
        public ArrayList<BookInfo.UnitInfo> units;
        public LayoutInflater inflater;

        public UnitAdapter(Context context, ArrayList<BookInfo.UnitInfo> unitInfoList) {
            units = unitInfoList;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return units.size();
        }

        @Override
        public Object getItem(int position) {
            return units.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UnitAdapter.ViewHolder holder;
            // Rows are recycled: a new row caches its child views in a ViewHolder stored as the
            // tag, and a reused row reads that holder back.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_abdcunit, parent, false);
                holder = new UnitAdapter.ViewHolder();
                holder.unitFrame = convertView.findViewById(R.id.flUnit);
                holder.nameText = convertView.findViewById(R.id.tvUnitName);
                holder.indexText = convertView.findViewById(R.id.tvUnitIndex);
                holder.titleText = convertView.findViewById(R.id.tvTitle);
                holder.cnNameText = convertView.findViewById(R.id.tvNamecn);
                holder.freeText = convertView.findViewById(R.id.tvFree);
                holder.checkIcon = convertView.findViewById(R.id.ivSelectunit);
                holder.wordInfoView = convertView.findViewById(R.id.cvWordinfo);
                holder.wordCountText = convertView.findViewById(R.id.tvWordinfo);
                convertView.setTag(holder);
            } else {
                holder = (UnitAdapter.ViewHolder) convertView.getTag();
            }

            BookInfo.UnitInfo unitInfo = units.get(position);
            String nameEn = "";
            String indexEn = "";
            // One name part gives only a name, two or three parts give a name plus an index, and
            // any other count shows the unit name unchanged with no index.
            ArrayList<String> nameParts = AppUtils.splitName(unitInfo.unitname);
            if (nameParts.size() == 1) {
                nameEn = nameParts.get(0);
            } else if (nameParts.size() == 2 || nameParts.size() == 3) {
                nameEn = nameParts.get(0);
                indexEn = nameParts.get(1);
            } else {
                nameEn = unitInfo.unitname;
            }
            // Hyphens are stripped from the index, and an index left empty hides its view.
            indexEn = indexEn.replace("-", "");
            // An empty or null title falls back to the unit name.
            String title = TextUtils.isEmpty(unitInfo.unittitle)
                    ? unitInfo.unitname : unitInfo.unittitle;
            if ("".equals(indexEn)) {
                holder.indexText.setVisibility(View.GONE);
            } else {
                holder.indexText.setVisibility(View.VISIBLE);
                holder.indexText.setText(indexEn);
            }
            holder.nameText.setText(nameEn);
            holder.titleText.setText(title);
            holder.cnNameText.setText(unitInfo.namecn);

            // Locked units get the lock overlay and a hidden check icon; INVISIBLE keeps the
            // icon's space so rows stay aligned.
            if (unitInfo.userType <= 0) {
                holder.unitFrame.setForeground(getResources().getDrawable(R.drawable.ic_locked3));
                holder.checkIcon.setVisibility(View.INVISIBLE);
            } else {
                // The foreground is cleared explicitly because a recycled row may still carry the
                // lock overlay.
                holder.unitFrame.setForeground(null);
                holder.checkIcon.setImageResource(unitInfo.ischecked
                        ? R.drawable.ic_check_box : R.drawable.ic_check_box_u);
                holder.checkIcon.setVisibility(View.VISIBLE);
            }

            // The free label appears only for userType 1 to 99, so units opened by the 101 or 102
            // states do not show it.
            if (unitInfo.userType > 0 && unitInfo.userType < 100) {
                holder.freeText.setVisibility(View.VISIBLE);
            } else {
                holder.freeText.setVisibility(View.INVISIBLE);
            }

            String wordInfo = String.format(Locale.getDefault(), "%d/%d",
                    unitInfo.level3word, unitInfo.wordcount);
            holder.wordCountText.setText(wordInfo);

            float wperc = 0f;
            float aperc = 0f;
            float bperc = 0f;
            // Each ratio stays 0 when wordcount is 0, avoiding division by zero and leaving the
            // whole bar blank.
            if (unitInfo.wordcount > 0) {
                aperc = unitInfo.level1word * 1f / unitInfo.wordcount;
            }
            if (unitInfo.wordcount > 0) {
                bperc = unitInfo.level2word * 1f / unitInfo.wordcount;
            }
            if (unitInfo.wordcount > 0) {
                wperc = unitInfo.level3word * 1f / unitInfo.wordcount;
            }
            // Lay out the four bar segments left to right: unlearned, level 1, level 2, level 3
            ColumnView wordinfoView = holder.wordInfoView;
            wordinfoView.level1Ratio = aperc;
            wordinfoView.level2Ratio = bperc;
            wordinfoView.level3Ratio = wperc;
            // Example: wordcount 20 with 5, 3 and 2 words at levels 1 to 3 gives ratios 0.25,
            // 0.15, 0.10 and blank 0.5; with barWidth 200 the segments span 0-100, 100-150,
            // 150-180 and 180-200.
            float dperc = 1f - aperc - bperc - wperc;
            wordinfoView.blankRect.set(0f, 0f, wordinfoView.barWidth * dperc, wordinfoView.barHeight);
            wordinfoView.level1Rect.set(wordinfoView.barWidth * dperc, 0f,
                    wordinfoView.barWidth * (dperc + wordinfoView.level1Ratio), wordinfoView.barHeight);
            wordinfoView.level2Rect.set(wordinfoView.barWidth * (dperc + wordinfoView.level1Ratio), 0f,
                    wordinfoView.barWidth * (dperc + wordinfoView.level1Ratio + wordinfoView.level2Ratio),
                    wordinfoView.barHeight);
            // The last segment always ends at barWidth, so rounding in the ratios cannot leave a
            // gap at the right edge.
            wordinfoView.level3Rect.set(
                    wordinfoView.barWidth * (dperc + wordinfoView.level1Ratio + wordinfoView.level2Ratio),
                    0f, wordinfoView.barWidth, wordinfoView.barHeight);
            // The rectangles are set on every bind because rows are recycled, and invalidate makes
            // the view redraw with the new values.
            wordinfoView.invalidate();
            return convertView;
        }

        /**
         * Holds a row's child views so getView avoids repeated findViewById lookups on recycled
         * rows.
         */
        public class ViewHolder {
            public FrameLayout unitFrame;
            public TextView nameText;
            public TextView indexText;
            public TextView titleText;
            public TextView cnNameText;
            public TextView freeText;
            public ImageView checkIcon;
            public ColumnView wordInfoView;
            public TextView wordCountText;
        }
    }
}
