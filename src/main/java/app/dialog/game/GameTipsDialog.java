/*
 * Shows up to three words and three hints in an inflated dialog with a randomly chosen animated
 * title. Each of the six strings goes into its own TextView, and that view is hidden when the
 * string is empty. A null argument would throw on equals. The only button, back, dismisses the
 * dialog.
 */
package app.dialog.game;

import app.media.AudioConstants;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brineria.czyydct.R;
import com.brineria.czyydct.utilitis.GifView;

import java.util.Objects;
import java.util.Random;

public class GameTipsDialog {

    /**
     * Declares no methods, so the listener receives no callbacks and is only checked for null.
     */
    public interface GameTipsListener {

    }

    public final Dialog dialog;
    public final View view;

    public final GameTipsListener callback;

    @SuppressLint("InflateParams")
    public GameTipsDialog(Context context, String word1, String word2,
                          String word3, String hint1, String hint2,
                          String hint3, GameTipsListener listener)
    {
        view = LayoutInflater.from(context).inflate(
                R.layout.dialog_gametips, null);
        dialog = new Dialog(context, R.style.DialogTools);

        // An empty word hides its row instead of leaving a blank line, so the dialog shrinks to
        // the entries given; the same rule holds for the other five strings.
        if (word1.equals(""))
            view.findViewById(R.id.tvwWord1).setVisibility(View.GONE);
        else
            ((TextView)view.findViewById(R.id.tvwWord1)).setText(word1);

        if (word2.equals(""))
            view.findViewById(R.id.tvwWord2).setVisibility(View.GONE);
        else
            ((TextView)view.findViewById(R.id.tvwWord2)).setText(word2);

        if (word3.equals(""))
            view.findViewById(R.id.tvwWord3).setVisibility(View.GONE);
        else
            ((TextView)view.findViewById(R.id.tvwWord3)).setText(word3);

        if (hint1.equals(""))
            view.findViewById(R.id.tvhWord1).setVisibility(View.GONE);
        else
            ((TextView)view.findViewById(R.id.tvhWord1)).setText(hint1);

        if (hint2.equals(""))
            view.findViewById(R.id.tvhWord2).setVisibility(View.GONE);
        else
            ((TextView)view.findViewById(R.id.tvhWord2)).setText(hint2);

        if (hint3.equals(""))
            view.findViewById(R.id.tvhWord3).setVisibility(View.GONE);
        else
            ((TextView)view.findViewById(R.id.tvhWord3)).setText(hint3);

        ((GifView) view.findViewById(R.id.ivTitle)).setMovieResource(
                AudioConstants.iconIdsC[new Random().nextInt(
                        AudioConstants.iconIdsC.length)]);

        Button btBack = view.findViewById(R.id.btBack);

        callback = listener;

        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The isShowing guard keeps a repeated tap from dismissing again.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    // Throws NullPointerException after dismissing if the dialog was built with a
                    // null listener.
                    Objects.requireNonNull(callback);
                }
            }
        });
    }
}
