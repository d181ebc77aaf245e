/*
 * Builds the video settings dialog and keeps the user's choices in public fields. The constructor
 * inflates the layout and shows the incoming values in its radio groups and checkbox. It then
 * attaches listeners that keep the fields in step with each selection. On OK the fields are saved
 * to shared preferences and passed to the callback with n = 1; on Cancel the callback gets n = 0.
 * Showing the dialog is left to the caller, which must also set view as the window content.
 */
package app.video.listener;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.brineria.czyydct.R;

public class VideoSettingsDialog implements View.OnClickListener {
    public final Context context;
    public final Dialog dialog;
    public final SettingsCallback callback;
    public final View view;
    /***
     * 1英文，2中文，0中英文
     */
    public int textMode;
    /**
     * 1列表循环，2顺序播放，0停止
     */
    public int completeMode;

    /**
     * True when rbOrigin is selected, false for rbRecord.
     */
    public boolean originalSound;
    /**
     * 句子是否自动连续下一句
     */
    public boolean readContinue;

    /**
     * Declares no methods. onClick casts the callback to ApplySettingsCallback, so any other
     * implementation fails there with a ClassCastException.
     */
    public interface SettingsCallback {
    }

    public VideoSettingsDialog(Context c, SettingsCallback callback, int textMode,
                               boolean sound, boolean sentNext, int playMode) {
        this.context = c;
        this.callback = callback;
        this.view = View.inflate(c, R.layout.dialog_videosettings, null);
        this.dialog = new Dialog(c, R.style.DialogTools);

        Button ok = (Button) this.view.findViewById(R.id.btOK);
        Button cancel = (Button) this.view.findViewById(R.id.btCancel);
        RadioGroup rgText = (RadioGroup) this.view.findViewById(R.id.rgText);
        RadioGroup rGsound = (RadioGroup) this.view.findViewById(R.id.rgVoice);
        RadioGroup playMode2 = (RadioGroup) this.view.findViewById(R.id.rgOnComplete);
        CheckBox readNext = (CheckBox) this.view.findViewById(R.id.cbContinue);

        // The field must be set here, before the parameter textMode is reused below to hold a
        // radio button id.
        this.textMode = textMode;

        this.completeMode = playMode;
        this.originalSound = sound;
        this.readContinue = sentNext;
        textMode = R.id.rbENZH;
        // 1 selects rbEn, 2 selects rbZh and anything else selects rbENZH. An unknown value still
        // stays in the field until the user picks a button.
        if (this.textMode == 1) {
            textMode = R.id.rbEn;
        } else if (this.textMode == 2) {
            textMode = R.id.rbZh;
        }
        rgText.check(textMode);

        int repeatId = R.id.rbStop;
        // Values outside 0 to 2 fall back to showing rbStop.
        if (this.completeMode == 1) {
            repeatId = R.id.rbRecycle;
        } else if (this.completeMode == 0) {
            repeatId = R.id.rbStop;
        } else if (this.completeMode == 2) {
            repeatId = R.id.rbPlayNext;
        }
        playMode2.check(repeatId);

        rGsound.check(this.originalSound ? R.id.rbOrigin : R.id.rbRecord);
        readNext.setChecked(this.readContinue);

        // Listeners are attached only after the initial check calls, so seeding the controls does
        // not fire them; the fields already hold the seed values.
        rgText.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Any id other than rbEn or rbZh maps to 0, the same mapping used when seeding.
                VideoSettingsDialog.this.textMode = i == R.id.rbEn ? 1 : i == R.id.rbZh ? 2 : 0;
            }
        });
        playMode2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // rbRecycle gives 1, rbPlayNext gives 2 and anything else gives 0.
                completeMode = i == R.id.rbRecycle ? 1 : i == R.id.rbPlayNext ? 2 : 0;
            }
        });
        rGsound.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                originalSound = i == R.id.rbOrigin;
            }
        });
        readNext.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                readContinue = b;
            }
        });
        ok.setOnClickListener(this);
        cancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any other clicked view, here the Cancel button, skips saving.
        if (v.getId() == R.id.btOK) {
            Context con = this.context.getApplicationContext();
            // Mode 0 is Context.MODE_PRIVATE.
            SharedPreferences preferences = con.getSharedPreferences("XLBCZDCTShareFiles", 0);
            SharedPreferences.Editor editor = preferences.edit();

            editor.putInt("VideoShowTextMode", this.textMode);
            editor.putInt("OnCompleteMode", this.completeMode);
            editor.putBoolean("VideoOriginalSound", this.originalSound);
            editor.putBoolean("VideoReadTextContinue", this.readContinue);

            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the callback below does not wait on storage.
            editor.apply();

            ((ApplySettingsCallback) callback).applySettings(1, this.textMode, this.originalSound, this.readContinue,
                    this.completeMode);
            // OK dismisses first, so the isShowing test below fails and no cancel report follows.
            dialog.dismiss();
        }

        // Only Cancel reaches this point with the dialog still showing. It reports n = 0, so
        // ApplySettingsCallback restores the button icon but changes no setting.
        if (dialog != null && dialog.isShowing()) {
            ((ApplySettingsCallback) callback).applySettings(0, 0, false, false, 0);
            dialog.dismiss();
        }
    }
}
