package com.brineria.czyydct.columns;

import app.media.ContentFragment;
import app.media.JsonRequestTask;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brineria.czyydct.R;
import com.brineria.czyydct.application.MainApp;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

// 选择课本：列出服务器提供的课本，选中后打开该课本
public class SelectBook extends ContentFragment {
    public ArrayList<HashMap<String, Object>> books = new ArrayList<>();
    public SimpleAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        cachePath = "SelectBook";
        layoutResId = R.layout.fragment_selectbook;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView listView = view.findViewById(R.id.lvBooks);
        adapter = new SimpleAdapter(activity, books, android.R.layout.simple_list_item_2,
                new String[]{"BookName", "GradeSem"}, new int[]{android.R.id.text1, android.R.id.text2});
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                activity.playClickSound();
                HashMap<String, Object> book = books.get(position);
                activity.openBook(MainApp.lessonState.userId, (Integer) book.get("BookID"),
                        (String) book.get("BookName"), (String) book.get("GradeSem"), false);
            }
        });
        new JsonRequestTask("https://api.host.example/v3/bookdata/booklist", 2, new HashMap<>(), activity)
                .executeOnExecutor(ContentFragment.cachedThreadPool);
    }

    // 课本列表：[[课本ID, 书名, 年级学期, 出版社, 封面地址], ...]
    @Override
    public void onDataReceived(int urlTag, String nonce, JSONArray data, String message, byte[] bytes) {
        if (urlTag != 2 || data == null) return;
        books.clear();
        for (int i = 0; i < data.length(); i++) {
            JSONArray row = data.optJSONArray(i);
            HashMap<String, Object> book = new HashMap<>();
            book.put("BookID", row.optInt(0));
            book.put("BookName", row.optString(1));
            book.put("GradeSem", row.optString(2));
            books.add(book);
        }
        adapter.notifyDataSetChanged();
    }
}
