package app.letter.listener;

import com.brineria.czyydct.columns.letter.LetterMain;

import java.io.File;
import java.io.FileInputStream;

// 播放拼好的字母发音临时文件；失败时直接播放单词
public class TempAudioRunnable implements Runnable {
    public final LetterMain main;
    public final File file;
    public final LetterMain.PlaybackHost host;

    public TempAudioRunnable(LetterMain main, File file, LetterMain.PlaybackHost host) {
        this.main = main;
        this.file = file;
        this.host = host;
    }

    @Override
    public void run() {
        try {
            FileInputStream fis = new FileInputStream(file);
            main.audioPlayer.reset();
            main.audioPlayer.setDataSource(fis.getFD());
            main.audioPlayer.prepare();
            fis.close();
            main.audioPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
            host.onFinished();
        }
    }
}
