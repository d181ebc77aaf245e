/*
 * Shows the units of a letter column as a grid of covers with names. onViewCreated makes sure a
 * per-book unit directory exists and then requests the unit rows. onDataReceived keeps only rows
 * with a positive sequence and gives each one a lock state. The adapter draws each cover from the
 * unit directory, or loads it asynchronously, and shows a lock overlay for locked units. Clicking
 * a locked unit opens the purchase dialog. Clicking any other unit stores its name and id in
 * UnitState and navigates to the letter-words destination.
 */
package com.brineria.czyydct.columns.letter;

import app.media.ContentFragment;
import app.media.ImageLoadTask;
import app.media.JsonRequestTask;
import app.splash.PurchaseDialog;
import app.text.StringUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brineria.czyydct.R;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.userdata.UnitItem;
import com.brineria.czyydct.userdata.UnitState;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

public class LetterUnit extends ContentFragment {
    
    public GridView gridView;
    
    /**
     * The cover directory for the selected book: filesDir, "/book", the selected id, then
     * "/unit/". The adapter prepends it to each file name.
     */
    public String unitDir;
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        cachePath = "LetterUnit";
        
        return inflater.inflate(R.layout.fragment_letterunit, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        activity.setTitles(activity.bookTitle, "");
        
        gridView = (GridView) rootView.findViewById(R.id.gvUnitlist);

        unitDir = StringUtils.appendIntAndText(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.lessonState.selectedId, "/unit/");
        File dir = new File(unitDir);
        if (!dir.exists()){
            // If the directory cannot be created, the method returns before the request is sent,
            // so the grid stays empty.
            if (!dir.mkdirs()){
                return;
            }
        }
        
        new JsonRequestTask("https://app.service.example/v3/bookdata/columnunit", 120, StringUtils.singletonMap("columnid", "509"), activity).executeOnExecutor(cachedThreadPool);
    }
    
    @Override
    public void onDataReceived(int arg0, String arg1, JSONArray data, String requestUrl, byte[] arg4) {
        // Code 120 matches the request sent in onViewCreated. A null reply is ignored without a
        // toast.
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
                    
                    // Rows whose sequence is 0 or missing are dropped, so they never appear in the
                    // grid.
                    if (sequence > 0){
                        UnitItem item = new UnitItem();
                        item.id = id;
                        item.name = name;
                        item.fileName = filename;
                        item.imageUrl = imageUrl;
                        item.level = sequence;
                        // cacheCleanPaused gives 102 and hasValidSelection gives 101. Otherwise
                        // the value is 2 - sequence: sequence 1 gives 1 (open), sequence 2 gives 0
                        // and sequence 3 gives -1, both locked because a value of 0 or less counts
                        // as locked.
                        item.lockState = MainApp.cacheCleanPaused ? 102 : (MainApp.lessonState.hasValidSelection() ? 101 : 2 - sequence);
                        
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
            // Tagging the cover with its item lets a late image callback tell whether this
            // recycled view has since been rebound to another unit.
            capturedHolder.cover.setTag(item);
            
            String imagePath = unitDir + item.fileName;
            File file = new File(imagePath);
            
            // Only an existing, non-empty regular file is decoded from disk. Otherwise the old
            // bitmap is cleared and a load task is started with the remote URL and the local path.
            if (file.exists() && file.isFile() && file.length() > 0){
                capturedHolder.cover.setImageBitmap(BitmapFactory.decodeFile(imagePath));
            }else{ 
                capturedHolder.cover.setImageDrawable(null);
                new ImageLoadTask(new ImageLoadTask.ImageCallback() {
                    
                    @Override
                    public void onImageLoaded(Bitmap bitmap) {
                        // Drops the bitmap if the view now shows a different unit, so a slow load
                        // cannot overwrite a newer cover.
                        if (capturedHolder.cover.getTag() != item) { return; }
                        capturedHolder.cover.setImageBitmap(bitmap);
                    }
                }, true).executeOnExecutor(cachedThreadPool, new String[]{item.imageUrl, imagePath});
                
                
            }
            
            
            // Uses the same threshold of 0 or less that the click listener uses to show the
            // purchase dialog.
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
            // getItemAtPosition returns the adapter's UnitItem for this cell.
            UnitItem item = (UnitItem) parent.getItemAtPosition(position);
            
            if (item == null){
                return;
            }
            
            if (item.lockState <= 0){
                new PurchaseDialog(activity).show();
                return;
            }
            
            activity.drawerLayout.closeDrawers();
            // The chosen unit's name and id are written to static UnitState fields before
            // navigating, so they are already set when the letter-words destination opens.
            UnitState.unitName = item.name;
            UnitState.unitId = item.id;
            activity.navController.navigate(R.id.id_letterwords);
        }
    }
}
