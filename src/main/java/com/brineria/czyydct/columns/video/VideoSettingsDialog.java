/*
 * Builds a modal video settings dialog for four choices: which subtitle text to show, what happens
 * when playback completes, whether the original sound or a recording is heard, and whether reading
 * continues. The constructor copies the incoming values into public fields, checks the matching
 * buttons and attaches listeners that receive this object; show() must then be called to display
 * it. Pressing OK saves the fields to shared preferences and reports them through the callback
 * with result 1. Cancel reports result 0 with zeroed values.
 */
package com.brineria.czyydct.columns.video;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.brineria.czyydct.R;
import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.columns.diandu.DialogCheckListener;

public final class VideoSettingsDialog implements View.OnClickListener
{
    public VideoSettingsDialog(Context context,
                        VideoSettingsCallback settingsCallback,
                        int showtextmode, boolean originalSound,boolean continu,int oncomplete) {
        m_Context = context;
        callback = settingsCallback;
        dialogView = View.inflate(m_Context, R.layout.dialog_videosettings, null);
        dialog = new Dialog(m_Context, R.style.DialogTools);
        Button buttonOK = dialogView.findViewById(R.id.btOK);
        Button buttonCancel = dialogView.findViewById(R.id.btCancel);
        RadioGroup rbt = dialogView.findViewById(R.id.rgText);
        RadioGroup rbv = dialogView.findViewById(R.id.rgVoice);
        RadioGroup conm=dialogView.findViewById(R.id.rgOnComplete);
        CheckBox cbc=dialogView.findViewById(R.id.cbContinue);
        textMode = showtextmode;
        mOnCompleteMode=oncomplete;
        originalSound1 = originalSound;
        continueReading=continu;
        // Text mode 1 checks English and 2 checks Chinese; any other value, including 0, checks
        // the combined English-Chinese button.
        if (showtextmode == 1) {
            rbt.check(R.id.rbEn);
        } else if (showtextmode == 2) {
            rbt.check(R.id.rbZh);
        } else {
            rbt.check(R.id.rbENZH);
        }

        // On-complete mode 1 checks repeat and 2 checks play-next; every other value falls back to
        // stop.
        if (mOnCompleteMode==1)
              conm.check(R.id.rbRecycle);
        else if (mOnCompleteMode==2)
            conm.check(R.id.rbPlayNext);
        else
            conm.check(R.id.rbStop);


        if (originalSound) {
            rbv.check(R.id.rbOrigin);
        } else {
            rbv.check(R.id.rbRecord);
        }
        cbc.setChecked(continueReading);
        // The distinct second argument (0, 1, 2) is all that separates the three radio groups for
        // the shared listener type.
        rbt.setOnCheckedChangeListener(new RadioGroupListener(this, 0));
        conm.setOnCheckedChangeListener(new RadioGroupListener(this, 1));
        rbv.setOnCheckedChangeListener(new RadioGroupListener(this, 2));
       cbc.setOnCheckedChangeListener(new DialogCheckListener(2,this));
        buttonOK.setOnClickListener(this);
        buttonCancel.setOnClickListener(this);
    }

    public final Context m_Context;
    public int textMode;
    public int mOnCompleteMode;
    public boolean originalSound1;
    public boolean continueReading;
    public final View dialogView;
    public final Dialog dialog;
    public final VideoSettingsCallback callback;

    public final void show() {
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setContentView(dialogView);
            // Width is 88% of the stored screen width, truncated to int, so 1080 px gives 950.
            // Height wraps the content, and cancel on back press is turned off so only the two
            // buttons close the dialog.
            dialog.getWindow().setLayout((int) (MainApp.screenWidth * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        int clickResult = 0;
        int clickID = v.getId();
        if (clickID == R.id.btOK) {
            // The saved values are the fields as they stand at click time, not the constructor
            // arguments; apply() writes asynchronously.
            SharedPreferences.Editor editor = m_Context.getApplicationContext().getSharedPreferences("WSCZYYDCTFiles", Context.MODE_PRIVATE).edit();
            editor.putInt("VideoShowTextMode", textMode);
            editor.putInt("OnCompleteMode", mOnCompleteMode);
            editor.putBoolean("VideoOriginalSound", originalSound1);
            editor.putBoolean("VideoReadTextContinue", continueReading);
            editor.apply();
            clickResult = 1;
            callback.onSettingsChanged(clickResult, textMode, originalSound1,continueReading,mOnCompleteMode);
            dialog.dismiss();
        }

        // Cancel reaches this branch while the dialog is showing and reports result 0 with every
        // setting zeroed, so the caller must check the result before using the values.
        if (dialog != null && dialog.isShowing()) {
            callback.onSettingsChanged(0, 0, false,false,0);
            dialog.dismiss();

        }
    }
}
