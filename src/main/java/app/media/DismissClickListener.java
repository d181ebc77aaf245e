/*
 * Click handler that closes the dialog held by the given image pager adapter, reaching it through
 * the adapter's dialog field.
 */
package app.media;

import android.view.View;

public class DismissClickListener implements View.OnClickListener {

    public final ImageViewerDialog.ImagePagerAdapter dialog;

    public DismissClickListener(ImageViewerDialog.ImagePagerAdapter dialog) {
        this.dialog = dialog;

    }

    @Override
    public void onClick(View v) {
        dialog.dialog.dismiss();
    }
}
