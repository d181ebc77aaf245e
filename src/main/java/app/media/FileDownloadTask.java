/*
 * Downloads a URL to a local file on an AsyncTask worker thread. The URL is the first execute
 * argument and the target path is the second. Bytes are copied in 1024-byte chunks while a
 * percentage is published through onProgressUpdate, and the final string goes to the callback in
 * onPostExecute. On success that string is the file path. It starts with "ERR_" for an HTTP status
 * other than 200, a cancellation, a zero declared length, or an exception.
 */
package app.media;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloadTask extends AsyncTask {
    /**
     * May be null; both callback hooks check it before calling.
     */
    public final DownloadCallback callback;

    public interface DownloadCallback {
        void onComplete(String result);

        void onProgress(Integer... progress);
    }

    public FileDownloadTask(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    public Object doInBackground(Object[] objArr) {
        String urlString = (String) objArr[0];
        String filePath = (String) objArr[1];
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        // Defaults to the target path, which is what a completed download returns.
        String str = filePath;
        try {
            connection = (HttpURLConnection) new URL(urlString).openConnection();
            connection.connect();
            // Any status other than 200, including other 2xx codes, gives "ERR_Server returned
            // HTTP <code> <message>". No stream is open yet at this point, so only the connection
            // needs closing.
            if (connection.getResponseCode() != 200) {
                String responseString = "ERR_Server returned HTTP ";
                int responseCode = connection.getResponseCode();
                StringBuilder sb = new StringBuilder();
                sb.append(responseString);
                sb.append(responseCode);
                sb.append(" ");
                sb.append(connection.getResponseMessage());
                str = sb.toString();
                try {
                    if (outputStream != null) {
                        outputStream.flush();
                        outputStream.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                }
                if (connection != null) {
                    connection.disconnect();
                }
                return str;
            } else {
                // getContentLength returns -1 when the length is unknown; in that case no progress
                // is published.
                int contentLength = connection.getContentLength();
                inputStream = connection.getInputStream();
                outputStream = new FileOutputStream(filePath);
                byte[] data = new byte[1024];
                long sum = 0;
                boolean cancelled = false;
                while (true) {
                    int count = inputStream.read(data);
                    if (count == -1) {
                        break;
                    } else if (isCancelled()) {
                        inputStream.close();
                        str = "ERR_CANCELLED";
                        cancelled = true;
                        break;
                    } else {
                        sum += (long) count;
                        if (contentLength > 0) {
                            // The percentage is computed in long so that 100 * sum cannot overflow
                            // on large files. Example: 512 of 2048 bytes gives 51200 / 2048 = 25.
                            publishProgress(new Integer[]{(int) ((100 * sum) / ((long) contentLength))});
                        }
                        outputStream.write(data, 0, count);
                    }
                }
                try {
                    outputStream.flush();
                    outputStream.close();
                    inputStream.close();
                } catch (IOException e2) {
                }
                connection.disconnect();
                // An empty download is removed and reported as an error
                if (!cancelled && contentLength == 0) {
                    // Only a declared length of 0 reaches this branch; an unknown length with no
                    // bytes still returns the path. A failed delete takes precedence and returns
                    // ERR_FAIL_DELFILE.
                    File file = new File(filePath);
                    if (file.isFile() && file.exists() && !file.delete()) {
                        return "ERR_FAIL_DELFILE";
                    }
                    str = "ERR_FILE_SIZE";
                }
                return str;
            }
        } catch (Exception e3) {
            // Any exception, such as a malformed URL or a file that cannot be opened, becomes
            // "ERR_" followed by the exception's toString.
            StringBuilder sb2 = new StringBuilder();
            sb2.append("ERR_");
            sb2.append(e3.toString());
            String obj = sb2.toString();
            try {
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e4) {
            }
            if (connection != null) {
                connection.disconnect();
            }
            return obj;
        } catch (Throwable th) {
            // Throwables that are not Exceptions get the same cleanup and are then rethrown.
            try {
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e5) {
            }
            if (connection != null) {
                connection.disconnect();
            }
            throw th;
        }
    }

    @Override
    public void onPostExecute(Object obj) {
        if (callback != null) {
            callback.onComplete((String) obj);
        }
    }

    @Override
    public void onProgressUpdate(Object[] objArr) {
        // publishProgress was given an Integer[], which becomes the varargs array itself, so this
        // cast holds.
        Integer[] arr = (Integer[]) objArr;
        super.onProgressUpdate(arr);
        if (callback != null) {
            callback.onProgress(arr);
        }
    }
}
