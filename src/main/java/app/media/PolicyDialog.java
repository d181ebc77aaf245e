/*
 * Shows a policy text as HTML in a dialog sized to 88% of the screen, with agree and reject
 * buttons. Agree only dismisses the dialog, while reject dismisses it and then calls
 * MainApp.exitApp. The constructor prepares the view and its handlers, and show attaches and
 * displays it.
 */
package app.media;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;

public class PolicyDialog {
    public final Dialog dialog;
    public final View view;

    @SuppressLint("InflateParams")
    public PolicyDialog(Context context, String policy) {
        // Initialize dialog and inflate layout
        dialog = new Dialog(context, R.style.DialogTools);
        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.dialog_policy, null);

        // Set up drawable icon for title
        TextView titleView = (TextView) view.findViewById(R.id.tvTitle);
        Drawable icon = context.getResources().getDrawable(R.drawable.hechi_logo);
        int iconSize = context.getResources().getDimensionPixelSize(R.dimen.App_size_dp28);
        // The logo is sized to a square of the App_size_dp28 dimension in pixels and placed to the
        // left of the title. A null drawable leaves no icon.
        if (icon != null) icon.setBounds(0, 0, iconSize, iconSize);
        titleView.setCompoundDrawables(icon, null, null, null);

        // Set up policy text viewer
        TextView privacyText = (TextView) view.findViewById(R.id.tvPolicy);
        // Scrolling is needed because the window height is capped at 88% of the screen rather than
        // fitted to the text.
        privacyText.setMovementMethod(ScrollingMovementMethod.getInstance());
        privacyText.setText(Html.fromHtml(policy));

        // Handle agree button
        Button acceptButton = (Button) view.findViewById(R.id.btAgree);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) dialog.dismiss();
            }
        });

        // Handle reject button
        Button cancelButton = (Button) view.findViewById(R.id.btReject);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dismiss runs before exitApp, so the dialog is already closed when the exit
                // call begins.
                if (dialog.isShowing()) dialog.dismiss();
                MainApp.exitApp();
            }
        });
    }

    public void show() {
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setContentView(view);
            dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), (int) (MainApp.screenHeight * 0.88));
            // Because the dialog is cancelable, the back key can close it without running either
            // button handler, in which case neither the agree path nor the exit path runs.
            dialog.setCancelable(true);
            dialog.show();
        }
    }
}
