package app.letter.listener;

import android.media.MediaPlayer;

import com.brineria.czyydct.R;
import com.brineria.czyydct.columns.letter.LetterMain;

/**
 * Resets the letter page's playback UI when a clip finishes.
 */
public class LetterCompletionListener implements MediaPlayer.OnCompletionListener {
    private final LetterMain letterMain;
    private final String text;

    /**
     * Creates a completion listener for one clip.
     *
     * @param letterMain owning letter activity
     * @param text text shown when playback completes
     */
    public LetterCompletionListener(LetterMain letterMain, String text) {
        this.letterMain = letterMain;
        this.text = text;
    }

    @Override
    /**
     * Resets the player and playback state, updates the current mode and optionally shows the text.
     */
    public void onCompletion(MediaPlayer player) {
        // 如果处于录音状态，不要重置录音状态
        if (letterMain.recordState == 1) {
            // While recording (state 1), a finished clip leaves the recording state, icon and
            // flags untouched.
            return; // 退出，不改变录音相关状态
        }

        // With no record player, nothing is reset, including canPlay.
        if (letterMain.recordPlayer != null) {
            // 停止当前播放器并重置
            letterMain.recordPlayer.reset(); // 重置播放器以供下一次使用

            // 重置播放状态和按钮图标
            letterMain.recordState = 0; // 播放状态重置
            letterMain.recordIcon.setImageResource(R.drawable.ic_record); // 切换回录音图标

            letterMain.applyImageLevel(letterMain.playRecordIcon);

            // 更新标志位
            letterMain.canPlay = true; // 更新标志位

            // 选择当前字母或单词展示
            if (letterMain.scored) {
                // The text is shown only when scored is set. Otherwise recordTextView keeps what
                // it had.
                String currentLetter = text; // 获取当前单词
                letterMain.recordTextView.setText(currentLetter);
            }
        }

    }
}
