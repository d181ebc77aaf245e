/*
 * Lists the videos of one unit. When the view is created it shows a centred waiting popup, gives
 * the activity a fresh videoList and posts a request tagged 80 for the selected book and the unit
 * held in activity.spokenIndex. The adapter is bound to that same list object, so onDataReceived
 * refills it in place, notifies the adapter and drops the popup. Tapping a row records its
 * position and name on the activity and navigates to id_videomain.
 */
package com.brineria.czyydct.columns.video;

import app.media.ContentFragment;
import app.media.JsonRequestTask;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class videoList extends ContentFragment {

    /**
     * Created in onViewCreated; onDataReceived notifies it after refilling the list.
     */
    public SimpleAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        cachePath = "VideoList";
        layoutResId = R.layout.fragment_videolist;
        return inflater.inflate(layoutResId, container, false);
    }

    @Override
    public void onDataReceived(int id, String token, JSONArray jsonArray, String path, byte[] bytes) {
        // Responses with any other id are ignored. Each array element is itself an array of id,
        // name, file name and URL; a missing field becomes 0 or an empty string.
        if (id == 80) {
            // 清理数据集
            activity.videoList.clear();
            activity.videoList.trimToSize();

            if (jsonArray != null) {
                // 创建数据行（Map）并填充至数据集
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONArray item = jsonArray.optJSONArray(i);

                    int videoId = item.optInt(0, 0);
                    String videoName = item.optString(1, "");
                    String fileName = item.optString(2, "");
                    String serverUrl = item.optString(3, "");

                    HashMap<String, Object> record = new HashMap<>();
                    record.put("VideoID", videoId);
                    record.put("VideoName", videoName);
                    record.put("FileName", fileName);
                    record.put("FileURL", serverUrl);
                    activity.videoList.add(record);
                }
            }

            adapter.notifyDataSetChanged();
            // Records in exerciseIndex the unit whose video list has just loaded.
            activity.exerciseIndex = activity.spokenIndex;

            // Set to null after dismissal so onDestroyView does not dismiss it a second time.
            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismisses the waiting popup if the view goes away before the response, so it is not left
        // showing.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // 开启本栏目本册专属等待窗口
        popupWindow = new PopupWindow();
        popupWindow.setHeight(LayoutParams.WRAP_CONTENT);// 设置控件高度
        popupWindow.setWidth(LayoutParams.WRAP_CONTENT);// 设置控件宽度
        popupWindow.setFocusable(true);// 设置弹出布局可焦点

        View contentView = View.inflate(getActivity(), R.layout.popwindow_waiting, null);
        popupWindow.setContentView(contentView);// 设置弹出布局的外观

        popupWindow.showAtLocation(
                requireActivity().getWindow().getDecorView(),
                Gravity.CENTER,
                0,
                0);

        // 创建数据集
        if (activity.videoList != null) {
            activity.videoList.clear();
            activity.videoList.trimToSize();
            activity.videoList = null;
        }
        activity.videoList = new ArrayList<>();

        // 发起资料请求
        HashMap<String, String> dictMap = new HashMap<>();
        // unitid comes from spokenIndex, which the unit screen sets to the tapped unit's id before
        // navigating here.
        dictMap.put("bookid", String.valueOf(MainApp.lessonState.selectedId));
        dictMap.put("unitid", String.valueOf(activity.spokenIndex));
        dictMap.put("videoonly", "0");
        new JsonRequestTask("https://service.example/v3/Lesson/videolist", 80, dictMap, activity).executeOnExecutor(cachedThreadPool);

        super.onViewCreated(view, savedInstanceState);

        ListView lvSectionlist = rootView.findViewById(R.id.lvSectionlist);
        adapter = new SimpleAdapter(activity,
                activity.videoList,
                R.layout.item_section,
                new String[]{"VideoName"},
                new int[]{
                        R.id.tvSectionName
                });

        // 开启文本绑定
        adapter.setViewBinder(new TextBinder());

        lvSectionlist.setAdapter(adapter);
        lvSectionlist.setOnItemClickListener(new VideoItemClickListener());
    }

    // 文本绑定类
    public class TextBinder implements SimpleAdapter.ViewBinder {

        @Override
        public boolean setViewValue(View view, Object data, String textRepresentation) {
            // 普通文本类
            if ((view instanceof TextView) & (data instanceof String)) {
                // 直接显示数据
                TextView tv = (TextView) view;
                String ss = (String) data;
                tv.setText(ss);
                return true;
            }
            return false;
        }
    }

    // 条目点击类
    public class VideoItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        @SuppressWarnings("unchecked")
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // 获取条目
            HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);

            activity.playClickSound();
            // The row position is stored in scorePosition; the unit screen stores -1 there when it
            // goes straight to the same destination for a single video.
            activity.scorePosition = position;
            activity.bookTitle = (String) item.get("VideoName");
            activity.navController.navigate(R.id.id_videomain);

        }
    }

}
