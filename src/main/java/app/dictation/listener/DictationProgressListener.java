package app.dictation.listener;

import app.media.FileDownloadTask;

import com.brineria.czyydct.columns.tingxie.DtTextOnline;

/**
 * Adapts completed-word callbacks to dictation progress updates.
 */
public class DictationProgressListener implements FileDownloadTask.DownloadCallback {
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
    public void onComplete(String word) {
        // Each completed word adds one, and the bar is set to this raw count.
        dictation.loadedCount++;
        dictation.progressBar.setProgress(dictation.loadedCount);

        // Uses >= so completions beyond pendingLoads still close the popup.
        if (dictation.loadedCount >= dictation.pendingLoads) {
            if (dictation.popupWindow != null) {
                dictation.popupWindow.dismiss();
                // Clearing the field makes later completions skip the dismissal.
                dictation.popupWindow = null;
            }
        }
    }

    @Override
    public void onProgress(Integer... values) {
    }
}
