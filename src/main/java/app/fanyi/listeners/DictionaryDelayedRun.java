/*
 * A Runnable that refits the dictionary's word view text through AppUtils.fitTextViewText, passing
 * zero for both numeric arguments.
 */
package app.fanyi.listeners;

import app.media.AppUtils;

import com.brineria.czyydct.columns.Dictionary;

public final class DictionaryDelayedRun implements Runnable {
    public final Dictionary dictionary;

    public DictionaryDelayedRun(Dictionary dictionary) {
        this.dictionary = dictionary;
    }

    @Override
    public final void run() {
        AppUtils.fitTextViewText(dictionary.wordView, 0, 0);
    }

}
