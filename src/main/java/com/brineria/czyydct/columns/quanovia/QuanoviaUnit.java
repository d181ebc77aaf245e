/*
 * A fragment that lists the units of the selected book and lets the user open one or be sent to a
 * purchase dialog. When the view is created, it shows the list that is already cached in
 * MainApp.currentBook. If there is no cached list, it shows a waiting popup and sends a JSON
 * request with code 100. onDataReceived parses that reply into the shared unit list and shows it.
 * showUnitList keeps only word units and works out each unit's display name and access level,
 * which the adapter uses to draw a cover and the click listener uses to decide what happens.
 */
package com.brineria.czyydct.columns.quanovia;

import app.media.AppUtils;
import app.media.ContentFragment;
import app.media.ImageLoadTask;
import app.media.JsonRequestTask;
import app.splash.PurchaseDialog;
import app.text.StringUtils;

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
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

public class QuanoviaUnit extends ContentFragment{
    /**
     * Binds the filtered units to rows. Each cover comes from a file in unitFolder, or is
     * downloaded into that same path when no non-empty file exists yet.
     */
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
            // Only newly inflated rows look up their child views. Recycled rows reuse the
            // ViewHolder stored in the view tag.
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
            // Tags the cover with the unit it now shows, so a late image callback can tell whether
            // the row has since been recycled for another unit.
            holder.coverView.setTag(unitInfo);
            String imgPath=unitFolder+unitInfo.photo;
            File fImg=new File(imgPath);
            if(fImg.exists()&fImg.isFile()&fImg.length()>0) {
                Bitmap bmpImg=BitmapFactory.decodeFile(imgPath);
                showUnitCover(QuanoviaUnit.this, bmpImg, unitInfo.userType, holder.coverView, holder.baseLayout);
            }else {
                // The download task gets the remote URL and the local target path, so the next
                // bind of this unit can read the file directly.
                String[] sParam = {unitInfo.photourl, imgPath};
                new ImageLoadTask(new ImageLoadTask.ImageCallback() {
                    @Override
                    public void onImageLoaded(Bitmap bmp) {
                        // Skips the result if the fragment is detached or the row now shows a
                        // different unit, so a slow download cannot paint the wrong cover.
                        if (!isAdded() || holder.coverView.getTag() != unitInfo) { return; }
                        showUnitCover(QuanoviaUnit.this, bmp, unitInfo.userType, holder.coverView, holder.baseLayout);
                    }
                }, true).executeOnExecutor(cachedThreadPool,sParam);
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

    /**
     * Routes a tapped row by its userType. A value of zero or less opens the purchase dialog. Any
     * other value closes the drawer, records the unit as current and navigates to the word video
     * list.
     */
    public class UnitClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            BookInfo.UnitInfo unitInfo=(BookInfo.UnitInfo)parent.getItemAtPosition(position);
            if(unitInfo==null) {return;}
            if(unitInfo.userType<=0) {
                new PurchaseDialog(activity).show();
                return;
            }
            activity.drawerLayout.closeDrawers();
            MainApp.currentBook.currentUnit=unitInfo;
            // The position counts rows in the filtered list, not the full unit list. The unit's
            // index in the full list is kept in _index.
            MainApp.currentBook.currentUnitIndex=position;
            activity.navController.navigate(R.id.id_wordvideolist);
        }
    }

    public String unitFolder;
    public ListView unitListView;

    /**
     * Draws a unit cover. A lock icon is overlaid on the cover when userType is zero or less. The
     * row's "free" label is shown only when userType is between 1 and 99.
     */
    public static void showUnitCover(QuanoviaUnit unitFragment, Bitmap bmpImg, int userType, ImageView unitCover, LinearLayout baseLayout) {
        // The lock icon is sized from a dimension resource, so it keeps the same size across
        // screen densities.
        int thumbSize= unitFragment.getResources().getDimensionPixelSize(R.dimen.App_size_dp60);
        if(userType<=0) {
            Bitmap imgLock=AppUtils.createDrawableBitmap(unitFragment.activity, R.drawable.ic_locked, thumbSize, thumbSize, false);
            Bitmap imgFrame=AppUtils.createDrawableBitmap(unitFragment.activity, R.drawable.ic_square, thumbSize, thumbSize, false);
            bmpImg=AppUtils.overlayBitmapWithAlpha(bmpImg,imgLock,90,0.5F);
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
    public void onDataReceived(int requestCode, String control, JSONArray value, String valueString, byte[] bodyData){
        // Handles only the unit list request sent from onViewCreated. The popup is dismissed even
        // when value is null, but in that case no list is shown.
        if(requestCode==100) {
            if(value!=null) {
                // Replaces the shared unit list, so other screens reading MainApp.currentBook see
                // the fresh data.
                MainApp.currentBook.unitList = new Gson().fromJson(value.toString(), new TypeToken<ArrayList<BookInfo.UnitInfo>>() {}.getType());
                showUnitList();
            }
            if(popupWindow!=null) {
                popupWindow.dismiss();
                popupWindow=null;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissing the popup here keeps a waiting window from outliving the fragment's view when
        // it is torn down before the reply arrives.
        stopped=true;
        if(popupWindow!=null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        cachePath="QuanoviaUnit";
        View view=inflater.inflate(R.layout.fragment_dianduunit, container, false);
        return view;
    }

    /**
     * Rebuilds the visible list from MainApp.currentBook.unitList, keeping only units with
     * is_word2 greater than zero. The filtered list is stored in filteredUnits and handed to a new
     * adapter.
     */
    public final void showUnitList(){
        if(MainApp.currentBook.unitList.size()>0) {
            ArrayList<BookInfo.UnitInfo> unitList = new ArrayList<BookInfo.UnitInfo>();
            for(int i3=0;i3<MainApp.currentBook.unitList.size();i3++){
                BookInfo.UnitInfo unitInfo = MainApp.currentBook.unitList.get(i3);
                // Records the unit's position in the full list before filtering. For example, if
                // only units 0 and 2 pass the filter, the second row keeps _index 2.
                unitInfo._index=i3;
                if(unitInfo.is_word2>0){
                    // Appends the title only when it is present and differs from the name. For
                    // example, the name "Unit 1" with the title "Hello" gives "Unit 1 Hello", and
                    // a null or equal title gives "Unit 1".
                    unitInfo.fullName=(unitInfo.unittitle!=null&&!(unitInfo.unittitle.equals(unitInfo.unitname)))?(unitInfo.unitname+" "+unitInfo.unittitle):unitInfo.unitname;
                    // userType is 102 when the cache clean is paused, and 101 when a valid
                    // selection exists. Otherwise it is 2 - is_word2: is_word2 = 1 gives 1, which
                    // is unlocked with the free label, and is_word2 = 2 gives 0, which is locked.
                    unitInfo.userType=MainApp.cacheCleanPaused? 102 :(MainApp.lessonState.hasValidSelection()? 101:2 - unitInfo.is_word2);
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
        activity.setTitles(MainApp.lessonState.selectPrompt,"单词精讲");
        unitListView=(ListView)rootView.findViewById(R.id.lvUnitlist);

        // Builds a per-book folder from the files directory, "/book", the selected book id and
        // "/unit/". Cover files for that book are stored there.
        unitFolder= StringUtils.appendIntAndText(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.lessonState.selectedId, "/unit/");
        File fDir=new File(unitFolder);
        if(!fDir.exists()){
            // If the folder cannot be created, the method returns early, and neither the list nor
            // the request is started.
            if(!fDir.mkdirs()){return;}
        }

        if((MainApp.currentBook.unitList!=null)&&(MainApp.currentBook.unitList.size()>0)) {
            showUnitList();
        }else{
            popupWindow=new PopupWindow();
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            // Making the popup focusable lets it take input while the unit request is in flight.
            // onDataReceived or onDestroyView dismisses it.
            popupWindow.setFocusable(true);
            View contentView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
            popupWindow.setContentView(contentView);
            popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            // Request code 100 must match the check in onDataReceived, which is how the reply is
            // routed back to the list.
            new JsonRequestTask("https://app.service.example/v3/bookdata/allunit", 100, StringUtils.singletonMap("bookid", String.valueOf(MainApp.lessonState.selectedId)), activity).executeOnExecutor(cachedThreadPool);
        }
    }
}
