/*
 * Synthesizes English speech with the HMS ML Kit TTS engine and collects the audio as raw PCM in a
 * per-call file. On completion it converts that file to WAV and adds a chat message to the
 * listener's list. speak sets the shared outputPath and text fields before starting the engine,
 * and the callbacks read them later, so fragments go to whichever file is named at the moment they
 * arrive. The listener must be a fanyi.TtsListener for the message to be posted.
 */
package app.media;

import android.os.Bundle;
import android.util.Pair;

import app.fanyi.listeners.ShowTranslationRunnable;
import app.text.StringUtils;

import com.huawei.hms.mlsdk.tts.MLTtsAudioFragment;
import com.huawei.hms.mlsdk.tts.MLTtsCallback;
import com.huawei.hms.mlsdk.tts.MLTtsConfig;
import com.huawei.hms.mlsdk.tts.MLTtsEngine;
import com.huawei.hms.mlsdk.tts.MLTtsError;
import com.huawei.hms.mlsdk.tts.MLTtsWarn;
import com.brineria.czyydct.columns.fanyi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TtsSpeaker {

    public final MLTtsEngine engine;
    public String text;
    public String outputPath;
    public final TtsListener listener;

    public TtsSpeaker(TtsListener listener) {
        this.listener = listener;
        MLTtsConfig config = new MLTtsConfig().setLanguage("en-US").setPerson("en-US-st-2")
                .setSpeed(1.0f).setVolume(1.0f);
        engine = new MLTtsEngine(config);
        engine.setTtsCallback(new MLTtsCallback() {
            @Override
            public void onAudioAvailable(String trackId, MLTtsAudioFragment audioFragment, int duration, Pair<Integer, Integer> range, Bundle bundle) {
                // Append each audio fragment to the raw PCM file
                File pcm = new File(StringUtils.appendTwo(new StringBuilder(), outputPath, ".pcm"));
                if (!pcm.exists()) {
                    boolean created;
                    try {
                        created = pcm.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                    if(!created) return;
                }
                try {
                    // Append mode lets successive fragments build one continuous PCM file.
                    FileOutputStream fs = new FileOutputStream(pcm, true);
                    byte[] bytes = audioFragment.getAudioData();
                    fs.write(bytes);
                    fs.flush();
                    fs.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String s, MLTtsError mlTtsError) {

            }

            @Override
            public void onWarn(String s, MLTtsWarn mlTtsWarn) {

            }

            @Override
            public void onRangeStart(String s, int i, int i1) {

            }

            @Override
            public void onEvent(String taskId, int eventName, Bundle bundle) {
                if (eventName == 7) {
                    boolean isInterrupted = bundle.getBoolean("interrupted");
                    // Convert the collected PCM data to WAV and post it as a message
                    String output = StringUtils.appendTwo(new StringBuilder(), outputPath, ".wav");
                    // The message is built only when a listener exists and AppUtils.pcmToWav
                    // reports success.
                    if(listener != null && AppUtils.pcmToWav(outputPath + ".pcm", output, true)) {
                        fanyi.TtsListener resultListener = (fanyi.TtsListener) listener;
                        fanyi.ChatMessage message = new fanyi.ChatMessage();
                        message.kind = 1;
                        message.text = text;
                        File wav = new File(output);
                        // Audio is attached, with mode 3, only when the WAV file exists, is a file
                        // and is non-empty; otherwise the message carries text alone.
                        if (wav.exists() && wav.isFile() && wav.length() > 0L) {
                            message.mode = 3;
                            message.audioPath = output;
                        }
                        resultListener.outer.messages.add(message);
                        resultListener.outer.activity.runOnUiThread(new ShowTranslationRunnable(resultListener, message));
                    }
                }
            }
        });
    }

    public void speak(String locale, String text, String boxId) {
        // Each call gets a fresh base name made of boxId followed by eight random characters, to
        // which ".pcm" and ".wav" are appended later.
        outputPath = StringUtils.startBuilder(boxId).append(AppUtils.randomString(8)).toString();
        this.text = text;
        // An empty locale speaks the text itself; any other value is spoken in its place.
        String welcomePhrase = locale.equals("") ? text : locale;
        // Stopping first ends any utterance still in progress before the new one is queued.
        engine.stop();
        engine.speak(welcomePhrase, 6);
    }

    public interface TtsListener {
    }
}
