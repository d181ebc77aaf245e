/*
 * Lets the user link an Alipay account to recover a lost account, find past payments or return to
 * the splash screen. Tapping the button requests authorization order info from the server, and
 * onResult hands that info to AuthTask.authV2 on a background thread. The result comes back to
 * authHandler as message 2. On success, the handler branches on MainApp.lessonState.lessonId,
 * either sending a follow-up request (replies 44 or 93) or returning a result to the caller.
 * onResult handles the replies, updating lessonState and the MainActivity found in
 * MainApp.activityStack.
 */
package com.brineria.czyydct.aliapi;

import app.login.PayBookDialog;
import app.media.JsonRequestTask;
import app.core.base.pay.AuthResult;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.alipay.sdk.app.AuthTask;
import com.brineria.czyydct.MainActivity;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;
import com.brineria.czyydct.SplashActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

public class Alifind extends AppCompatActivity implements JsonRequestTask.HttpCallback {
    /**
     * Bound to the main looper so the auth thread's message is handled on the UI thread, where
     * Toasts and finish() are allowed; only what == 2, the value the auth runnable sends, is acted
     * on.
     */
    @SuppressLint("HandlerLeak")
    public final Handler authHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == 2) {
                @SuppressWarnings("unchecked")
                AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                // 判断resultStatus 为 "9000" 且 result_code
                // 为 "200"则代表 授权成功
                if (TextUtils.equals(authResult.resultStatus, "9000") && TextUtils.equals(authResult.resultCode, "200")) {
                    // 获取 user_id
                    String auth_code = Uri.parse("https://app.learnsite.example?" + authResult.result).getQueryParameter("user_id");
                    // Matched with contains() in this order, so an id containing both "FindUser"
                    // and "ReLogin" takes this branch.
                    if (MainApp.lessonState.lessonId.contains("FindUser")) {
                        HashMap<String, String> objectObjectHashMap = new HashMap<>();
                        objectObjectHashMap.put("aliuserid", auth_code);
                        objectObjectHashMap.put("deviceid",MainApp.deviceId);
                        objectObjectHashMap.put("bookid",String.valueOf(MainApp.lessonState.selectedId));
                        // onResult handles the reply when element 2 is 44; each request runs on a
                        // newly created cached thread pool.
                        new JsonRequestTask("https://app.learnsite.example/v3/ALIpay/findaliuser",
                                44, objectObjectHashMap, Alifind.this).executeOnExecutor(Executors.newCachedThreadPool());
                    } else if (MainApp.lessonState.lessonId.contains("FakeLogin")) {
                        // No request is made here; the caller that started this activity for a
                        // result gets RESULT_OK with an intent naming SplashActivity.
                        Intent returnIntent = new Intent();
                        returnIntent.setClass(Alifind.this, SplashActivity.class);
                        setResult(RESULT_OK, returnIntent);
                        finish();
                    }else if (MainApp.lessonState.lessonId.contains("ReLogin")) {
                        HashMap<String, String> objectObjectHashMap = new HashMap<>();
                        objectObjectHashMap.put("aliuserid", auth_code);
                        // Only the Alipay user id is sent; onResult handles the reply as command
                        // 93.
                        new JsonRequestTask("https://app.learnsite.example/v3/ALIpay/findpay",
                                93, objectObjectHashMap, Alifind.this).executeOnExecutor(Executors.newCachedThreadPool());
                    }
                } else {
                    // Any status other than 9000 with code 200 ends here and leaves the activity
                    // open.
                    Toast.makeText(Alifind.this, "支付宝未能正常授权！", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Start, error and progress callbacks are empty, so only onResult drives this screen.
     */
    @Override
    public void onStart(String s) {

    }

    @Override
    public void onResult(JsonRequestTask task, JsonRequestTask.HttpResult result) {
        // The body must be a JSON array whose element 0 is a status, element 2 a command number
        // and element 4 a payload array.
        if (!TextUtils.isEmpty(result.body)) {
            JSONArray root;
            try {
                root = new JSONArray(result.body);
            } catch (JSONException e) {
                Toast.makeText(this, "解析数据错误。", Toast.LENGTH_LONG).show();
                e.printStackTrace();
                return;
            }
            // A missing or non-zero status gives the same "no payment found" message whatever
            // request was sent.
            if (root.optInt(0, -1) != 0) {
                final String s = "未找到您的付费信息，请确认您选择的课本是否正确。";
                Toast.makeText(this, s, Toast.LENGTH_LONG).show();
                return;
            }
            int resp_cmd = root.optInt(2, 0);
            if (resp_cmd == 43) {
                // For command 43, the first payload string is the order info passed to authV2,
                // which blocks and so runs on its own thread; the early return keeps the activity
                // open until the handler acts.
                String OrderInfo = root.optJSONArray(4).optString(0, "");
                Runnable authRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // 构造AuthTask 对象
                        AuthTask authTask = new AuthTask(Alifind.this);

                        // 调用授权接口，获取授权结果
                        Map<String, String> result = authTask.authV2(OrderInfo, true);

                        // what = 2 matches the only case authHandler handles.
                        Message msg = new Message();
                        msg.what = 2;
                        msg.obj = result;
                        authHandler.sendMessage(msg);
                    }
                };

                // 在后台线程中调用
                Thread authThread = new Thread(authRunnable);
                authThread.start();
                return;
            } else if (resp_cmd == 93) {
                // For command 93, the payment dialog opens on MainActivity with the payload; if
                // MainActivity is not in the stack, nothing is shown but the activity still
                // finishes.
                MainActivity act = (MainActivity) MainApp.activityStack.get(MainActivity.class.getName());
                if (act != null) {
                    new PayBookDialog(act, root.optJSONArray(4)).show4();
                }
            } else if (resp_cmd == 44) {
                JSONArray resp_data = root.optJSONArray(4);
                // Payload element 0 is the local user id: -1 means too many attempts, a positive
                // value means found, and 0 or absent means not found.
                int localuser = resp_data.optInt(0, 0);
                if (localuser == -1) {
                    Toast.makeText(getApplicationContext(), "您找回用户的次数已经太多，请与客服联系。", Toast.LENGTH_LONG).show();
                } else if (localuser > 0) {
                    // Element 1 is a ';'-separated id list where each entry may carry a ':' suffix
                    // that is cut off; for example "12:3;15" adds 12 and 15 to selectedIds, and an
                    // absent element defaults to "0".
                    String idStrs = resp_data.optString(1, "0");
                    if (!TextUtils.isEmpty(idStrs)) {
                        String[] s1 = idStrs.split(";");
                        int temp;
                        for (String s : s1) {
                            temp = s.indexOf(':');
                            if (temp > 0) s = s.substring(0, temp);
                            MainApp.lessonState.selectedIds.add(Integer.parseInt(s));
                        }
                    }
                    final MainActivity act = (MainActivity) MainApp.activityStack.get(MainActivity.class.getName());
                    if (act != null) {
                        // The user id is saved only when MainActivity is in the stack, because it
                        // supplies the context; the ids above are added either way.
                        MainApp.lessonState.saveUserId(act, localuser);
                        Toast.makeText(act, "帐号已找回，建议您退出App，再重新打开以更新系统信息（请勿注销或卸载App）。", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "未找到对应的用户，请与客服联系。", Toast.LENGTH_LONG).show();
                }
            } else return;
            finish();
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

    /**
     * Clickable span that closes the activity, drawn blue and underlined.
     */
    public class ReturnSpan extends ClickableSpan {
        @Override
        public void onClick(@Nullable View widget) {
            finish();
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            // Default link styling is applied first, then the colour and underline are overridden.
            super.updateDrawState(ds);
            ds.setColor(Color.BLUE);
            ds.setUnderlineText(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alifind);
        @SuppressLint("UseCompatLoadingForDrawables") Button btFind = findViewById(R.id.btFind);
        btFind.setText("支付宝帐号授权");

        btFind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty parameter map is sent; the reply carries command 43 with the order
                // info.
                HashMap<String, String> objectObjectHashMap = new HashMap<>();
                new JsonRequestTask("https://app.learnsite.example/v3/ALIpay/findaliauth",
                        43, objectObjectHashMap, Alifind.this).executeOnExecutor(Executors.newCachedThreadPool());
            }
        });

        TextView mTvPrivatePolicy = findViewById(R.id.tvPrivatePolicy);
        mTvPrivatePolicy.getPaint().setAntiAlias(true);
        SpannableString spannableString = new SpannableString("不同意跳转到支付宝授权（点此返回）");
        // Offsets 12 to 16 cover the four characters "点此返回" inside the parentheses, excluding the
        // brackets themselves.
        spannableString.setSpan(new StyleSpan(Typeface.ITALIC), 12, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ReturnSpan(), 12, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTvPrivatePolicy.setText(spannableString);
        // LinkMovementMethod is required for taps to reach ReturnSpan; a transparent highlight
        // hides the pressed-state background.
        mTvPrivatePolicy.setMovementMethod(LinkMovementMethod.getInstance());
        mTvPrivatePolicy.setHighlightColor(getResources().getColor(android.R.color.transparent));

        TextView mTvBottom = findViewById(R.id.tvBottom);
        mTvBottom.setText("示例课堂");
        // setCompoundDrawables uses the drawable's bounds as given, so they must be set first or
        // the icon has no size.
        Drawable drawable = getResources().getDrawable(R.drawable.ic_app_boy, null);
        drawable.setBounds(0, 0, 36, 36);//第一0是距左边距离，第二0是距上边距离，36分别是长宽
        mTvBottom.setCompoundDrawables(drawable, null, null, null);//只放左边
    }
}
