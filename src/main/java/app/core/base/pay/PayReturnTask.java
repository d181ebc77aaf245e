package app.core.base.pay;

import android.app.Activity;

// 支付结果页（微信、支付宝）：关闭本页，返回App
public class PayReturnTask extends Thread {
    public final Activity activity;

    public PayReturnTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(activity::finish);
    }
}
