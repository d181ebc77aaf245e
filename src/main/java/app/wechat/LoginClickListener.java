package app.wechat;

import android.view.View;

import app.media.AppUtils;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.wxapi.WXEntryActivity;

// 微信账号授权：向微信发送授权请求，state为本次登录标识
public class LoginClickListener implements View.OnClickListener {
    public final WXEntryActivity activity;

    public LoginClickListener(WXEntryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (!AppUtils.checkWeChatSupport(WXEntryActivity.wxApi)) return;
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = MainApp.lessonState.lessonId;
        WXEntryActivity.wxApi.sendReq(req);
    }
}
