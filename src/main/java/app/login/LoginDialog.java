/*
 * Builds and shows the sign-in dialog: a welcome line, a caller-supplied info text, an agreement
 * checkbox, underlined links that fetch and show the license and policy texts, a choice between
 * two sign-in methods, and a QR-code entry. The constructor wires every view and listener, and
 * show3 must then be called to attach the view to the dialog window and display it. Both sign-in
 * entries check the agreement box unless reLogin is set, write a fresh lessonId into the shared
 * MainApp.lessonState, start the chosen flow and dismiss the dialog. LinkSpan runs a request on
 * ContentFragment.cachedThreadPool and opens a LicenseDialog or PolicyDialog from the reply.
 */
package app.login;

import app.media.AppUtils;
import app.media.ContentFragment;
import app.media.JsonRequestTask;
import app.media.LicenseDialog;
import app.media.PolicyDialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;
import com.brineria.czyydct.aliapi.Alifind;
import com.brineria.czyydct.wxapi.WXEntryActivity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 登录窗口
 */
public class LoginDialog {
    /**
     * Used for the toasts, for string and colour lookups in LinkSpan, and cast to Activity to
     * start the sign-in activities, so it must be an Activity.
     */
    public Context context;
    // 登录窗口对象
    public final Dialog dialog;
    /**
     * Inflated without a parent, so it takes no layout params until show3 sets it as the window
     * content.
     */
    public final View dialogView;
    // 登录方式选择器
    public final RadioGroup loginTypeGroup;
    // 二维码登录入口控件
    public final TextView codeLoginView;

    /**
     * 构建登录窗口
     *
     * @param context 访问上下文
     * @param info    信息文字
     * @param reLogin 退出重新登录标识
     */
    @SuppressLint("InflateParams")
    public LoginDialog(Context context, String info, final boolean reLogin) {
        this.context = context;
        dialog = new Dialog(context, R.style.DialogTools);
        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_login, null);
        // 登录方式选择器
        loginTypeGroup = dialogView.findViewById(R.id.rgLogintype);
        // 同意协议选择
        final CheckBox agreeBox = dialogView.findViewById(R.id.cbAgree);
        TextView wcText = dialogView.findViewById(R.id.tvWelcome);
        wcText.setText(
                "欢迎使用" +
                        context.getString(R.string.app_name) +
                        "。");

        // 许可协议
        TextView pcText = dialogView.findViewById(R.id.tvPolicy);
        pcText.getPaint().setAntiAlias(true);
        // The two link labels are found by indexOf, so both must stay exact substrings of this
        // sentence; here the first label covers characters 8 to 12 and the second 13 to 17. A
        // missing label gives -1 and setSpan throws.
        String allText = "您可以阅读完整版用户协议和隐私政策";
        String tipText = "用户协议";
        String policyText = "隐私政策";
        SpannableString msp = new SpannableString(allText);
        msp.setSpan(new StyleSpan(Typeface.BOLD), allText.indexOf(tipText), allText.indexOf(tipText) + tipText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        msp.setSpan(new StyleSpan(Typeface.BOLD), allText.indexOf(policyText), allText.indexOf(policyText) + policyText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkSpan type 1 loads the user agreement and type 2 the privacy policy, each over the
        // same range as its bold style.
        msp.setSpan(new LinkSpan(1), allText.indexOf(tipText), allText.indexOf(tipText) + tipText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        msp.setSpan(new LinkSpan(2), allText.indexOf(policyText), allText.indexOf(policyText) + policyText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        pcText.setText(msp);
        // Without LinkLovementMethod-style handling the ClickableSpans would draw but never
        // receive taps.
        pcText.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight keeps the tapped link from flashing a selection colour.
        pcText.setHighlightColor(context.getResources().getColor(android.R.color.transparent));

        // 登录
        Button loginButton = dialogView.findViewById(R.id.btLogin);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In re-login mode the checkbox is hidden, so the agreement check is skipped
                // entirely.
                if (reLogin || agreeBox.isChecked()) {
                    if (reLogin) {
                        // The prefix marks whether this is a re-login or a first sign-in; the
                        // eight random characters make each attempt's id distinct.
                        MainApp.lessonState.lessonId = "ReLogin" + AppUtils.randomString(8);
                    } else {
                        MainApp.lessonState.lessonId = "FakeLogin" + AppUtils.randomString(8);
                    }
                    if (loginTypeGroup.getCheckedRadioButtonId() == R.id.rbWX) {
                        // Request code 12 marks the result of this flow in the host Activity's
                        // onActivityResult; the Alifind branch uses 13.
                        Intent wxIntent = new Intent(context, WXEntryActivity.class);
                        ((Activity) context).startActivityForResult(wxIntent, 12);
                    } else if (loginTypeGroup.getCheckedRadioButtonId() == R.id.rbALI) {
                        Intent aliIntent = new Intent(context, Alifind.class);
                        ((Activity) context).startActivityForResult(aliIntent, 13);
                    } else {
                        // With no method chosen the lessonId has already been replaced, but the
                        // dialog stays open so the user can pick one.
                        Toast.makeText(context, "请选择登录方式。", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Reached only after a flow was started, so the dialog closes only on a real
                    // sign-in attempt.
                    if (dialog != null && dialog.isShowing()) dialog.dismiss();
                } else {
                    Toast.makeText(LoginDialog.this.context, "请先阅读《隐私政策》和《许可协议》，并勾选“同意”。", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // 退出
        Button cancelButton = dialogView.findViewById(R.id.btCancel);
        // On a first sign-in refusing the agreement quits the app; on re-login this button only
        // closes the dialog.
        cancelButton.setText(reLogin ? "取消" : "拒绝并退出");
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                if (!reLogin) MainApp.exitApp();
            }
        });

        // 信息文本
        TextView infoText = dialogView.findViewById(R.id.tvInfo);
        infoText.setText(info);

        // 二维码登录入口
        codeLoginView = dialogView.findViewById(R.id.tvCodeLogin);
        // Kept INVISIBLE rather than GONE so the layout does not shift when the radio listener
        // reveals it.
        codeLoginView.setVisibility(View.INVISIBLE);
        codeLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reLogin || agreeBox.isChecked()) {
                    if (reLogin) {
                        MainApp.lessonState.lessonId = "ReLogin" + AppUtils.randomString(8);
                    } else {
                        MainApp.lessonState.lessonId = "FakeLogin" + AppUtils.randomString(8);
                    }
                    // Same agreement and lessonId rules as the login button, but each branch
                    // starts a QR-code flow instead of an activity.
                    if (loginTypeGroup.getCheckedRadioButtonId() == R.id.rbWX) {
                        HashMap<String, String> data = new HashMap<>();
                        // Request id 95 with an empty body; the reply goes to the context, which
                        // must therefore implement JsonRequestTask.HttpCallback or the cast
                        // throws.
                        new JsonRequestTask("https://app.service.example/v3/WXpay/qrcode", 95,
                                data, (JsonRequestTask.HttpCallback) LoginDialog.this.context).executeOnExecutor(ContentFragment.cachedThreadPool);
                    } else if (loginTypeGroup.getCheckedRadioButtonId() == R.id.rbALI) {
                        // Started with no signing values and no callback, so its dismissal reports
                        // its result to nobody.
                        QrLoginDialog qrDialog = new QrLoginDialog(context, null,
                                null, null, null);
                        qrDialog.show2();
                    } else {
                        Toast.makeText(context, "请选择登录方式。", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (dialog != null && dialog.isShowing()) dialog.dismiss();
                } else {
                    Toast.makeText(LoginDialog.this.context, "请先阅读《隐私政策》和《许可协议》，并勾选“同意”。", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // 登录方式选择监听
        loginTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // The QR entry is shown only while the rbWX option is checked; any other choice
                // hides it again.
                codeLoginView.setVisibility(i == R.id.rbWX ? View.VISIBLE : View.INVISIBLE);
            }
        });

        // The checkbox is only needed on a first sign-in, matching the bypass in both click
        // handlers.
        if (reLogin) {
            agreeBox.setVisibility(View.GONE);
        } else {
            agreeBox.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示登录窗口
     */
    public void show3() {
        // Must run after the constructor; it can be called again, each time resetting the content
        // and size before showing.
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // The window width is 90% of MainApp.screenWidth, so a 1080-pixel screen gives a
                // 972-pixel dialog.
                window.setContentView(dialogView);
                // 占屏宽90%
                window.setLayout((int) (MainApp.screenWidth * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
                // Not cancelable, so back and outside taps do nothing; only the two buttons or a
                // started sign-in close it.
                dialog.setCancelable(false);
                window.setDimAmount(0.7f);
                dialog.show();
            }
        }
    }

    /**
     * 链接按钮
     */
    public class LinkSpan extends ClickableSpan {
        /**
         * 1 selects the license text, 2 the policy text; any other value makes a tap do nothing.
         */
        public final int linkType;

        public LinkSpan(int linkType) {
            this.linkType = linkType;
        }

        @Override
        public void onClick(@Nullable View widget) {
            if (linkType == 1) {
                HashMap<String, String> fdata = new HashMap<>();
                // The server looks the file up by this name, and the reply is tagged with request
                // id 102 for checking below.
                fdata.put("filename", context.getString(R.string.license_file));
                new JsonRequestTask("https://app.service.example/v3/Ufiles/gethtml", 102,
                        fdata, new JsonRequestTask.HttpCallback() {
                    @Override
                    public void onStart(String s) {

                    }

                    @Override
                    public void onResult(JsonRequestTask requestTask, JsonRequestTask.HttpResult result) {
                        // Replies are a JSON array read by position: 0 is the status code, 1 a
                        // message, 2 the request id echoed back, and 4 an array whose first item
                        // is the text to show.
                        if (TextUtils.isEmpty(result.body)) {
                            Toast.makeText(context, "服务器数据为空。", Toast.LENGTH_LONG).show();
                            return;
                        }
                        JSONArray jsonArray;
                        try {
                            // A body that is not a JSON array, such as an object or HTML, lands
                            // here and only shows a parse error.
                            jsonArray = new JSONArray(result.body);
                        } catch (JSONException e) {
                            Toast.makeText(context, "解析数据错误。", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                            return;
                        }
                        int code;
                        // 获取返回代码，如果为0，后面进行解析
                        code = jsonArray.optInt(0, -1);
                        // 获取返回消息
                        String msg = jsonArray.optString(1, "");
                        // A missing status reads as -1, so anything but an explicit 0 shows the
                        // server message, which may be empty.
                        if (code != 0) {
                            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                            return;
                        }
                        int httpCode;
                        // 获取请求代码
                        httpCode = jsonArray.optInt(2, 0);
                        // 如果消息为空，使用返回消息
                        if (result.message.equals("")) result.message = msg;

                        // 获取数据
                        JSONArray dataArray = jsonArray.optJSONArray(4);
                        // The echoed id must equal 102; a reply for another request, or with no
                        // data array at index 4, is silently ignored.
                        if (httpCode == 102 && dataArray != null) {
                            String datax = dataArray.optString(0, "");
                            // A missing first data item yields an empty string, which is still
                            // passed on and shown.
                            new LicenseDialog(context, datax).show();
                        }
                    }

                    // Errors and progress are ignored, so a failed request gives the user no
                    // feedback.
                    @Override
                    public void onError(String s) {
                    }

                    @Override
                    public void onProgress(String result, int res, int max) {

                    }

                }).executeOnExecutor(ContentFragment.cachedThreadPool);
            } else if (linkType == 2) {
                // Same request and reply format as the license branch, but with the policy file
                // name and request id 101.
                HashMap<String, String> rdata = new HashMap<>();
                rdata.put("filename", context.getString(R.string.policy_file));
                new JsonRequestTask("https://app.service.example/v3/Ufiles/gethtml", 101,
                        rdata, new JsonRequestTask.HttpCallback() {
                    @Override
                    public void onStart(String s) {

                    }

                    @Override
                    public void onResult(JsonRequestTask requestTask, JsonRequestTask.HttpResult result) {
                        if (TextUtils.isEmpty(result.body)) {
                            Toast.makeText(context, "服务器数据为空。", Toast.LENGTH_LONG).show();
                            return;
                        }
                        JSONArray jsonArray;
                        try {
                            jsonArray = new JSONArray(result.body);
                        } catch (JSONException e) {
                            Toast.makeText(context, "解析数据错误。", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                            return;
                        }
                        int code;
                        // 获取返回代码，如果为0，后面进行解析
                        code = jsonArray.optInt(0, -1);
                        // 获取返回消息
                        String msg = jsonArray.optString(1, "");
                        if (code != 0) {
                            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                            return;
                        }
                        int httpCode;
                        // 获取请求代码
                        httpCode = jsonArray.optInt(2, 0);
                        // 如果消息为空，使用返回消息
                        if (result.message.equals("")) result.message = msg;

                        // 获取数据
                        JSONArray dataArray = jsonArray.optJSONArray(4);
                        // Only a reply echoing 101 opens the policy dialog.
                        if (httpCode == 101 && dataArray != null) {
                            String datax = dataArray.optString(0, "");
                            new PolicyDialog(context, datax).show();
                        }
                    }

                    @Override
                    public void onError(String s) {
                    }

                    @Override
                    public void onProgress(String result, int res, int max) {

                    }
                }).executeOnExecutor(ContentFragment.cachedThreadPool);
            }
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            super.updateDrawState(ds);
            // Sets the link colour and underline after the default state so these values win over
            // the theme's link style.
            ds.setColor(context.getResources().getColor(R.color.colorLink));
            ds.setUnderlineText(true);
        }
    }

}
