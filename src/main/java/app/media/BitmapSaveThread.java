/*
 * Compresses a decoded bitmap to a file on its own thread and then closes the stream it was
 * decoded from, so the downloading task can return without waiting for the disk write.
 */
package app.media;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class BitmapSaveThread extends Thread {

        public final Bitmap bitmap;
        public final String path;
        public final InputStream is;

        public BitmapSaveThread(ImageLoadTask task, Bitmap bitmap, String path, InputStream is) {
            this.bitmap = bitmap;
            this.path = path;
            this.is = is;
        }

        @Override
        public void run() {
            try {
                // A null bitmap throws here and the exception is only logged, so no file is
                // written and the stream stays open. A path ending in ".png" selects PNG, and any
                // other ending selects JPEG, both at quality 100.
                if (bitmap.getByteCount() > 0) {
                    Bitmap.CompressFormat format = path.endsWith(".png") ?
                            Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
                    File file = new File(path);
                    FileOutputStream fos = new FileOutputStream(file);
                    bitmap.compress(format, 100, fos);
                    fos.flush();
                    fos.close();
                }
                is.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
