/*
 * Downloads an image from a URL on a background thread, decodes it, writes it to a local path and
 * passes the bitmap to a callback on the UI thread. The params are the URL and then the target
 * path. With saveToFile set, the writing and the closing of the stream move to a BitmapSaveThread;
 * otherwise both happen inline before the method returns.
 */
package app.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

    public final ImageCallback callback;
    public final boolean saveToFile;

    @Override
    public Bitmap doInBackground(String... params) {
        String url = params[0];
        String path = params[1];

        Bitmap bm = null;
        try {
            URL aURL = new URL(url);
            InputStream is = aURL.openStream();
            bm = BitmapFactory.decodeStream(is);

            if (saveToFile) {
                // Responsibility for closing the open stream passes to the thread, which closes it
                // after writing.
                new BitmapSaveThread(this, bm, path, is).start();
            } else {
                if (bm.getByteCount() > 0) {
                    Bitmap.CompressFormat format = path.endsWith(".png") ?
                            Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
                    File file = new File(path);
                    FileOutputStream fos = new FileOutputStream(file);
                    bm.compress(format, 100, fos);
                    fos.flush();
                    fos.close();
                }
                is.close();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Any failure, including a null decode, is logged and whatever bitmap was decoded is still
        // returned, so the callback may receive null.
        return bm;
    }

    @Override
    public void onPostExecute(Bitmap bitmap) {
        callback.onImageLoaded(bitmap);
    }

    public ImageLoadTask(ImageCallback callback, boolean saveToFile) {
        this.callback = callback;
        this.saveToFile = saveToFile;
    }

    public interface ImageCallback {
        void onImageLoaded(Bitmap bitmap);
    }
}
