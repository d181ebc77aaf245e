/*
 * Runs the capture loop for one recording segment. It opens a new .pcm file, then reads from
 * recorder.audioRecord and appends each buffer until recorder.status stops being STATUS_START.
 * Pause and stop are signalled by changing recorder.status from elsewhere, which ends the loop and
 * closes the file. Each segment's path is appended to recorder.pendingFiles, so the segments keep
 * their recording order.
 */
package app.media;

import android.media.AudioRecord;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/*
录音时，读取byte字节并写入到流文件的任务。
 */
public final class PcmRecordTask implements Runnable {
    public final AudioRecorder recorder;
    public final AudioRecorder.TimeCallback listener;
    public PcmRecordTask(AudioRecorder recorder, AudioRecorder.TimeCallback listener) {
        this.recorder = recorder;
        this.listener = listener;
    }
    @Override
    public final void run() {
        AudioRecorder recorder = this.recorder;
        AudioRecorder.TimeCallback listener = this.listener;
        // The loop keeps running only while recorder.status equals this value.
        AudioRecorder.RecordStatus status = AudioRecorder.RecordStatus.STATUS_START;
        byte[] buffer = new byte[recorder.bufferSize];
        FileOutputStream os;
        try {
            String subfix = "";
            if( recorder.status == AudioRecorder.RecordStatus.STATUS_PAUSE ){
                // 如果是恢复录音操作，起一个新文件存放
                subfix = String.valueOf(recorder.pendingFiles.size());
                // 起名规则：最后导出文件_out.pcm-最后导出文件0.pcm最后导出文件1.pcm最后导出文件2.pcm ...
            }
            // A fresh start gives outputPath + .pcm. A resume after one earlier segment finds one
            // entry in pendingFiles and gives outputPath1.pcm, then outputPath2.pcm, and so on.
            String realPath = recorder.outputPath + subfix + ".pcm";
            // The path is registered before the file is opened, so it is listed even if opening
            // fails.
            recorder.pendingFiles.add(realPath);

            File realFile = new File(realPath);
            if (realFile.exists()) {
                realFile.delete();
            }

            os = new FileOutputStream(realFile);
        }catch(IllegalStateException e){
            String message;
            message = e.getMessage();
            if( message != null ){
                Log.e("DemoAudioRecorder", message);
            }else{
                Log.e("DemoAudioRecorder", "NULL MESSAGE");
            }
            // An IllegalStateException is logged and rethrown, ending the task; a missing file
            // instead leaves os null, and the loop still drains audio without writing.
            throw new IllegalStateException(e.getMessage());
        } catch (FileNotFoundException e) {
            String message;
            message = e.getMessage();
            if( message != null ){
                Log.e("DemoAudioRecorder", message);
            }else{
                Log.e("DemoAudioRecorder", "NULL MESSAGE");
            }
            os = null;
        }
        // Setting START here puts a paused recorder back into the loop condition; the loop exits
        // when another thread sets a different status or clears audioRecord.
        recorder.status = AudioRecorder.RecordStatus.STATUS_START;
        while (recorder.status == status) {
            AudioRecord audioRecord = recorder.audioRecord;
            if (audioRecord == null) {
                break;
            }
            // An invalid-operation result skips the write and the time update for that pass.
            if(AudioRecord.ERROR_INVALID_OPERATION == audioRecord.read(buffer, 0, recorder.bufferSize)){
                continue;
            }
            if (os != null) {
                try {
                    os.write(buffer);  // buffer里不一定全有值
                    if( listener != null ){
                        // Reports milliseconds since recorder.startTime after each successful
                        // write; a write IOException is logged and the loop goes on.
                        listener.onTimeUpdate(System.currentTimeMillis() - recorder.startTime);
                    }
                } catch (IOException e) {
                    String message = e.getMessage();
                    if( message != null ){
                        Log.e("DemoAudioRecorder", message);
                    }else{
                        Log.e("DemoAudioRecorder", "NULL MESSAGE");
                    }
                }
            }
        }

        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
                String message;
                message = e.getMessage();
                if( message != null ){
                    Log.e("DemoAudioRecorder", message);
                }else{
                    Log.e("DemoAudioRecorder", "NULL MESSAGE");
                }
            }
        }
    }
}
