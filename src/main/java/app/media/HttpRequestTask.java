/*
 * Runs one HTTP request off the main thread through Android's AsyncTask and hands the result to a
 * listener. The constructor parses the URL and stores the request code, headers and body.
 * onPreExecute reports the start, then doInBackground opens the connection, applies
 * configureConnection, writes the body for some codes, reads the reply through
 * AppUtils.readResponseBody and keeps it in the response field, and onPostExecute passes that
 * field to the listener. An exception inside a request is printed, and the response keeps its
 * default empty data instead of reaching onError.
 */
package app.media;

import android.os.AsyncTask;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class HttpRequestTask extends AsyncTask {
    /**
     * May be null. Each entry is set after the Accept header, so an entry keyed Accept replaces
     * the default.
     */
    public final Map<String, String> headers;
    public final HttpRequestListener listener;
    /**
     * Written to the connection as UTF-8, and only for request codes 3 and 4.
     */
    public final String body;
    /**
     * Chooses the request shape in doInBackground: 1 is GET, 2 is POST with no body written, 3 is
     * GET with the body, 4 is POST with the body, and 5 is GET whose reply is read without being
     * kept. Any other value returns before response is assigned.
     */
    public final int requestType;

    /**
     * AsyncTask calls these on the main thread: onStart before the work, onResponse after it,
     * onProgress for progress updates and onError on cancellation.
     */
    public interface HttpRequestListener {
        void onResponse(HttpRequestTask task, HttpResponse response);

        void onError(String error);

        void onProgress(URL url, int current, int fileNo);

        void onStart(URL url);
    }

    /**
     * Stays null when the constructor's string is malformed, because that exception is only
     * printed. openConnection then throws inside the catch, so the listener receives an empty
     * response.
     */
    public URL url;
    /**
     * Assigned only at the end of doInBackground for codes 1 to 5. For any other code
     * onPostExecute hands the listener null.
     */
    public HttpResponse response;

    public HttpRequestTask(String urlString, int requestType, Map<String, String> headers, String data, HttpRequestListener listener) {
        this.requestType = requestType;
        this.headers = headers;
        this.body = data;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        this.listener = listener;
    }

    @Override
    public void onPreExecute() {
        listener.onStart(this.url);
    }

    @Override
    public Object doInBackground(Object[] objArr) {
        HttpResponse response;
        switch (requestType) {
            case 1:
                response = new HttpResponse();
                try {
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    configureConnection(urlConnection, "GET");
                    urlConnection.connect();
                    InputStream resultStream;
                    // For a status other than 200, such as 404, the error stream is read so the
                    // server's error text still ends up in data.
                    int status = urlConnection.getResponseCode();
                    if (status != HttpURLConnection.HTTP_OK) {
                        resultStream = urlConnection.getErrorStream();
                    } else {
                        resultStream = urlConnection.getInputStream();
                    }
                    // The Content-Encoding header goes to readResponseBody together with the
                    // stream, so the body can be decoded to match it.
                    String encoding = urlConnection.getHeaderField("Content-Encoding");
                    response.data = AppUtils.readResponseBody(resultStream, encoding);
                    urlConnection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    e.getMessage();
                }
                break;
            case 2:
                response = new HttpResponse();
                try {
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    configureConnection(urlConnection, "POST");
                    urlConnection.connect();
                    InputStream resultStream;
                    int status = urlConnection.getResponseCode();
                    if (status != HttpURLConnection.HTTP_OK) {
                        resultStream = urlConnection.getErrorStream();
                    } else {
                        resultStream = urlConnection.getInputStream();
                    }
                    String encoding = urlConnection.getHeaderField("Content-Encoding");
                    response.data = AppUtils.readResponseBody(resultStream, encoding);
                    urlConnection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    e.getMessage();
                }
                break;
            case 3:
                new Gson().toJson(headers);
                response = new HttpResponse();
                try {
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    configureConnection(urlConnection, "GET");
                    urlConnection.connect();
                    // The body goes out after connect. The writer is closed before
                    // getResponseCode, which is the call that completes the request and waits for
                    // the reply.
                    OutputStream httpOutStream = urlConnection.getOutputStream();
                    OutputStreamWriter streamWriter = new OutputStreamWriter(httpOutStream, StandardCharsets.UTF_8);
                    streamWriter.write(body);
                    streamWriter.flush();
                    streamWriter.close();
                    InputStream resultStream;
                    int status = urlConnection.getResponseCode();
                    if (status != HttpURLConnection.HTTP_OK) {
                        resultStream = urlConnection.getErrorStream();
                    } else {
                        resultStream = urlConnection.getInputStream();
                    }
                    String encoding = urlConnection.getHeaderField("Content-Encoding");
                    response.data = AppUtils.readResponseBody(resultStream, encoding);
                    urlConnection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    e.getMessage();
                }
                break;
            case 4:
                new Gson().toJson(headers);
                response = new HttpResponse();
                try {
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    configureConnection(urlConnection, "POST");
                    urlConnection.connect();
                    OutputStream httpOutStream = urlConnection.getOutputStream();
                    OutputStreamWriter streamWriter = new OutputStreamWriter(httpOutStream, StandardCharsets.UTF_8);
                    streamWriter.write(body);
                    streamWriter.flush();
                    streamWriter.close();
                    InputStream resultStream;
                    int status = urlConnection.getResponseCode();
                    if (status != HttpURLConnection.HTTP_OK) {
                        resultStream = urlConnection.getErrorStream();
                    } else {
                        resultStream = urlConnection.getInputStream();
                    }
                    String encoding = urlConnection.getHeaderField("Content-Encoding");
                    response.data = AppUtils.readResponseBody(resultStream, encoding);
                    urlConnection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    e.getMessage();
                }
                break;
            case 5:
                response = new HttpResponse();
                // The body is read fully but not stored in the response
                try {
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    configureConnection(urlConnection, "GET");
                    urlConnection.connect();
                    // Unlike the other codes, this reads getInputStream whatever the status.
                    // HttpURLConnection throws for an error status, and that exception ends in the
                    // catch below.
                    InputStream resultStream = urlConnection.getInputStream();
                    String encoding = urlConnection.getHeaderField("Content-Encoding");
                    InputStream gzipStream;
                    // The stream is wrapped only when the header mentions gzip. If the gzip header
                    // cannot be read, the raw stream is used instead.
                    if (encoding != null && !encoding.equals("") && encoding.contains("gzip")) {
                        try {
                            gzipStream = new GZIPInputStream(resultStream);
                        } catch (IOException e) {
                            e.printStackTrace();
                            gzipStream = null;
                        }
                    } else {
                        gzipStream = null;
                    }
                    if (gzipStream != null) {
                        resultStream = gzipStream;
                    }
                    // Copies the stream in 1024-byte chunks until read returns -1. For example, a
                    // 2500-byte reply is read as 1024, 1024 and 452 bytes, then -1.
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[1024];
                    while (true) {
                        int count = resultStream.read(chunk);
                        if (count == -1) {
                            break;
                        }
                        buffer.write(chunk, 0, count);
                    }
                    buffer.close();
                    resultStream.close();
                    buffer.toByteArray();
                    urlConnection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    e.getMessage();
                }
                break;
            default:
                return null;
        }
        // Every handled code reaches this line, even after a caught failure, so the listener
        // always gets a non-null response for codes 1 to 5.
        this.response = response;
        return null;
    }

    /**
     * Must run before connect, because HttpURLConnection rejects request properties and method
     * changes once connected. Both timeouts are 20 * 1000 = 20000 ms. Output is enabled for codes
     * 2, 3 and 4 and disabled for 1 and 5.
     */
    public final void configureConnection(HttpURLConnection urlConnection, String method) throws ProtocolException {
        urlConnection.setRequestMethod(method);
        urlConnection.setConnectTimeout(20 * 1000);
        urlConnection.setReadTimeout(20 * 1000);
        urlConnection.setRequestProperty("Accept", "*/*");
        urlConnection.setDoOutput(requestType != 1 && requestType != 5);
        urlConnection.setDoInput(true);
        if (headers != null) {
            for (Map.Entry<String, String> headerField : headers.entrySet()) {
                urlConnection.setRequestProperty(headerField.getKey(), headerField.getValue());
            }
        }
    }


    @Override
    public void onProgressUpdate(Object[] values) {
        // Assumes progress is published as Integer values. The first value is reported as the
        // current position, and the file number is always passed as 0.
        Integer[] progress = (Integer[]) values;
        listener.onProgress(url, progress[0], 0);
    }

    @Override
    public void onPostExecute(Object result) {
        // The listener gets the task itself along with the stored response, so it can read url or
        // the other fields from the same object.
        listener.onResponse(this, response);
    }

    @Override
    public void onCancelled(Object errStr) {
        // AsyncTask passes doInBackground's result here, and that result is always null in this
        // class, so the cast yields a null error string.
        listener.onError((String) errStr);
    }

    public static class HttpResponse {
        /**
         * Defaults to the empty string, which the listener sees whenever a request fails before
         * data is assigned.
         */
        public String data = "";

        @Override
        public void finalize() throws Throwable {
            super.finalize();
        }
    }
}
