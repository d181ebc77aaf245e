package com.brineria.czyydct.columns.quanovia;

import core.support.json.JsonHelper;
import core.support.json.types.TypeToken;
import core.support.graphics.bitmap.BitmapUtil;
import core.base.util.strings.AppUtils;
import core.app.ui.UnitLockDialog;
import app.autoswitch.listener.ApiRequest;
import app.autoswitch.listener.BaseColumnFragment;
import core.app.ui.base.ImageLoadTask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.brineria.czyydct.R;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.userdata.BookInfo;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

public class QuanoviaUnit extends BaseColumnFragment{
    public class UnitAdapter  extends BaseAdapter {
        public ArrayList<BookInfo.UnitInfo> units;
        public LayoutInflater inflater;
        public UnitAdapter(Context context,ArrayList<BookInfo.UnitInfo> objects){
            units = objects;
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
            View view= null;
            final ViewHolder holder;
            if(convertView==null) {
                view = inflater.inflate(R.layout.item_dianduunit, parent, false);
                holder=new ViewHolder();
                holder.baseLayout=(LinearLayout)view.findViewById(R.id.llBase);
                holder.coverView=(ImageView)view.findViewById(R.id.ivUnitface);
                holder.nameView=(TextView)view.findViewById(R.id.tven);
                holder.cnNameView=(TextView)view.findViewById(R.id.tvcn);
                TextView freeView=(TextView) view.findViewById(R.id.tvFree);
                view.setTag(holder);
            }else{
                view = convertView;
                holder=(ViewHolder) view.getTag();
            }

            final BookInfo.UnitInfo unitInfo = units.get(position);
            String imgPath=unitFolder+unitInfo.photo;
            File fImg=new File(imgPath);
            if(fImg.exists()&fImg.isFile()&fImg.length()>0) {
                Bitmap bmpImg=BitmapFactory.decodeFile(imgPath);
                showUnitCover(QuanoviaUnit.this, bmpImg, unitInfo.userType, holder.coverView, holder.baseLayout);
            }else {
                String[] sParam = {unitInfo.photourl, imgPath};
                new ImageLoadTask(new ImageLoadTask.LoadCallback() {
                    @Override
                    public void onLoaded(Bitmap bmp) {
                        showUnitCover(QuanoviaUnit.this, bmp, unitInfo.userType, holder.coverView, holder.baseLayout);
                    }
                }, true).executeOnExecutor(ApiRequest.executor,sParam);
            }
            holder.nameView.setText(unitInfo.fullName);
            holder.cnNameView.setText(unitInfo.namecn);
            return view;
        }
        public class ViewHolder{
            public LinearLayout baseLayout;
            public ImageView coverView;
            public TextView nameView;
            public TextView cnNameView;
        }
    }

    public class UnitClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            BookInfo.UnitInfo unitInfo=(BookInfo.UnitInfo)parent.getItemAtPosition(position);
            if(unitInfo==null) {return;}
            if(unitInfo.userType<=0) {
                UnitLockDialog lockDialog=new UnitLockDialog(host);
                lockDialog.show();
                return;
            }
            host.closeMenu();
            MainApp.currentBook.currentUnit=unitInfo;
            MainApp.currentBook.currentUnitIndex=position;
            host.navigator.navigate(R.id.id_wordvideolist,null,null);
        }
    }

    public String unitFolder;
    public ListView unitListView;

    public static void showUnitCover(QuanoviaUnit unitFragment, Bitmap bmpImg, int userType, ImageView unitCover, LinearLayout baseLayout) {
        int thumbSize= unitFragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp60);
        if(userType<=0) {
            Bitmap imgLock=BitmapUtil.decodeResourceScaled(unitFragment.host, R.drawable.ic_locked, thumbSize, thumbSize, false);
            Bitmap imgFrame=BitmapUtil.decodeResourceScaled(unitFragment.host, R.drawable.ic_square, thumbSize, thumbSize, false);
            bmpImg=BitmapUtil.blendBitmaps(bmpImg,imgLock,90,0.5F);
        }
        unitCover.setImageBitmap(bmpImg);
        TextView tvFree=(TextView)baseLayout.findViewById(R.id.tvFree);
        if(tvFree!=null) {
            if (userType <= 0 || userType>=100) {
                tvFree.setVisibility(View.INVISIBLE);
            } else {
                tvFree.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onResponse(int requestCode, String control, JSONArray value, String valueString, byte[] bodyData){
        if(requestCode==100) {
            if(value!=null) {
                JsonHelper jsonHelper = new JsonHelper();
                MainApp.currentBook.unitList = jsonHelper.fromJson(value.toString(), new TypeToken<ArrayList<BookInfo.UnitInfo>>() {}.type);
                showUnitList();
            }
            if(loadingPopup!=null) {
                loadingPopup.dismiss();
                loadingPopup=null;
            }
        }
    }

    @Override
    public void cancelLoading() {
        cancelled=true;
        if(loadingPopup!=null) {
            loadingPopup.dismiss();
            loadingPopup = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tag="QuanoviaUnit";
        View view=inflater.inflate(R.layout.fragment_dianduunit, container, false);
        return view;
    }

    public final void showUnitList(){
        if(MainApp.currentBook.unitList.size()>0) {
            ArrayList<BookInfo.UnitInfo> unitList = new ArrayList<BookInfo.UnitInfo>();
            for(int i3=0;i3<MainApp.currentBook.unitList.size();i3++){
                BookInfo.UnitInfo unitInfo = MainApp.currentBook.unitList.get(i3);
                unitInfo._index=i3;
                if(unitInfo.is_word2>0){
                    unitInfo.fullName=(!(unitInfo.unittitle.equals(unitInfo.unitname)))?(unitInfo.unitname+" "+unitInfo.unittitle):unitInfo.unitname;
                    unitInfo.userType=MainApp.cacheCleanPaused? 102 :(MainApp.currentBook.isVipUser? 101:2 - unitInfo.is_word2);
                    unitList.add(unitInfo);
                }
            }
            MainApp.currentBook.filteredUnits = unitList;
            UnitAdapter unitAdapter=new UnitAdapter(this.getContext(),unitList);
            unitListView.setAdapter(unitAdapter);
            unitListView.setOnItemClickListener(new UnitClickListener());
        }else{
            Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        host.setTitleText(MainApp.currentBook.selectBookHint,"单词精讲");
        unitListView=(ListView)rootView.findViewById(R.id.lvUnitlist);

        unitFolder= AppUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.currentBookId, "/unit/");
        File fDir=new File(unitFolder);
        if(!fDir.exists()){
            if(!fDir.mkdirs()){return;}
        }

        if((MainApp.currentBook.unitList!=null)&&(MainApp.currentBook.unitList.size()>0)) {
            showUnitList();
        }else{
            loadingPopup=new PopupWindow();
            loadingPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            loadingPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            loadingPopup.setFocusable(true);
            View contentView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            loadingPopup.setContentView(contentView);
            loadingPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            ApiRequest uberApi=new ApiRequest(host);
            uberApi.request(String.valueOf(100));
        }
    }
}
