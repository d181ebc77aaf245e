/*
 * Handles the previous and next buttons of an exerType11 screen by moving the shared
 * unitInfo.StudyingIndex and redrawing through exerType11.showItem.
 */
package com.brineria.czyydct.columns.exercise;

import android.view.View;

import com.brineria.czyydct.R;

public final class ExerciseClickListener implements View.OnClickListener {

    public final exerType11 exerType;

    public ExerciseClickListener(exerType11 exerType) {
        this.exerType = exerType;
    }

    @Override
    public void onClick(View v) {
        final exerType11 type = exerType;

        if (v == type.previousButton) {
            type.host.resetState();

            // Clamps at zero: on the first item the index stays 0 and that item is redrawn.
            type.unitInfo.StudyingIndex = type.unitInfo.StudyingIndex > 0 ? --type.unitInfo.StudyingIndex : type.unitInfo.StudyingIndex;
            exerType11.showItem(type, type.unitInfo.StudyingIndex);

        } else if (v == type.nextButton) {
            exerType11.setAnswerState(type, false);
            // The button label picks the action: "继续" advances one item and "结束" opens the finish
            // screen.
            if (type.nextButton.getText().equals("继续")) {
                exerType11.showItem(type, ++type.unitInfo.StudyingIndex);
            } else if (type.nextButton.getText().equals("结束")) {
                type.host.navController.navigate(R.id.id_exerfinish);
            }

        }

    }
}
