/*
 * Shows a dialog for QR-code sign-in through the WeChat OpenSDK diff-device OAuth: the constructor
 * starts the auth request at once, and WxAuthListener swaps the progress bar for the received QR
 * image. A finished auth stores its error code and auth code and dismisses the dialog. Every
 * dismissal, from the close button or from a finished auth, runs one listener that tears down the
 * OAuth object and then hands authErrCode and authCode to the optional AuthCallback. show2
 * attaches the view and displays the dialog.
 */
package app.login;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.media.AppUtils;

import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.IDiffDevOAuth;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;

/**
 * 微信登录窗口
 */
public class QrLoginDialog {
    // 微信AppId
    private static final String WXAPPId = "YOUR_WECHAT_APP_ID";
    // 微信返回代码
    public OAuthErrCode authErrCode;
    // 微信返回代码识别码
    public String authCode;
    // 上下文
    public Context context;
    // 对话框
    public Dialog dialog;
    // 对话框视图
    public View dialogView;
    // 二维码进度条
    public ProgressBar progressBar;
    // 标题
    public TextView titleView;
    // 二维码图像
    public ImageView qrCodeView;
    // 网页视图
    public WebView webView;
    // 对接对象
    public IDiffDevOAuth diffDevOAuth;
    // 微信登录窗口回调
    public AuthCallback callback;

    /**
     * 构建窗口
     *
     * @param context  上下文
     * @param callback 回调函数
     */

    @SuppressLint("InflateParams")
    public QrLoginDialog(Context context, String noncestr, String timestamp, String signature,
                         AuthCallback callback) {
        this.context = context;
        this.callback = callback;
        // A static WebView switch that only takes effect if called before any WebView is created
        // in the process.
        WebView.enableSlowWholeDocumentDraw();
        dialog = new Dialog(context, R.style.DialogTools);
        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_code, null);
        progressBar = dialogView.findViewById(R.id.pbCode);
        titleView = dialogView.findViewById(R.id.tvTitle);
        qrCodeView = dialogView.findViewById(R.id.ivQRCode);
        webView = dialogView.findViewById(R.id.wvCode);
        webView.setVisibility(View.INVISIBLE);
        // Preset so a dialog closed before auth finishes reports an empty code together with a
        // null error code.
        authCode = "";
        diffDevOAuth = DiffDevOAuthFactory.getDiffDevOAuth();
        // Auth starts here, before show2, so the QR image can arrive while the dialog is still
        // hidden; the listener writes straight into the views.
        diffDevOAuth.auth(WXAPPId, "snsapi_userinfo", noncestr, timestamp, signature, new WxAuthListener());
        Button cancelButton = dialogView.findViewById(R.id.btClose);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through the dismiss listener, so closing early still stops auth and calls
                // back.
                dialog.dismiss();
            }
        });

        // 显示生成进度
        progressBar.setVisibility(View.VISIBLE);
        titleView.setText("正在生成二维码...");
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Listeners are removed first so no late event reaches views of a closed dialog;
                // the callback then gets whatever result was stored.
                diffDevOAuth.removeAllListeners();
                diffDevOAuth.stopAuth();
                diffDevOAuth.detach();
                if (QrLoginDialog.this.callback != null) {
                    QrLoginDialog.this.callback.onAuthResult(authErrCode, authCode);
                }
            }
        });
    }

    /**
     * 显示登录窗口
     */
    public void show2() {
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setContentView(dialogView);
                // 占屏宽90%
                window.setLayout((int) (MainApp.screenWidth * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
                // Not cancelable, so only the close button or a finished auth can dismiss it, and
                // both pass through the dismiss listener.
                dialog.setCancelable(false);
                window.setDimAmount(0.7f);
                dialog.show();
            }
        }
    }

    /**
     * 微信获取事件监听器。
     */
    public class WxAuthListener implements OAuthListener {
        /**
         * 登录认证结束的回调，保存结果并关闭窗口。
         *
         * @param errCode  认证结果错误码
         * @param authCode 认证代码
         */
        @Override
        public void onAuthFinish(OAuthErrCode errCode, String authCode) {
            // Both values are stored before dismiss so the dismiss listener passes the real result
            // to the callback.
            authErrCode = errCode;
            QrLoginDialog.this.authCode = authCode;
            dialog.dismiss();
        }

        /**
         * 获取到登录二维码的回调，请在这里展示二维码，供用户扫描确认登录。
         *
         * @param url    二维码原始链接
         * @param qrcode 二维码的真实数据
         */
        @Override
        public void onAuthGotQrcode(String url, byte[] qrcode) {
            if (qrcode != null) {
                // A null qrcode leaves the progress bar and the generating title in place.
                Bitmap bm = BitmapFactory.decodeByteArray(qrcode, 0, qrcode.length);
                Bitmap logoBitmap = AppUtils.createDrawableBitmap(context, R.drawable.ic_wechatg, 400, 400, true);
                Bitmap reBitmap;
                // The 400x400 logo is laid over the decoded code with a 0.2 factor; both inputs
                // are recycled right after, so the returned bitmap must not be either of them.
                reBitmap = AppUtils.overlayBitmap(bm, logoBitmap, 0.2f);
                bm.recycle();
                logoBitmap.recycle();
                qrCodeView.setImageBitmap(reBitmap);
                progressBar.setVisibility(View.GONE);
                titleView.setText("扫码完成前请勿退出此页面");
            }
        }

        /**
         * 当用户扫描二维码后，提示用户确认登录。
         */
        @Override
        public void onQrcodeScanned() {
            // Scanning alone signs nothing in; the auth finishes only after the user confirms on
            // the phone.
            Toast.makeText(context, "请同意微信授权。", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 微信登录窗口事件回调接口
     */
    public interface AuthCallback {
        /**
         * 微信返回事件
         *
         * @param errCode  错误代码
         * @param authCode 微信登录返回代码
         */
        void onAuthResult(OAuthErrCode errCode, String authCode);
    }
}
