/*
 * Shows the notes of one unit as a tappable list. onViewCreated puts up a centred waiting popup,
 * swaps in a fresh activity.noteList and requests the notes for activity.unitId. onDataReceived
 * fills that same list from the reply and either refreshes the adapter or, when the unit has
 * exactly one note, opens the note page directly. The note list, the chosen note index
 * (sessionCount), the unit fields and the title all live on the shared activity, so the note page
 * and the unit menus read and write the same state. While the waiting popup exists, the back icon
 * ignores taps.
 */
package com.brineria.czyydct.columns.XBNotes;

import app.text.StringUtils;
import app.media.ContentFragment;
import app.media.JsonRequestTask;

import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brineria.czyydct.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class noteList extends ContentFragment {
    /**
     * Wraps activity.noteList by reference, so that list must be refilled in place and never
     * replaced while this adapter is in use.
     */
    public SimpleAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        cachePath = "NoteList";

        // 设置UI布局ID
        layoutResId = R.layout.fragment_notelist;

        return inflater.inflate(R.layout.fragment_notelist, container, false);
    }

    @Override
    public void onDataReceived(int requestCode, String strMessage, JSONArray jsonData, String rawResponse, byte[] rawData) {

        // Only replies tagged 88 are handled; that is the code given to the request sent from
        // onViewCreated.
        if (requestCode == 88) {
            // Cleared in place rather than reassigned, so the adapter built in onViewCreated still
            // sees the rows added below.
            activity.noteList.clear();
            activity.noteList.trimToSize();

            if (jsonData != null) {
                for (int i = 0; i < jsonData.length(); i++) {
                    JSONArray newRow = jsonData.optJSONArray(i);

                    // Each reply row is an array: column 0 becomes the list title and column 1 the
                    // note body that the note page renders as HTML. A missing column becomes an
                    // empty string.
                    String strENText = newRow.optString(0, "");
                    String strCNText = newRow.optString(1, "");

                    HashMap<String, Object> noteItem = new HashMap<>();
                    noteItem.put("NoteTitle", strENText);
                    noteItem.put("NoteData", strCNText);
                    activity.noteList.add(noteItem);
                }
            }

            // Dismissing the popup and nulling it also re-enables the back icon, whose handler
            // returns early while the popup is set.
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }

            int nLists = activity.noteList.size();

            // With exactly one note the list is skipped and note 0 is opened. With zero or several
            // notes the list is refreshed, so an empty reply shows an empty list.
            if (nLists == 1) {
                // 该单元只有1片笔记，直接进入单篇笔记的学习内容页面
                activity.sessionCount = 0;
                activity.navController.navigate(R.id.id_notemain);
            } else {
                adapter.notifyDataSetChanged();
            }
        }

    }

    @Override
    public void onDestroyView() {
        // The popup is tied to the activity window rather than this view, so it is closed here in
        // case the view goes away before the reply arrives.
        super.onDestroyView();

        // 关闭等待提示框
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }

    }

    // 笔记列表单项的点击事件
    public class NoteItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            activity.playClickSound();

            // The tapped row index doubles as the index into activity.noteList, which the note
            // page reads to choose its note.
            activity.sessionCount= position;
            activity.navController.navigate(R.id.id_notemain);
        }
    }

    /**
     * Lists every unit from activity.recordsE in a popup menu; picking one reloads this screen for
     * that unit.
     */
    public class UnitMenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The unit list is filled by the unit screen; without it there is nothing to offer.
            if (activity.recordsE == null) {
                return;
            }

            // PopupMenu(Context context, View anchor)创建关联到另一个 View 的 PopupMenu 实例
            activity.playClickSound();
            PopupMenu popupMenu = new PopupMenu(activity, v);
            Menu menu = popupMenu.getMenu();

            int nItems = activity.recordsE.size();

            for (int i = 0; i < nItems; i++) {
                HashMap<String, Object> noteItem = activity.recordsE.get(i);

                String strENText = (String) noteItem.get("ENText");
                String strCNText = (String) noteItem.get("CNText");

                // The label becomes "EN CN" unless both texts are equal, in which case the English
                // text is shown alone. For example "Unit 1" with "第一单元" gives "Unit 1 第一单元".
                if (strENText == null || !strENText.equals(strCNText)) {
                    strENText = StringUtils.concatThree(strENText, " ", strCNText);
                }

                // add()方法的第一个参数是组别，第二个参数是组中的id，第三个参数是顺序号，第四个参数是标题
                MenuItem item = menu.add(0, i + 1, i, strENText);

                Object oUserType = noteItem.get("UserType");
                // Units with a missing or non-positive UserType stay listed but greyed out, so
                // they cannot be picked.
                int userType = (oUserType != null) ? ((Integer) oUserType).intValue() : 0;

                if (userType <= 0) {
                    item.setEnabled(false);
                }
            }

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Menu ids were assigned as i + 1; the helper is called with 1 and its result
                    // is used as the recordsE index.
                    int position = StringUtils.menuIndexOf(activity, item, 1);
                    //选择成功后的弹窗或视图切换都写在这个回调方法中
                    HashMap<String, Object> unitItem = activity.recordsE.get(position);

                    String strUnitTitle = (String) unitItem.get("ENText");

                    Object oUnitID = unitItem.get("UnitID");
                    int nUnitID = (oUnitID != null) ? ((Integer) oUnitID).intValue() : 0;

                    // These three fields are what onViewCreated and the title view read after
                    // navigation, so they must be set before navigate is called.
                    activity.noteListPosition = position;
                    activity.unitId = nUnitID;
                    activity.bookTitle = strUnitTitle;
                    activity.navController.navigate(R.id.id_notelist);
                    return true;
                }
            });

            popupMenu.show();
        }
    }

    /**
     * Puts a String straight into a TextView and returns false for anything else, which leaves
     * that view to SimpleAdapter's default binding.
     */
    public static class TextViewBinder implements SimpleAdapter.ViewBinder {
        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            // 如果不是 TextView 或数据不是字符串，则返回 false 表示未处理
            if (!(view instanceof TextView) || !(data instanceof String)) {
                return false;
            }

            TextView tv = (TextView) view;
            tv.setText((String) data);
            return true;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The popup is shown before the request is sent, so it is already up if the reply arrives
        // quickly, and it stays up until onDataReceived dismisses it.
        popupWindow = new PopupWindow();

        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);

        //加载 PopupWindow 要显示的布局
        View contentView = View.inflate(getActivity(), R.layout.popwindow_waiting, null);

        //设置 PopupWindow 的显示内容
        popupWindow.setContentView(contentView);

        int locationX = 0, locationY = 0; //在中央显示
        popupWindow.showAtLocation(requireActivity().getWindow().getDecorView(),
                Gravity.CENTER, locationX, locationY);

        // The old list is emptied and then dropped, and a new one is created before the adapter
        // below is built, so adapter and reply handler share the new list.
        if (activity.noteList != null) {
            activity.noteList.clear();
            activity.noteList.trimToSize();
            activity.noteList = null;
        }

        activity.noteList = new ArrayList<>();

        HashMap<String, String> params = new HashMap<>();
        // The unit id comes from whichever unit screen or menu navigated here last.
        params.put("unitid", String.valueOf(activity.unitId));

        JsonRequestTask jsonTask = new JsonRequestTask("https://app.mystair.cn/v3/bookdata/XBNotes", 88, params, activity);
        jsonTask.executeOnExecutor(cachedThreadPool);

        // The list view and icons below are looked up through rootView, so they are wired only
        // after the base class call.
        super.onViewCreated(view, savedInstanceState);

        ListView lvSectionList = (ListView)rootView.findViewById(R.id.lvSectionlist);
        // Only the NoteTitle key is shown per row; NoteData is carried along for the note page.
        adapter = new SimpleAdapter(activity, activity.noteList, R.layout.item_section,
                new String[] {"NoteTitle"}, new int[] {R.id.tvSectionName});
        adapter.setViewBinder(new TextViewBinder());

        lvSectionList.setAdapter(adapter);

        // 监听单项点击事件
        lvSectionList.setOnItemClickListener(new NoteItemClickListener());

        View imageView = rootView.findViewById(R.id.ivBack);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null) {
                    return;
                }

                activity.playClickSound();

                activity.navController.navigate(R.id.id_noteunit);
            }
        });

        imageView = rootView.findViewById(R.id.ivMenu);
        imageView.setOnClickListener(new UnitMenuClickListener());

        TextView tvTitle = (TextView)rootView.findViewById(R.id.tvTitle);
        // The title is treated as HTML, so markup in the unit title is rendered rather than shown
        // as text.
        tvTitle.setText(Html.fromHtml(activity.bookTitle));
    }
}
