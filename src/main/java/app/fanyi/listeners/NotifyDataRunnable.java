package app.fanyi.listeners;

import com.brineria.czyydct.columns.fanyi;

/**
 * Refreshes the chat list; posted to the UI thread after a recording was added.
 */
public final class NotifyDataRunnable implements Runnable {
    public final fanyi.RecordPermissionListener owner;

    @Override
    public final void run() {
        fanyi.RecordPermissionListener recordPermission = this.owner;
        recordPermission.outer.chatAdapter.notifyDataSetChanged();
    }

    public NotifyDataRunnable(fanyi.RecordPermissionListener recordPermission) {
        this.owner = recordPermission;
    }
};
