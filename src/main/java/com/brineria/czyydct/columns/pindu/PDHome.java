package com.brineria.czyydct.columns.pindu;

import app.core.base.AppUtils;
import app.core.base.model.AppState;
import app.core.base.model.CourseUnit;
import app.autoswitch.listener.ApiRequest;
import app.autoswitch.listener.BaseColumnFragment;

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

import java.util.ArrayList;

import org.json.JSONArray;

public class PDHome extends BaseColumnFragment {
    public ListView unitListView;
    public ArrayList<CourseUnit> units;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tag = "PDHome";
        return inflater.inflate(R.layout.fragment_pinduhome, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setTitles(MainApp.currentBook.name, "");
        unitListView = (ListView)rootView.findViewById(R.id.lvPindu);

        if (units == null || units.size() <= 0)
            new ApiRequest(activity).requestData(String.valueOf(120), "511");
        else if (units != null && units.size() > 0) {
            PDHome.UnitAdapter adapter = new PDHome.UnitAdapter(getContext(), units);
            unitListView.setAdapter(adapter);
            unitListView.setOnItemClickListener(new PDHome.UnitClickListener());
        } else {
            Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onApiResponse(int dataType, String result, JSONArray data, String state, byte[] succBytes) {
        if (dataType == 120) {
            if (data != null) {
                units = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    JSONArray dr = data.optJSONArray(i);
                    int id = dr.optInt(0, 0);//章节标识
                    String name = dr.optString(1, "");//章节名称
                    String code = dr.optString(2, "");//章节编号
                    String ext = dr.optString(3, "");//备注
                    int level = dr.optInt(4, 0);
                    CourseUnit unit = new CourseUnit();
                    unit.id = id;
                    unit.name = name;
                    unit.code = code;
                    unit.extra = ext;
                    unit.level = level;
                    // a lock level of zero or less marks the unit as locked
                    unit.lockLevel = MainApp.cacheCleanPaused ? 102 : MainApp.currentBook.fontScale ? 101 : 2 - level;
                    units.add(unit);
                }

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

    public class UnitClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            CourseUnit selectUnit = (CourseUnit) parent.getItemAtPosition(position);
            if (selectUnit == null) return;

            if (selectUnit.lockLevel <= 0)
            {
                AppUtils utils = new AppUtils(activity);
                utils.showLockedTip();
                return;
            }
            activity.closeDrawer();
            AppState.columnId = selectUnit.id;
            AppState.unitName = selectUnit.name;
            activity.navigator.navigateTo(R.id.id_pindumain, null, null);
        }
    }

    public static class UnitAdapter extends BaseAdapter {
        public ArrayList<CourseUnit> units;
        public LayoutInflater inflater;

        public UnitAdapter(Context context, ArrayList<CourseUnit> list) {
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
            CourseUnit unit = units.get(position);
            holder.titleView.setText(unit.name);
            if (unit.lockLevel <= 0) {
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
