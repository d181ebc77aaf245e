/*
 * Runnable that plays an audio file through the activity's shared speaker player, first stopping
 * and resetting whatever it was playing; any exception is printed and reported through the error
 * callback.
 */
package common.base.util.media.task;

import com.brineria.czyydct.columns.huiben.hbWordMain;

import java.io.File;
import java.io.FileInputStream;

public class AudioPlayTask implements Runnable {

    public final hbWordMain activity;
    public final File audioFile;
    public final hbWordMain.PlayCallback errorCallback;

    public AudioPlayTask(hbWordMain activity, File audioFile, hbWordMain.PlayCallback errorCallback) {
        this.activity = activity;
        this.audioFile = audioFile;
        this.errorCallback = errorCallback;
    }

    @Override
    public void run() {
        try {
            FileInputStream fis = new FileInputStream(audioFile);
            if (activity.speaker.isPlaying()) activity.speaker.stop();
            // Reset returns the player to its idle state, which setDataSource needs no matter what
            // state the previous playback left it in.
            activity.speaker.reset();
            activity.speaker.setDataSource(fis.getFD());
            activity.speaker.prepare();
            activity.speaker.start();
        } catch (Exception e) {
            e.printStackTrace();
            errorCallback.onError();
        }
    }

}
