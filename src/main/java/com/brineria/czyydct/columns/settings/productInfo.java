/*
 * About screen: shows the version, the book cover, the current book text and a user ID built from
 * lessonState. Taps on its rows all go through one ProductClickListener. The policy and license
 * rows start gethtml requests tagged 101 and 102; onDataReceived takes the first element of the
 * response and opens PolicyDialog or LicenseDialog with it. The book row navigates to book
 * selection. The recommend row is shown only when lessonState is not disabled, and it sends a
 * webpage share through the WeChat SDK.
 */
package com.brineria.czyydct.columns.settings;

import app.media.AppUtils;
import app.media.ContentFragment;
import app.media.JsonRequestTask;
import app.media.LicenseDialog;
import app.media.PolicyDialog;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;

import java.util.HashMap;

import org.json.JSONArray;

public class productInfo extends ContentFragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        cachePath = "ProductInfo";
        layoutResId = R.layout.fragment_productinfo;
        return inflater.inflate(R.layout.fragment_productinfo, container, false);
    }

    @Override
    public void onDataReceived(int what, String message, JSONArray jsonArray, String url, byte[] hexBytes) {
        // 102 pairs with the license request and 101 with the policy request; a null array opens
        // nothing.
        if (what == 102) {
            if (jsonArray != null) {
                // Only element 0 is used as the page content; if it is missing, the dialog gets
                // empty text.
                String context = jsonArray.optString(0, "");
                new LicenseDialog(activity, context).show();
            }
        }
        else if (what == 101) {
            if (jsonArray != null) {
                String context = jsonArray.optString(0, "");
                new PolicyDialog(activity, context).show();
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final LinearLayout policyLayout = rootView.findViewById(R.id.llPolicy);         // 隐私政策
        final LinearLayout licenseLayout = rootView.findViewById(R.id.llLicense);       // 软件许可
        final LinearLayout productLayout = rootView.findViewById(R.id.llProduct);       // 选择课本
        final LinearLayout recommendLayout = rootView.findViewById(R.id.llRecommend);   // 分享我们
        final TextView versionView = rootView.findViewById(R.id.tvVersion);             // 版本说明
        final ImageView coverView = rootView.findViewById(R.id.ivBook);                 // 课本封面
        final TextView productView = rootView.findViewById(R.id.tvBook);                // 当前课本
        final TextView userIdView = rootView.findViewById(R.id.tvUser);                 // 用户ＩＤ

        versionView.setText("版本：1.7.9(10700900)");

        // The cover is read from the files dir under /app/ plus bookPhotoName; if decoding fails,
        // the bitmap is null and the image view is cleared.
        Bitmap bitmap = BitmapFactory.decodeFile(MainApp.filesDir + "/app/" + MainApp.lessonState.bookPhotoName);
        coverView.setImageBitmap(bitmap);

        String text = "当前课本：" + MainApp.lessonState.selectPrompt + " " + MainApp.lessonState.noSelectionText;
        productView.setText(text);

        // For example, userId 123 and selectedId 45 show as 用户ID：D123-B45.
        text = "用户ID：D" + MainApp.lessonState.userId + "-B" + MainApp.lessonState.selectedId;
        userIdView.setText(text);

        // One listener serves all rows and branches on the tapped view's id.
        ProductClickListener clickListener = new ProductClickListener();
        policyLayout.setOnClickListener(clickListener);
        licenseLayout.setOnClickListener(clickListener);
        productLayout.setOnClickListener(clickListener);
        // When lessonState is disabled, the recommend row is hidden and gets no listener.
        if (!MainApp.lessonState.disabled) {
            recommendLayout.setOnClickListener(clickListener);
            recommendLayout.setVisibility(View.VISIBLE);
        }
        else recommendLayout.setVisibility(View.GONE);
    }

    public class ProductClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The click sound plays for every row before the branch on id.
            activity.playClickSound();
            int id = view.getId();
            if (id == R.id.llPolicy) {
                // The filename comes from string resources; both requests use the same endpoint
                // and differ only in the file and the response code.
                HashMap<String, String> params = new HashMap<>();
                params.put("filename", getString(R.string.policy_file));
                new JsonRequestTask("https://app.example/v3/Ufiles/gethtml", 101, params, activity).executeOnExecutor(cachedThreadPool);
            }
            else if (id == R.id.llLicense) {
                HashMap<String, String> params = new HashMap<>();
                params.put("filename", getString(R.string.license_file));
                new JsonRequestTask("https://app.example/v3/Ufiles/gethtml", 102, params, activity).executeOnExecutor(cachedThreadPool);
            }
            else if (id == R.id.llProduct) {
                activity.navController.navigate(R.id.id_selectBook);
            }
            else if (id == R.id.llRecommend) {
                // 分享到微信
                IWXAPI mWxApi = WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID", true);
                // The SDK client is created and registered anew on every tap.
                mWxApi.registerApp("YOUR_WECHAT_APP_ID");
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = "https://mp.weixin.qq.com/s/example";
                WXMediaMessage msg = new WXMediaMessage(webpage);
                msg.title = getString(R.string.app_name) + "App下载链接";
                msg.description = msg.title;
                // The thumbnail is the launcher icon scaled to 96x96 and PNG-encoded.
                msg.thumbData = AppUtils.bitmapToPngBytes(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_playstore), 96, 96, true), true);
                // lessonId is overwritten with Share plus 8 random characters on each share.
                MainApp.lessonState.lessonId = "Share" + AppUtils.randomString(8);
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = AppUtils.createUniqueName("webpage");
                // WXSceneSession sends the link to a chat rather than to the timeline.
                req.scene = SendMessageToWX.Req.WXSceneSession;
                req.message = msg;
                mWxApi.sendReq(req);
            }
        }
    }
}
