package app.ui.player.portrait.widget;

import android.content.Context;
import android.widget.Toast;

// 滑动调节音量时显示当前音量
public class VolumeIndicator {
    private final Toast toast;

    public VolumeIndicator(Context context) {
        toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
    }

    public void setVolumeProgress(int progress) {
        toast.setText("音量：" + progress + "%");
        toast.show();
    }
}
