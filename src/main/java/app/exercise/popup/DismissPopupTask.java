/*
 * Runnable that dismisses the unit's popup window, if one is open, and then drops the reference.
 */
package app.exercise.popup;

import com.brineria.czyydct.columns.exercise.exerUnit;

/**
 * 关闭并清除 exerUnit 弹窗的 Runnable。
 */
public class DismissPopupTask implements Runnable {
    public final exerUnit unit;

    public DismissPopupTask(exerUnit unit) { this.unit = unit; }

    @Override
    public void run() {
        if (unit.popupWindow != null) {
            unit.popupWindow.dismiss();
            // Clearing the field makes a repeated run do nothing.
            unit.popupWindow = null;
        }
    }
}
