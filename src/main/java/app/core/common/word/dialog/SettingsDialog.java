package app.core.common.word.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.brineria.czyydct.R;

// 爱背单词的设置：逐个字母拼读、单词图片动画（下一个单词起生效）
public class SettingsDialog implements View.OnClickListener {
    public final Context context;
    public final Dialog dialog;
    public final View rootView;
    public final CheckBox letterSoundBox, wordAnimateBox;

    public SettingsDialog(Context context, boolean letterSound, boolean wordAnimate) {
        this.context = context;
        dialog = new Dialog(context, R.style.DialogTools);
        rootView = View.inflate(context, R.layout.dialog_abdcsettings, null);
        letterSoundBox = rootView.findViewById(R.id.cbLetterSound);
        wordAnimateBox = rootView.findViewById(R.id.cbWordAnimate);
        letterSoundBox.setChecked(letterSound);
        wordAnimateBox.setChecked(wordAnimate);
        rootView.findViewById(R.id.btOK).setOnClickListener(this);
        rootView.findViewById(R.id.btCancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btOK) {
            context.getApplicationContext().getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE).edit()
                    .putBoolean("AbdcLetterSound", letterSoundBox.isChecked())
                    .putBoolean("AbdcWordAnimate", wordAnimateBox.isChecked())
                    .apply();
        }
        dialog.dismiss();
    }
}
