package com.brineria.czyydct.columns.word;

import app.lib.json.JsonMapper;
import app.lib.json.reflect.TypeRef;

import app.core.ui.VipPrompt;
import app.autoswitch.listener.ApiRequest;
import app.autoswitch.listener.BaseColumnFragment;
import app.core.ui.base.ImageLoadTask;
import app.util.text.path.AppUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brineria.czyydct.R;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.userdata.BookInfo;
import com.brineria.czyydct.utilitis.AutoRowHeightGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

public class WordUnit extends BaseColumnFragment {  //单词单元列表
    public AutoRowHeightGridView gridView;
    public UnitAdapter unitAdapter;

    public String unitDir;

    public class UnitClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
            BookInfo.UnitInfo unit = (BookInfo.UnitInfo) adapterView.getItemAtPosition(index);
            if (unit == null) //有可能为null
                return;

            if (unit.userType <= 0)
                new VipPrompt(host).show();
            else {
                host.closeSearch();
                MainApp.currentBook.currentUnit = unit;
                MainApp.currentBook.currentUnitIndex = index;
                host.navigator.showFragment(R.id.id_wordlist, null, null);
            }
        }
    }

    @Override
    public void onResponse(int requestId, String url, JSONArray binArray, String errMsg, byte[] binFile) {
        if (requestId == 100) { //单元列表请求
            if (binArray != null) {
                JsonMapper braces = new JsonMapper();
                MainApp.currentBook.unitList = (ArrayList<BookInfo.UnitInfo>) braces.parse(binArray.toString(), new TypeRef<ArrayList<BookInfo.UnitInfo>>() {
                }.type);
                showUnitList();
            }
            if (waitingPopup != null) {
                waitingPopup.dismiss();
                waitingPopup = null;
            }
        }
    }

    @Override
    public void onCancelLoading() {
        cancelled = true;
        if (waitingPopup != null) {
            waitingPopup.dismiss();
            waitingPopup = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        logTag = "WordUnit";
        return inflater.inflate(R.layout.fragment_wordunit, container, false);
    }

    public final void showUnitList() { //显示单元列表
        if (MainApp.currentBook.unitList.size() <= 0) {
            String hint = "没有单元信息。";
            Toast.makeText(getContext(), hint, Toast.LENGTH_LONG).show();
            return;
        }

        
        final ArrayList<BookInfo.UnitInfo> records = new ArrayList<>();
        for (int i = 0; i < MainApp.currentBook.unitList.size(); i++) {
            BookInfo.UnitInfo unit = MainApp.currentBook.unitList.get(i);
            unit._index = i;
            if (unit.is_word <= 0) //只保留单词单元
                continue;

            if (unit.unittitle.equals(unit.unitname)) //有时二者相同 则合成一个
                unit.fullName = unit.unitname;
            else
                unit.fullName = unit.unitname + " " + unit.unittitle;

            if (MainApp.cacheCleanPaused) {
                unit.userType = 102;
            } else {
                unit.userType = MainApp.currentBook.isVipUser ? 101 : 2 - unit.is_word;
            }
            
            records.add(unit);
        }
        MainApp.currentBook.filteredUnits = records;
        unitAdapter = new UnitAdapter(getContext(), records);
        gridView.setAdapter(unitAdapter);

        UnitClickListener itemListener = new UnitClickListener();
        gridView.setOnItemClickListener(itemListener);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        host.setTitle(MainApp.currentBook.selectBookHint, "单词学习");

        gridView = rootView.findViewById(R.id.gvUnitlist);

        unitDir = AppUtils.joinPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.currentBookId, "/unit/");
        File dir = new File(unitDir);
        if (!dir.exists()) {
            if (!dir.mkdirs())
                return;
        }

        if (MainApp.currentBook.unitList != null && MainApp.currentBook.unitList.size() > 0) {
            showUnitList();
        } else { //从服务器载入单元列表
            waitingPopup = new PopupWindow();
            waitingPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            waitingPopup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            waitingPopup.setFocusable(true);

            View waitView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            waitingPopup.setContentView(waitView);
            waitingPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

            new ApiRequest(host).request(String.valueOf(100));
        }
    }

    public class UnitAdapter extends BaseAdapter {
        public ArrayList<BookInfo.UnitInfo> units;
        public LayoutInflater inflater;

        // 创建一个View，简单表示列表索引对应的行
        @Override
        public View getView(int itemIndex, View convertView, ViewGroup parent) {
            UnitViewHolder holder;
            View vi;
            if (convertView == null) {
                vi = inflater.inflate(R.layout.item_wordunit, parent, false);
                holder = new UnitViewHolder();
                holder.baseLayout = vi.findViewById(R.id.flBase);

                holder.face = vi.findViewById(R.id.ivUnitface);
                holder.lockView = vi.findViewById(R.id.ivLock);
                holder.titleView = vi.findViewById(R.id.tvTitle);
                holder.enText = vi.findViewById(R.id.tven);
                holder.cnText = vi.findViewById(R.id.tvcn);
                holder.freeText = vi.findViewById(R.id.tvFree);
                holder.doneCount = vi.findViewById(R.id.tvDonecount);
                holder.progressBar = vi.findViewById(R.id.pbDonecount);
                holder.typeView = vi.findViewById(R.id.tvUnittype);

                vi.setTag(holder);
            } else {
                vi = convertView;
                holder = (UnitViewHolder) vi.getTag();
            }

            BookInfo.UnitInfo info = units.get(itemIndex);
            holder.face.setTag(info);
            String filePath = unitDir + info.photo;

            File pic = new File(filePath);
            boolean needDownload = !(pic.exists() && pic.isFile() && pic.length() > 0);
            if (needDownload) {
                ImageLoadTask loadTask = new ImageLoadTask(new ImageLoadTask.Callback() {
                    @Override
                    public void onImageLoaded(Bitmap bitmap) {
                        if (holder.face.getTag() != info) { return; }
                        applyCover(WordUnit.this, holder.baseLayout, bitmap, info.userType, holder.face, holder.lockView, holder.freeText);
                    }
                }, true);
                loadTask.executeOnExecutor(ApiRequest.executor, info.photourl, filePath);
            } else {
                Bitmap bmp = BitmapFactory.decodeFile(filePath);
                applyCover(WordUnit.this, holder.baseLayout, bmp, info.userType, holder.face, holder.lockView, holder.freeText);
            }
            holder.titleView.setText(info.unitname);
            if (info.unittitle.length() > 0)
                holder.enText.setText(info.unittitle);
            else
                holder.enText.setText(info.unitname);

            if (info.namecn.length() > 0)
                holder.cnText.setText(info.namecn);
            else
                holder.cnText.setText(info.unitname);

            if (info.unittype > 0) { //（小学基础词）
                holder.typeView.setText("（小学基础词）");
                holder.typeView.setVisibility(View.VISIBLE);
            } else {
                holder.typeView.setText("");
                holder.typeView.setVisibility(View.GONE);
            }

            String sumText = String.format(Locale.getDefault(), "%d/%d", info.donecount, info.wordcount);
            holder.doneCount.setText(sumText);

            holder.progressBar.setMax(info.wordcount);
            holder.progressBar.setProgress(info.donecount);

            return vi;
        }

        public UnitAdapter(Context context, ArrayList<BookInfo.UnitInfo> unitArray) {

            //列表数据对象赋值
            units = unitArray;

            //初始化布局对象，通过这个布局对象来编译XML资源文件
            this.inflater = LayoutInflater.from(context);

        }

        @Override
        public int getCount() {
            return units.size();
        }

        @Override
        public Object getItem(int itemIndex) {
            return units.get(itemIndex);
        }

        @Override
        public long getItemId(int itemIndex) {
            return itemIndex;
        }

        public class UnitViewHolder {
            public FrameLayout baseLayout;
            public ImageView face;
            public ImageView lockView;
            public TextView doneCount;
            public ProgressBar progressBar;
            public TextView typeView;
            public TextView titleView;
            public TextView enText;
            public TextView cnText;
            public TextView freeText;
        }

    }

    public static void applyCover(WordUnit unit, FrameLayout baseLayout, Bitmap bitmap, int lockType, ImageView face, ImageView lockView, TextView freeText) {
        Drawable foreground = null;
        if (lockType <= 0) {
            lockView.setVisibility(View.VISIBLE);
            foreground = unit.requireContext().getDrawable(R.drawable.shape_transgray);
        } else {
            lockView.setVisibility(View.GONE);
        }

        baseLayout.setForeground(foreground);
        if (face != null) {
            face.setImageBitmap(bitmap);
        }
        if (freeText != null) {
            if (lockType > 0 && lockType < 100)
                freeText.setVisibility(View.VISIBLE);
            else
                freeText.setVisibility(View.INVISIBLE);
        }
    }
}
