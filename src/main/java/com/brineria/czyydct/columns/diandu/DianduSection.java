package com.brineria.czyydct.columns.diandu;

import common.support.json.JsonHelper;
import common.support.json.reflect.TypeHolder;
import common.core.util.text.AppUtils;
import app.autoswitch.listener.ApiRequest;
import app.autoswitch.listener.BaseColumnFragment;
import common.app.ui.column.ImageLoadTask;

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
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.brineria.czyydct.R;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.userdata.BookInfo;
import com.brineria.czyydct.userdata.SectionData;
import com.brineria.czyydct.utilitis.AutoRowHeightGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class DianduSection extends BaseColumnFragment {

	public final BookInfo.UnitInfo unit = MainApp.currentBook.currentUnit;
    public AutoRowHeightGridView gridView;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	fragmentName = "DianduSection";
        return inflater.inflate(R.layout.fragment_diandusection,
                container, false);
    }
    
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
            
            if(TextUtils.isEmpty(photoFileName) || TextUtils.isEmpty(data.photourl)){
            	holder.photoView.setImageResource(R.drawable.ic_launcher_playstore);
            }else{
            	final String sectionfile = sectionDir + photoFileName;
            	File imageFile = new File(sectionfile);
            	if(!imageFile.exists() || !imageFile.isFile() || imageFile.length() <= 0){
            		new ImageLoadTask(new ImageLoadTask.OnBitmapLoaded() {
						
						@Override
						public void onBitmapLoaded(Bitmap bitmap) {
							holder.photoView.setImageBitmap(bitmap);
						}
					},true).executeOnExecutor(ApiRequest.requestExecutor,data.photourl, sectionfile);
            	}else{
	            	Bitmap pbmp = BitmapFactory.decodeFile(sectionfile);
	                holder.photoView.setImageBitmap(pbmp);
            	}
            }
            holder.titleView.setText(data.sectionname);
            
            String page;
            if(data.page_start > 0 && data.page_end > 0){
            	StringBuilder builder;
            	int lastPage;
	            if(data.page_start == data.page_end){
	            	builder = AppUtils.startBuilder("（第");
	            	lastPage = data.page_start;
	            }else if(data.page_start < data.page_end){
	            	builder = AppUtils.startBuilder("（第");
	            	builder.append(data.page_start);
	            	builder.append("-");
	            	lastPage = data.page_end;
	            }else{
	            	builder = AppUtils.startBuilder("（第");
	            	builder.append(data.page_end);
	            	builder.append("-");
	            	lastPage = data.page_start;
	            }
	            page = AppUtils.concatPath(builder, lastPage, "页）");
            }else{
            	page = "";
            }
            		
            final String cn = AppUtils.concatStrings(new StringBuilder(), data.sectioncn, page);
            holder.cnView.setText(cn);
            return convertView;
        } public class SectionViewHolder {
            public TextView titleView;
            public TextView cnView;
            public ImageView photoView;
        }

	}
	
	public class SectionItemClickListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> pView, View pArg1, int pPosition,
				long pArg3) {
			final Object adapterData = pView.getItemAtPosition(pPosition);
			if(adapterData == null){
				return;
			}
			activity.hideDrawer();

			final SectionData data = (SectionData) adapterData;
			unit.m_cursection = data;
			activity.navigator.navigateTo(R.id.id_diandumain, null, null);
		}
		
	}
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	activity.setTitleText("课文点读",unit.unitname);
		gridView = (AutoRowHeightGridView) rootView.findViewById(R.id.gvSectionlist);
		sectionDir = AppUtils.concatPath(new StringBuilder().append(MainApp.filesDir).append("/book"), MainApp.currentBook.currentBookId, "/section/");
		final File subModeFolder = new File(sectionDir);
		if(!subModeFolder.exists()){
			if(!subModeFolder.mkdirs()){
				return;
			}
		}
		if(unit.m_sectionlist == null){
			waitingPopup = new PopupWindow();
			waitingPopup.setHeight(LayoutParams.WRAP_CONTENT);
			waitingPopup.setWidth(LayoutParams.WRAP_CONTENT);
			waitingPopup.setFocusable(true);
			final View popupView = View.inflate(getHostContext(), R.layout.popwindow_waiting, null);
			waitingPopup.setContentView(popupView);
			waitingPopup.showAtLocation(getHostActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    		
    		final ApiRequest dataRequest = new ApiRequest(activity);
    		final HashMap<String,String> urlparams = AppUtils.newParamMap("funcid", String.valueOf(112));
    		AppUtils.buildParams(MainApp.currentBook.currentUnit._id, urlparams, "unitid", dataRequest, urlparams);
    		dataRequest.method = 1;
    		dataRequest.url = "https://app.service.example/v3/diandu2/getddsection";
    		dataRequest.executeOnExecutor(ApiRequest.requestExecutor);
		}else{
			populateList();
		}
    }
    
    public String sectionDir;

	@Override
	public void onDestroyView() {
		destroyed = true;
		if(null != waitingPopup){
			waitingPopup.dismiss();
			waitingPopup = null;
		}
	}
	
	@Override
	public void onDataReceived(int callbackid, String emessage, JSONArray jdata, String ssid, byte[] pdfHash) {
		switch(callbackid){
			case 112:{// 目录
				if(jdata != null){
					ArrayList<SectionData> data = (ArrayList<SectionData>) new JsonHelper().fromJson(jdata.toString(), new TypeHolder<ArrayList<SectionData>>(){}.type);
					unit.m_sectionlist = data;
					populateList();
				}
				if(waitingPopup != null){
					waitingPopup.dismiss();
					waitingPopup = null;
				}
				break;
			}
		}
	}
	
	public final void populateList(){
		if(unit.m_sectionlist.size() > 0){
			final SectionAdapter adapter = new SectionAdapter(getHostContext(), unit.m_sectionlist);
			gridView.setAdapter(adapter);
			gridView.setOnItemClickListener(new SectionItemClickListener());
	    }else{
    		Toast.makeText(getHostContext(), "没有单元信息。", Toast.LENGTH_LONG).show();
	    }
	}
}
