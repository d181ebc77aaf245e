/*
 * Shows the exercise units of the selected book as a list and sends the user on to an exercise or
 * a purchase dialog. When the activity's wordPosition differs from MainApp.lessonState.selectedId,
 * onViewCreated shows a waiting popup, replaces activity.recordsG with a fresh list and starts
 * request 27. onDataReceived then fills that same list, refreshes the adapter, stores the loaded
 * id and dismisses the popup. The adapter, its binder and the click listener all read the row maps
 * held in activity.recordsG.
 */
package com.brineria.czyydct.columns.selmeren;

import app.text.StringUtils;
import app.splash.PurchaseDialog;
import app.media.ContentFragment;
import app.media.JsonRequestTask;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brineria.czyydct.MainActivity;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class selmerenFragment extends ContentFragment
{
	public SimpleAdapter unitAdapter;
	
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
							 ViewGroup container, Bundle savedInstanceState) {

		// These inherited fields are set before inflating so the base class has the cache key and
		// layout for this screen.
		cachePath = "SelmeRen";
		layoutResId = R.layout.fragment_selmeren;

		return inflater.inflate(layoutResId, container, false);
	}

	@Override
	public void onDestroyView() {

		super.onDestroyView();

		// A popup still waiting when the view goes away is dismissed here, and the null reference
		// makes onDataReceived skip its own dismiss.
		if (popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
		}
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		
		boolean loaded = true;
		int selectbid = activity.wordPosition;
		int newbid = MainApp.lessonState.selectedId;

		// The list is reloaded only when the book changed. wordPosition is updated only in
		// onDataReceived, so returning to the same book reuses the rows already in recordsG.
		if (selectbid != newbid){
			loaded = false;

			popupWindow = new PopupWindow();
			popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setFocusable(true);
			View contentView = View.inflate(getActivity(), R.layout.popwindow_waiting, null);
			popupWindow.setContentView(contentView);
			popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

			if (activity.recordsG != null) {
				activity.recordsG.clear();
				activity.recordsG.trimToSize();
				activity.recordsG = null;
			}
			// The new list must exist before the adapter below is built, because the adapter is
			// bound to this exact object and later fills land in it.
			activity.recordsG = new ArrayList<HashMap<String, Object>>();

			HashMap<String, String> params = StringUtils.singletonMap("marketid", "D");
			params.put("bookid", String.valueOf(MainApp.lessonState.selectedId));

			// Request code 27 is the value onDataReceived checks for before parsing.
			JsonRequestTask mRequestTask = new JsonRequestTask("https://edu.example/v3/exerdata/exerunit", 27, params, activity);
			mRequestTask.executeOnExecutor(cachedThreadPool);
		}

		super.onViewCreated(view, savedInstanceState);

		ListView lvUnitlist = rootView.findViewById(R.id.lvUnitlist);
		// Keys and view ids pair by position, so LastScore feeds both imgdone and tvdone, and
		// UserType feeds both flUnit and tvFree; ViewValueBinder tells them apart by view type and
		// id.
		unitAdapter = new SimpleAdapter(activity,
				activity.recordsG, R.layout.item_exerunit,
				new String[] {"UnitNamePre", "UnitIndex", "UnitTitle", "UserType",
						"NameCN", "LastScore", "LastScore", "UserType"},
				new int[] {R.id.tvUnitName, R.id.tvUnitIndex, R.id.tvTitle, R.id.flUnit,
						R.id.tvNamecn, R.id.imgdone, R.id.tvdone, R.id.tvFree
				});

		unitAdapter.setViewBinder(new ViewValueBinder());

		lvUnitlist.setAdapter(unitAdapter);
		lvUnitlist.setOnItemClickListener(new UnitItemClickListener());

		// With no request pending, the existing rows are shown now; otherwise onDataReceived does
		// the refresh.
		if (loaded) {
			unitAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDataReceived(int requestCode, String jsonString, JSONArray jsonArray, String url, byte[] data) {

		if (requestCode == 27) {

			// The list is cleared in place rather than replaced, since the adapter holds this same
			// object.
			activity.recordsG.clear();
			activity.recordsG.trimToSize();

			if (jsonArray != null) {

				for (int i = 0; i < jsonArray.length(); i++) {

					// Each record is positional: 0 user type, 1 unit id, 2 name, 3 title, 4
					// Chinese name, 5 last score, 6 right rate.
					JSONArray record = jsonArray.optJSONArray(i);
					int userType = record.optInt(0, -1);
					int unitId = record.optInt(1, 0);
					String unitName = record.optString(2, "");
					String unitTitle = record.optString(3, "");
					String nameCn = record.optString(4, "");
					int lastScore = record.optInt(5, 0);
					String rightRate = record.optString(6, "0.0%");
					String unitIndex= "";
					String unitNamePre = unitName;
					//取索引
					Pattern p = Pattern.compile("\\s*-\\s*\\d+$");
					// For "Unit - 12" the index becomes "  12" (only the dash is removed, spaces
					// remain) and the prefix becomes "Unit". Without a dash, "Unit 3" gives index
					// " 3" and prefix "Unit".
					Matcher m = p.matcher(unitName);
					if (m.find()){
						unitIndex = m.group().replaceAll("-", "");
						unitNamePre = m.replaceAll("").trim();
					} else {
						p = Pattern.compile("\\s*\\d+$");
						m = p.matcher(unitName);
						if (m.find()){
							unitIndex = m.group();
							unitNamePre = m.replaceAll("").trim();
						}
					}

					// A blank title falls back to the full unit name.
					if (unitTitle.trim().length() == 0) {
						unitTitle = unitName;
					}

					HashMap<String, Object> item = new HashMap<String, Object>();
					// The untrimmed name is kept for building the title on click.
					item.put("UnitName", jsonArray.optJSONArray(i).optString(2, ""));
					item.put("UnitNamePre", unitNamePre);
					item.put("UnitIndex", unitIndex);
					item.put("UnitTitle", unitTitle);
					item.put("NameCN", nameCn);
					item.put("LastScore", lastScore);
					item.put("RightRate", rightRate);
					item.put("UserType", userType);
					item.put("UnitID", unitId);

					activity.recordsG.add(item);
				}
			}

			unitAdapter.notifyDataSetChanged();
			activity.wordPosition = MainApp.lessonState.selectedId;

			if (popupWindow != null) {
				popupWindow.dismiss();
				popupWindow = null;
			}
		}
	}

	public class ViewValueBinder implements SimpleAdapter.ViewBinder
	{
		@Override
		public boolean setViewValue(View view, Object data, String textRepresentation) {

			if (view instanceof ImageView && data instanceof Integer) {

				ImageView iv = (ImageView) view;
				// Level 1 marks a unit with a score (0 or more); level 0 marks an untested one
				// (negative).
				iv.setImageLevel((int) data >= 0 ? 1 : 0);

				return true;
			}
			if (view instanceof FrameLayout && data instanceof Integer){

				FrameLayout fv = (FrameLayout) view;
				// A user type of zero or below shows the lock overlay, matching the purchase check
				// on click.
				fv.setForeground((int) data <=0 ? getResources().getDrawable(R.drawable.ic_locked3) : null);

				return true;
			}
			if (view instanceof TextView && data instanceof Integer) {

				TextView tv = (TextView) view;
				int iData = (int) data;

				// Scores are held in tenths: 857 shows as "得分：85.7", while values from 0 to 9 show
				// "得分：0".
				if (view.getId() == R.id.tvdone) {

					String showText;
					if (iData < 0) {
						showText = "未测";
					} else {
						if (iData <=9) {
							showText = "得分：0";
						} else {
							String s1 = String.valueOf(iData);
							showText = StringUtils.startBuilder("得分：")
									.append(s1.substring(0, s1.length() - 1))
									.append(".")
									.append(s1.substring(s1.length()-1))
									.toString();
						}
					}
					tv.setText(showText);

				} else if  (view.getId() == R.id.tvFree){

					// The free tag is visible only for user types 1 through 99.
					if (iData > 0 && iData < 100){
						tv.setVisibility(View.VISIBLE);
					} else {
						tv.setVisibility(View.INVISIBLE);
					}
				}
				return true;
			}
			// Returning false leaves the string fields to SimpleAdapter's default text binding.
			return false;
		}
	};

	public class UnitItemClickListener  implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			HashMap<String, Object> rowinfo = (HashMap<String, Object>) parent.getItemAtPosition(position);
			if ((Integer) rowinfo.get("UserType") <= 0) {

				PurchaseDialog purchaseDialog = new PurchaseDialog(activity);
				purchaseDialog.show();

			} else {

				activity.playClickSound();

				activity.listPosition = position;
				activity.exerciseSetId = (Integer) rowinfo.get("UnitID");

				String exerTitle = (String) rowinfo.get("UnitName");
				String subTitle = (String) rowinfo.get("UnitTitle");

				// "Unit 3" with title "Colours" becomes "Unit 3 Colours". A title equal to the
				// name is not repeated, and a null name uses the title alone.
				if (exerTitle != null ) {
					if (!exerTitle.equals(subTitle)) {
						exerTitle = StringUtils.concatThree(exerTitle," ", subTitle);
					}
				} else {
					exerTitle = subTitle;
				}

				activity.bookTitle = exerTitle;
				// The activity fields are set before navigating to the exercise start destination.
				activity.navController.navigate(R.id.id_exerstart);
			}
		}
	}
}
