package app.feature.shared.widget.dialog;

import android.content.DialogInterface;

// 单句对话关闭时释放播放器
public class DismissListener implements DialogInterface.OnDismissListener {
    public final ItemDialog itemDialog;

    public DismissListener(ItemDialog itemDialog) {
        this.itemDialog = itemDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        itemDialog.handler.removeCallbacksAndMessages(null);
        if (itemDialog.player != null) {
            itemDialog.player.release();
            itemDialog.player = null;
        }
    }
}
