/*
 * Joins recorded PCM fragment files into a single output file and then removes the fragments. run
 * builds the target path from recorder.outputPath and copies each file byte for byte in list
 * order. On success it clears outputPath and fires the recorder's StopCallback; any failure throws
 * IllegalStateException instead.
 */
package app.media;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/*
把录音片段PCM文件合并为一个_out.pcm文件的任务，合并后删除片段文件。
 */
public final class PcmMergeTask implements Runnable {
    public final AudioRecorder recorder;
    /**
     * Raw list whose elements are cast to String paths; their order is the order of the merged
     * audio.
     */
    public final List files;
    public PcmMergeTask(AudioRecorder recorder, List files){
        this.recorder = recorder;
        this.files = files;
    }
    @Override
    public final void run() {
        AudioRecorder recorder = this.recorder;
        List files = this.files;
        boolean errFlag = false;
        File[] fileArray;
        // For example, an outputPath of rec gives rec_out.pcm.
        String tarFile = recorder.outputPath + "_out.pcm";
        int nFile = files.size();
        fileArray = new File[nFile];
        for( int i=0; i < nFile; i++ ){
            fileArray[i] = new File((String)files.get(i));
        }
        File target = new File(tarFile);
        boolean flag = false;
        // An existing target is deleted first; if that delete fails, nothing is copied and the
        // task throws below.
        if ( !target.exists() || target.delete() ) {
            try {
                int bufferSize = 1024 * 4;
                byte[] buffer = new byte[bufferSize];
                String outFileName = tarFile;
                OutputStream outStream = new BufferedOutputStream(new FileOutputStream(outFileName));

                // Plain byte concatenation through a 4 KB buffer is enough because raw PCM has no
                // header, so fragments in the same format join directly.
                for (int i = 0; i < nFile; i++) {
                    InputStream is = new BufferedInputStream(new FileInputStream(fileArray[i]));
                    int hasRead;
                    while ((hasRead = is.read(buffer)) != -1) {
                        outStream.write(buffer, 0, hasRead);
                    }
                    is.close();
                }
                outStream.close();

            } catch (IOException e) {
                String message;
                message = e.getMessage();
                if (message != null) {
                    Log.e("PcmToWav", message);
                } else {
                    Log.e("PcmToWav", "NULL MESSAGE");
                }
                errFlag = true;
            }
            // Fragments are deleted only when every copy succeeded, so after an IOException they
            // remain on disk.
            if (!errFlag) {
                for (int i = 0; i < nFile; i++) {
                    File f = new File((String) files.get(i));
                    if (f.exists()) {
                        f.delete();
                    }
                }
                Log.i("PcmToWav", "mergePCMFiles success!" + new SimpleDateFormat("yyyy-MM-dd hh:mm", Locale.getDefault()).format(new Date()));
                flag = true;
            }
        }
        String errMsg;
        if (!flag) {
            Log.e("DemoAudioRecorder", errMsg = "mergePCMFiles fail");
            throw new IllegalStateException(errMsg);
        } else {
            // outputPath is cleared before the callback runs.
            recorder.outputPath = null;
            AudioRecorder.StopCallback callback = recorder.callback;
            if( callback != null ){
                callback.onFinished();
            }
        }
    }
}
