/*
 * Shows the outcome of an Alipay payment and confirms it with the server. If the RESULT extra is
 * "9000", a five-second countdown runs and then a querypay request is sent. A command-12 reply
 * with a success trade status marks the book as bought, resets MainActivity's indexes and starts
 * PayReturnTask after 500 ms. Any other RESULT shows a failure message and starts PayReturnTask
 * after 500 ms. startPaymentCheck and the back button share lastCheckTime to space out repeated
 * checks.
 */
package com.brineria.czyydct.aliapi;

import app.media.JsonRequestTask;
import app.core.base.pay.PayReturnTask;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.brineria.czyydct.MainActivity;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;

import java.util.HashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

public class Alipayresult extends AppCompatActivity implements JsonRequestTask.HttpCallback {
    /**
     * Kept so onDestroy can cancel it; it stays null when RESULT is not "9000".
     */
    public CountDownTimer countDownTimer;
    public Button backButton;
    /**
     * Set by startPaymentCheck; it starts at 0, so the first failure-state click passes the
     * 3-second guard.
     */
    public long lastCheckTime;
    @Override
    public void onStart(String s) {
    }

    @Override
    public void onResult(JsonRequestTask task, JsonRequestTask.HttpResult result) {
        if (!TextUtils.isEmpty(result.body)) {
            JSONArray root;
            try {
                root = new JSONArray(result.body);
            } catch (JSONException e) {
                Toast.makeText(this, "解析数据错误。", Toast.LENGTH_LONG).show();
                e.printStackTrace();
                return;
            }
            // A non-zero status shows the server's own message from element 1.
            if (root.optInt(0, -1) != 0) {
                final String s = root.optString(1, "");
                Toast.makeText(this, s, Toast.LENGTH_LONG).show();
                return;
            }
            int resp_cmd = root.optInt(2, 0);
            if (resp_cmd == 12) {
                switch (root.optJSONArray(4).optString(0, "")) {
                    // The three success strings fall through to one branch; any other value,
                    // including empty, counts as a problem.
                    case "TRADE_SUCCESS":
                    case "TRADE_FINISHED":
                    case "SUCCESS":
                        backButton.setText("支付成功，正在返回。如未能返回请点击。");
                        // The 500 ms delay lets the success text show before the return check
                        // starts.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startPaymentCheck(Alipayresult.this);
                            }
                        }, 500L);
                        // The current book is recorded as purchased before MainActivity refreshes
                        // its buy menu title.
                        MainApp.lessonState.selectedIds.add(MainApp.lessonState.selectedId);
                        MainActivity acti = (MainActivity) MainApp.activityStack.get(MainActivity.class.getName());
                        if (acti != null) {
                            acti.readIndex = -1;
                            acti.writeIndex = -1;
                            acti.useIndex = -1;
                            acti.exerciseIndex = -1;
                            acti.dictationIndex = -1;
                            acti.wordCardIndex = -1;
                            acti.updateBuyMenuTitle();
                        }
                        break;
                    default:
                        backButton.setText("支付出现问题，请稍后再试，点击返回。");
                        // Backdating by 3000 ms lets the next click pass the guard at once; for
                        // example, now = 10000 gives 7000, and a click at 10001 is 3001 ms later,
                        // which is over 3000.
                        lastCheckTime = System.currentTimeMillis() - 3000L;
                        break;
                }
            } else {
                Toast.makeText(this, "服务器获取数据错误。", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, "服务器数据为空。", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onError(String s) {

    }

    @Override
    public void onProgress(String s, int i, int i1) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alipayresult);
        backButton = findViewById(R.id.ButtonBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String buttonText = backButton.getText().toString();
                // Clicks retry only while one of the two failure texts is shown and more than 3000
                // ms have passed since the last check, so countdown or success states ignore taps.
                if (System.currentTimeMillis() - lastCheckTime > 3000L &&
                        (buttonText.equals("支付失败，正在返回。如未能返回请点击。")
                                || buttonText.equals("支付出现问题，请稍后再试，点击返回。"))) {
                    startPaymentCheck(Alipayresult.this);
                }
            }
        });
        countDownTimer = null;
        String result = getIntent().getStringExtra("RESULT");
        if (TextUtils.equals(result, "9000")) {
            backButton.setText("正在支付，请稍候......");
            // 每秒更新一次倒计时，结束后查询支付结果
            countDownTimer = new CountDownTimer(5000, 1000) {
                @Override
                public void onTick(long l) {
                    int count = (int) (l / 1000);
                    final String text = "正在确认支付，请稍候（" + count + "）秒，不要退出本页面。";
                    backButton.setText(text);
                }

                @Override
                public void onFinish() {
                    HashMap<String, String> objectObjectHashMap = new HashMap<>();
                    // The trade number comes from lessonName and the book id from selectedId.
                    objectObjectHashMap.put("marketid", "D");
                    objectObjectHashMap.put("tradeno", MainApp.lessonState.lessonName);
                    objectObjectHashMap.put("bookid", String.valueOf(MainApp.lessonState.selectedId));
                    new JsonRequestTask("https://app.learnsite.example/v3/ALIpay/querypay",
                            12, objectObjectHashMap, Alipayresult.this).executeOnExecutor(Executors.newCachedThreadPool());
                }
            };
            countDownTimer.start();
        } else {
            backButton.setText("支付失败，正在返回。如未能返回请点击。");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startPaymentCheck(Alipayresult.this);
                }
            }, 500L);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling prevents onFinish from sending querypay after the activity is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * lastCheckTime is stamped after starting the task, so the 3-second click guard counts from
     * this check.
     */
    public static void startPaymentCheck(Alipayresult alipayresult) {
        new PayReturnTask(alipayresult).start();
        alipayresult.lastCheckTime = System.currentTimeMillis();
    }
}
