/*
 * Builds the app-update prompt shown from the splash screen, with HTML release notes, an update
 * button, an optional cancel button and a button that opens the device's app store. The update and
 * cancel buttons close the dialog and report the choice through info, which must also be a
 * SplashUpdateCallback. The notes view is capped at half the screen height once it has been laid
 * out.
 */
package app.media;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;
import com.brineria.czyydct.SplashActivity.SplashUpdateCallback;
import com.brineria.czyydct.SplashActivity.UpdateInfo;

public class UpdateDialog {
    public Dialog dialog;
    public UpdateInfo info;
    public View view;
    public Context context;

    @SuppressLint("InflateParams")
    public UpdateDialog(final Context context, String updateInfo, int nUpdate, UpdateInfo info) {
        this.info = info;
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.dialog_update,null);

        dialog = new Dialog(context, R.style.DialogTools);
        final TextView tvDetail = view.findViewById(R.id.tvDetail);
        tvDetail.setText(Html.fromHtml(updateInfo));
        tvDetail.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removing the listener first makes the check run only once, after the
                        // first layout has produced a measured height.
                        tvDetail.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int nHeight2 = (int) tvDetail.getMeasuredHeight();
                        int maxHeight = (int)(MainApp.screenHeight * 0.5);
                        if( nHeight2 > maxHeight ){
                            // For example, with screenHeight 2000 the cap is 1000, so notes
                            // measuring 1400 are cut to 1000 and made scrollable.
                            // LinkMovementMethod extends ScrollingMovementMethod, so it also keeps
                            // any links clickable.
                            tvDetail.setHeight((int)(MainApp.screenHeight * 0.5));
                            tvDetail.setMovementMethod(LinkMovementMethod.getInstance());
                        }
                    }
                }
        );
        Button btOK = view.findViewById(R.id.btOK);
        Button btCancel = view.findViewById(R.id.btCancel);
        Button btMarket = view.findViewById(R.id.btMarket);
        // 2-强制更新，不显示取消按钮
        if( nUpdate == 2 ){
            btCancel.setVisibility(View.GONE);
        }
        btCancel.setText("取消");
        btOK.setVisibility(View.VISIBLE);
        btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    // The choice is reported only if the dialog was still showing, so a second tap
                    // after dismiss does nothing.
                    dialog.dismiss();
                    ((SplashUpdateCallback)UpdateDialog.this.info).onUpdateChoice(true);
                }
            }
        });
        btMarket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens this package's store page with an ACTION_VIEW intent. NEW_TASK lets the
                // start work from a non-Activity context, any failure (such as no store app) shows
                // a toast, and the dialog stays open.
                final String packageName = UpdateDialog.this.context.getPackageName();
                try {
                    Uri marketUri = Uri.parse("market://details?id=" + packageName);
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, marketUri);
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 启动应用市场
                    UpdateDialog.this.context.startActivity(goToMarket);
                }catch (Exception e){
                    Toast.makeText(UpdateDialog.this.context, "您的手机没有安装Android应用市场", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same guard as the update button, reporting false instead.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    ((SplashUpdateCallback)UpdateDialog.this.info).onUpdateChoice(false);
                }
            }
        });

        TextView tvCompany = view.findViewById(R.id.tvCompany);
        tvCompany.setText(this.context.getString(R.string.app_name));
        TextView tvCopyright = view.findViewById(R.id.tvCopyright);
        tvCopyright.setText("");
    }
}
