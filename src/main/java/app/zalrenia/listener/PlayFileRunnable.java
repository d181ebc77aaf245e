/*
 * Plays one file through a shared MediaPlayer. It opens the file, stops the player if it is
 * playing, resets it, and then prepares and starts it synchronously on whatever thread runs this.
 */
package app.zalrenia.listener;

import android.media.MediaPlayer;

import com.brineria.czyydct.columns.zalrenia.WordMain;

import java.io.File;
import java.io.FileInputStream;

public class PlayFileRunnable implements Runnable {
    
    public final MediaPlayer player;
    public final File file;
    public final WordMain.PlaybackCallback callback;

    public PlayFileRunnable(MediaPlayer player, File file, WordMain.PlaybackCallback callback) {
        this.player = player;
        this.file = file;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            FileInputStream fis = new FileInputStream(this.file);
            if (player.isPlaying()) {
                player.stop();
            }
            player.reset();
            player.setDataSource(fis.getFD());
            player.prepare();
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
            callback.onPlaybackFinished();
        }
    }
}
