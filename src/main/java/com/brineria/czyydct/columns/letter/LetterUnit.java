package com.brineria.czyydct.columns.letter;

import app.autoswitch.core.UpgradeDialog;
import app.autoswitch.listener.ApiRequest;
import app.autoswitch.listener.BaseColumnFragment;
import app.autoswitch.core.listener.BitmapLoadTask;
import app.autoswitch.core.model.UnitItem;
import app.autoswitch.core.model.UnitState;
import app.common.util.helper.AppUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brineria.czyydct.R;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.utilitis.AutoRowHeightGridView;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

public class LetterUnit extends BaseColumnFragment {
    
    public AutoRowHeightGridView gridView;
    
    public String unitDir;
    
    @Override
    public void onStart() {
        stateChanged = true;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        tag = "LetterUnit";
        
        return inflater.inflate(R.layout.fragment_letterunit, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        activity.setTitle(MainApp.currentBook.title, "");
        
        gridView = (AutoRowHeightGridView) rootView.findViewById(R.id.gvUnitlist);

        unitDir = AppUtils.buildPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.bookId, "/unit/");
        File dir = new File(unitDir);
        if (!dir.exists()){
            if (!dir.mkdirs()){
                return;
            }
        }
        
        ApiRequest request = new ApiRequest(activity);
        request.requestUnits(String.valueOf(120), "509");
    }
    
    @Override
    public void onResponse(int arg0, String arg1, JSONArray data, String requestUrl, byte[] arg4) {
        if (arg0 == 120){
            if (data != null) {
                ArrayList<UnitItem> units = new ArrayList<UnitItem>();
                
                for (int i = 0; i < data.length(); i++){
                    JSONArray jsonArray = data.optJSONArray(i);
                    int id = jsonArray.optInt(0, 0);
                    String name = jsonArray.optString(1, "");
                    String filename = jsonArray.optString(2, "");
                    String imageUrl = jsonArray.optString(3, "");
                    int sequence = jsonArray.optInt(4, 0);
                    
                    if (sequence > 0){
                        UnitItem item = new UnitItem();
                        item.id = id;
                        item.name = name;
                        item.fileName = filename;
                        item.imageUrl = imageUrl;
                        item.cost = sequence;
                        item.lockState = MainApp.cacheCleanPaused ? 102 : (MainApp.currentBook.unlocked ? 101 : 2 - sequence);
                        
                        units.add(units.size(), item);
                    }
                }
                
                if (units.size() > 0){
                    UnitAdapter adapter = new UnitAdapter(getContext(), units);
                    gridView.setAdapter(adapter);
                    gridView.setOnItemClickListener(new UnitClickListener());
                }else{
                    Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    
    public class UnitAdapter extends BaseAdapter{

        public ArrayList<UnitItem> units;
        public LayoutInflater inflater;
        
        public UnitAdapter(Context context, ArrayList<UnitItem> units) {
            this.units = units;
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
            UnitViewHolder holder;
            if (convertView == null){
                convertView = inflater.inflate(R.layout.item_smallunit, parent, false);
                holder = new UnitViewHolder();
                
                holder.lockView = (LinearLayout) convertView.findViewById(R.id.llLock);
                holder.cover = (ImageView) convertView.findViewById(R.id.ivUnitface);
                holder.nameView = (TextView) convertView.findViewById(R.id.tvUnitname);
                
                convertView.setTag(holder);
            }else{
                holder = (UnitViewHolder) convertView.getTag();
            }
            
            final UnitItem item = units.get(position);
            final UnitViewHolder capturedHolder = holder;
            
            String imagePath = unitDir + item.fileName;
            File file = new File(imagePath);
            
            if (file.exists() && file.isFile() && file.length() > 0){
                capturedHolder.cover.setImageBitmap(BitmapFactory.decodeFile(imagePath));
            }else{ 
                new BitmapLoadTask(new BitmapLoadTask.LoadCallback() {
                    
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        capturedHolder.cover.setImageBitmap(bitmap);
                    }
                }, true).executeOnExecutor(ApiRequest.executor, new String[]{item.imageUrl, imagePath});
                
                
            }
            
            
            if (item.lockState <= 0){
                holder.lockView.setVisibility(View.VISIBLE);
            }else{
                holder.lockView.setVisibility(View.GONE);
            }
            
            holder.nameView.setText(item.name);
            
            return convertView;
        }
        
        public class UnitViewHolder{
            public ImageView cover;
            public TextView nameView;
            public LinearLayout lockView;

        }
        
    }

    public class UnitClickListener implements AdapterView.OnItemClickListener {
        
        public UnitClickListener() {}

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            UnitItem item = (UnitItem) parent.getItemAtPosition(position);
            
            if (item == null){
                return;
            }
            
            if (item.lockState <= 0){
                UpgradeDialog upgradeDialog = new UpgradeDialog(activity);
                upgradeDialog.show();
                return;
            }
            
            activity.prepareNavigate();
            UnitState.unitName = item.name;
            UnitState.unitId = String.valueOf(item.id);
            activity.navigator.navigateTo(R.id.id_letterwords, null, null);
        }
    }
}
