package app.feature.shared.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brineria.czyydct.R;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.columns.diandu.DianduMain;

import java.io.IOException;

// 单句对话：显示句子与译文，按语速重播这一句
public class ItemDialog {
    public interface Callback {
    }

    public final Dialog dialog;
    public final View contentView;
    public MediaPlayer player;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public ItemDialog(Context context, final DianduMain.DialogItem item, int speed, Callback callback) {
        dialog = new Dialog(context, R.style.DialogTools);
        TextView textView = new TextView(context);
        textView.setPadding(40, 40, 40, 40);
        textView.setText(item.cnText.isEmpty() ? item.text : item.text + "\n" + item.cnText);
        contentView = textView;
        player = new MediaPlayer();
        try {
            player.setDataSource(MainApp.filesDir + "/book" + MainApp.lessonState.selectedId + "/mp3/" + item.audioId);
            player.prepare();
            player.setPlaybackParams(player.getPlaybackParams().setSpeed(speed / 10.0f));
            player.seekTo((int) (item.startTime * 1000));
            player.start();
            if (item.endTime > item.startTime) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (player != null && player.isPlaying()) player.pause();
                    }
                }, (long) ((item.endTime - item.startTime) * 1000 * 10 / speed));
            }
        } catch (IOException | IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
