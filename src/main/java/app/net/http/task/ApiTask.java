/*
 * Builds signed requests for a web API and sends each one as a multipart/form-data POST on a
 * background thread, reporting back through TaskCallback. Each request method fills a parameter
 * map and signs it, either by calling signParams or through a MapHelper call that is handed this
 * task. It then sets mode and url and submits the task to an executor. doInBackground opens the
 * connection with setupMultipartConnection and writes a JsonData part carrying jsonData, plus file
 * parts in modes 3 and 4. It then reads the reply into a fresh ApiResult, either as text or as a
 * length-prefixed JSON block followed by a file saved to disk. As an AsyncTask, each instance runs
 * one request only; a second execute call throws.
 */
package app.net.http.task;

import android.os.AsyncTask;

import com.brineria.czyydct.application.MainApp;

import app.common.json.ParamEncoder;
import app.common.util.security.SignUtil;
import app.core.util.helper.MapHelper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public class ApiTask extends AsyncTask {
    /**
     * A single-thread executor runs its tasks one at a time in submission order. Only fetchAppInfo
     * uses it, so app-info requests queue behind each other.
     */
    public static ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
    /**
     * A cached pool reuses idle threads and creates new ones on demand, so all other requests may
     * run at the same time.
     */
    public static ExecutorService cachedExecutor;

    static {
        Executors.newFixedThreadPool(7);
        cachedExecutor = Executors.newCachedThreadPool();
    }

    /**
     * Target endpoint, set by each request method before execute. onPreExecute reads it, so it
     * must be assigned before the task is submitted.
     */
    public String url;
    /**
     * Picks the branch in doInBackground. Every request method here sets 1; a value outside 1–4
     * leaves result untouched.
     */
    public int mode;
    /**
     * Encoded, signed parameter map produced by signParams. It is sent as the body of the JsonData
     * form part.
     */
    public String jsonData;

    /**
     * Made once per task and used as the request nonce in signParams. The add* methods return it,
     * so a caller can compare it with task.resultValue when onTaskFinished arrives.
     */
    public final String resultValue = SignUtil.generateString(6);

    /**
     * Outcome handed to onTaskFinished. Both fields start empty, so a failure leaves body as ""
     * and puts the exception message in errorMessage.
     */
    public static class ApiResult {
        public String body = ""; // 响应内容
        public String errorMessage = ""; // 错误信息或保存的文件路径

        @Override
        public void finalize() throws Throwable {
            super.finalize();
        }
    }

    /**
     * Unlike the other requests, this one runs on singleExecutor.
     */
    public void fetchAppInfo(String funcid) {
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("funcid", funcid);

        // Signing happens before mode and url are set, but all three must be done before
        // executeOnExecutor, because the background thread reads them.
        signParams(paramsMap);
        this.mode = 1;
        this.url = "https://app.service.example/v3/Serve/appinfo";
        this.executeOnExecutor(singleExecutor, new String[0]);
    }

    public void reportVideoTrack(String funcId, String videoId) {
        // This call receives the task itself instead of a returned map. jsonData must therefore be
        // filled by the time executeOnExecutor runs, since doInBackground sends whatever jsonData
        // holds.
        MapHelper.buildAndSign("funcid", funcId, "videoid", videoId, this);

        this.mode = 1;
        this.url = "https://app.service.example/v3/Lesson/videotrack";
        this.executeOnExecutor(cachedExecutor, new String[0]);
    }

    public void fetchAllUnits(String funcId) {
        HashMap<String, String> paramsMap = MapHelper.twoEntryMap("funcid", funcId, "marketid", "E");
        // The bookid comes from the shared MainApp.lessonState.selectedId at the moment of the
        // call, not at send time.
        MapHelper.putAndSign(MainApp.lessonState.selectedId, paramsMap, "bookid", this, paramsMap);

        this.mode = 1;
        this.url = "https://app.service.example/v3/bookdata/allunit";
        this.executeOnExecutor(cachedExecutor, new String[0]);
    }

    public void fetchDictation(String funcId, String unitCode) {
        HashMap<String, String> paramsMap = MapHelper.oneEntryMap("funcid", funcId);
        // The book id is read from MainApp.lessonState, and the unit code is supplied by the
        // caller.
        MapHelper.putPair(MainApp.lessonState.selectedId, paramsMap, "bookid", "unitid", unitCode);

        signParams(paramsMap);
        this.mode = 1;
        this.url = "https://app.service.example/v3/bookdata/dictationword";
        this.executeOnExecutor(cachedExecutor, new String[0]);
    }

    public void fetchWordList(String funcId, String unitCodeNode, String mediaId) {
        HashMap<String, String> paramsMap = MapHelper.oneEntryMap("funcid", funcId);
        MapHelper.putPair(MainApp.lessonState.selectedId, paramsMap, "bookid", "unitid", unitCodeNode);
        paramsMap.put("exercise", mediaId);
        // These three keys carry fixed values on every call; only exercise and the ids vary.
        paramsMap.put("type", "(1,2)");
        paramsMap.put("count", "2");
        paramsMap.put("random", "1");

        signParams(paramsMap);
        this.mode = 1;
        this.url = "https://app.service.example/v3/bookdata/wordlist3";
        this.executeOnExecutor(cachedExecutor, new String[0]);
    }

    public void fetchVideoList(String funcId, String bookid, String unitid) {
        HashMap<String, String> paramsMap = MapHelper.twoEntryMap("funcid", funcId, "bookid", bookid);
        paramsMap.put("unitid", unitid);
        paramsMap.put("videoonly", "0");
        paramsMap.put("mediatype", "-1");

        signParams(paramsMap);
        this.mode = 1;
        this.url = "https://app.service.example/v3/Lesson/videolist";
        this.executeOnExecutor(cachedExecutor, new String[0]);
    }

    public void fetchOneWord(String funcid, String wordId) {
        MapHelper.buildAndSign("funcid", funcid, "wordid", wordId, this);

        this.mode = 1;
        this.url = "https://app.service.example/v3/bookdata/oneword";
        this.executeOnExecutor(cachedExecutor, new String[0]);
    }

    public void fetchHbWords(String funcid, String bookid, String reviewType) {
        HashMap<String, String> paramsMap = MapHelper.twoEntryMap("funcid", funcid, "bookid", bookid);
        paramsMap.put("wordtype", reviewType);

        signParams(paramsMap);
        this.mode = 1;
        this.url = "https://app.service.example/v3/Transform/hbwords";
        this.executeOnExecutor(cachedExecutor, new String[0]);
    }

    public void fetchHtml(String funcid, String filename) {
        // As with the other MapHelper.buildAndSign callers, only two caller values go into the map
        // before it reaches this task.
        MapHelper.buildAndSign("funcid", funcid, "filename", filename, this);

        this.mode = 1;
        this.url = "https://app.service.example/v3/Ufiles/gethtml";
        this.executeOnExecutor(cachedExecutor, new String[0]);
    }

    public void fetchSmallUnit(String funcid, String bookid) {
        MapHelper.buildAndSign("funcid", funcid, "bookid", bookid, this);

        this.mode = 1;
        this.url = "https://app.service.example/v3/bookdata/smallunit";
        this.executeOnExecutor(cachedExecutor, new String[0]);
    }

    public void fetchUnitScore(String funcid) {
        HashMap<String, String> paramsMap = MapHelper.oneEntryMap("funcid", funcid);
        MapHelper.putAndSign(MainApp.lessonState.selectedId, paramsMap, "bookid", this, paramsMap);

        this.mode = 1;
        this.url = "https://app.service.example/v3/exerdata/unitscore";
        this.executeOnExecutor(cachedExecutor, new String[0]);
    }

    public void fetchSimpleWords(String funcid, String unitId) {
        MapHelper.buildAndSign("funcid", funcid, "unitid", unitId, this);

        this.mode = 1;
        this.url = "https://app.service.example/v3/bookdata/simplewords";
        this.executeOnExecutor(cachedExecutor, new String[0]);
    }

    public void fetchDictationText(String funcid) {
        HashMap<String, String> paramsMap = MapHelper.oneEntryMap("funcid", funcid);
        // The unit id is read from MainApp.studyInfo.currentUnit on the caller's thread and
        // outside any try block. currentUnit must therefore be non-null here.
        MapHelper.putAndSign(MainApp.studyInfo.currentUnit._id, paramsMap, "unitid", this, paramsMap);

        this.mode = 1;
        this.url = "https://app.service.example/v3/diandu2/dictationtext";
        this.executeOnExecutor(cachedExecutor, new String[0]);
    }

    public String addWordToBook(String funcid, String typeword, String wordid, String unitid, String bookid) {
        HashMap<String, String> paramsMap = MapHelper.twoEntryMap("funcid", funcid, "wordtype", typeword);
        paramsMap.put("wordid", wordid);
        paramsMap.put("unitid", unitid);
        paramsMap.put("bookid", bookid);

        signParams(paramsMap);
        this.mode = 1;
        this.url = "https://app.service.example/v3/wordbook/addword";
        this.executeOnExecutor(cachedExecutor, new String[0]);

        // The value returned is the nonce that was just signed into this request.
        return resultValue;
    }

    public String addExercise(String funcid, String systemNo, String unitid) {
        HashMap<String, String> paramsMap = MapHelper.twoEntryMap("funcid", funcid, "exerid", systemNo);
        paramsMap.put("unitid", unitid);

        signParams(paramsMap);
        this.mode = 1;
        this.url = "https://app.service.example/v3/exerdata/addexercise";
        this.executeOnExecutor(cachedExecutor, new String[0]);

        return resultValue;
    }

    public String addDictWordText(String funcid, String word, String ttext) {
        HashMap<String, String> paramsMap = MapHelper.twoEntryMap("funcid", funcid, "word", word);
        paramsMap.put("hanz", ttext);

        signParams(paramsMap);
        this.mode = 1;
        this.url = "https://app.service.example/v3/Ufiles2/newdict";
        this.executeOnExecutor(cachedExecutor, new String[0]);

        return resultValue;
    }

    public void translatePicture(String funcid, String serverPath, String oldPath) {
        // serverPath is sent under the key word and oldPath under from.
        HashMap<String, String> paramsMap = MapHelper.twoEntryMap("funcid", funcid, "word", serverPath);
        paramsMap.put("from", oldPath);

        signParams(paramsMap);
        this.mode = 1;
        this.url = "https://app.service.example/v3/Picturedict/dicttranslate";
        this.executeOnExecutor(cachedExecutor, new String[0]);
    }

    public void submitWord(String funcid, String singleOrAll, String wordId, String readingNo, String score, String readScore, String sentenceScore, String phonicsScore) {
        HashMap<String, String> paramsMap = MapHelper.oneEntryMap("funcid", funcid);
        // Besides the unit id from MainApp.studyInfo.currentUnit, singleOrAll is sent as allcount.
        MapHelper.putPair(MainApp.studyInfo.currentUnit._id, paramsMap, "unitid", "allcount", singleOrAll);
        paramsMap.put("wordid", wordId);
        paramsMap.put("excount", readingNo);
        // The argument-to-key mapping is shifted. score goes to readscore, readScore to
        // writescore, sentenceScore to ex1score and phonicsScore to ex2score.
        paramsMap.put("readscore", score);
        paramsMap.put("writescore", readScore);
        paramsMap.put("ex1score", sentenceScore);
        paramsMap.put("ex2score", phonicsScore);

        signParams(paramsMap);
        this.mode = 1;
        this.url = "https://app.service.example/v3/userdata/submitword";
        this.executeOnExecutor(cachedExecutor, new String[0]);
    }

    public void submitExercise(String funcid, String exerIndex, String exerid, String score, String numbers, String garysJsonStr) {
        HashMap<String, String> paramsMap = MapHelper.oneEntryMap("funcid", funcid);
        MapHelper.putPair(MainApp.studyInfo.currentUnit._id, paramsMap, "unitid", "exerindex", exerIndex);
        paramsMap.put("exerid", exerid);
        paramsMap.put("score5", score);
        paramsMap.put("score100", numbers);
        paramsMap.put("answer", garysJsonStr);

        signParams(paramsMap);
        this.mode = 1;
        this.url = "https://app.service.example/v3/exerdata/submitexer";
        this.executeOnExecutor(cachedExecutor, new String[0]);
    }

    public void submitListen(String funcid, String bookid, String unitid, String exerid, String score, String numbers, String garysJsonStr) {
        // Keys follow the code, not the parameter names. The bookid argument is sent as unitid and
        // the unitid argument as exerindex.
        HashMap<String, String> paramsMap = MapHelper.twoEntryMap("funcid", funcid, "unitid", bookid);
        paramsMap.put("exerindex", unitid);
        paramsMap.put("exerid", exerid);
        paramsMap.put("score5", score);
        paramsMap.put("score100", numbers);
        paramsMap.put("answer", garysJsonStr);

        signParams(paramsMap);
        this.mode = 1;
        this.url = "https://app.service.example/v3/userdata/submitlisten";
        this.executeOnExecutor(cachedExecutor, new String[0]);
    }

    public void queryAliPay(String funcid) {
        HashMap<String, String> paramsMap = MapHelper.twoEntryMap("funcid", funcid, "marketid", "E");
        // The trade number comes from MainApp.lessonState.lessonName, so it must be set before the
        // payment query.
        paramsMap.put("tradeno", MainApp.lessonState.lessonName);
        MapHelper.putAndSign(MainApp.lessonState.selectedId, paramsMap, "bookid", this, paramsMap);

        this.mode = 1;
        this.url = "https://app.service.example/v3/ALIpay/querypay";
        this.executeOnExecutor(cachedExecutor, new String[0]);
    }

    public void queryWxPayFind(String funcid, String partnerid) {
        HashMap<String, String> paramsMap = MapHelper.twoEntryMap("funcid", funcid, "code", partnerid);
        // The device id comes from the shared MainApp.deviceId field.
        paramsMap.put("deviceid", MainApp.deviceId);

        signParams(paramsMap);
        this.mode = 1;
        this.url = "https://app.service.example/v3/WXpay/findpay";
        this.executeOnExecutor(cachedExecutor, new String[0]);
    }

    public void queryWxPayStatus(String funcid) {
        HashMap<String, String> paramsMap = MapHelper.twoEntryMap("funcid", funcid, "marketid", "E");
        // Same parameters as queryAliPay; only the endpoint differs.
        paramsMap.put("tradeno", MainApp.lessonState.lessonName);
        MapHelper.putAndSign(MainApp.lessonState.selectedId, paramsMap, "bookid", this, paramsMap);

        this.mode = 1;
        this.url = "https://app.service.example/v3/WXpay/querypay";
        this.executeOnExecutor(cachedExecutor, new String[0]);
    }

    public void reportGameFinish(String funcid, String unitid, String times, String rate, String gametype) {
        HashMap<String, String> paramsMap = MapHelper.oneEntryMap("funcid", funcid);
        MapHelper.putPair(MainApp.lessonState.selectedId, paramsMap, "bookid", "unitid", unitid);
        paramsMap.put("times", times);
        paramsMap.put("rate", rate);
        paramsMap.put("gametype", gametype);

        signParams(paramsMap);
        this.mode = 1;
        this.url = "https://app.service.example/v3/game/gamelinkfinish";
        this.executeOnExecutor(cachedExecutor, new String[0]);
    }

    /**
     * Describes the file part for modes 2–4. Mode 2 uses only filePath, as the prefix for the
     * saved download. None of the request methods here sets multipart, so it must be assigned
     * directly before those modes run.
     */
    public static class MultipartPart {
        public String formName;
        public String fileName;
        public String fileText;
        public String filePath;

        public MultipartPart(String formName, String fileName, String fileText, String filePath) {
            this.formName = formName;
            this.fileName = fileName;
            this.fileText = fileText;
            this.filePath = filePath;
        }

        /**
         * Builds the Content-Disposition parameters from formName and fileName. doInBackground
         * places the result right after form-data; in the file part header.
         */
        public String buildHeader() {
            return MapHelper.appendAndToString(MapHelper.builderOf("name=\"").append(formName).append("\";filename=\""), fileName, "\"");
        }
    }

    /**
     * Regenerated by each setupMultipartConnection call. Every part delimiter written afterwards
     * must use this same value.
     */
    public String boundary;
    public MultipartPart multipart;
    public ApiResult result;

    public ApiTask(TaskCallback callBack) {
        this.callback = callBack;
    }

    /**
     * AsyncTask calls onPreExecute, onProgressUpdate, onPostExecute and onCancelled on the main
     * thread, so these callbacks run there too.
     */
    public interface TaskCallback {

        void onTaskFinished(ApiTask task, ApiResult result);

        void onTaskStarted(String taskUrl);

        void onTaskCancelled(String taskUrl);

        void onTaskProgress(String taskUrl, int progress, int allsize);

    }

    public final TaskCallback callback;

    @Override
    public void onPreExecute() {
        // Runs on the main thread before doInBackground. A task submitted without url set reports
        // null here.
        this.callback.onTaskStarted(this.url);
    }

    // mode：1 提交json；2 提交json并保存返回的文件；3 上传文件；4 上传文件并保存返回的文件
    @Override
    public Object doInBackground(Object[] objects) {
        // Each case builds a new ApiResult, so onPostExecute sees only this run's outcome.
        // Exceptions are caught per case and their message goes to errorMessage, which means a
        // failed request still reaches onTaskFinished.
        switch (this.mode) {
            case 1: {
                result = new ApiResult();
                try {
                    URL addUrl = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) addUrl.openConnection();
                    // Request headers and the boundary must be in place before connect().
                    // HttpURLConnection rejects request properties once connected, and the body
                    // strings below read this.boundary.
                    setupMultipartConnection(conn);
                    conn.connect();
                    String jsonBegin = "--" + boundary + "\r\n" + "Content-Disposition: form-data; name=\"JsonData\"\r\n\r\n";
                    String jsonEnd = "\r\n";
                    // The body is a single part: the boundary line, the JsonData header, a blank
                    // line, jsonData, then CRLF.
                    jsonBegin += jsonData + jsonEnd;
                    DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
                    outStream.write(jsonBegin.getBytes());
                    outStream.flush();
                    outStream.close();
                    String ceIn = conn.getHeaderField("Content-Encoding");
                    // getInputStream throws for an error status such as 404. The catch below turns
                    // that into errorMessage, leaving body "".
                    InputStream txtInput = conn.getInputStream();
                    result.body = readResponseText(txtInput, ceIn);
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    result.errorMessage = e.getMessage();
                }
                break;
            }
            case 2:
                result = new ApiResult();
                try {
                    URL addUrl = new URL(this.url);
                    HttpURLConnection conn = (HttpURLConnection) addUrl.openConnection();
                    setupMultipartConnection(conn);
                    conn.connect();
                    String jsonBegin = "--" + this.boundary + "\r\n" + "Content-Disposition: form-data; name=\"JsonData\"\r\n\r\n";
                    String jsonEnd = "\r\n";
                    jsonBegin += this.jsonData + jsonEnd;
                    DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
                    outStream.write(jsonBegin.getBytes());
                    outStream.flush();
                    outStream.close();
                    String ceIn = conn.getHeaderField("Content-Encoding");
                    // The length headers count bytes after gzip decoding, because the reads below
                    // go through the wrapped stream.
                    InputStream yyIn = wrapGzipStream(conn.getInputStream(), ceIn);
                    String jsonLengthValue = conn.getHeaderField("Json-Length");
                    String fileLengthValue = conn.getHeaderField("File-Length");
                    // A missing Json-Length or File-Length header makes parseInt throw
                    // NumberFormatException, which ends in errorMessage.
                    int jsonlLen = Integer.parseInt(jsonLengthValue);
                    int flen = Integer.parseInt(fileLengthValue);
                    // Reads exactly Json-Length bytes so the file bytes that follow stay in the
                    // stream. For example, with Json-Length 120 and File-Length 5000, the first
                    // 120 bytes become body and the rest go to the file.
                    byte[] bJson = readLengthBytes(yyIn, jsonlLen);
                    result.body = new String(bJson, StandardCharsets.UTF_8);
                    // File-Length is only tested for being positive. The file loop reads to end of
                    // stream, not to that count.
                    if (flen > 0) {
                        // The saved file is named by multipart.filePath plus an 8-character
                        // suffix, so multipart must be set in this mode when a file comes back.
                        String saveFile = this.multipart.filePath + SignUtil.generateString(8);
                        FileOutputStream deWSave = new FileOutputStream(saveFile);
                        byte[] bBytes = new byte[1024];
                        long fact = 0;
                        int readcb;
                        do {
                            readcb = yyIn.read(bBytes);
                            if (readcb == -1) {
                                break;
                            }
                            fact += readcb;
                            deWSave.write(bBytes, 0, readcb);
                        } while (true);
                        deWSave.close();
                        yyIn.close();
                        // errorMessage carries the saved path only if at least one byte arrived,
                        // otherwise "". With File-Length 0 it is never touched and stays "".
                        result.errorMessage = (fact > 0) ? saveFile : "";
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    result.errorMessage = e.getMessage();
                }
                break;
            case 3:
                result = new ApiResult();
                // buildHeader runs before the try, so multipart must be non-null in mode 3.
                String outValue = multipart.buildHeader();
                try {
                    URL addUrl = new URL(this.url);
                    HttpURLConnection conn = (HttpURLConnection) addUrl.openConnection();
                    setupMultipartConnection(conn);
                    conn.connect();
                    String jsonBegin = "--" + this.boundary + "\r\n" + "Content-Disposition: form-data; name=\"JsonData\"\r\n\r\n";
                    String jsonEnd = "\r\n";
                    jsonBegin += this.jsonData + jsonEnd;
                    DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
                    outStream.write(jsonBegin.getBytes());
                    // FileText
                    if (multipart.fileText.length() > 0) {
                        String bodyBegin = "--" + this.boundary + "\r\n" + "Content-Disposition: form-data; name=\"FileText\"\r\n\r\n";
                        String bodyEnd = "\r\n";
                        bodyBegin += multipart.fileText + bodyEnd;
                        outStream.write(bodyBegin.getBytes());
                    }
                    String fileBegin = "--" + this.boundary + "\r\n" + "Content-Disposition: form-data; " + outValue + "\r\n\r\n";
                    outStream.write(fileBegin.getBytes());
                    // An empty filePath still sends the file part header, followed directly by the
                    // closing delimiter, giving an empty file part.
                    if (multipart.filePath.equals("")) {
                        String fileEnd = "\r\n" + "--" + this.boundary + "--\r\n";
                        outStream.write(fileEnd.getBytes());
                    } else {
                        FileInputStream fileInputStream = new FileInputStream(multipart.filePath);
                        byte[] buffer = new byte[1024];
                        int readcb;
                        do {
                            readcb = fileInputStream.read(buffer);
                            if (readcb == -1) break;
                            outStream.write(buffer, 0, readcb);
                        } while (true);
                        fileInputStream.close();
                        // The closing delimiter ends with -- after the boundary, marking the last
                        // part of the form.
                        String fileEnd = "\r\n" + "--" + this.boundary + "--\r\n";
                        outStream.write(fileEnd.getBytes());
                    }
                    outStream.flush();
                    outStream.close();
                    // Unlike mode 1, the status is checked before reading, so a non-200 reply
                    // yields an upload-failed message with the code instead of an exception text.
                    int code = conn.getResponseCode();
                    if (code == 200) {
                        result.body = readResponseText(conn.getInputStream(), conn.getHeaderField("Content-Encoding"));
                    } else {
                        result.errorMessage = "上传失败：code=" + code;
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    result.errorMessage = e.getMessage();
                }
                break;
            case 4:
                // Holds "" unless the status is not 200. On the success path it is the fallback
                // used when no file bytes arrive.
                String outorValue = "";
                result = new ApiResult();
                String outooValue = multipart.buildHeader();
                try {
                    URL addUrl = new URL(this.url);
                    HttpURLConnection conn = (HttpURLConnection) addUrl.openConnection();
                    setupMultipartConnection(conn);
                    conn.connect();
                    String jsonBegin = "--" + this.boundary + "\r\n" + "Content-Disposition: form-data; name=\"JsonData\"\r\n\r\n";
                    String jsonEnd = "\r\n";
                    jsonBegin += this.jsonData + jsonEnd;
                    DataOutputStream outStream = new DataOutputStream(conn.getOutputStream());
                    outStream.write(jsonBegin.getBytes());
                    // FileText
                    if (multipart.fileText.length() > 0) {
                        String bodyBegin = "--" + this.boundary + "\r\n" + "Content-Disposition: form-data; name=\"FileText\"\r\n\r\n";
                        String bodyEnd = "\r\n";
                        bodyBegin += multipart.fileText + bodyEnd;
                        outStream.write(bodyBegin.getBytes());
                    }
                    String outteValue = "--" + this.boundary + "\r\n" + "Content-Disposition: form-data; " + outooValue + "\r\n\r\n";
                    outStream.write(outteValue.getBytes());
                    // The upload side matches mode 3, except that the closing delimiter is written
                    // once below for both the empty and non-empty filePath cases.
                    if (!multipart.filePath.equals("")) {
                        FileInputStream fileInputStream = new FileInputStream(multipart.filePath);
                        byte[] buffer = new byte[1024];
                        int readcb;
                        do {
                            readcb = fileInputStream.read(buffer);
                            if (readcb == -1) break;
                            outStream.write(buffer, 0, readcb);
                        } while (true);
                        fileInputStream.close();
                    }
                    String fileEnd;
                    fileEnd = "\r\n" + "--" + this.boundary + "--\r\n";
                    outStream.write(fileEnd.getBytes());
                    outStream.flush();
                    outStream.close();
                    int code = conn.getResponseCode();
                    // On 200 the reply is parsed exactly as in mode 2: a Json-Length block for
                    // body, then the rest of the stream saved beside multipart.filePath.
                    if (code == 200) {
                        String conte = conn.getHeaderField("Content-Encoding");
                        InputStream yyIn = wrapGzipStream(conn.getInputStream(), conte);
                        String jsonLengthValue = conn.getHeaderField("Json-Length");
                        String fileLengthValue = conn.getHeaderField("File-Length");
                        int jsonlLen = Integer.parseInt(jsonLengthValue);
                        int flen = Integer.parseInt(fileLengthValue);
                        byte[] bJson = readLengthBytes(yyIn, jsonlLen);
                        result.body = new String(bJson, StandardCharsets.UTF_8);
                        if (flen > 0) {
                            String saveFile = multipart.filePath + SignUtil.generateString(8);
                            FileOutputStream deWSave = new FileOutputStream(saveFile);
                            byte[] bBytes = new byte[1024];
                            long fact = 0;
                            int readcb;
                            do {
                                readcb = yyIn.read(bBytes);
                                if (readcb == -1) {
                                    break;
                                }
                                fact += readcb;
                                deWSave.write(bBytes, 0, readcb);
                            } while (true);
                            deWSave.close();
                            yyIn.close();
                            // outorValue is still "" here, so a file part with no bytes leaves
                            // errorMessage empty.
                            result.errorMessage = (fact > 0) ? saveFile : outorValue;
                        }
                    } else {
                        outorValue = "上传失败：code=" + code;
                        result.errorMessage = outorValue;
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    result.errorMessage = e.getMessage();
                }
                break;
        }
        return null;
    }

    /**
     * Sets POST, 20-second connect and read timeouts, and a fresh UUID boundary, for example a
     * 36-character value. It must be called once per connection before connect(). Calling it again
     * would change boundary for any body already written.
     */
    public final void setupMultipartConnection(HttpURLConnection connection) throws ProtocolException {
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("Accept", "*/*");
        connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
        this.boundary = UUID.randomUUID().toString();
        connection.setRequestProperty("Content-Type", MapHelper.builderOf("multipart/form-data;boundary=").append(this.boundary).toString());
        connection.setDoOutput(true);
        connection.setDoInput(true);
    }

    /**
     * Collects the stream to end of file in 1024-byte chunks. An empty stream gives an empty
     * array. It closes the caller's input as well as its own buffer.
     */
    public final byte[] readAllBytes(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n = 0;
        while (-1 != (n = input.read(buffer)))
        {
            output.write(buffer, 0, n);
        }
        byte[] outs = output.toByteArray();
        output.close();
        input.close();
        return outs;
    }

    /**
     * A negative length throws IOException, which doInBackground records as errorMessage. A length
     * of 0 returns an empty array without reading.
     */
    private byte[] readLengthBytes(InputStream input, int length) throws IOException {
        if (length < 0) {
            throw new IOException("Json-Length: " + length);
        }
        // Initial capacity is capped at 1024, so a huge Json-Length header does not preallocate a
        // huge buffer.
        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(length, 1024));
        byte[] buffer = new byte[1024];
        int remaining = length;
        while (remaining > 0) {
            // Never asks for more than remaining, so no bytes past the JSON block are consumed.
            // For length 2500 the reads request 1024, 1024 and then 452.
            int n = input.read(buffer, 0, Math.min(buffer.length, remaining));
            if (n == -1) {
                // An early end of stream returns the bytes read so far without error, so body may
                // be shorter than Json-Length.
                break;
            }
            output.write(buffer, 0, n);
            remaining -= n;
        }
        return output.toByteArray();
    }

    public final InputStream wrapGzipStream(InputStream input, String contentEncoding) {
        InputStream gzip = null;
        // Any header value containing gzip, such as gzip or x-gzip, gets the decoder. A null or
        // empty header passes the stream through unchanged.
        if (contentEncoding != null && !contentEncoding.equals("") && contentEncoding.contains("gzip")) {
            try {
                // The GZIPInputStream constructor reads the gzip header at once. If that throws,
                // the raw stream is returned instead.
                gzip = new GZIPInputStream(input);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        InputStream fsGzip = (gzip == null)? input: gzip;
        return fsGzip;
    }

    /**
     * Decodes the whole reply as UTF-8, ungzipping first when the header says gzip. A read failure
     * is only printed and yields "", so the caller sees an empty body with no errorMessage.
     */
    public final String readResponseText(InputStream input, String contentEncoding) {
        String LastBlockResult = "";
        GZIPInputStream gzip = null;
        if (contentEncoding != null && !contentEncoding.equals("") && contentEncoding.contains("gzip")) {
            try {
                gzip = new GZIPInputStream(input);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            if (gzip == null) {
                byte[] outs = readAllBytes(input);
                LastBlockResult = new String(outs, StandardCharsets.UTF_8);
            } else {
                byte[] outs = readAllBytes(gzip);
                LastBlockResult = new String(outs, StandardCharsets.UTF_8);
                gzip.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return LastBlockResult;
    }

    @Override
    public void onProgressUpdate(Object[] objs) {
        Integer[] progs = (Integer[]) objs;
        // Only the first value is forwarded as progress; allsize is always passed as 0.
        this.callback.onTaskProgress(this.url, progs[0], 0);
    }

    @Override
    public void onPostExecute(Object obj) {
        // For a mode outside 1–4, result is never assigned in doInBackground and is null here.
        this.callback.onTaskFinished(this, this.result);
    }

    @Override
    public void onCancelled(Object obj) {
        // AsyncTask calls this instead of onPostExecute after cancel, with doInBackground's return
        // value. That value is cast to String for the callback.
        String path = (String) obj;
        this.callback.onTaskCancelled(path);
    }

    public final void signParams(Map<String, String> addParams) {
        // The stamp fields are added to the caller's map before signing, so they are covered by
        // the signature. time is whole seconds: 12345678 ms becomes 12345.
        addParams.put("appid", "com.example.app");
        addParams.put("userid", String.valueOf(MainApp.lessonState.userId));
        addParams.put("appversion", MainApp.appVersion);
        addParams.put("api", "3");
        addParams.put("time", String.valueOf((int)(System.currentTimeMillis() / 1000)));
        // Reusing resultValue as the nonce makes the value returned by the add* methods identical
        // to the one sent.
        addParams.put("nonce", this.resultValue);
        String key = "";
        try {
            // If signing throws, the map is still sent, with signal set to the empty string.
            key = SignUtil.sign(addParams, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // signal is added after the signature is computed, so it is not part of the signed content
        // but is part of the encoded JSON.
        addParams.put("signal", key);
        // The whole map, signal included, is encoded and stored in jsonData, overwriting any
        // earlier value on this task.
        String outkey = new ParamEncoder().encode(addParams);
        this.jsonData = outkey;
    }

}
