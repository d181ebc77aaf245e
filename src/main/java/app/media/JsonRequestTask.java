package app.media;

import android.os.AsyncTask;

import com.brineria.czyydct.application.MainApp;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

// 访问应用服务器的接口：以 multipart/form-data 提交 JsonData（可附带文件），返回 [errno, errmsg, tag, nonce, data]
public class JsonRequestTask extends AsyncTask<String, Integer, JsonRequestTask.HttpResult> {
    public final String url;
    public final int urlTag;
    public final Map<String, String> data;
    public final HttpCallback callback;
    public RequestParams params;   // null：只提交JSON
    public String requestTag = AppUtils.randomString(6);   // nonce，服务器原样返回

    public interface HttpCallback {
        void onStart(String url);

        void onResult(JsonRequestTask task, HttpResult result);

        void onError(String msg);

        void onProgress(String url, int current, int total);
    }

    public static class HttpResult {
        public String body = "";     // 返回的JSON文本
        public String message = "";  // 错误信息或保存的文件路径
    }

    public static class RequestParams {
        public String formName;
        public String fileName;
        public String fileText;
        public String filePath;

        public RequestParams(String formName, String fileName, String fileText, String filePath) {
            this.formName = formName;
            this.fileName = fileName;
            this.fileText = fileText;
            this.filePath = filePath;
        }
    }

    public JsonRequestTask(String url, int urlTag, Map<String, String> data, HttpCallback callback) {
        this.url = url;
        this.urlTag = urlTag;
        this.data = data;
        this.callback = callback;
    }

    // 服务器地址设置：系统属性 czyydct.server（如 http://127.0.0.1:8089）把应用服务器的地址指向该处，未设置时用原地址
    public static String serverUrl(String url) {
        String server = System.getProperty("czyydct.server", "");
        int path = url.indexOf("/v3/");
        if (server.isEmpty() || path < 0) return url;
        return server + url.substring(path);
    }

    public String buildJsonData() {
        HashMap<String, String> map = new HashMap<>(data);
        map.put("appid", MainApp.appId);
        map.put("userid", String.valueOf(MainApp.lessonState.userId));
        map.put("appversion", MainApp.appVersion);
        map.put("api", "3");
        map.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        map.put("nonce", requestTag);
        map.put("funcid", String.valueOf(urlTag));
        String signal = "";
        try {
            signal = AppUtils.buildSignedQuery(map, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        map.put("signal", signal);
        return new JSONObject(map).toString();
    }

    @Override
    public void onPreExecute() {
        callback.onStart(url);
    }

    @Override
    public HttpResult doInBackground(String... strings) {
        HttpResult result = new HttpResult();
        String boundary = UUID.randomUUID().toString();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(formPart(boundary, "name=\"JsonData\"", buildJsonData()));
            if (params != null && !params.formName.isEmpty()) {
                if (!params.fileText.isEmpty()) {
                    out.write(formPart(boundary, "name=\"FileText\"", params.fileText));
                }
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + params.formName
                        + "\";filename=\"" + params.fileName + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                if (!params.filePath.isEmpty()) {
                    FileInputStream in = new FileInputStream(params.filePath);
                    out.write(AppUtils.readAllBytes(in));
                    in.close();
                }
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            out.close();
            int code = conn.getResponseCode();
            if (code != 200) {
                result.message = "服务器错误：code=" + code;
                conn.disconnect();
                return result;
            }
            InputStream in = conn.getInputStream();
            String encoding = conn.getHeaderField("Content-Encoding");
            if (encoding != null && encoding.contains("gzip")) in = new GZIPInputStream(in);
            byte[] bytes = AppUtils.readAllBytes(in);
            String jsonLength = conn.getHeaderField("Json-Length");
            int jsonLen = jsonLength == null ? bytes.length : Integer.parseInt(jsonLength);
            result.body = new String(bytes, 0, jsonLen, StandardCharsets.UTF_8);
            if (bytes.length > jsonLen && params != null) {
                // 返回内容附带文件，保存后把路径放在message中
                String saveFile = params.filePath + AppUtils.randomString(8);
                FileOutputStream save = new FileOutputStream(saveFile);
                save.write(bytes, jsonLen, bytes.length - jsonLen);
                save.close();
                result.message = saveFile;
            }
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            result.body = "";
            result.message = String.valueOf(e.getMessage());
        }
        return result;
    }

    public static byte[] formPart(String boundary, String disposition, String text) {
        return ("--" + boundary + "\r\nContent-Disposition: form-data; " + disposition + "\r\n\r\n" + text + "\r\n")
                .getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        callback.onProgress(url, values[0], values[1]);
    }

    @Override
    public void onPostExecute(HttpResult result) {
        callback.onResult(this, result);
    }

    @Override
    public void onCancelled(HttpResult result) {
        callback.onError(url);
    }
}
