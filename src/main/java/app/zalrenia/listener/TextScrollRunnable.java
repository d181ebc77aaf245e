/*
 * Defers a call to AppUtils.fitTextViewText on one TextView, passing 4 and 80, so the call can be
 * posted and run later.
 */
package app.zalrenia.listener;

import android.widget.TextView;

import app.media.AppUtils;

public final class TextScrollRunnable implements Runnable {
    
    public final TextView view;

    public TextScrollRunnable(TextView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        AppUtils.fitTextViewText(this.view, 4, 80);
    }
}
