package com.brineria.czyydct.columns;

import app.media.ContentFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brineria.czyydct.R;
import com.brineria.czyydct.application.MainApp;

// 联系我们：客服联系方式，及联系时需要的用户ID
public class ContactUs extends ContentFragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        cachePath = "ContactUs";
        layoutResId = R.layout.fragment_contactus;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView userIdView = rootView.findViewById(R.id.tvUser);
        userIdView.setText("用户ID：D" + MainApp.lessonState.userId + "-B" + MainApp.lessonState.selectedId);
    }
}
