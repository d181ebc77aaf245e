/*
 * Shows the sections of the current unit as a grid and opens the point-reading screen for the
 * section that is tapped. onViewCreated prepares the per-book section image folder. It then fills
 * the grid from the unit's stored section list, or shows a waiting popup and requests the list,
 * which onDataReceived parses onto the unit before filling the grid. SectionAdapter binds each
 * cell's title, its Chinese name with a page range, and its image, either read from the folder or
 * loaded in the background. A tap stores the chosen section on the unit and navigates on.
 */
package com.brineria.czyydct.columns.diandu;

import app.media.ContentFragment;
import app.media.ImageLoadTask;
import app.media.JsonRequestTask;
import app.text.StringUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.brineria.czyydct.R;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.userdata.BookInfo;
import com.brineria.czyydct.userdata.SectionData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

public class DianduSection extends ContentFragment {

	/**
	 * Read once when the fragment is constructed, so the book's current unit must be set before
	 * this fragment is created. The fetched list and the chosen section are kept on this shared
	 * object, which lets a later visit reuse the list without a new request.
	 */
	public final BookInfo.UnitInfo unit = MainApp.currentBook.currentUnit;
    public GridView gridView;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	cachePath = "DianduSection";
        return inflater.inflate(R.layout.fragment_diandusection,
                container, false);
    }
    
	/**
	 * Binds SectionData entries to grid cells and reuses each cell's view holder through the view
	 * tag. It keeps a reference to the list it is given.
	 */
	public class SectionAdapter extends BaseAdapter{
        public LayoutInflater inflater;
		public ArrayList<SectionData> sections;
		
        public SectionAdapter(Context context, ArrayList<SectionData> sections) {
            this.sections = sections;
            inflater=LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return sections.size();
        }

        @Override
        public Object getItem(int position) {
            return sections.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView,
                ViewGroup parent) {
        	final SectionViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.item_diandusection, parent, false);
                holder = new SectionViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.tvTitle);
                holder.cnView = (TextView) convertView.findViewById(R.id.tvCn);
                holder.photoView = (ImageView) convertView.findViewById(R.id.ivPhotoface);
                convertView.setTag(holder);
            } else {
                holder = (SectionViewHolder) convertView.getTag();
            }
            
            final SectionData data = sections.get(position);
            final String photoFileName = data.photo;
            // Cleared first because cells are recycled. A load still running for the cell's
            // previous section compares its path with this tag, so it will not overwrite the new
            // content.
            holder.photoView.setTag(null);
            
            // Without a file name or a URL there is nothing to load or store, so the launcher icon
            // is shown.
            if(TextUtils.isEmpty(photoFileName) || TextUtils.isEmpty(data.photourl)){
            	holder.photoView.setImageResource(R.drawable.ic_launcher_playstore);
            }else{
            	final String sectionfile = sectionDir + photoFileName;
            	holder.photoView.setTag(sectionfile);
            	File imageFile = new File(sectionfile);
            	// An absent, non-regular or zero-length file counts as not stored yet. The
            	// placeholder shows while the task is given the URL and the target path on the
            	// shared pool.
            	if(!imageFile.exists() || !imageFile.isFile() || imageFile.length() <= 0){
            		holder.photoView.setImageResource(R.drawable.ic_launcher_playstore);
            		new ImageLoadTask(new ImageLoadTask.ImageCallback() {
						
						@Override
						public void onImageLoaded(Bitmap bitmap) {
							// Applies the bitmap only if the cell still carries this section's
							// path, since the cell may have been rebound while the load ran.
							if(sectionfile.equals(holder.photoView.getTag())){
								holder.photoView.setImageBitmap(bitmap);
							}
						}
					},true).executeOnExecutor(cachedThreadPool,data.photourl, sectionfile);
            	}else{
	            	Bitmap pbmp = BitmapFactory.decodeFile(sectionfile);
	                holder.photoView.setImageBitmap(pbmp);
            	}
            }
            holder.titleView.setText(data.sectionname);
            
            String page;
            // Builds the label only when both pages are positive, and always puts the smaller page
            // first. Start 5 and end 3 give （第3-5页）, and start 4 and end 4 give （第4页）. Otherwise
            // the label is empty.
            if(data.page_start > 0 && data.page_end > 0){
            	StringBuilder builder;
            	int lastPage;
	            if(data.page_start == data.page_end){
	            	builder = StringUtils.startBuilder("（第");
	            	lastPage = data.page_start;
	            }else if(data.page_start < data.page_end){
	            	builder = StringUtils.startBuilder("（第");
	            	builder.append(data.page_start);
	            	builder.append("-");
	            	lastPage = data.page_end;
	            }else{
	            	builder = StringUtils.startBuilder("（第");
	            	builder.append(data.page_end);
	            	builder.append("-");
	            	lastPage = data.page_start;
	            }
	            page = StringUtils.appendIntAndText(builder, lastPage, "页）");
            }else{
            	page = "";
            }
            		
            // The page label is appended directly after the Chinese section name, with no
            // separator.
            final String cn = StringUtils.appendTwo(new StringBuilder(), data.sectioncn, page);
            holder.cnView.setText(cn);
            return convertView;
        } public class SectionViewHolder {
            public TextView titleView;
            public TextView cnView;
            public ImageView photoView;
        }

	}
	
	/**
	 * Ignores a null item. Otherwise it closes the drawer, records the section as the unit's
	 * current section, and navigates to the point-reading destination.
	 */
	public class SectionItemClickListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> pView, View pArg1, int pPosition,
				long pArg3) {
			final Object adapterData = pView.getItemAtPosition(pPosition);
			if(adapterData == null){
				return;
			}
			activity.drawerLayout.closeDrawers();

			final SectionData data = (SectionData) adapterData;
			unit.m_cursection = data;
			activity.navController.navigate(R.id.id_diandumain);
		}
		
	}
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	activity.setTitles("课文点读",unit.unitname);
		gridView = (GridView) rootView.findViewById(R.id.gvSectionlist);
		// The folder is files dir, then /book, then the selected id, then /section/, so id 7 gives
		// <filesDir>/book7/section/. If the folder cannot be created the method returns before
		// loading, and the grid gets no adapter.
		sectionDir = StringUtils.appendIntAndText(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.lessonState.selectedId, "/section/");
		final File subModeFolder = new File(sectionDir);
		if(!subModeFolder.exists()){
			if(!subModeFolder.mkdirs()){
				return;
			}
		}
		// A null list means the sections were never fetched for this unit. An empty list is not
		// fetched again, and populateList reports it with a toast instead.
		if(unit.m_sectionlist == null){
			popupWindow = new PopupWindow();
			popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
			popupWindow.setWidth(LayoutParams.WRAP_CONTENT);
			popupWindow.setFocusable(true);
			final View popupView = View.inflate(getContext(), R.layout.popwindow_waiting, null);
			popupWindow.setContentView(popupView);
			popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    		
    		// Request id 112 is matched in onDataReceived, and the current unit's id is the only
    		// parameter.
    		new JsonRequestTask("https://app.service.example/v3/diandu2/getddsection", 112, StringUtils.singletonMap("unitid", String.valueOf(MainApp.currentBook.currentUnit._id)), activity).executeOnExecutor(cachedThreadPool);
		}else{
			populateList();
		}
    }
    
    public String sectionDir;

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		stopped = true;
		// Dismisses the waiting popup so it does not stay on screen when the view goes away before
		// the reply arrives.
		if(null != popupWindow){
			popupWindow.dismiss();
			popupWindow = null;
		}
	}
	
	@Override
	public void onDataReceived(int callbackid, String emessage, JSONArray jdata, String ssid, byte[] pdfHash) {
		switch(callbackid){
			case 112:{// 目录
				// On a null reply the unit's list stays null, so the next time the view is created
				// the list is requested again. The popup is dismissed either way.
				if(jdata != null){
					ArrayList<SectionData> data = new Gson().fromJson(jdata.toString(), new TypeToken<ArrayList<SectionData>>(){}.getType());
					unit.m_sectionlist = data;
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
	
	/**
	 * Expects the unit's section list to be non-null. An empty list gets a toast instead of an
	 * adapter.
	 */
	public final void populateList(){
		if(unit.m_sectionlist.size() > 0){
			final SectionAdapter adapter = new SectionAdapter(getContext(), unit.m_sectionlist);
			gridView.setAdapter(adapter);
			gridView.setOnItemClickListener(new SectionItemClickListener());
	    }else{
    		Toast.makeText(getContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
	    }
	}
}
