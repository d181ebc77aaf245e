/*
 * Lets the user adjust playback speed, which text to show and which voice to use, starting from
 * the values passed in. The seek bar and the two radio groups update the speed, showTextMode and
 * originalSound fields as the user changes them. OK writes these three fields to shared
 * preferences and passes them to the listener with type 1. Cancel passes type 0 with zeroed
 * values.
 */
package app.dialog.textsettings;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brineria.czyydct.R;

import java.util.Locale;

public class TextSettingsDialog implements View.OnClickListener{

    public interface TextSettingsListener {
        void applySettings(int type, int speed, int showTextMode, boolean originalSound);
    }

    public final TextSettingsListener listener;
    public final Context context;
    public final Dialog dialog;
    public final View view;

    /**
     * Speed is in tenths, so 10 is shown as 1.0 and falls in the exactly-10 band.
     */
    public int speed;

    /**
     * A value of 1 checks the English button, 2 the Chinese button, and any other value the
     * combined one. Later selections map back to 1, 2 or 0.
     */
    public int showTextMode;

    public boolean originalSound;

    public TextSettingsDialog(Context c, TextSettingsListener l,
                              int newSpeed, int newShowTextMode, boolean newSound)
    {
        context = c;
        listener = l;
        view = View.inflate(context, R.layout.dialog_textsettings, null);
        dialog = new Dialog(context, R.style.DialogTools);

        Button btOK, btCancel;
        SeekBar sbSpeed;
        TextView tvSpeed;
        RadioGroup rgText,rgVoice;
        btOK=view.findViewById(R.id.btOK);
        btCancel=view.findViewById(R.id.btCancel);
        sbSpeed=view.findViewById(R.id.sbSpeed);
        tvSpeed=view.findViewById(R.id.tvSpeed);
        rgText=view.findViewById(R.id.rgText);
        rgVoice=view.findViewById(R.id.rgVoice);

        LinearLayout llCheckBox = view.findViewById(R.id.llCheckBox);
        // The checkbox and read-time rows are hidden, leaving only the speed, text and voice
        // controls visible.
        llCheckBox.setVisibility(View.GONE);

        LinearLayout llReadTime = view.findViewById(R.id.llReadTime);
        llReadTime.setVisibility(View.GONE);

        speed = newSpeed;
        showTextMode = newShowTextMode;
        originalSound = newSound;

        // Progress is speed minus 3, so speed 3 sits at progress 0 and speed 10 at 7; the seek bar
        // listener adds the 3 back.
        sbSpeed.setProgress(speed - 3);
        // The label is speed/10 with one decimal, followed by a band word. Below 6, 6–7, 8–9,
        // exactly 10, 11–12, 13–15, and 16 or more each get their own word. For example, speed 14
        // shows 1.4 with the 13–15 word.
        tvSpeed.setText(String.format(Locale.CHINESE,
                "语速：%.1f", (double) speed / 10) +
                (speed < 6 ? " 很慢" :
                        (speed  < 8 ? " 较慢" :
                                (speed  < 10 ? " 稍慢" :
                                        (speed  == 10 ? " 正常" :
                                                (speed  < 13 ? " 稍快" :
                                                        (speed  < 16 ? " 较快" : " 很快"))))))
        );
        switch (showTextMode)
        {
            case 1:
                rgText.check(R.id.rbEn);
                break;

            case 2:
                rgText.check(R.id.rbZh);
                break;

            default:
                rgText.check(R.id.rbENZH);
        }

        if (originalSound)
            rgVoice.check(R.id.rbOrigin);
        else
            rgVoice.check(R.id.rbRecord);

        sbSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // 滑动条滑动时执行
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Recomputes speed and repeats the same label formula, so the text follows the
                // thumb while dragging. The fields change even if cancel is pressed later, but
                // only OK saves them.
                speed = progress + 3;
                tvSpeed.setText(String.format(Locale.CHINESE,"语速：%.1f", (double) speed / 10) +
                (speed < 6 ? " 很慢" :
                        (speed  < 8 ? " 较慢" :
                                (speed  < 10 ? " 稍慢" :
                                        (speed  == 10 ? " 正常" :
                                                (speed  < 13 ? " 稍快" :
                                                        (speed  < 16 ? " 较快" : " 很快"))))))
                );
            }

            // 滑动条开始滑动时执行
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // 滑动条停止滑动时执行
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        rgText.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                showTextMode = checkedId == R.id.rbEn ? 1 : (checkedId == R.id.rbZh ? 2 : 0);
            }
        });

        rgVoice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                originalSound = checkedId == R.id.rbOrigin;
            }
        });

        btOK.setOnClickListener(this);
        btCancel.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        // 0-取消，1-确定
        if (view.getId() == R.id.btOK) {
            // Saves under fixed keys in a private preferences file. apply() writes to disk
            // asynchronously, and the listener is notified right after.
            SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("DDSpeed", speed);
            editor.putInt("DDShowTextMode", showTextMode);
            editor.putBoolean("DDOriginalSound", originalSound);
            editor.apply();
            ((TextSettingsListener) listener).applySettings(1, speed,
                    showTextMode, originalSound);
            dialog.dismiss();
        }

        // Cancel reaches this branch with the dialog still showing and reports type 0 with zero
        // speed, mode 0 and false.
        if (dialog != null && dialog.isShowing()) {
            ((TextSettingsListener) listener).applySettings(0,0,0,false);
            dialog.dismiss();
        }


    }
}
