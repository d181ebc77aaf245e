/*
 * Shows the units of one column as a list and opens the chosen one. On first view it requests
 * column 511 as request type 120. The reply arrives in onDataReceived, which turns each row into a
 * UnitItem, sets its lock state, and binds UnitAdapter and UnitClickListener to the list. If units
 * are already held when the view is recreated, they are bound again without a new request. A tap
 * on an open unit stores its id and name in UnitState, which PDMain reads, and then navigates
 * there; a tap on a locked unit shows PurchaseDialog instead.
 */
package com.brineria.czyydct.columns.pindu;

import app.media.ContentFragment;
import app.media.JsonRequestTask;
import app.splash.PurchaseDialog;
import app.text.StringUtils;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brineria.czyydct.R;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.userdata.UnitItem;
import com.brineria.czyydct.userdata.UnitState;

import java.util.ArrayList;

import org.json.JSONArray;

public class PDHome extends ContentFragment {
    public ListView unitListView;
    /**
     * Kept across view recreation, so returning to this fragment rebinds the list instead of
     * fetching again; each reply replaces it wholesale.
     */
    public ArrayList<UnitItem> units;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        cachePath = "PDHome";
        return inflater.inflate(R.layout.fragment_pinduhome, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(activity.bookTitle, "");
        unitListView = (ListView)rootView.findViewById(R.id.lvPindu);

        // Request type 120 is the tag onDataReceived matches to recognise this reply; the list
        // stays empty until that reply arrives.
        if (units == null || units.size() <= 0)
            new JsonRequestTask("https://app.service.example/v3/bookdata/columnunit", 120, StringUtils.singletonMap("columnid", "511"), activity).executeOnExecutor(cachedThreadPool);
        else if (units != null && units.size() > 0) {
            PDHome.UnitAdapter adapter = new PDHome.UnitAdapter(getContext(), units);
            unitListView.setAdapter(adapter);
            unitListView.setOnItemClickListener(new PDHome.UnitClickListener());
        } else {
            Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDataReceived(int dataType, String result, JSONArray data, String state, byte[] succBytes) {
        if (dataType == 120) {
            if (data != null) {
                units = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    // Each row is a JSON array read by position: id, name, code, remark, level; a
                    // missing slot falls back to 0 or an empty string.
                    JSONArray dr = data.optJSONArray(i);
                    int id = dr.optInt(0, 0);//章节标识
                    String name = dr.optString(1, "");//章节名称
                    String code = dr.optString(2, "");//章节编号
                    String ext = dr.optString(3, "");//备注
                    int level = dr.optInt(4, 0);
                    // The lock state is chosen in priority order: 102 when cacheCleanPaused is
                    // set, 101 when the lesson has a valid selection, otherwise 2 minus level.
                    // With neither flag set, level 1 gives 1 (open) and level 2 gives 0 (locked).
                    UnitItem unit = new UnitItem();
                    unit.id = id;
                    unit.name = name;
                    unit.code = code;
                    unit.extra = ext;
                    unit.level = level;
                    // a lock level of zero or less marks the unit as locked
                    unit.lockState = MainApp.cacheCleanPaused ? 102 : MainApp.lessonState.hasValidSelection() ? 101 : 2 - level;
                    units.add(unit);
                }

                // The last parsed row is dropped before binding, so a reply needs at least two
                // rows to show any unit; with one or zero rows a toast is shown instead.
                if (units.size() > 1) {
                    units.remove(units.size() - 1);

                    PDHome.UnitAdapter adapter = new PDHome.UnitAdapter(getContext(), units);
                    unitListView.setAdapter(adapter);
                    unitListView.setOnItemClickListener(new PDHome.UnitClickListener());
                } else {
                    Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * A tap on a locked unit opens the purchase dialog and stops there, so UnitState keeps its
     * previous values.
     */
    public class UnitClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            UnitItem selectUnit = (UnitItem) parent.getItemAtPosition(position);
            if (selectUnit == null) return;

            if (selectUnit.lockState <= 0)
            {
                new PurchaseDialog(activity).show();
                return;
            }
            // UnitState must be filled before navigating, because PDMain reads unitId and unitName
            // in its onViewCreated.
            activity.drawerLayout.closeDrawers();
            UnitState.unitId = selectUnit.id;
            UnitState.unitName = selectUnit.name;
            activity.navController.navigate(R.id.id_pindumain);
        }
    }

    /**
     * Binds units to item_simpleunit rows and reuses recycled views through the UnitViewHolder
     * stored in each view's tag; the item id is just the position.
     */
    public static class UnitAdapter extends BaseAdapter {
        public ArrayList<UnitItem> units;
        public LayoutInflater inflater;

        public UnitAdapter(Context context, ArrayList<UnitItem> list) {
            units = list;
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
            UnitViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_simpleunit, parent, false);
                holder = new UnitViewHolder();
                holder.titleView = (TextView)convertView.findViewById(R.id.tvUnitName);
                holder.lockView = (LinearLayout)convertView.findViewById(R.id.llLock);
                convertView.setTag(holder);
            } else {
                holder = (UnitViewHolder) convertView.getTag();
            }
            UnitItem unit = units.get(position);
            holder.titleView.setText(unit.name);
            // The lock badge follows the same lockState test that UnitClickListener uses, so a row
            // shows the lock exactly when a tap would open the purchase dialog.
            if (unit.lockState <= 0) {
                holder.lockView.setVisibility(View.VISIBLE);
            } else {
                holder.lockView.setVisibility(View.GONE);
            }

            return convertView;
        }

        public static class UnitViewHolder {
            public LinearLayout lockView;
            public TextView titleView;
        }
    }
}
