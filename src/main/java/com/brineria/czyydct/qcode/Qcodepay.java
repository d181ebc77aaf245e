package com.brineria.czyydct.qcode;

import app.media.AppUtils;
import app.media.ContentFragment;
import app.media.JsonRequestTask;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.brineria.czyydct.MainActivity;
import com.brineria.czyydct.R;
import com.brineria.czyydct.application.MainApp;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

// 扫码支付：服务器生成本书的微信收款二维码，用户扫码支付后点击按钮查询支付结果
public class Qcodepay extends AppCompatActivity implements JsonRequestTask.HttpCallback {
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

    @Override
    public void onStart(String url) {
    }

    @Override
    public void onResult(JsonRequestTask task, JsonRequestTask.HttpResult result) {
        if (TextUtils.isEmpty(result.body)) {
            Toast.makeText(this, "服务器数据为空。", Toast.LENGTH_LONG).show();
            return;
        }
        JSONArray root;
        try {
            root = new JSONArray(result.body);
        } catch (JSONException e) {
            Toast.makeText(this, "解析数据错误。", Toast.LENGTH_LONG).show();
            return;
        }
        if (root.optInt(0, -1) != 0) {
            Toast.makeText(this, root.optString(1, ""), Toast.LENGTH_LONG).show();
            return;
        }
        JSONArray data = root.optJSONArray(4);
        if (root.optInt(2, 0) == 8) {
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

    @Override
    public void onError(String msg) {
    }

    @Override
    public void onProgress(String url, int current, int total) {
    }
}
