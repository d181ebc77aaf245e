/*
 * Applies the settings dialog's result to the textbook screen. Every call restores the settings
 * button's normal icon; only when isEnable is nonzero are the new values compared with the current
 * ones and copied over, with each change that affects the list pushed to every chapter and
 * followed by an adapter refresh. Turning on detail view or continuous reading also closes an open
 * follow-read panel.
 */
package app.textbook.listeners;

import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.brineria.czyydct.R;
import com.brineria.czyydct.columns.textbook.textbookMain;

// 课文速度设置回调
public final class SpeedSettingsCallback implements TextSettingsDialog.SettingsCallback {
    public final textbookMain textbook;
    public final Button button;

    public SpeedSettingsCallback(textbookMain t, Button button) {
        textbook = t;
        this.button = button;
    }

    /**
     * Called with isEnable 0 on cancel, so every other argument is then ignored.
     */
    public void applySettings(int isEnable, int nSpeed, int nReadTime, int nShowTextMode,
                              boolean nOrigin, boolean nDetail, boolean nContinue) {
        button.setCompoundDrawablesWithIntrinsicBounds(null, textbook.getResources().getDrawable(R.drawable.ic_settings_gray), null, null);
        if (isEnable != 0) {
            textbook.originalSound = nOrigin;
            if (nSpeed != textbook.textSpeed) {
                // With no player this returns before the read time, detail, text-mode or continue
                // settings are applied.
                if (textbook.player == null) return;
                if (textbook.skipSpeedAdjust) {
                    // Speed falls back to 10, the value the dialog labels as normal (1.0).
                    textbook.textSpeed = 10;
                    Toast.makeText(textbook.activity, "鸿蒙操作系统暂时不支持设置语速。", Toast.LENGTH_SHORT).show();
                } else {
                    // Below API 23 (M) the speed stays at 10 and the user is told it cannot be
                    // changed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        textbook.textSpeed = nSpeed;
                    } else {
                        textbook.textSpeed = 10;
                        Toast.makeText(textbook.activity, "您的安卓版本过低，无法设置语速。", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            if (nReadTime != textbook.readTime) textbook.readTime = nReadTime;
            if (nDetail != textbook.showTextDetail) {
                textbook.showTextDetail = nDetail;
                // pronunButton's tag must hold a Boolean, true while the follow-read panel is
                // open; the cast fails on any other tag.
                if (textbook.showTextDetail && (Boolean) textbook.pronunButton.getTag()) {
                    textbook.pronunButton.setTag(false);
                    textbook.recordLayout.setVisibility(View.GONE);
                    textbook.pronunButton.setCompoundDrawablesWithIntrinsicBounds(
                            null, textbook.getResources().getDrawable(R.drawable.ic_bottom_record), null, null);
                    textbook.pronunButton.setText("跟读");
                }
                // Every chapter gets the same expanded flag, so the list shows details for all
                // sentences or none.
                for (int i = 0; i < textbook.activity.textbookChapters.size(); i++)
                    textbook.activity.textbookChapters.get(i).expanded = textbook.showTextDetail;
                textbook.adapter.notifyDataSetChanged();
            }
            if (nShowTextMode != textbook.showTextMode) {
                textbook.showTextMode = nShowTextMode;
                for (int i = 0; i < textbook.activity.textbookChapters.size(); i++)
                    textbook.activity.textbookChapters.get(i).displayMode = textbook.showTextMode;
                textbook.adapter.notifyDataSetChanged();
            }
            if (nContinue != textbook.readTextContinue) {
                textbook.readTextContinue = nContinue;
                // 当连续阅读和显示详情任一为默认的播放状态时，均需要关闭跟读
                if (textbook.readTextContinue && (Boolean) textbook.pronunButton.getTag()) {
                    textbook.pronunButton.setTag(false);
                    textbook.recordLayout.setVisibility(View.GONE);
                    textbook.pronunButton.setCompoundDrawablesWithIntrinsicBounds(
                            null, textbook.getResources().getDrawable(R.drawable.ic_bottom_record), null, null);
                    textbook.pronunButton.setText("跟读");
                }
            }
        }
    }
}
