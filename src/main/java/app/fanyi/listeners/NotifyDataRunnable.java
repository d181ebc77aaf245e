package app.fanyi.listeners;

import com.brineria.czyydct.columns.fanyi;

/**
 * Refreshes the chat list; posted to the UI thread after a recording was added.
 */
public final class NotifyDataRunnable implements Runnable {
    public final com.brineria.czyydct.columns.RecordPermissionListener owner;

    @Override
    public final void run() {
        com.brineria.czyydct.columns.RecordPermissionListener recordPermission = this.owner;
        recordPermission.outer.chatAdapter.notifyDataSetChanged();
    }

    public NotifyDataRunnable(com.brineria.czyydct.columns.RecordPermissionListener recordPermission) {
        this.owner = recordPermission;
    }
};
