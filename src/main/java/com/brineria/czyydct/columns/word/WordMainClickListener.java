/*
 * On click, submits the word study score for the current book and user, and keeps the returned
 * task in main.submitTask.
 */
package com.brineria.czyydct.columns.word;

import android.view.View;

import com.brineria.czyydct.application.MainApp;
import com.brineria.czyydct.utilitis.ApiRequest;

public final class WordMainClickListener implements View.OnClickListener {
    public final WordMain main;
    public WordMainClickListener(WordMain mainActivity)
    {
        main=mainActivity;
    }

    @Override
    public void onClick(View view) {
        // Zero or negative scores are not submitted, so submitTask keeps its previous value.
        if (main.studyRecord.score>0) {
            main.submitTask=(new ApiRequest(main.activity)).submit(String.valueOf(72),"0",String.valueOf(main.studyRecord.score),String.valueOf(MainApp.appData.currentBook._id),String.valueOf(MainApp.appData.userId));
        }

    }
}
