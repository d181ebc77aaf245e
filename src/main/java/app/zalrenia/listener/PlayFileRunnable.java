package app.zalrenia.listener;

import com.brineria.czyydct.columns.zalrenia.WordMain;

import java.io.File;
import java.io.FileInputStream;

public class PlayFileRunnable implements Runnable {
    
    public final WordMain main;
    public final File file;
    public final WordMain.PlaybackCallback callback;

    public PlayFileRunnable(WordMain main, File file, WordMain.PlaybackCallback callback) {
        this.main = main;
        this.file = file;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            FileInputStream fis = new FileInputStream(this.file);
            if (main.mediaPlayer.isPlaying()) {
                main.mediaPlayer.stop();
            }
            main.mediaPlayer.reset();
            main.mediaPlayer.setDataSource(fis.getFD());
            main.mediaPlayer.prepare();
            main.mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            callback.onPlaybackFinished();
        }
    }
}
