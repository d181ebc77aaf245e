/*
 * Wraps an MLAsrRecognizer so that each recognition run leaves a WAV file and a text result. Voice
 * data is appended to fileBase plus ".pcm" as it arrives. When results come in, that file is
 * converted to fileBase plus ".wav". The listener's onResult then gets the WAV path, the text, the
 * time since speech started and the translation mode. RecognitionThread sets fileBase, languageId
 * and translationMode before recognition starts, and the start-of-speech callback sets
 * speechStartTime.
 */
package app.media;

import android.content.Context;
import android.os.Bundle;

import app.text.StringUtils;

import com.huawei.hms.mlsdk.asr.MLAsrListener;
import com.huawei.hms.mlsdk.asr.MLAsrRecognizer;
import com.brineria.czyydct.columns.fanyi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SpeechRecognizer {
    public final MLAsrRecognizer recognizer;

    public final RecognitionListener listener;
    public long speechStartTime;
    public String fileBase;
    public String currentText = "";
    /**
     * Starts null, so the first result is processed even if it is empty.
     */
    public String lastText;
    public int translationMode;
    public int languageId;

    public SpeechRecognizer(Context context, RecognitionListener listener) {
        this.listener = listener;
        recognizer = MLAsrRecognizer.createAsrRecognizer(context);
        recognizer.setAsrListener(new MLAsrListener() {
            @Override
            public void onStartListening() {
            }

            @Override
            public void onState(int status, Bundle bundle) {

            }

            @Override
            public void onRecognizingResults(Bundle bundle) {

            }

            @Override
            public void onResults(Bundle results) {
                // Skip a result already handled for the current text
                String recognized = results.getString("results_recognized", "");
                // An identical consecutive result is ignored, so it causes no second WAV
                // conversion or callback.
                if (recognized.equals(lastText)) {
                    return;
                }
                lastText = recognized;

                String destination = StringUtils.appendTwo(new StringBuilder(), fileBase, ".wav");
                AppUtils.pcmToWav(fileBase + ".pcm", destination, true);

                // The listener must be a fanyi.AsrListener, because it is cast to that type before
                // onResult; any other RecognitionListener throws ClassCastException.
                if (listener != null) {
                    final long speechFinishTime = System.currentTimeMillis();
                    // Milliseconds from onStartingOfSpeech until now, narrowed to int. Example: a
                    // start at 1000 and a finish at 3500 give 2500.
                    int duration = (int) (speechFinishTime - speechStartTime);
                    int finalTranslationMode = translationMode;
                    ((fanyi.AsrListener) listener).onResult(destination, recognized, duration, finalTranslationMode);

                }
            }

            @Override
            public void onError(int error, String errorMessage) {

            }

            @Override
            public void onStartingOfSpeech() {
                speechStartTime = System.currentTimeMillis();
            }

            @Override
            public void onVoiceDataReceived(byte[] data, float energy, Bundle bundle) {
                String fullPath = StringUtils.appendTwo(new StringBuilder(), fileBase, ".pcm");
                File file = new File(fullPath);
                // The file is created on the first chunk. If creation fails, that chunk is
                // dropped.
                if (!file.exists()) {
                    try {
                        boolean result = file.createNewFile();
                        if (!result) {
                            return;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                }

                try {
                    // Each chunk opens the file in append mode and closes it again, so chunks
                    // build up in arrival order across callbacks.
                    FileOutputStream fileWriter = new FileOutputStream(file, true);
                    fileWriter.write(data);
                    fileWriter.flush();
                    fileWriter.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public interface RecognitionListener {
    }
}
