/*
 * Shows the current book's dictation units as a list and opens a dictation dialog for the unit the
 * user taps. onViewCreated binds the list at once when MainApp.currentBook.unitList already has
 * entries. Otherwise it shows a waiting popup and starts a request with action code 100, and
 * onDataReceived parses the reply into that shared list before calling loadUnitList. loadUnitList
 * keeps only units with is_word above zero, gives each an access level in userType, and stores the
 * result in MainApp.currentBook.filteredUnits. The adapter uses userType to draw lock and free
 * markers, and the click listener uses it to choose between a purchase dialog and dictation.
 */
package com.brineria.czyydct.columns.tingxie;

import app.media.AppUtils;
import app.core.common.dialog.dictation.DictationDialog;
import app.media.ContentFragment;
import app.media.JsonRequestTask;
import app.splash.PurchaseDialog;
import app.text.StringUtils;


import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.brineria.czyydct.R;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.userdata.BookInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.json.JSONArray;

public class DictationUnit extends ContentFragment {
    public ListView unitList;

    public class DictationUnitClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item comes from the adapter's getItem, so it is an entry of the filtered list
            // built by loadUnitList.
            BookInfo.UnitInfo currentUnit = (BookInfo.UnitInfo) parent.getItemAtPosition(position);
            if (currentUnit == null) {
                return;
            }
            // A value of zero or below marks a locked unit. Under loadUnitList's rule, is_word 2
            // with no override gives 2 - 2 = 0, which is locked.
            if (currentUnit.userType <= 0) {
                new PurchaseDialog(activity).show();
                return;
            }
            activity.drawerLayout.closeDrawers();
            // The shared current unit is set before the dialog is created, and it stays set even
            // when the dialog is not shown.
            MainApp.currentBook.currentUnit = currentUnit;
            DictationDialog core = new DictationDialog(activity, new DictationDialog.Callback() {
            });
            // The dialog is shown only when it and its window exist. Its width is 88% of the
            // screen, so a 1080-pixel screen gives (int) 950.4 = 950.
            if (core.dialog != null && core.dialog.getWindow() != null) {
                core.dialog.getWindow().setContentView(core.contentView);
                core.dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
                core.dialog.show();
            }
        }
    }

    public class DictationUnitAdapter extends BaseAdapter {
        public class DictationUnitViewHolder {
            public TextView unitName;
            public TextView indexLabel;
            public TextView unitTitle;
            public TextView unitCn;
            public TextView freeLabel;
            public LinearLayout doneLayout;
            public FrameLayout base;
        }

        /**
         * This is the same list instance that loadUnitList stores in
         * MainApp.currentBook.filteredUnits.
         */
        public ArrayList<BookInfo.UnitInfo> units;
        public LayoutInflater inflater;

        public DictationUnitAdapter(Context ctx, ArrayList<BookInfo.UnitInfo> units) {
            this.units = units;
            this.inflater = LayoutInflater.from(ctx);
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
            // The row id is just the position. The unit's index in the unfiltered list is kept
            // separately in _index.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            DictationUnitViewHolder viewHolder;
            // Recycled rows reuse the holder stored in the view's tag, so findViewById runs only
            // once per inflated row.
            if (convertView == null) {
                view = inflater.inflate(R.layout.item_exerunit, parent, false);
                viewHolder = new DictationUnitViewHolder();
                viewHolder.base = view.findViewById(R.id.flUnit);
                viewHolder.unitName = view.findViewById(R.id.tvUnitName);
                viewHolder.indexLabel = view.findViewById(R.id.tvUnitIndex);
                viewHolder.unitTitle = view.findViewById(R.id.tvTitle);
                viewHolder.unitCn = view.findViewById(R.id.tvNamecn);
                viewHolder.freeLabel = view.findViewById(R.id.tvFree);
                viewHolder.doneLayout = view.findViewById(R.id.llDone);
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (DictationUnitViewHolder) view.getTag();
            }
            // The done marker is hidden for every row, including recycled ones.
            viewHolder.doneLayout.setVisibility(View.GONE);
            BookInfo.UnitInfo current = units.get(position);
            ArrayList<String> strings = AppUtils.splitName(current.unitname);

            String mainTitle = "";
            String subTitle = "";
            // One part gives only a main title. Two parts give a main title and a subtitle.
            if (strings.size() == 1) {
                mainTitle = strings.get(0);
            } else if (strings.size() == 2) {
                mainTitle = strings.get(0);
                subTitle = strings.get(1);
            } else if (strings.size() == 3) {
                mainTitle = strings.get(0);
                subTitle = strings.get(1);
            } else {
                // Zero parts, or four or more, show the whole unit name with no subtitle.
                mainTitle = current.unitname;
            }
            // Hyphens are stripped from the subtitle. A subtitle made only of hyphens therefore
            // becomes empty, and the index label is hidden.
            subTitle = subTitle.replace("-", "");

            // When no unit title is set, the unit name is shown in its place.
            String unittitle = TextUtils.isEmpty(current.unittitle) ? current.unitname : current.unittitle;
            if (!"".equals(subTitle)) {
                viewHolder.indexLabel.setVisibility(View.VISIBLE);
                viewHolder.indexLabel.setText(subTitle);
            } else {
                viewHolder.indexLabel.setVisibility(View.GONE);
            }
            viewHolder.unitName.setText(mainTitle);
            viewHolder.unitTitle.setText(unittitle);
            viewHolder.unitCn.setText(current.namecn);

            Drawable unlock = null;
            // Both branches set the foreground, so a recycled row never keeps a lock overlay from
            // a different unit.
            if (current.userType <= 0) {
                unlock = getResources().getDrawable(R.drawable.ic_locked3);
                viewHolder.base.setForeground(unlock);
            } else {
                viewHolder.base.setForeground(null);
            }
            // The free label shows for userType 1 to 99, which means an is_word 1 unit with no
            // override. The values 101 and 102 fall outside this range, so unlocked units hide the
            // label.
            if (current.userType > 0 && current.userType < 100) {
                viewHolder.freeLabel.setVisibility(View.VISIBLE);
            } else {
                viewHolder.freeLabel.setVisibility(View.INVISIBLE);
            }
            return view;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        cachePath = "DictationUnit";
        return inflater.inflate(R.layout.fragment_dictationunit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(MainApp.lessonState.selectPrompt, "听写助手");
        //获取单元列表数据。
        unitList = rootView.findViewById(R.id.lvUnitlist);

        // A null or empty cached list triggers a fetch for the selected book id, while a waiting
        // popup covers the screen.
        if (MainApp.currentBook.unitList == null || MainApp.currentBook.unitList.size() <= 0) {
            popupWindow = new PopupWindow();
            popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            View popview = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(popview);
            // The popup is centred on the activity's decor view and stays open until the response
            // arrives or the view is destroyed.
            popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            new JsonRequestTask("https://app.service.example/v3/bookdata/allunit", 100, StringUtils.singletonMap("bookid", String.valueOf(MainApp.lessonState.selectedId)), activity).executeOnExecutor(cachedThreadPool);
        } else {
            loadUnitList();
        }
    }

    @Override
    public void onDataReceived(int action, String result, JSONArray dataArray, String idx, byte[] extra) {

        // Action 100 matches the code passed to the request in onViewCreated.
        if (action == 100) {
            // When the data array is null, the list is left as it was, but the popup is still
            // dismissed.
            if (dataArray != null) {
                MainApp.currentBook.unitList = new Gson().fromJson(dataArray.toString(),
                                new TypeToken<ArrayList<BookInfo.UnitInfo>>() {
                                }.getType());
                loadUnitList();
            }
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    /**
     * This requires unitList to be non-null. Both callers ensure it: onViewCreated checks first,
     * and onDataReceived assigns the parsed list just before.
     */
    public final void loadUnitList() {
        if (MainApp.currentBook.unitList.size() > 0) {
            ArrayList<BookInfo.UnitInfo> filteredUnits = new ArrayList<>();
            for (int i = 0; i < MainApp.currentBook.unitList.size(); i++) {
                BookInfo.UnitInfo one = MainApp.currentBook.unitList.get(i);
                // _index records the position in the full list before filtering, so the kept units
                // can have gaps in their indices.
                one._index = i;
                // Only units with is_word above zero are listed. A paused cache clean gives 102
                // and takes priority over a valid selection, which gives 101. Otherwise is_word 1
                // gives 1 (free) and is_word 2 gives 0 (locked).
                if (one.is_word > 0) {
                    // When the title is empty or equals the name, fullName is just the name.
                    // Otherwise it is the name plus a space plus the title.
                    if (TextUtils.isEmpty(one.unittitle) || one.unittitle.equals(one.unitname)) {
                        one.fullName = one.unitname;
                    } else {
                        one.fullName = one.unitname + " " + one.unittitle;
                    }
                    // 102/101 为已解锁；否则 is_word 为 1 的单元免费，其余锁定
                    one.userType = MainApp.cacheCleanPaused ?
                            102 : (MainApp.lessonState.hasValidSelection() ?
                            101 : 2 - one.is_word);
                    filteredUnits.add(one);
                }
            }
            // The filtered list is published on the shared book so other code can reach the same
            // unit objects.
            MainApp.currentBook.filteredUnits = filteredUnits;
            DictationUnitAdapter unitAdapter = new DictationUnitAdapter(getContext(), filteredUnits);
            unitList.setAdapter(unitAdapter);
            unitList.setOnItemClickListener(new DictationUnitClickListener());
        } else {
            // An empty unit list, whether cached or fetched, leads only to this toast, and no
            // adapter is set.
            Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The stopped flag is set as the view is torn down.
        stopped = true;
        // The waiting popup is dismissed here when the view goes away before the response arrives.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }
}
