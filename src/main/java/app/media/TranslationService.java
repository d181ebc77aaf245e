/*
 * Sets up Microsoft speech translation from a WAV file and delivers the results into a chat
 * message list held by the listener. The constructor picks the direction. Language 0 translates
 * Chinese speech to English and, when an output path is given, saves the synthesized English
 * audio. Any other value translates English to Chinese without audio. A TranslationTask then runs
 * one recognition off the UI thread and reaches the service through a TranslationCallbackAdapter.
 * It either appends the translated message or, when nothing was matched or the recognition was
 * cancelled, passes the request to fanyi.requestAudioTranslation.
 */
package app.media;

import android.os.AsyncTask;
import android.util.Log;

import app.fanyi.listeners.ShowResultRunnable;
import app.fanyi.listeners.TranslateRequest;

import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.translation.SpeechTranslationConfig;
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognitionResult;
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognizer;
import com.microsoft.cognitiveservices.speech.translation.TranslationSynthesisEventArgs;
import com.microsoft.cognitiveservices.speech.translation.TranslationSynthesisResult;
import com.microsoft.cognitiveservices.speech.util.EventHandler;
import com.brineria.czyydct.columns.fanyi;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class TranslationService {

    public interface TranslationListener {

    }

    public static class TranslationTask extends AsyncTask<String, Integer, String> {

        public interface TranslationCallback {

        }

        public final TranslationCallback callback;
        public final TranslationRecognizer recognizer;
        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the
         * UI thread. It stays null if the wait fails.
         */
        public TranslationRecognitionResult result;

        public TranslationTask(TranslationCallback callback, TranslationRecognizer recognizer) {
            this.callback = callback;
            this.recognizer = recognizer;
        }

        @Override
        public String doInBackground(String... params) {
            result = null;
            try {
                // Blocks the background thread until the single recognition finishes. The return
                // value is unused, so results travel only through the result field.
                result = recognizer.recognizeOnceAsync().get();
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(String val) {
            TranslationRecognitionResult recognitionResult = result;
            // The cast requires the callback to be a TranslationCallbackAdapter; any other type
            // throws here.
            TranslationCallbackAdapter callbackAdapter = (TranslationCallbackAdapter) callback;
            if (recognitionResult != null) {
                ResultReason reason = recognitionResult.getReason();
                if (reason == ResultReason.TranslatedSpeech) {
                    // Take the first non-null translation
                    String translation = "";
                    // For example, with translations iterated as en:null then de:"Hallo", the loop
                    // stops on "Hallo". If every value is null, the last null is kept, and an
                    // empty map leaves the empty string.
                    for (Map.Entry<String, String> entry : recognitionResult.getTranslations().entrySet()) {
                        translation = entry.getValue();
                        if (translation != null) {
                            break;
                        }
                    }
                    TranslationListener listener = callbackAdapter.translator.listener;
                    if (listener != null) {
                        // The listener must be a TranslateRequest. Its item is reused as the
                        // reply, marked kind 1 and filled with the translation before the chat
                        // adapter is refreshed.
                        TranslateRequest context = (TranslateRequest) listener;
                        fanyi.ChatMessage message = context.item;
                        message.kind = 1;
                        message.text = translation;
                        context.translator.messages.add(message);
                        context.translator.chatAdapter.notifyDataSetChanged();
                    }
                    return;
                }
                // A no-match or cancelled result passes the request's translator, position and
                // translation to fanyi.requestAudioTranslation. Other reasons, and a null result,
                // do nothing.
                if (reason == ResultReason.NoMatch || reason == ResultReason.Canceled) {
                    TranslationListener listener = callbackAdapter.translator.listener;
                    if (listener != null) {
                        TranslateRequest context = (TranslateRequest) listener;
                        fanyi.requestAudioTranslation(context.translator, context.position, context.translation);
                    }
                }
            }
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
    }

    public final TranslationRecognizer recognizer;
    public String outputPath;
    /**
     * Created only for language 0 with a non-null output path. It writes the synthesized audio and
     * unregisters itself on completion.
     */
    public EventHandler<TranslationSynthesisEventArgs> synthesizingHandler;
    public final TranslationListener listener;

    public TranslationService(String subscriptionKey, String serviceRegion, int language, String path, String output, TranslationListener listener)
    {
        // Initialize speech translation
        SpeechTranslationConfig translationConfig = SpeechTranslationConfig.fromSubscription(subscriptionKey,  serviceRegion);
        if(language == 0) {
            translationConfig.setSpeechRecognitionLanguage("zh-CN");
            translationConfig.addTargetLanguage("en-US");
            translationConfig.setVoiceName("en-US-GuyRUS");
            AudioConfig config = AudioConfig.fromWavFileInput(path);
            recognizer = new TranslationRecognizer(translationConfig, config);
            // Set only in this branch, so it stays null for the English-to-Chinese direction.
            outputPath = output;
            if(outputPath != null) {
                synthesizingHandler = new EventHandler<TranslationSynthesisEventArgs>() {
                    @Override
                    public void onEvent(Object o, TranslationSynthesisEventArgs eventArgs) {
                        TranslationSynthesisResult result = eventArgs.getResult();
                        byte[] audio = result.getAudio();
                        if (audio.length > 0) {
                            // The stream is opened without append, so each event that carries
                            // audio replaces the file, and only the last non-empty chunk remains.
                            try (FileOutputStream fos = new FileOutputStream(outputPath)) {
                                fos.write(audio);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        Log.e("MicroTranslator", result.getReason().toString());
                        if (result.getReason() == ResultReason.SynthesizingAudioCompleted) {
                            if (listener != null) {
                                TranslateRequest context = (TranslateRequest) listener;
                                fanyi.ChatMessage message = context.item;
                                message.mode = 3;
                                // The message gets mode 3 and the request's text as its audio
                                // path. runOnUiThread then hands the display step to the
                                // activity's UI thread.
                                message.audioPath = context.text;
                                context.translator.activity.runOnUiThread(new ShowResultRunnable(context, message));
                            }
                            // Once the handler is removed after completion, later syntheses on
                            // this recognizer are neither written nor reported.
                            recognizer.synthesizing.removeEventListener(synthesizingHandler);
                        }
                    }
                };
                recognizer.synthesizing.addEventListener(synthesizingHandler);
            }
        } else {
            translationConfig.setSpeechRecognitionLanguage("en-US");
            translationConfig.addTargetLanguage("zh-CN");
            AudioConfig config = AudioConfig.fromWavFileInput(path);
            recognizer = new TranslationRecognizer(translationConfig, config);
        }
        this.listener = listener;
    }
}
