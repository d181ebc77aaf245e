package app.core.common.dialog.dictation;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.brineria.czyydct.MainActivity;
import com.brineria.czyydct.R;
import com.brineria.czyydct.application.MainApp;

// 选择听写方式：课文在线听写、单词纸笔听写、单词在线听写；单词听写可选词类（m_wordtype 的位）
public class DictationDialog implements View.OnClickListener {
    public interface Callback {
    }

    public final MainActivity activity;
    public final Dialog dialog;
    public final View contentView;
    public final CheckBox[] typeBoxes;

    public DictationDialog(MainActivity activity, Callback callback) {
        this.activity = activity;
        dialog = new Dialog(activity, R.style.DialogTools);
        contentView = View.inflate(activity, R.layout.dialog_dictation, null);
        typeBoxes = new CheckBox[]{contentView.findViewById(R.id.cbType1), contentView.findViewById(R.id.cbType2),
                contentView.findViewById(R.id.cbType3), contentView.findViewById(R.id.cbType4)};
        contentView.findViewById(R.id.btTextOnline).setOnClickListener(this);
        contentView.findViewById(R.id.btWordPaper).setOnClickListener(this);
        contentView.findViewById(R.id.btWordOnline).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int wordType = 0;
        for (int i = 0; i < typeBoxes.length; i++) {
            if (typeBoxes[i].isChecked()) wordType |= 1 << i;
        }
        MainApp.currentBook.currentUnit.m_wordtype = wordType;
        dialog.dismiss();
        if (v.getId() == R.id.btTextOnline) {
            activity.navController.navigate(R.id.id_dttextonline);
        } else if (v.getId() == R.id.btWordPaper) {
            activity.navController.navigate(R.id.id_dtwordpaper);
        } else {
            activity.navController.navigate(R.id.id_dtwordonline);
        }
    }
}
