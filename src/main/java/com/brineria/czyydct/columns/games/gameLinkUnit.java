/*
 * Shows a grid of game units for the selected book, plus a summary block for continued levels,
 * filled from one JSON request tagged 56. onViewCreated shows a waiting popup, replaces
 * activity.gameLinkList with a new empty list and starts the request. onDataReceived parses each
 * response row into a UnitItem in that list, refreshes GameUnitAdapter, fills the summary texts
 * and dismisses the popup. The adapter and GameUnitClickListener both index that same
 * activity-owned list. A locked unit (unlockState <= 0) or a locked summary opens a PurchaseDialog
 * instead of navigating.
 */
package com.brineria.czyydct.columns.games;

import app.splash.PurchaseDialog;

import app.media.AppUtils;
import app.media.ContentFragment;
import app.media.JsonRequestTask;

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

public class gameLinkUnit extends ContentFragment {
    /**
     * Created in onViewCreated after the request is started; onDataReceived refreshes it once rows
     * have been appended.
     */
    public GameUnitAdapter gameUnitAdapter;
    /**
     * Kept from onCreateView so the adapter can inflate grid cells.
     */
    public LayoutInflater layoutInflater;

    /**
     * Summary block, made invisible in onViewCreated and shown only after a response is handled.
     */
    public LinearLayout continueLayout;
    public TextView continueCountView, continueRateView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutInflater = inflater;
        cachePath = "GameLinkUnit";
        layoutResId = R.layout.fragment_gamelinkunit;
        return inflater.inflate(R.layout.fragment_gamelinkunit, container, false);
    }

    @Override
    public void onDataReceived(int what, String message, JSONArray jsonArray, String url, byte[] hexBytes) {
        // Only responses tagged 56, the code passed with the gameunit request, are handled; any
        // other code is ignored.
        if (what != 56) return;

        int count = 0, rate = 0;
        // A null array still falls through, so the grid refreshes and the summary shows 0 levels
        // and 0%.
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                // Each row is an array of unlock key, game id, name, correct rate and seconds;
                // missing fields take the defaults given.
                JSONArray array = jsonArray.optJSONArray(i);
                int gameKey = array.optInt(0, -1);
                int gameId = array.optInt(1, 0);
                String gameName = array.optString(2, "");
                int correct = array.optInt(3, 0);
                int seconds = array.optInt(4, 0);

                // Rows with a nonzero game id become grid cells; the id 0 row only carries the
                // summary totals.
                if (gameId != 0) {
                    UnitItem unitItem = new UnitItem();
                    unitItem.title = gameName;
                    // correct is in hundredths of a percent, so 8750 shows as 87% (integer
                    // division drops the rest); 0 shows as --.
                    if (correct == 0) unitItem.rate = "--"; else unitItem.rate = (correct / 100) + "%";
                    // 125 seconds shows as 2'5" (whole minutes, then leftover seconds, no zero
                    // padding); 0 shows as --.
                    if (seconds == 0) unitItem.time = "--"; else unitItem.time = (seconds / 60) + "'" + (seconds % 60) + "\"";
                    // An unlockState of 0 or below draws a lock on the cell and blocks its click.
                    unitItem.unlockState = gameKey;
                    unitItem.kind = gameId;
                    activity.gameLinkList.add(unitItem);
                } else {
                    // gameId 为 0 的一行是连关汇总数据
                    count = seconds;
                    // In the summary row seconds holds the level count and correct holds the rate;
                    // if several id 0 rows arrive, the last one wins.
                    rate = correct;
                }
            }
        }
        // Rows were appended to the shared list, so the grid must be told to redraw.
        gameUnitAdapter.notifyDataSetChanged();
        continueLayout.setVisibility(View.VISIBLE);
        continueCountView.setText("已连过" + count + "关");
        // Same hundredths scale as unit rates: 9525 shows as 95%.
        continueRateView.setText("总正确率" + (rate / 100) + "%");

        FrameLayout continueFrame = rootView.findViewById(R.id.flContinueTitle);
        // The summary is open when lessonState is disabled or has a valid selection; otherwise a
        // lock drawable covers it.
        if (MainApp.lessonState.disabled || MainApp.lessonState.hasValidSelection()) continueFrame.setForeground(null);
        else continueFrame.setForeground(getResources().getDrawable(R.drawable.ic_locked));

        continueLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same condition is checked again at click time; navigation state is reset to
                // zeros, with scrollPosition -100 instead of the grid index a unit click passes.
                if (MainApp.lessonState.disabled || MainApp.lessonState.hasValidSelection()) {
                    activity.playClickSound();
                    activity.scrollPosition = -100;
                    activity.scrollPosition2 = 0;
                    activity.progressStep = 0;
                    activity.bookIndex = 0;
                    activity.navController.navigate(R.id.id_gamelink);
                }
                else new PurchaseDialog(activity).show();
            }
        });

        // The waiting popup from onViewCreated is closed once the response has been handled.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dismissed here too, so the popup does not outlive the view when no response was handled.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Shown before the request starts and kept until onDataReceived or onDestroyView dismisses
        // it.
        popupWindow = new PopupWindow();
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        View popupView = View.inflate(getActivity(), R.layout.popwindow_waiting, null);
        popupWindow.setContentView(popupView);
        popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        // A list from an earlier visit is emptied and replaced, so units are not appended twice.
        if (activity.gameLinkList != null) {
            activity.gameLinkList.clear();
            activity.gameLinkList.trimToSize();
            activity.gameLinkList = null;
        }
        activity.gameLinkList = new ArrayList<>();

        HashMap<String, String> params = new HashMap<>();
        params.put("marketid", "D");
        params.put("bookid", String.valueOf(MainApp.lessonState.selectedId));
        params.put("gametype", "0");
        // The 56 passed here is the code onDataReceived checks for.
        new JsonRequestTask("https://app.example/v3/game/gameunit", 56, params, activity).executeOnExecutor(cachedThreadPool);

        super.onViewCreated(view, savedInstanceState);

        continueLayout = rootView.findViewById(R.id.llContinue);
        continueCountView = rootView.findViewById(R.id.tvContinueCount);
        continueRateView = rootView.findViewById(R.id.tvContinueRate);
        // INVISIBLE keeps the block's space in the layout until data arrives.
        continueLayout.setVisibility(View.INVISIBLE);

        GridView gridView = rootView.findViewById(R.id.gvGameUnit);
        gridView.setAdapter(gameUnitAdapter = new GameUnitAdapter());
        gridView.setOnItemClickListener(new GameUnitClickListener());
        // Columns are the screen width divided by 78dp in pixels; for example, 1080px at 3x
        // density (234px) gives 4 columns.
        gridView.setNumColumns(MainApp.screenWidth / AppUtils.dpToPx(activity, 78.0F));
    }

    public class GameUnitAdapter extends BaseAdapter {
        public int getCount() {
            // Reads the activity's list, which onViewCreated creates before this adapter is set.
            return activity.gameLinkList.size();
        }

        public Object getItem(int index) {
            return null;
        }

        public long getItemId(int index) {
            return index;
        }

        public View getView(int index, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Cell views are looked up once and then reused through the tag on recycled views.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.item_gameunit, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.titleView = convertView.findViewById(R.id.tvTitle);
                viewHolder.rateView = convertView.findViewById(R.id.tvRate);
                viewHolder.timeView = convertView.findViewById(R.id.tvTime);
                viewHolder.frameView = convertView.findViewById(R.id.flGameUnit);

                convertView.setTag(viewHolder);
            } else viewHolder = (ViewHolder) convertView.getTag();

            UnitItem item = activity.gameLinkList.get(index);
            viewHolder.titleView.setText(item.title);
            viewHolder.rateView.setText(item.rate);
            viewHolder.timeView.setText(item.time);

            // The foreground is set in both branches because a recycled cell may still carry an
            // earlier lock.
            if (item.unlockState <= 0) viewHolder.frameView.setForeground(getResources().getDrawable(R.drawable.ic_locked));
            else viewHolder.frameView.setForeground(null);
            return convertView;
        }

        public class ViewHolder {
            public TextView timeView;
            public TextView rateView;
            public TextView titleView;
            public FrameLayout frameView;
        }
    }

    public class GameUnitClickListener implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes the same list the adapter draws from.
            UnitItem item = activity.gameLinkList.get(position);
            if (item == null) return;
            if (item.unlockState <= 0) {
                new PurchaseDialog(activity).show();
                return;
            }
            activity.playClickSound();
            // Unlike a summary click, this passes the tapped grid position as scrollPosition.
            activity.scrollPosition = position;
            activity.navController.navigate(R.id.id_gamelink);
        }
    }
}
