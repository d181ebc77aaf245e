package app.wechat;

import com.brineria.czyydct.wxapi.WXPayEntryActivity;

// 微信支付结果页：关闭本页，返回App
public class ReturnToAppThread extends Thread {
    public final WXPayEntryActivity activity;

    public ReturnToAppThread(WXPayEntryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(activity::finish);
    }
}
