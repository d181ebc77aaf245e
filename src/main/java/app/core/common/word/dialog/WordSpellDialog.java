package app.core.common.word.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brineria.czyydct.MainActivity;
import com.brineria.czyydct.R;
import com.brineria.czyydct.userdata.WordItem2;

// 拼写单词：看释义与音标写出单词，确定时判对错
public class WordSpellDialog implements View.OnClickListener {
    public final MainActivity activity;
    public final WordItem2 word;
    public final Dialog dialog;
    public final View rootView;
    public final EditText input;
    public final TextView result;

    public WordSpellDialog(Context context, WordItem2 word) {
        activity = (MainActivity) context;
        this.word = word;
        dialog = new Dialog(context, R.style.DialogTools);
        rootView = View.inflate(context, R.layout.dialog_abdcspell, null);
        ((TextView) rootView.findViewById(R.id.tvWordcn)).setText(Html.fromHtml(word.translation.replace("|", "")));
        ((TextView) rootView.findViewById(R.id.tvPhonetic)).setText(word.phonetic);
        input = rootView.findViewById(R.id.etWord);
        result = rootView.findViewById(R.id.tvResult);
        rootView.findViewById(R.id.btOK).setOnClickListener(this);
        rootView.findViewById(R.id.btCancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.btOK) {
            dialog.dismiss();
            return;
        }
        if (input.getText().toString().trim().equalsIgnoreCase(word.word)) {
            activity.playRightSound();
            result.setText("拼写正确！");
        } else {
            activity.playWrongSound();
            result.setText("拼写错误，正确的是：" + word.word);
        }
    }
}
