/*
 * Builds and runs the text settings dialog. The constructor inflates the layout, copies the
 * caller's values into public fields, shows them on the seek bars, radio groups and check boxes,
 * then attaches listeners that keep those fields in step with the controls. OK saves the fields to
 * shared preferences and passes them to the callback; Cancel passes isEnable 0 so nothing is
 * applied. The constructor neither sets the dialog's content nor shows it; the caller does both.
 */
package app.textbook.listeners;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brineria.czyydct.R;

import java.util.Locale;

// 语速设置控件，课文展示方式设置采用RadioGroup
public class TextSettingsDialog implements View.OnClickListener {
    public final Context context;
    /**
     * Must be a SpeedSettingsCallback: SettingsCallback declares no methods and onClick casts to
     * that class.
     */
    public final SettingsCallback callback;
    public final View view;
    public final Dialog dialog;
    /**
     * Speed in tenths of normal: 10 is 1.0, 12 is 1.2; the seek bar stores it offset by 3.
     */
    public int speed;
    /**
     * Follow-read reserve time in whole seconds, stored on its seek bar offset by 1.
     */
    public int readTime;
    /**
     * 1 selects rbEn, 2 selects rbZh, anything else rbENZH; the listener writes 0 back for rbENZH.
     */
    public int showTextMode;
    public boolean originalSound;
    public boolean showDetail;
    public boolean continueReading;

    public interface SettingsCallback {
    }

    public TextSettingsDialog(Context c, SettingsCallback call, int s, int t, int tm, boolean o, boolean d, boolean co) {
        context = c;
        callback = call;
        view = View.inflate(context, R.layout.dialog_textsettings, null);
        dialog = new Dialog(context, R.style.DialogTools);
        Button btOK = (Button) view.findViewById(R.id.btOK);
        Button btCancel = (Button) view.findViewById(R.id.btCancel);
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.sbSpeed);
        TextView tvSpeed = (TextView) view.findViewById(R.id.tvSpeed);
        SeekBar sbReadTime = (SeekBar) view.findViewById(R.id.sbReadTime);
        TextView tvReadTime = (TextView) view.findViewById(R.id.tvReadTime);
        RadioGroup rgText = (RadioGroup) view.findViewById(R.id.rgText);
        RadioGroup rgVoice = (RadioGroup) view.findViewById(R.id.rgVoice);
        CheckBox cbDetail = (CheckBox) view.findViewById(R.id.cbDetail);
        CheckBox cbContinue = (CheckBox) view.findViewById(R.id.cbContinue);

        // 初始化各项设置
        speed = s;
        readTime = t;
        showTextMode = tm;
        originalSound = o;
        showDetail = d;
        continueReading = co;
        // Progress 0 means speed 3, so speed 10 sits at progress 7.
        seekBar.setProgress(speed - 3);
        // Label shows speed/10 to one decimal plus a band: below 6, below 8, below 10, exactly 10,
        // below 13, below 16, then 16 and up; speed 12 gives 1.2 in the band for 11 and 12.
        tvSpeed.setText(String.format(Locale.CHINESE, "语速：%.1f%s", speed / 10.0,
                speed < 6 ? " 很慢" : speed < 8 ? " 较慢" : speed < 10 ? " 稍慢" : speed == 10 ? " 正常" :
                        speed < 13 ? " 稍快" : speed < 16 ? " 较快" : " 很快"));
        // Read time 1 sits at progress 0, e.g. 5 seconds at progress 4.
        sbReadTime.setProgress(readTime - 1);
        tvReadTime.setText(String.format(Locale.CHINESE, "跟读预留时长：%d秒", readTime));
        rgText.check(showTextMode == 1 ? R.id.rbEn : showTextMode == 2 ? R.id.rbZh : R.id.rbENZH);
        rgVoice.check(originalSound ? R.id.rbOrigin : R.id.rbRecord);
        cbDetail.setChecked(showDetail);
        cbContinue.setChecked(continueReading);

        // Listeners are attached only after the initial values are set, so seeding the controls
        // does not go through them; from here each change rewrites the field and its label.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                speed = progress + 3;
                tvSpeed.setText(String.format(Locale.CHINESE, "语速：%.1f%s", speed / 10.0,
                        speed < 6 ? " 很慢" : speed < 8 ? " 较慢" : speed < 10 ? " 稍慢" : speed == 10 ? " 正常" :
                                speed < 13 ? " 稍快" : speed < 16 ? " 较快" : " 很快"));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        sbReadTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                readTime = progress + 1;
                tvReadTime.setText(String.format(Locale.CHINESE, "跟读预留时长：%d秒", readTime));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        rgText.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                showTextMode = (checkedId == R.id.rbEn) ? 1 : ((checkedId == R.id.rbZh) ? 2 : 0);
            }
        });
        rgVoice.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                originalSound = checkedId == R.id.rbOrigin;
            }
        });
        cbDetail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                showDetail = b;
            }
        });
        cbContinue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                continueReading = b;
            }
        });
        btOK.setOnClickListener(this);
        btCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // OK persists all six values to the app's shared preferences file, then applies them
        // through the callback.
        if (view.getId() == R.id.btOK) {
            SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences("XLBCZDCTShareFiles",
                    Context.MODE_PRIVATE).edit();
            editor.putInt("TextSpeed", speed);
            editor.putInt("ReadTime", readTime);
            editor.putInt("ShowTextMode", showTextMode);
            editor.putBoolean("OriginalSound", originalSound);
            editor.putBoolean("ShowTextDetail", showDetail);
            editor.putBoolean("ReadTextContinue", continueReading);
            // apply writes to disk in the background; the in-memory values are visible to readers
            // at once.
            editor.apply();
            ((SpeedSettingsCallback) callback).applySettings(1, speed, readTime, showTextMode, originalSound, showDetail, continueReading);
            dialog.dismiss();
        }
        // Cancel reaches only this branch: isEnable 0 makes the callback restore the settings
        // button's icon without changing any setting.
        if (dialog != null && dialog.isShowing()) {
            ((SpeedSettingsCallback) callback).applySettings(0, 0, 0, 0, false, false, false);
            dialog.dismiss();
        }
    }
}
