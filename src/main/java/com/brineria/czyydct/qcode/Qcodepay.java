package com.brineria.czyydct.qcode;

import app.media.AppUtils;
import app.media.ContentFragment;
import app.media.JsonRequestTask;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.brineria.czyydct.MainActivity;
import com.brineria.czyydct.R;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.utilitis.BaseActivity;

import java.util.HashMap;

import org.json.JSONArray;

// 扫码支付：服务器生成本书的微信收款二维码，用户扫码支付后点击按钮查询支付结果
public class Qcodepay extends BaseActivity {
    public ImageView codeView;
    public Button backButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qcodepay);
        codeView = findViewById(R.id.ivQRCode);
        backButton = findViewById(R.id.ButtonBack);
        backButton.setText("正在生成支付二维码，请稍候......");
        backButton.setEnabled(false);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playClickSound();
                HashMap<String, String> params = new HashMap<>();
                params.put("marketid", "D");
                params.put("tradeno", MainApp.lessonState.lessonName);
                params.put("bookid", String.valueOf(MainApp.lessonState.selectedId));
                new JsonRequestTask("https://app.example/v3/WXpay/querypay", 9, params, Qcodepay.this)
                        .executeOnExecutor(ContentFragment.cachedThreadPool);
            }
        });

        HashMap<String, String> params = new HashMap<>();
        params.put("marketid", "D");
        params.put("bookid", String.valueOf(MainApp.lessonState.selectedId));
        params.put("saleprice", getIntent().getStringExtra("saleprice"));
        params.put("deviceid", MainApp.deviceId);
        new JsonRequestTask("https://app.example/v3/WXpay/codepay", 8, params, this)
                .executeOnExecutor(ContentFragment.cachedThreadPool);
    }

    // 服务器返回：8 生成收款码，9 查询支付结果
    @Override
    public void handleServerData(int code, String message, JSONArray data, String url, byte[] blob) {
        if (code == 8) {
            // [订单号, 收款码链接]
            MainApp.lessonState.lessonName = data.optString(0, "");
            codeView.setImageBitmap(AppUtils.createQrCode(data.optString(1, ""), 400, 400, "UTF-8", "H", "1",
                    getResources().getColor(R.color.colorPrimaryDark), getResources().getColor(R.color.colorWhite), null, 0f));
            backButton.setText("请用微信扫码支付，支付完成后点击此处。");
            backButton.setEnabled(true);
        } else if (data.optString(0, "").equals("SUCCESS")) {
            MainApp.lessonState.selectedIds.add(MainApp.lessonState.selectedId);
            MainActivity activity = (MainActivity) MainApp.activityStack.get(MainActivity.class.getName());
            if (activity != null) activity.updateBuyMenuTitle();
            finish();
        } else {
            backButton.setText("尚未收到您的支付，请支付完成后再点击此处。");
        }
    }
}
