/*
 * Shows the first-run agreement dialog with the app name, the supplied info text and two tappable
 * links, and decides what happens when it closes. Agree sets agreed to 1 and dismisses; the
 * dismiss listener then calls SplashActivity.onPrivacyAgreed through the callback, and any other
 * close exits the app. Each link is a PolicySpan that fetches an HTML document from the server
 * through JsonRequestTask. If the reply checks out, the document opens in LicenseDialog or
 * PolicyDialog.
 */
package app.media;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;
import com.brineria.czyydct.SplashActivity;
import com.brineria.czyydct.SplashActivity.SplashPrivacyCallback;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class PrivacyTipsDialog {
    /**
     * Marker type with no methods; the dismiss listener casts it to SplashPrivacyCallback to reach
     * the SplashActivity.
     */
    public interface PrivacyCallback {
    }
    public final Context context;
    public final Dialog dialog;
    public final View view;
    public final PrivacyCallback callback;
    /**
     * Read by the dismiss listener; it must be 1 before dismiss for the app to continue.
     */
    public int agreed; // 0-默认，1-同意

    @SuppressLint("InflateParams")
    public PrivacyTipsDialog(Context context, String strInfo, PrivacyCallback callback) {
        this.context = context;
        this.callback = callback;
        dialog = new Dialog(context, R.style.DialogTools);
        view = LayoutInflater.from(context).inflate(R.layout.dialog_tips,null);

        TextView tvWelcome = view.findViewById(R.id.tvWelcome);
        tvWelcome.setText("欢迎使用" + context.getString(R.string.app_name) + "。");
        TextView tvPolicy = view.findViewById(R.id.tvPolicy);
        tvPolicy.getPaint().setAntiAlias(true);
        // Offsets are character indices with an exclusive end. 8 to 12 covers the four characters
        // 用户协议 and 13 to 17 covers 隐私政策, so editing the sentence means updating all four spans.
        SpannableString sp = new SpannableString("您可以阅读完整版用户协议和隐私政策");
        sp.setSpan(new StyleSpan(Typeface.BOLD), 8, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new StyleSpan(Typeface.BOLD), 13, 17, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // PolicySpan 1 goes on the user agreement words and PolicySpan 2 on the privacy policy
        // words.
        sp.setSpan(new PolicySpan(1), 8, 12, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new PolicySpan(2), 13, 17, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvPolicy.setText(sp);
        // LinkMovementMethod is needed for the ClickableSpans to receive taps; the transparent
        // highlight hides the press color.
        tvPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        tvPolicy.setHighlightColor(context.getResources().getColor(android.R.color.transparent));


        Button btAgree = view.findViewById(R.id.btAgree);
        btAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // agreed is set before dismiss because dismiss triggers the listener that reads
                // it.
                agreed = 1;
                if( dialog.isShowing() ){
                    dialog.dismiss();
                }
            }
        });
        Button btReject = view.findViewById(R.id.btReject);
        btReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reject leaves agreed at 0, so the dismiss listener also takes its exit branch
                // when a callback is set.
                if( dialog.isShowing() ){
                    dialog.dismiss();
                }
                MainApp.exitApp();
            }
        });
        TextView tvInfo = view.findViewById(R.id.tvInfo);
        tvInfo.setText(strInfo);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // A null callback makes closing do nothing. Otherwise the callback must be a
                // SplashPrivacyCallback or the cast throws, and any close without agreed == 1,
                // reject included, exits the app.
                if(PrivacyTipsDialog.this.callback!=null) {
                    SplashPrivacyCallback callback = (SplashPrivacyCallback) PrivacyTipsDialog.this.callback;
                    if (PrivacyTipsDialog.this.agreed == 1) {
                        SplashActivity outer = callback.outer;
                        outer.onPrivacyAgreed();
                    } else {
                        MainApp.exitApp();
                    }
                }
            }
        });
    }
    public class PolicySpan extends ClickableSpan {
        public int linkType; // 链接类型， 1-使用许可证 2-隐私政策
        @Override
        public void onClick(@Nullable View widget) {
            // 实现文字点击事件
            if( linkType == 1 ){
                // The license request uses code 102, and the reply is shown only if it echoes that
                // code back.
                HashMap<String, String> map = new HashMap<>();
                map.put("filename", context.getString(R.string.license_file));
                // Runs on ContentFragment.cachedThreadPool with no extra arguments; onStart,
                // onError and onProgress are empty, so a failed request gives no feedback.
                new JsonRequestTask("https://api.example/v3/Ufiles/gethtml", 102, map, new JsonRequestTask.HttpCallback() {
                    @Override
                    public void onStart(@Nullable String result) {

                    }
                    @Override
                    public void onResult(final JsonRequestTask task, final JsonRequestTask.HttpResult result) {
                        JSONArray array;
                        // The reply is a JSON array. Index 0 is an error code (0 means success,
                        // missing reads as -1), index 1 a message, index 2 the echoed request
                        // code, and index 4 an array whose first string is the document HTML;
                        // index 3 is not read.
                        if( TextUtils.isEmpty(result.body) ){
                            Toast.makeText(context, "服务器数据为空。", Toast.LENGTH_LONG).show();
                            return;
                        }
                        try{
                            array = new JSONArray(result.body);
                        } catch (JSONException e) {
                            Toast.makeText(context, "解析数据错误。", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                            return;
                        }
                        int errCode;
                        String errMsg;
                        errCode = array.optInt(0, -1); // 返回值，应按返回值作相应处理。

                        errMsg = array.optString(1, "");
                        // A non-zero code shows the server message and stops.
                        if( errCode != 0 ){
                            Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show();
                            return;
                        }

                        int keyId = array.optInt(2, 0);
                        // Fills result.message from the server message when it is empty.
                        if( result.message.equals("") ){
                            result.message = errMsg;
                        }
                        JSONArray array1 = array.optJSONArray(4);
                        // Only a matching code and a present content array open LicenseDialog;
                        // otherwise nothing is shown and no toast appears.
                        if( keyId == 102 && array1 != null ){
                            final String strLicens = array1.optString(0, "");
                            LicenseDialog dlg = new LicenseDialog(context, strLicens);
                            dlg.show();
                        }
                    }

                    @Override
                    public void onError(String errCode) {

                    }

                    @Override
                    public void onProgress(String timeStamp, int flag, int value) {

                    }
                }).executeOnExecutor(ContentFragment.cachedThreadPool, new String[0]);
            }else if( linkType == 2 ) {
                // Same flow as the license branch, but with the policy file name and code 101,
                // opening PolicyDialog.
                HashMap<String, String> map = new HashMap<>();
                map.put("filename", context.getString(R.string.policy_file));
                new JsonRequestTask("https://api.example/v3/Ufiles/gethtml", 101, map, new JsonRequestTask.HttpCallback() {
                    @Override
                    public void onStart(@Nullable String result) {

                    }
                    @Override
                    public void onResult(final JsonRequestTask task, final JsonRequestTask.HttpResult result) {
                        JSONArray array;
                        if( TextUtils.isEmpty(result.body) ){
                            Toast.makeText(context, "服务器数据为空。", Toast.LENGTH_LONG).show();
                            return;
                        }
                        try{
                            array = new JSONArray(result.body);
                        } catch (JSONException e) {
                            Toast.makeText(context, "解析数据错误。", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                            return;
                        }
                        int errCode;
                        String errMsg;
                        errCode = array.optInt(0, -1); // 返回值，应按返回值作相应处理。

                        errMsg = array.optString(1, "");
                        if( errCode != 0 ){
                            Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show();
                            return;
                        }

                        int keyId = array.optInt(2, 0);
                        if( result.message.equals("") ){
                            result.message = errMsg;
                        }
                        JSONArray array1 = array.optJSONArray(4);
                        if( keyId == 101 && array1 != null ){
                            final String strPolicy = array1.optString(0, "");
                            PolicyDialog dlg = new PolicyDialog(context, strPolicy);
                            dlg.show();
                        }
                    }

                    @Override
                    public void onError(String errCode) {

                    }

                    @Override
                    public void onProgress(String timeStamp, int flag, int value) {

                    }
                }).executeOnExecutor(ContentFragment.cachedThreadPool, new String[0]);
            }
        }
        public PolicySpan(int linkType){
            this.linkType = linkType;
        }
        /**
         * Calls super first, then replaces the link color with colorLink and forces the underline,
         * so the spans look like links.
         */
        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            // 用该方法设置文字的颜色及样式
            super.updateDrawState(ds);
            ds.setColor( context.getResources().getColor(R.color.colorLink) );	//设置文字颜色
            ds.setUnderlineText(true);  // 下划线
        }
    }
}
