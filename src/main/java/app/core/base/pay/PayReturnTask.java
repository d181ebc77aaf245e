package app.core.base.pay;

import com.brineria.czyydct.aliapi.Alipayresult;

// 支付宝支付结果页：关闭本页，返回App
public class PayReturnTask extends Thread {
    public final Alipayresult activity;

    public PayReturnTask(Alipayresult activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(activity::finish);
    }
}
