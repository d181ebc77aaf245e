/*
 * Fixed bundle of the translator, chat message, text, list position and translation for one
 * TranslationService listener; ShowResultRunnable reads its translator.
 */
package app.fanyi.listeners;

import app.media.TranslationService;

import com.brineria.czyydct.columns.fanyi;

public class TranslateRequest implements TranslationService.TranslationListener {
    public final int position;
    public final String text;
    public final fanyi.ChatMessage item;
    public final String translation;
    public final fanyi translator;

    public TranslateRequest(fanyi translator, fanyi.ChatMessage item, String text, int position, String translation) {
        this.translator = translator;
        this.item = item;
        this.text = text;
        this.position = position;
        this.translation = translation;
    }
}
