/*
 * Links a TranslationTask back to its TranslationService, whose listener the task reads when
 * results arrive.
 */
package app.media;

public class TranslationCallbackAdapter implements TranslationService.TranslationTask.TranslationCallback {
    public final TranslationService translator;

    public TranslationCallbackAdapter(TranslationService translator) {
        this.translator = translator;
    }
}
