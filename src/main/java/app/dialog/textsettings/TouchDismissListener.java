/*
 * Dismisses the dialog when a touch ends, by lifting or by cancel. It checks three areas: above
 * the panel, or in the footer to the left of the record icon or to the right of the stop icon.
 * Touches anywhere else, including between those two icons, keep the dialog open.
 */
package app.dialog.textsettings;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public final class TouchDismissListener implements View.OnTouchListener {
    public final ClickTextDialog recorder;
    public final RelativeLayout panel;
    public final LinearLayout footer;

    public TouchDismissListener(ClickTextDialog recorder, RelativeLayout panel, LinearLayout footer) {
        this.recorder = recorder;
        this.panel = panel;
        this.footer = footer;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        ClickTextDialog recorder = this.recorder;
        RelativeLayout panel = this.panel;
        LinearLayout footer = this.footer;
        // Only the end of a gesture is tested, so a drag that ends over the controls does not
        // dismiss.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            float eventX = event.getX();
            float eventY = event.getY();
            int header = panel.getTop();
            int width = panel.getWidth();
            // Dismiss when the touch ends above the panel or in the footer beside the record/stop buttons
            boolean dismiss = false;
            // With panel top 400 and width 1080, a release at (500, 300) dismisses. A release at
            // (500, 600) falls through to the footer tests.
            if (eventX < width && eventY < header)
                dismiss = true;
            else if (eventX < recorder.recordIcon.getLeft() && eventY > footer.getTop())
                dismiss = true;
            else if (eventX > recorder.stopIcon.getRight() && eventY > footer.getTop())
                dismiss = true;
            if (dismiss)
                recorder.dialog.dismiss();
        }
        // Returning false leaves the event unconsumed, so the view's normal touch handling still
        // runs.
        return false;
    }
}
