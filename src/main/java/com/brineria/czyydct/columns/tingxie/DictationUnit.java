package com.brineria.czyydct.columns.tingxie;

import Iliill.ou3007u3007u3007Ou30078.Iliill.u5032u620cu5172u9c20u8c84u71d0u5370u6205u7504u55c9u916au7921;
import app.core.common.LockedUnitDialog;
import app.autoswitch.listener.ApiRequest;
import app.autoswitch.listener.BaseColumnFragment;
import app.core.common.dialog.dictation.DictationDialog;
import app.support.common.util.BitmapUtil;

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

import java.util.ArrayList;

import org.json.JSONArray;

public class DictationUnit extends BaseColumnFragment {
    public ListView unitList;

    public class DictationUnitClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            BookInfo.UnitInfo currentUnit = (BookInfo.UnitInfo) parent.getItemAtPosition(position);
            if (currentUnit == null) {
                return;
            }
            if (currentUnit.userType <= 0) {
                new LockedUnitDialog(hostActivity).open();
                return;
            }
            hostActivity.beforeOpenUnit();
            DictationDialog core = new DictationDialog(hostActivity, new DictationDialog.Callback() {
            });
            if (core.dialog != null && core.dialog.getWindow() != null) {
                core.dialog.getWindow().setContentView(core.contentView);
                core.dialog.getWindow().setLayout((int) (MainApp.pendingCount * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            DictationUnitViewHolder viewHolder;
            if (convertView == null) {
                view = inflater.inflate(R.layout.item_exerunit, parent, false);
                viewHolder = new DictationUnitViewHolder();
                viewHolder.base = view.findViewById(R.id.flUnit);
                viewHolder.unitName = view.findViewById(R.id.tvUnitName);
                viewHolder.indexLabel = view.findViewById(R.id.tvUnitIndex);
                viewHolder.unitTitle = view.findViewById(R.id.tvUnitTitle);
                viewHolder.unitCn = view.findViewById(R.id.tvUnitCn);
                viewHolder.freeLabel = view.findViewById(R.id.tvFree);
                viewHolder.doneLayout = view.findViewById(R.id.llDone);
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (DictationUnitViewHolder) view.getTag();
            }
            viewHolder.doneLayout.setVisibility(View.GONE);
            BookInfo.UnitInfo current = units.get(position);
            ArrayList<String> strings = BitmapUtil.splitName(current.unitname);

            String mainTitle = "";
            String subTitle = "";
            if (strings.size() == 1) {
                mainTitle = strings.get(0);
            } else if (strings.size() == 2) {
                mainTitle = strings.get(0);
                subTitle = strings.get(1);
            } else if (strings.size() == 3) {
                mainTitle = strings.get(0);
                subTitle = strings.get(1);
            } else {
                mainTitle = current.unitname;
            }
            subTitle = subTitle.replace("-", "");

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
            if (current.userType <= 0) {
                unlock = l5m5mfq2b6maz3().getDrawable(R.drawable.ic_locked3);
                viewHolder.base.setForeground(unlock);
            } else {
                viewHolder.base.setForeground(null);
            }
            if (current.userType > 0 && current.userType < 100) {
                viewHolder.freeLabel.setVisibility(View.VISIBLE);
            } else {
                viewHolder.freeLabel.setVisibility(View.INVISIBLE);
            }
            return view;
        }
    }

    @Override
    public View 婫草蟊葄榔瓊剘(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageTag = "DictationUnit";
        return inflater.inflate(R.layout.fragment_dictationunit, container, false);
    }

    @Override
    public void o〇〇O0〇O〇〇(View view, Bundle savedInstanceState) {
        super.o〇〇O0〇O〇〇(view, savedInstanceState);
        hostActivity.setHeader(MainApp.currentBook.selectBookHint, "听写助手");
        //获取单元列表数据。
        unitList = rootView.findViewById(R.id.lvUnitlist);

        if (MainApp.currentBook.unitList == null || MainApp.currentBook.unitList.size() <= 0) {
            waitingPopup = new PopupWindow();
            waitingPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            waitingPopup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            waitingPopup.setFocusable(true);
            View popview = View.inflate(n1idpviwy4ya(), R.layout.popwindow_waiting, null);
            waitingPopup.setContentView(popview);
            waitingPopup.showAtLocation(rfhbj5vy().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            ApiRequest request = new ApiRequest(hostActivity);
            request.sendRequest(String.valueOf(100));
        } else {
            loadUnitList();
        }
    }

    @Override
    public void onRequestResult(int action, String result, JSONArray dataArray, String idx, byte[] extra) {

        if (action == 100) {
            if (dataArray != null) {
                MainApp.currentBook.unitList = new u5032u620cu5172u9c20u8c84u71d0u5370u6205u7504u55c9u916au7921()
                        .Iliill(dataArray.toString(),
                                new Iliill.ou3007u3007u3007Ou30078.Iliill.l22.oO0u30070o88_2<ArrayList<BookInfo.UnitInfo>>() {
                                }.Iliill_4);
                loadUnitList();
            }
            if (waitingPopup != null) {
                waitingPopup.dismiss();
                waitingPopup = null;
            }
        }
    }

    public final void loadUnitList() {
        if (MainApp.currentBook.unitList.size() > 0) {
            ArrayList<BookInfo.UnitInfo> filteredUnits = new ArrayList<>();
            for (int i = 0; i < MainApp.currentBook.unitList.size(); i++) {
                BookInfo.UnitInfo one = MainApp.currentBook.unitList.get(i);
                one._index = i;
                if (one.is_word > 0) {
                    if (one.unittitle.equals(one.unitname)) {
                        one.fullName = one.unitname;
                    } else {
                        one.fullName = one.unitname + " " + one.unittitle;
                    }
                    // 102/101 为已解锁；否则 is_word 为 1 的单元免费，其余锁定
                    one.userType = MainApp.cacheCleanPaused ?
                            102 : (MainApp.currentBook.isVipUser ?
                            101 : 2 - one.is_word);
                    filteredUnits.add(one);
                }
            }
            MainApp.currentBook.filteredUnits = filteredUnits;
            DictationUnitAdapter unitAdapter = new DictationUnitAdapter(n1idpviwy4ya(), filteredUnits);
            unitList.setAdapter(unitAdapter);
            unitList.setOnItemClickListener(new DictationUnitClickListener());
        } else {
            Toast.makeText(n1idpviwy4ya(), "没有单元信息。", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void 嘐晲() {
        destroyed = true;
        if (waitingPopup != null) {
            waitingPopup.dismiss();
            waitingPopup = null;
        }
    }
}
