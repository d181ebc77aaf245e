/*
 * Builds a non-cancelable result dialog from an inflated layout, filling in the two given texts
 * and an animated title picked at random. The constructor wires the buttons to the listener, and
 * show() must then be called to put the view into the dialog window, size it and display it. The
 * back button reports false to the listener. Only kind 1 keeps the next button, which reports
 * true.
 */
package app.dialog.game;

import app.media.AudioConstants;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;
import com.brineria.czyydct.utilitis.GifView;

import java.util.Random;

public class GameFinishDialog {

    public interface GameFinishListener {

        void onResult(boolean ok);
    }

    public Dialog dialog;
    public View view;

    public GameFinishListener callback;

    @SuppressLint("InflateParams")
    public GameFinishDialog(Context context, String use, String success,
                            int kind, GameFinishListener listener)
    {
        view = LayoutInflater.from(context).inflate(
                R.layout.dialog_gamefinishlink, null);
        dialog = new Dialog(context, R.style.DialogTools);

        ((TextView) view.findViewById(R.id.tvTime)).setText(use);
        ((TextView) view.findViewById(R.id.tvRate)).setText(success);

        Button btBack = view.findViewById(R.id.btBack);
        Button btNext = view.findViewById(R.id.btNext);

        callback = listener;

        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing before the callback means a quick second tap finds isShowing false,
                // so the listener is not called twice.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    callback.onResult(false);
                }
            }
        });

        // With kind 1 the title comes from iconIdsC and next stays active, with -1 it comes from
        // iconIdsD, and with any other value it comes from iconIdsC. Every kind except 1 hides the
        // spacer and the next button, leaving only back.
        if (kind == 1) {
            ((GifView) view.findViewById(R.id.ivTitle)).setMovieResource(
                    AudioConstants.iconIdsC[new Random().nextInt(
                            AudioConstants.iconIdsC.length)]
            );

            btNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                        callback.onResult(true);
                    }
                }
            });
        } else {
            if (kind == -1)
                ((GifView) view.findViewById(R.id.ivTitle)).setMovieResource(
                        AudioConstants.iconIdsD[new Random().nextInt(
                                AudioConstants.iconIdsD.length)]);
            else
                ((GifView) view.findViewById(R.id.ivTitle)).setMovieResource(
                        AudioConstants.iconIdsC[new Random().nextInt(
                                AudioConstants.iconIdsC.length)]);
            view.findViewById(R.id.spMiddle).setVisibility(View.GONE);
            btNext.setVisibility(View.GONE);
        }
    }

    public void show() {
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setContentView(view);
            // Width is 88% of the stored screen width, truncated to int, so 1080 gives 950; the
            // height wraps the content.
            dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Because the dialog is not cancelable, a back press or an outside touch does not
            // close it, and the listener is reached only through the buttons.
            dialog.setCancelable(false);
            dialog.show();
        }
    }
}
