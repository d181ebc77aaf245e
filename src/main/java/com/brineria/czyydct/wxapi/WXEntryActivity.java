/*
 * Handles WeChat callbacks for sign-in and sharing, and shows a sign-in screen unless the pending
 * action is a share. onCreate builds the screen and passes the launching intent to the SDK, which
 * calls back onResp. onResp checks the returned state against MainApp.lessonState.lessonId, then
 * starts a backend request, returns a result to the caller or finishes. Backend replies reach
 * onResult, which picks a branch from item 2 of the JSON array and updates MainApp.lessonState or
 * the MainActivity found in MainApp.activityStack. A broadcast receiver is registered in onResume
 * and removed in onPause, so those two must stay paired.
 */
package com.brineria.czyydct.wxapi;

import app.text.StringUtils;
import app.wechat.LoginClickListener;
import app.login.PayBookDialog;
import app.media.JsonRequestTask;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.brineria.czyydct.MainActivity;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;
import com.brineria.czyydct.SplashActivity;

import java.util.HashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler,
        JsonRequestTask.HttpCallback {

    public Button loginButton;
    /**
     * Non-null only between onResume and onPause; onPause resets it so a later onPause skips the
     * unregister.
     */
    public BroadcastReceiver wxRefreshReceiver;

    /**
     * Static, so the receiver created in onResume and the onNewIntent handler use the instance
     * from the latest onCreate; each onCreate replaces it.
     */
    public static IWXAPI wxApi;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);

        wxApi.registerApp("YOUR_WECHAT_APP_ID");

        setContentView(R.layout.activity_wxentry);
        ConstraintLayout container = findViewById(R.id.container);
        // When lessonId contains "Share" the sign-in container is hidden, and only the callback
        // handling at the end of onCreate does anything visible.
        if (MainApp.lessonState.lessonId.contains("Share")) {
            container.setVisibility(View.GONE);
        } else {
            container.setVisibility(View.VISIBLE);
        }

        loginButton = container.findViewById(R.id.btLogin);
        ImageView ivBoy = container.findViewById(R.id.ivWX);

        setTitle("登录");
        TextView textView = container.findViewById(R.id.tvPrivatePolicy);
        textView.getPaint().setAntiAlias(true);
        SpannableString ss = new SpannableString("不同意跳转到微信授权（点此返回）");
        // Offsets 11 to 15 cover the four characters 点此返回 inside the parentheses: index 10 is the
        // opening parenthesis, and the closing one at 15 is excluded by the end bound. Changing
        // the text means recounting them.
        ss.setSpan(new StyleSpan(Typeface.ITALIC), 11, 15,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The same range becomes a link that finishes the activity; it reacts to taps only because
        // of the LinkMovementMethod set below.
        ss.setSpan(new CloseSpan(), 11, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(ss);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight stops the tapped link from flashing a background colour.
        textView.setHighlightColor(getResources().getColor(android.R.color.transparent));

        loginButton.setImeActionLabel("微信账号授权", EditorInfo.IME_ACTION_DONE);
        loginButton.setOnClickListener(new LoginClickListener(this));

        Drawable wxLogoDrawable = getResources().getDrawable(R.drawable.ic_wechatw);
        // The logo is shifted 24 px right and sized to one App_size_dp36 square. With a 108 px
        // dimension the bounds become 24,0 to 132,108; setCompoundDrawables draws nothing without
        // bounds.
        wxLogoDrawable.setBounds(24, 0, 24 + getResources().getDimensionPixelSize(R.dimen.App_size_dp36),
                getResources().getDimensionPixelSize(R.dimen.App_size_dp36));
        loginButton.setCompoundDrawables(wxLogoDrawable, null, null, null);
        loginButton.setEnabled(true);
        loginButton.setText("微信账号授权");

        ivBoy.setVisibility(View.VISIBLE);

        TextView tvBottom = container.findViewById(R.id.tvBottom);
        tvBottom.setText("烤鱿鱼英语");
        Drawable drawable = getResources().getDrawable(R.drawable.ic_app_boy);
        drawable.setBounds(0, 0, 36, 36);
        tvBottom.setCompoundDrawables(drawable, null, null, null);

        // 接收到分享以及登录的intent传递handleIntent方法，处理结果
        try {
            Intent intent = getIntent();
            wxApi.handleIntent(intent, this);
        } catch (Exception e) {
            // A failing intent is only logged, so the screen still opens.
            e.printStackTrace();
        }
    }

    @Override
    public void onStart(String msg) {
    }

    @Override
    public void onResult(JsonRequestTask mission, JsonRequestTask.HttpResult result) {
        // An empty body, unparsable JSON, or an item 0 other than 0 each ends here with a toast
        // and leaves the activity open; a missing item 0 reads as -1 and also fails.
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
        if (0 != sourceStr.optInt(0, -1)) {
            Toast.makeText(this,
                    "未找到您的付费信息，请确认您选择的课本是否正确。", Toast.LENGTH_LONG).show();
            return;
        }
        // The cases match the numbers given to the requests in onResp: 42 for the user lookup and
        // 93 for the payment lookup. Any other value toasts and returns before finish.
        int service = sourceStr.optInt(2, 0);
        switch (service) {
            case 42:
                // item 4: [status, ids separated by ';']
                JSONArray userData = sourceStr.optJSONArray(4);
                // Item 0 of the nested array is the result: -1 means too many recovery attempts, a
                // positive value is the recovered user id, and 0 or another negative means no user
                // was found.
                int act = userData.optInt(0, 0);
                if (-1 == act) {
                    Toast.makeText(getApplicationContext(), "您找回用户的次数已经太多，请与客服联系。", Toast.LENGTH_LONG).show();
                } else if (act > 0) {
                    String lessonIds = userData.optString(1, "0");
                    if (!TextUtils.isEmpty(lessonIds)) {
                        // Each entry may carry a suffix after a colon, which is cut off before
                        // parsing, so "12:a;15" adds 12 and 15. A colon at index 0 is left in
                        // place.
                        String[] ids = lessonIds.split(";");
                        for (String id : ids) {
                            int i = id.indexOf(':');
                            if (i > 0) {
                                id = id.substring(0, i);
                            }
                            MainApp.lessonState.selectedIds.add(Integer.parseInt(id));
                        }
                    }
                    // The ids are added to lessonState even when MainActivity is absent from the
                    // stack, but the user id is saved and the toast shown only when it is present.
                    MainActivity activity = (MainActivity) MainApp.activityStack.get(MainActivity.class.getName());
                    if (null != activity) {
                        MainApp.lessonState.saveUserId(activity, act);
                        Toast.makeText(activity, "帐号已找回，建议您退出App，再重新打开以更新系统信息（请勿注销或卸载App）。", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "未找到对应的用户，请与客服联系。", Toast.LENGTH_LONG).show();
                }
                break;
            case 93:
                MainActivity activity = (MainActivity) MainApp.activityStack.get(MainActivity.class.getName());
                if (null != activity) {
                    // The dialog is attached to MainActivity rather than to this activity, which
                    // finishes right after.
                    PayBookDialog payBookDialog= new PayBookDialog(activity, sourceStr.optJSONArray(4));
                    payBookDialog.show4();
                }
                break;
            default:
                Toast.makeText(this, "服务器获取数据错误。", Toast.LENGTH_LONG).show();
                return;
        }
        // Reached after both handled cases; only the default branch keeps the activity on screen.
        finish();
    }

    @Override
    public void onError(String err) {
    }

    @Override
    public void onProgress(String msg, int progress, int max) {
    }

    /**
     * Link span for the "go back" text: a tap finishes the activity, and drawing keeps the default
     * link style but forces blue with an underline.
     */
    public class CloseSpan extends ClickableSpan {

        @Override
        public void onClick(@Nullable View view) {
            WXEntryActivity.this.finish();
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(Color.BLUE);
            ds.setUnderlineText(true);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this intent rather than the one that first
        // started the activity; the SDK then dispatches it to onReq or onResp.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        baseReq.getType();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The null check lets onPause run without a matching registration, and the reset stops the
        // same receiver from being unregistered twice.
        if (null != wxRefreshReceiver) {
            unregisterReceiver(wxRefreshReceiver);
            wxRefreshReceiver = null;
        }
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Any other error code, such as a user cancel or denial, is ignored without a message, and
        // the activity stays open.
        if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
            switch (baseResp.getType()) {
                case ConstantsAPI.COMMAND_SENDAUTH://授权微信号
                    final String action = MainApp.lessonState.lessonId;
                    SendAuth.Resp resp = (SendAuth.Resp) baseResp;
                    String returnState = resp.state;
                    String code = resp.code;
                    // The state sent with the auth request must come back equal to lessonId, or
                    // handling stops here. Only then is the state searched for keywords, in the
                    // order below, so "FindUser" wins when several appear.
                    if (!returnState.equals(action)) {
                        Toast.makeText(WXEntryActivity.this, "微信验证失败。", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (returnState.contains("FindUser")) {
                        // Sends the auth code with the device id and the selected book id; the
                        // reply reaches onResult as case 42.
                        HashMap<String, String> params = StringUtils.singletonMap("code", code);
                        params.put("deviceid", MainApp.deviceId);
                        params.put("bookid", String.valueOf(MainApp.lessonState.selectedId));
                        JsonRequestTask task = new JsonRequestTask(
                                "https://app.backend.example/v3/WXpay/findwxuser", 42, params, this);
                        task.executeOnExecutor(Executors.newCachedThreadPool());
                    } else if (returnState.contains("FakeLogin")) {
                        // Returns RESULT_OK to the caller with an intent naming SplashActivity and
                        // closes, without any backend call.
                        Intent intent = new Intent();
                        intent.setClass(this, SplashActivity.class);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else if (returnState.contains("ReLogin")) {
                        HashMap<String, String> params = StringUtils.singletonMap("code", code);
                        // Only the auth code is sent, and the reply reaches onResult as case 93. A
                        // state matching no keyword does nothing, and the activity stays open.
                        JsonRequestTask task = new JsonRequestTask(
                                "https://app.backend.example/v3/WXpay/findpay", 93, params, this);
                        task.executeOnExecutor(Executors.newCachedThreadPool());
                    }
                    break;
                case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX://分享到微信
                    Toast.makeText(this, "微信分享成功。", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
            }
        }
    }

    // Registers the app again when WeChat asks for a refresh.
    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter(
                "com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
        wxRefreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                wxApi.registerApp("YOUR_WECHAT_APP_ID");
            }
        };

        // Registered on every resume; onPause undoes it.
        registerReceiver(wxRefreshReceiver, intentFilter);
    }
}
