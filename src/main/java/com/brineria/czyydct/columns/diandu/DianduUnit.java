/*
 * Shows the current book's units as a list and opens the chosen unit's section screen, or a
 * purchase dialog if the unit is locked. When the view is created, the unit list is either taken
 * from MainApp.currentBook or fetched from the server. The server reply comes back through
 * onDataReceived, which stores it on the book and calls populateList. populateList keeps only
 * units with is_diandu2 above zero, works out each one's display name and userType, and binds them
 * to UnitAdapter. The adapter and the static applyCoverState use that userType to draw a lock
 * overlay and the free label.
 */
package com.brineria.czyydct.columns.diandu;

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
import android.view.ViewGroup.LayoutParams;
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

public class DianduUnit extends ContentFragment {

    public ListView listView;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	// cachePath is set before the layout is inflated, on every view creation.
    	cachePath = "DianduUnit";
        return inflater.inflate(R.layout.fragment_dianduunit, container, false);
    }
    
    /**
     * Set in onViewCreated before any adapter exists; the adapter joins it with each unit's photo
     * name to get the local cover path.
     */
    public String unitDir;
    
	public class UnitAdapter extends BaseAdapter{
        public LayoutInflater inflater;
		public ArrayList<BookInfo.UnitInfo> units;
		
        /**
         * The list passed in is the filtered list built by populateList, so row positions index
         * into it and not into book.unitList.
         */
        public UnitAdapter(Context context, ArrayList<BookInfo.UnitInfo> units) {
            this.units = units;
            inflater=LayoutInflater.from(context);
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
        public View getView(int position, View convertView,
                ViewGroup parent) {
        	final UnitViewHolder holder;
            // A recycled row reuses the views cached in its tag, so new rows are inflated only
            // when the list has none to recycle.
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.item_dianduunit, parent, false);
                holder = new UnitViewHolder();
                holder.baseLayout = (LinearLayout)convertView.findViewById(R.id.llBase);
                holder.coverView = (ImageView) convertView.findViewById(R.id.ivUnitface);
                holder.nameView = (TextView) convertView.findViewById(R.id.tven);
                holder.cnView = (TextView) convertView.findViewById(R.id.tvcn);
                final TextView freeview = (TextView) convertView.findViewById(R.id.tvFree);
                convertView.setTag(holder);
            } else {
                holder = (UnitViewHolder) convertView.getTag();
            }
            
            final BookInfo.UnitInfo unitInfo = units.get(position);
            final String photoFileName = unitInfo.photo;
            
        	final String sectionfile = unitDir + photoFileName;
        	// The row's current path is tagged on the cover view so that a slow download finishing
        	// after the row was recycled can tell it no longer belongs there.
        	holder.coverView.setTag(sectionfile);
        	File imageFile = new File(sectionfile);
        	// A missing, non-file or zero-length cover is fetched from photourl and written to
        	// sectionfile on the shared thread pool; otherwise the cached file is decoded
        	// directly.
        	if(!imageFile.exists() || !imageFile.isFile() || imageFile.length() <= 0){
        		new ImageLoadTask(new ImageLoadTask.ImageCallback() {
					
					@Override
					public void onImageLoaded(Bitmap bitmap) {
						// The cover is applied only while the fragment is still attached and the
						// row still shows this unit's path.
						if(isAdded() && sectionfile.equals(holder.coverView.getTag())){
							applyCoverState(DianduUnit.this, bitmap, unitInfo.userType, holder.coverView, holder.baseLayout);
						}
					}
				},true).executeOnExecutor(cachedThreadPool,unitInfo.photourl, sectionfile);
        	}else{
            	Bitmap pbmp = BitmapFactory.decodeFile(sectionfile);
        		applyCoverState(DianduUnit.this, pbmp, unitInfo.userType, holder.coverView, holder.baseLayout);
        	}
            holder.nameView.setText(unitInfo.fullName);
            holder.cnView.setText(unitInfo.namecn);
            return convertView;
        } public class UnitViewHolder {
        	public LinearLayout baseLayout;
            public TextView nameView;
            public TextView cnView;
            public ImageView coverView;
        }

	}
	
	public static void applyCoverState(DianduUnit unit, Bitmap bitmap, int userType, ImageView imageView, LinearLayout baseLyout){
		final int localHeight = unit.getResources().getDimensionPixelSize(R.dimen.App_size_dp60);
		// A userType of zero or below marks a locked unit, and the lock icon, sized to the 60dp
		// dimension, is blended over the cover.
		if(userType <= 0){
			final Bitmap lockBitmap = AppUtils.createDrawableBitmap(unit.activity, R.drawable.ic_locked, localHeight, localHeight, false);
			final Bitmap squareBitmap = AppUtils.createDrawableBitmap(unit.activity, R.drawable.ic_square, localHeight, localHeight, false);
			bitmap = AppUtils.overlayBitmapWithAlpha(bitmap, lockBitmap, 90, (float) 0.5);
		}
		imageView.setImageBitmap(bitmap);
		
        final TextView freeview = (TextView) baseLyout.findViewById(R.id.tvFree);
        if(freeview != null){
	        // The free label shows only for userType 1 to 99, so units that populateList sets to
	        // 101 or 102 never show it. For example, is_diandu2 of 1 gives userType 1 and shows
	        // the label.
	        if(userType > 0 && userType < 100){
	        	freeview.setVisibility(View.VISIBLE);
	        }else{
	        	freeview.setVisibility(View.INVISIBLE);
	        }
        }
	}
	
	public class UnitItemClickListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> pView, View pArg1, int pPosition,
				long pArg3) {
			final Object adapterData = pView.getItemAtPosition(pPosition);
			if(adapterData == null){
				return;
			}
			BookInfo.UnitInfo unitInfo = (BookInfo.UnitInfo) adapterData;
			// A locked unit opens the purchase dialog and leaves the current book unchanged.
			if(unitInfo.userType <= 0){
				new PurchaseDialog(activity).show();
			}else{
				activity.drawerLayout.closeDrawers();
				final BookInfo book = MainApp.currentBook;
				// pPosition is the position in the filtered list, which can differ from the unit's
				// _index in book.unitList.
				book.currentUnitIndex = pPosition;
				book.currentUnit = unitInfo;
				activity.navController.navigate(R.id.id_diandusection);
			}
		}
		
	}
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	activity.setTitles(MainApp.lessonState.selectPrompt,"课文点读");
		listView = (ListView) rootView.findViewById(R.id.lvUnitlist);
		// The path is built from filesDir plus "/book", the selected book id and "/unit/".
		unitDir = StringUtils.appendIntAndText(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.lessonState.selectedId, "/unit/");
		final File subModeFolder = new File(unitDir);
		if(!subModeFolder.exists()){
			// If the folder cannot be created, setup stops here, so no list is loaded and no
			// request is sent.
			if(!subModeFolder.mkdirs()){
				return;
			}
		}
		final BookInfo book = MainApp.currentBook;
		if(book.unitList == null || book.unitList.size() == 0){
			// The waiting popup stays up until onDataReceived or onDestroyView dismisses it.
			popupWindow = new PopupWindow();
			popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
			popupWindow.setWidth(LayoutParams.WRAP_CONTENT);
			popupWindow.setFocusable(true);
			final View popupView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
			popupWindow.setContentView(popupView);
			popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
			// Callback id 100 is the one that onDataReceived handles.
			new JsonRequestTask("https://app.service.example/v3/bookdata/allunit", 100, StringUtils.singletonMap("bookid", String.valueOf(MainApp.lessonState.selectedId)), activity).executeOnExecutor(cachedThreadPool);
		}else{
			populateList();
		}
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		stopped = true;
		if(null != popupWindow){
			popupWindow.dismiss();
			popupWindow = null;
		}
	}

	@Override
	public void onDataReceived(int callbackid, String emessage, JSONArray jdata, String ssid, byte[] pdfHash) {
		switch(callbackid){
			case 100:{// 目录
				// A null payload leaves the book's unit list as it was and shows no list, but the
				// popup is still dismissed below.
				if(jdata != null){
					MainApp.currentBook.unitList = new Gson().fromJson(jdata.toString(), new TypeToken<ArrayList<BookInfo.UnitInfo>>(){}.getType());
					populateList();
				}
				if(popupWindow != null){
					popupWindow.dismiss();
					popupWindow = null;
				}
				break;
			}
		}
	}
	
	public final void populateList(){
		final BookInfo book = MainApp.currentBook;
		if(book.unitList.size() > 0){
			final ArrayList<BookInfo.UnitInfo> list = new ArrayList<BookInfo.UnitInfo>();
	        for(int i=0;i<book.unitList.size();i++){
	        	BookInfo.UnitInfo unit = book.unitList.get(i);
	        	// _index keeps the position in the full list before filtering.
	        	unit._index = i;
	        	if(unit.is_diandu2 > 0){
	        		// The title is appended only when it exists and differs from the name. For
	        		// example, name "Unit 1" with title "Hello" gives "Unit 1 Hello", while a null
	        		// title gives "Unit 1".
	        		unit.fullName = unit.unittitle == null || unit.unittitle.equals(unit.unitname) ? unit.unitname : unit.unitname + " " + unit.unittitle;
	        		// The first matching flag wins: 102 when cache cleaning is paused, 101 for a
	        		// valid selection, and otherwise 2 minus is_diandu2. So is_diandu2 of 1 gives
	        		// 1 (shown as free), and 2 gives 0 (locked).
	        		unit.userType = MainApp.cacheCleanPaused ? 102 : (MainApp.lessonState.hasValidSelection() ? 101 : 2 - unit.is_diandu2);
	        		list.add(unit);
	        	}
	        }
	        // The filtered list is stored on the book as well as passed to the adapter.
	        book.filteredUnits = list;
			final UnitAdapter adapter = new UnitAdapter(getContext(), list);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new UnitItemClickListener());
	    }else{
    		// The toast appears when the unit list is empty. If every unit is filtered out, the
    		// list is instead left empty with no message.
    		Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
	    }
	}
}
