package app.dictation.listener;

import app.ui.callbacks.common.ProgressTask;

import com.brineria.czyydct.columns.tingxie.DtTextOnline;

/**
 * Adapts completed-word callbacks to dictation progress updates.
 */
public class DictationProgressListener implements ProgressTask.ProgressListener {
    private final DtTextOnline dictation;

    /**
     * Creates a progress listener for one dictation page.
     *
     * @param dictation owning dictation page
     */
    public DictationProgressListener(DtTextOnline dictation) {
        this.dictation = dictation;
    }

    @Override
    /**
     * Advances the internal word counter and progress bar, and dismisses the popup when all words are
     * done.
     */
    public void onWordDone(String word) {
        dictation.finishedCount++;
        dictation.progressBar.setProgress(dictation.finishedCount);

        if (dictation.finishedCount >= dictation.totalCount) {
            if (dictation.progressPopup != null) {
                dictation.progressPopup.dismiss();
                dictation.progressPopup = null;
            }
        }
    }

    @Override
    public void onProgressValues(Integer... values) {
    }
}
