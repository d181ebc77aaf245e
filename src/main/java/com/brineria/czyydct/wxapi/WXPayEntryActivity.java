/*
 * Shows the result of a WeChat payment and confirms it with the backend before returning to the
 * app. The SDK delivers the payment response to onResp through the intent passed in onCreate or
 * onNewIntent. On success a query is sent one second later, and onResult reads its reply to record
 * the purchase in MainApp.lessonState and reset MainActivity. backButton serves both as the status
 * line and as a manual return button. returnToApp writes lastReturnTime, and a tap within 3000 ms
 * of a return is ignored.
 */
package com.brineria.czyydct.wxapi;

import app.text.StringUtils;
import app.core.base.pay.PayReturnTask;
import app.media.JsonRequestTask;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.brineria.czyydct.MainActivity;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;

import java.util.HashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler,
        JsonRequestTask.HttpCallback {

    public Button backButton;
    public IWXAPI wxApi;
    /**
     * Milliseconds of the last return; it starts at 0, so the first tap passes the 3000 ms check.
     */
    public long lastReturnTime;

    /**
     * Starts a PayReturnTask and stamps the time; the click listener set in onCreate reads that
     * stamp.
     */
    public static void returnToApp(WXPayEntryActivity activity) {
        new PayReturnTask(activity).start();
        activity.lastReturnTime = System.currentTimeMillis();
    }

    @Override
    public void onStart(String msg) {
    }

    @Override
    public void onResult(JsonRequestTask mission, JsonRequestTask.HttpResult result) {
        if (TextUtils.isEmpty(result.body)) {
            Toast.makeText(this, "服务器数据为空。", Toast.LENGTH_LONG).show();
            return;
        }
        JSONArray sourceStr;
        try {
            sourceStr = new JSONArray(result.body);
        } catch (JSONException e) {
            Toast.makeText(this, "解析数据错误。", Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return;
        }
        // A non-zero status shows the server's own message from item 1, or an empty toast if it is
        // missing.
        if (0 != sourceStr.optInt(0, -1)) {
            Toast.makeText(this, sourceStr.optString(1, ""), Toast.LENGTH_LONG).show();
            return;
        }
        int service = sourceStr.optInt(2, 0);
        switch (service) {
            // 9 is the number given to the querypay request in onResp. Item 0 of the nested array
            // holds the payment state, and only "SUCCESS" counts as paid.
            case 9:
                String state = sourceStr.optJSONArray(4).optString(0, "");
                if (state.equals("SUCCESS")) {
                    backButton.setText("支付成功，正在返回。如未能返回请点击。");
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            returnToApp(WXPayEntryActivity.this);
                        }
                    }, 500);
                    // The selected book is marked as bought. If MainActivity is in the stack, its
                    // six indices are set to -1 and its buy menu title is refreshed.
                    MainApp.lessonState.selectedIds.add(MainApp.lessonState.selectedId);
                    MainActivity activity = (MainActivity) MainApp.activityStack.get(MainActivity.class.getName());
                    if (null != activity) {
                        activity.readIndex = -1;
                        activity.writeIndex = -1;
                        activity.useIndex = -1;
                        activity.exerciseIndex = -1;
                        activity.dictationIndex = -1;
                        activity.wordCardIndex = -1;
                        activity.updateBuyMenuTitle();
                    }
                } else {
                    backButton.setText("支付出现问题，请稍后再试，点击返回。");
                    // Backdating by 3000 ms lets the next tap return at once: a tap 1 ms later
                    // gives a difference of 3001, which passes the check.
                    lastReturnTime = System.currentTimeMillis() - 3000;
                }
                break;
            default:
                Toast.makeText(this, "服务器获取数据错误。", Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    public void onError(String err) {
    }

    @Override
    public void onProgress(String msg, int progress, int max) {
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_wxpay_result);

        backButton = findViewById(R.id.ButtonBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                long time = System.currentTimeMillis();
                // After a return at 10,000 ms, a tap at 12,000 is ignored (a gap of 2,000 ms),
                // while one at 13,001 passes.
                if (time - lastReturnTime > 3000)
                    returnToApp(WXPayEntryActivity.this);
            }
        });

        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // The new intent goes to the SDK, so onResp runs again for a payment result that arrives
        // while this activity already exists.
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only payment responses are handled: 0 is success, -1 failure and -2 cancel. Any other
        // code leaves the text unchanged and schedules no return.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {

            if (resp.errCode == 0) {
                backButton.setText("正在支付，请稍候......");
                // Handler() binds to the calling thread's looper, and onResp runs from
                // handleIntent in onCreate or onNewIntent, so this runs on that thread a second
                // later. It sends lessonName as the trade number with the selected book id, and
                // the reply reaches onResult as case 9.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        String marketId = "D";
                        HashMap<String, String> params = StringUtils.singletonMap("marketid", marketId);
                        params.put("tradeno", MainApp.lessonState.lessonName);
                        params.put("bookid", String.valueOf(MainApp.lessonState.selectedId));
                        JsonRequestTask task = new JsonRequestTask(
                                "https://app.backend.example/v3/WXpay/querypay", 9, params, WXPayEntryActivity.this);
                        task.executeOnExecutor(Executors.newCachedThreadPool());
                    }
                }, 1000);
            } else if (resp.errCode == -1) {
                // Failure and cancel both return after 500 ms without asking the server.
                backButton.setText("支付失败，正在返回。如未能返回请点击。");
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        returnToApp(WXPayEntryActivity.this);
                    }
                }, 500);
            } else if (resp.errCode == -2) {
                backButton.setText("支付取消，正在返回。如未能返回请点击。");
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        returnToApp(WXPayEntryActivity.this);
                    }
                }, 500);
            }
        }
    }
}
