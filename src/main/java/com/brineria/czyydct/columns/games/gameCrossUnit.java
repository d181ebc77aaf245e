/*
 * Shows a grid of crossword game units for the selected book, loaded from a server request, plus a
 * separate "continuous" entry with its totals. onViewCreated shows a waiting popup, resets the
 * list shared on the activity, starts the request with id 56 and wires the grid to UnitAdapter and
 * UnitClickListener, both of which read that same activity list. onDataReceived fills the list
 * from the response rows, refreshes the grid, reveals and locks or unlocks the continuous entry,
 * then closes the popup. Tapping an unlocked unit or the continuous entry navigates to the game
 * screen; tapping a locked one opens a purchase dialog.
 */
package com.brineria.czyydct.columns.games;

import app.splash.PurchaseDialog;
import app.media.AppUtils;
import app.media.ContentFragment;
import app.media.JsonRequestTask;
import app.text.StringUtils;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class gameCrossUnit extends ContentFragment
{
	/**
	 * Views of the continuous-mode entry, filled only after the response arrives.
	 */
	public TextView continueCountView, continueRateView;
	public LinearLayout continueLayout;
	public UnitAdapter unitAdapter;
	/**
	 * Kept so UnitAdapter.getView can inflate item rows after onCreateView returns.
	 */
	public LayoutInflater inflater;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.inflater = inflater;
		cachePath = "GameCrossUnit";
		layoutResId = R.layout.fragment_gamecrossunit;
		return inflater.inflate(R.layout.fragment_gamecrossunit, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View itemView, @Nullable Bundle savedInstanceState)
	{
		// The waiting popup stays up until onDataReceived or onDestroyView dismisses it.
		popupWindow = new PopupWindow();
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		View vp = View.inflate(getActivity(), R.layout.popwindow_waiting, null);
		popupWindow.setContentView(vp);
		popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		// The old list is emptied and replaced, so the grid and click listener only ever see rows
		// from this request.
		if (activity.gameCrossList != null)
		{
			activity.gameCrossList.clear();
			activity.gameCrossList.trimToSize();
			activity.gameCrossList = null;
		}
		activity.gameCrossList = new ArrayList<>();
		HashMap<String, String> map = StringUtils.singletonMap("marketid", "D");
		map.put("bookid", MainApp.lessonState.selectedId + "");
		map.put("gametype", "1");
		// The id 56 is how onDataReceived recognises this response among others delivered to the
		// fragment.
		JsonRequestTask mTask = new JsonRequestTask("https://api.example/v3/game/gameunit", 56, map, activity);
		mTask.executeOnExecutor(cachedThreadPool);
		super.onViewCreated(itemView, savedInstanceState);
		continueLayout = rootView.findViewById(R.id.llContinue);
		continueCountView = rootView.findViewById(R.id.tvContinueCount);
		continueRateView = rootView.findViewById(R.id.tvContinueRate);
		// INVISIBLE rather than GONE keeps its space in the layout while hidden; it is shown once
		// data arrives.
		continueLayout.setVisibility(View.INVISIBLE);
		GridView mGridView = rootView.findViewById(R.id.gvGameUnit);
		unitAdapter = new UnitAdapter();
		mGridView.setAdapter(unitAdapter);
		UnitClickListener mOnItemClickListener = new UnitClickListener();
		mGridView.setOnItemClickListener(mOnItemClickListener);
		// Integer division gives whole columns of about 78dp each; if 78dp converts to 234 px, a
		// 1080-px-wide screen gets 4 columns.
		int width = MainApp.screenWidth / AppUtils.dpToPx(activity, 78.0F);
		mGridView.setNumColumns(width);
	}

	@Override
	public void onDataReceived(int id, String url, JSONArray data, String action, byte[] content)
	{
		if (id == 56)
		{
			int rates = 0, times = 0;
			if (data != null)
			{
				// Each row is an array of [stage, kind, title, rate, time], with defaults used for
				// missing fields.
				for (int i = 0; i < data.length(); i++)
				{
					JSONArray jArray = data.optJSONArray(i);
					int stage = jArray.optInt(0, -1);
					int kind = jArray.optInt(1, 0);
					String title = jArray.optString(2, "");
					int rate = jArray.optInt(3, 0);
					int time = jArray.optInt(4, 0);
					// a row of kind 0 carries the continuous-mode totals, not a unit
					if (kind == 0)
					{
						times = time;
						rates = rate;
					} else
					{
						UnitItem mItem = new UnitItem();
						mItem.title = title;
						// The rate is divided by 100 with integer division, so 8750 shows as
						// "87%"; zero shows as "--".
						if (rate == 0) mItem.rate = "--";
						else mItem.rate = (rate / 100) + "%";
						// Seconds become minutes and seconds, so 125 shows as 2'5"; zero shows as
						// "--".
						if (time == 0) mItem.time = "--";
						else mItem.time = time / 60 + "'" + time % 60 + "\"";
						mItem.unlockState = stage;
						mItem.kind = kind;
						activity.gameCrossList.add(mItem);
					}
				}
			}
			// This also runs when data is null, so the totals then read zero and the grid is
			// empty.
			unitAdapter.notifyDataSetChanged();
			continueLayout.setVisibility(View.VISIBLE);
			String str = "已连过" + times + "关";
			continueCountView.setText(str);
			str = "总正确率" + (rates / 100) + "%";
			continueRateView.setText(str);

			FrameLayout coverLayout = rootView.findViewById(R.id.flContinueTitle);
			// The entry is unlocked when lessonState is disabled or has a valid selection;
			// otherwise a lock drawable covers it.
			boolean hasGrant = MainApp.lessonState.disabled || MainApp.lessonState.hasValidSelection();
			if (hasGrant) coverLayout.setForeground(null);
			else coverLayout.setForeground(getResources().getDrawable(R.drawable.ic_locked));
			continueLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Access is checked again at tap time, because the state may have changed
					// since the entry was drawn.
					boolean hasGrant = MainApp.lessonState.disabled || MainApp.lessonState.hasValidSelection();
					if (!hasGrant)
					{
						PurchaseDialog mPurchaseDialog = new PurchaseDialog(activity);
						mPurchaseDialog.show();
						return;
					}
					activity.playClickSound();
					// The continuous entry stores -100 here where a unit tap stores its grid
					// position, and it resets the other progress fields before navigating.
					activity.lastSelection = -100;
					activity.scrollPosition2 = 0;
					activity.progressStep = 0;
					activity.bookIndex = 0;
					activity.navController.navigate(R.id.id_gamecross);
				}
			});
			// The waiting popup closes only after a response with id 56 has been handled.
			if (popupWindow != null)
			{
				popupWindow.dismiss();
				popupWindow = null;
			}
		}
	}

	public class UnitClickListener implements GridView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The grid position indexes the shared activity list directly, because the adapter
			// draws row N from list entry N.
			UnitItem item = activity.gameCrossList.get(position);
			if (item == null) return;
			// A stage of zero or below marks the unit as locked.
			if (item.unlockState <= 0)
			{
				PurchaseDialog mPurchaseDialog = new PurchaseDialog(activity);
				mPurchaseDialog.show();
				return;
			}
			activity.playClickSound();
			activity.lastSelection = position;
			activity.navController.navigate(R.id.id_gamecross);
		}
	}

	public class UnitAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			// The count comes straight from the shared list, so notifyDataSetChanged must follow
			// any change to it.
			return activity.gameCrossList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Recycled views keep their UnitHolder in the tag, so findViewById runs only once per
		 * inflated row.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			UnitHolder mHolder;
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.item_gameunit, parent, false);
				mHolder = new UnitHolder();
				mHolder.titleView = convertView.findViewById(R.id.tvTitle);
				mHolder.rateView = convertView.findViewById(R.id.tvRate);
				mHolder.timeView = convertView.findViewById(R.id.tvTime);
				mHolder.coverLayout = convertView.findViewById(R.id.flGameUnit);
				convertView.setTag(mHolder);
			} else mHolder = (UnitHolder) convertView.getTag();
			UnitItem item = activity.gameCrossList.get(position);

			mHolder.titleView.setText(item.title);
			mHolder.rateView.setText(item.rate);
			mHolder.timeView.setText(item.time);

			// Both branches set the foreground, so a recycled row never keeps a lock overlay from
			// a previous item.
			if (item.unlockState <= 0) mHolder.coverLayout.setForeground(getResources().getDrawable(R.drawable.ic_locked));
			else mHolder.coverLayout.setForeground(null);

			return convertView;
		}

		public class UnitHolder
		{
			public TextView titleView;
			public TextView rateView, timeView;
			public FrameLayout coverLayout;
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// This covers the case where the view is destroyed before the response arrives while the
		// popup is still showing.
		if (popupWindow != null)
		{
			popupWindow.dismiss();
			popupWindow = null;
		}
	}

}
