/*
 * Turns text into speech with the Microsoft Speech SDK on a background thread, writes the audio to
 * a file, and reports a status string to the callback on the UI thread. The params are the
 * subscription key, the service region, the output path and the text, in that order.
 */
package app.media;

import android.os.AsyncTask;

import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechSynthesisOutputFormat;
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;

import app.text.StringUtils;

import java.io.File;

public class SpeechSynthesisTask extends AsyncTask<String, Integer, String> {

    public interface SynthesisCallback {
        void onSynthesisDone(String result);
        void onSynthesisProgress(Integer... values);
    }

    public final SynthesisCallback callback;

    @Override
    public String doInBackground(String... params) {
        String subscriptionKey = params[0];
        String serviceRegion = params[1];
        String outputPath = params[2];
        String text = params[3];
        SpeechConfig config = SpeechConfig.fromSubscription(subscriptionKey, serviceRegion);
        // The output format is 16 kHz mono MP3 at 32 kbit/s, written to outputPath through the
        // file-output audio config.
        config.setSpeechSynthesisOutputFormat(SpeechSynthesisOutputFormat.Audio16Khz32KBitRateMonoMp3);
        AudioConfig audioConfig = AudioConfig.fromWavFileOutput(outputPath);
        // The text is placed unchanged inside an SSML voice element in newscast style, with the
        // speaking rate lowered by 20% and the pitch by 8%.
        String ssml = StringUtils.concatThree("<speak version=\"1.0\" xmlns=\"http://www.w3.org/2001/10/synthesis\" " +
                "xmlns:mstts=\"https://www.w3.org/2001/mstts\" xml:lang=\"en-US\">" +
                "<voice name=\"en-US-GuyNeural\">" +
                "<mstts:express-as style=\"newscast\"><prosody rate=\"-20%\" pitch=\"-8%\">", text,
                "</prosody></mstts:express-as>" +
                "</voice></speak>");
        SpeechSynthesizer synthesizer = new SpeechSynthesizer(config, audioConfig);
        synthesizer.SpeakSsml(ssml);

        File pcm = new File(outputPath);
        // The status is decided after SpeakSsml returns. A missing file gives "FAIL NO FILE". An
        // empty file is deleted and gives "FAIL FILE LENGTH 0", or "FAIL DELFILE" if the deletion
        // fails. Anything else, including a directory at that path, gives "SUCCESS".
        if(!pcm.exists()) return "FAIL NO FILE";
        if(pcm.isFile() && pcm.length() <= 0) {
            if(!pcm.delete()) {
                return "FAIL DELFILE";
            } else return "FAIL FILE LENGTH 0";
        }
        return "SUCCESS";
    }

    @Override
    public void onPostExecute(String result) {
        if(callback != null) callback.onSynthesisDone(result);
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (callback != null) callback.onSynthesisProgress(values);
    }

    public SpeechSynthesisTask(SynthesisCallback callback) {
        this.callback = callback;
    }
}
