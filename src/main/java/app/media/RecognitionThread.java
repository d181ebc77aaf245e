/*
 * Starts one recognition run on its own thread. It sets the owner's file base, language id and
 * translation mode, then sends the owner's recognizer an intent that carries the language.
 */
package app.media;

import android.content.Intent;

public class RecognitionThread extends Thread {

    public final int translationMode;
    public final String language;
    public final int languageId;
    public final SpeechRecognizer owner;
    public final String filePrefix;

    public RecognitionThread(SpeechRecognizer owner, String filePrefix, int languageId, int translationMode, String language) {
        this.owner = owner;
        this.filePrefix = filePrefix;
        this.languageId = languageId;
        this.translationMode = translationMode;
        this.language = language;
    }

    @Override
    public void run() {
        // Owner state is written before startRecognizing, so the callbacks that write the .pcm
        // file and report the result use this run's file base and mode. The base is filePrefix
        // followed by AppUtils.randomString(8).
        owner.fileBase = filePrefix + AppUtils.randomString(8);
        owner.languageId = languageId;
        owner.translationMode = translationMode;

        Intent asrIntent = new Intent("com.huawei.hms.mlsdk.action.RECOGNIZE_SPEECH");

        asrIntent.putExtra("LANGUAGE", language)
                .putExtra("FEATURE", 12);
        owner.recognizer.startRecognizing(asrIntent);
    }
}
