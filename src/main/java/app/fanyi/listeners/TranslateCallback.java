/*
 * When speech synthesis finishes, appends a chat message built from the two texts, plays it, and
 * swaps the logo animation for a randomly chosen one.
 */
package app.fanyi.listeners;

import app.media.AudioConstants;
import app.media.SpeechSynthesisTask;

import com.brineria.czyydct.columns.fanyi;

import java.util.Random;

public class TranslateCallback implements SpeechSynthesisTask.SynthesisCallback {
    public final String sourceText;
    public final String targetText;
    public final fanyi translator;

    public TranslateCallback(fanyi translator, String sourceText, String targetText) {
        this.translator = translator;
        this.sourceText = sourceText;
        this.targetText = targetText;
    }

    @Override
    public void onSynthesisProgress(Integer... progress) {

    }

    @Override
    public void onSynthesisDone(String result) {
        fanyi.ChatMessage item = new fanyi.ChatMessage();
        item.kind = 1;
        item.mode = 3;
        item.text = sourceText;
        // targetText goes into audioPath, not into text.
        item.audioPath = targetText;
        translator.messages.add(item);
        translator.playMessageAudio(item);
        // nextInt(n) returns 0 to n-1, so with three icons the index is 0, 1 or 2 and always in
        // range; an empty array would throw.
        int randIdx = new Random().nextInt(AudioConstants.iconIdsA.length);
        translator.logoView.setMovieResource(AudioConstants.iconIdsA[randIdx]);
    }
}
