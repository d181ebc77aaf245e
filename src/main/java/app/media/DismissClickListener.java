package app.media;

import android.view.View;

public class DismissClickListener implements View.OnClickListener {

    public final DialogHolder dialog;

    public DismissClickListener(DialogHolder dialog) {
        this.dialog = dialog;

    }

    @Override
    public void onClick(View v) {
        dialog.dialog.dismiss();
    }
}
