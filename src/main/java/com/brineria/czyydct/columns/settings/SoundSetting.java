/*
 * Sound and auto-play settings screen: three switches and two seek bars start from values in
 * MainApp.lessonState. Each change writes the new value back into lessonState and into the
 * XLBCZDCTShareFiles shared preferences. lessonState holds the values the running app reads, and
 * the preferences keep them across launches. The interval is kept as 0 to 8 seconds; the repeat
 * count is 1 to 5, one above the bar position.
 */
package com.brineria.czyydct.columns.settings;

import app.media.ContentFragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.R;

import java.util.Locale;

public class SoundSetting extends ContentFragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        cachePath = "SoundSetting";
        layoutResId = R.layout.fragment_soundsetting;
        return inflater.inflate(R.layout.fragment_soundsetting, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Switch voiceSwitch = rootView.findViewById(R.id.swSound);                // 提示音
        final Switch letterSwitch = rootView.findViewById(R.id.swLetterSound);          // 字母读音
        final Switch autoPlay = rootView.findViewById(R.id.swAutonext);                // 连续播放
        final SeekBar intervalBar = rootView.findViewById(R.id.sbInterval);            // 读音间隔
        final SeekBar repeatBar = rootView.findViewById(R.id.sbRepeat);                // 重复次数
        final TextView intervalView = rootView.findViewById(R.id.tvInterval);           // 读音间隔
        final TextView repeatView = rootView.findViewById(R.id.tvRepeat);               // 重复次数

        // lessonState.visible backs the prompt-sound switch, finished backs letter sound and
        // active backs auto-play.
        voiceSwitch.setChecked(MainApp.lessonState.visible);
        letterSwitch.setChecked(MainApp.lessonState.finished);
        autoPlay.setChecked(MainApp.lessonState.active);
        // A range of 0 to 8 maps bar positions straight to whole seconds.
        intervalBar.setMax(8);                                                // 读音间隔
        // A range of 0 to 4 maps to 1 to 5 repetitions.
        repeatBar.setMax(4);                                                  // 重复次数
        // Initial values are set before any listener is attached, so they are not written straight
        // back to preferences.
        intervalBar.setProgress(MainApp.lessonState.mode);                               // 读音间隔
        intervalView.setText(String.format(Locale.CHINESE, "读音间隔：%d秒", MainApp.lessonState.mode));
        // For example, step 3 puts the bar at 2 and shows 3次.
        repeatBar.setProgress(MainApp.lessonState.step - 1);                               // 重复次数
        repeatView.setText(String.format(Locale.CHINESE, "重复次数：%d次", MainApp.lessonState.step));

        // Each listener updates lessonState first, then persists the value with apply(), which
        // writes in the background.
        voiceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MainApp.lessonState.visible = isChecked;

                Context context = activity.getApplicationContext();
                SharedPreferences prefs = context.getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // Stored under OpenAudio; the other switches use LetterSound and AutoNext.
                editor.putBoolean("OpenAudio", isChecked);
                editor.apply();
                // The click sound plays only when prompt sound is turned on, so turning it off is
                // silent.
                if (isChecked) activity.playClickSound();
            }
        });
        letterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MainApp.lessonState.finished = isChecked;
                Context context = activity.getApplicationContext();
                SharedPreferences prefs = context.getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("LetterSound", isChecked);
                editor.apply();
            }
        });
        autoPlay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unlike the prompt switch, this plays the click sound on every toggle.
                activity.playClickSound();
                MainApp.lessonState.active = isChecked;
                Context context = activity.getApplicationContext();
                SharedPreferences prefs = context.getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("AutoNext", isChecked);
                editor.apply();
            }
        });

        intervalBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for every progress change while dragging, so each intermediate second is
                // saved, not only the final one.
                intervalView.setText(String.format(Locale.CHINESE, "读音间隔：%d秒", progress));
                MainApp.lessonState.mode = progress;
                Context context = activity.getApplicationContext();
                SharedPreferences prefs = context.getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("AutoNextInterval", progress);
                editor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        repeatBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Bar position 0 to 4 becomes 1 to 5 before display and storage; for example,
                // position 2 saves AutoNextRepeat as 3.
                progress++;
                repeatView.setText(String.format(Locale.CHINESE, "重复次数：%d次", progress));
                MainApp.lessonState.step = progress;
                Context context = activity.getApplicationContext();
                SharedPreferences prefs = context.getSharedPreferences("XLBCZDCTShareFiles", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("AutoNextRepeat", progress);
                editor.apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });
    }
}
