/*
 * Speech-synthesis callback that redraws the dictionary entry held by the activity once synthesis
 * is done; progress updates are ignored.
 */
package app.fanyi.listeners;

import app.media.SpeechSynthesisTask;

import com.brineria.czyydct.columns.Dictionary;

public class DictionaryCallback implements SpeechSynthesisTask.SynthesisCallback {
    public final Dictionary dictionary;

    public DictionaryCallback(Dictionary dictionary) {
        this.dictionary = dictionary;
    }

    @Override
    public void onSynthesisProgress(Integer... progress) {

    }

    @Override
    public void onSynthesisDone(String result) {
        // There is no redraw after the dictionary has been stopped.
        if( !dictionary.stopped )
            dictionary.displayEntry(dictionary.activity.dictionaryEntry);
    }
}
