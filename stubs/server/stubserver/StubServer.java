/*
 * This is a stand-in for the app's server, which can't be had; it computes its replies
 * from the sample data in stubs/server/data (books.json, appinfo.json, html/, files/).
 * State (users, purchases, recorded progress) is kept in memory only.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import stubserver.ApiRequest.ApiError;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public class StubServer {

    /** An API endpoint: takes the parsed request, returns the reply's data array (or null). */
    interface Handler {
        JsonArray handle(ApiRequest req) throws ApiError;
    }

    /** bookinfo2 flags 0..20, in reply order; the names are the keys of "flags" in books.json. */
    static final String[] FLAGS = {"word", "diandu", "spoken", "text", "listening", "notes", "drycargo",
            "kewenjj", "pattern", "songs", "dialog", "exercise", "game", "score", "dictation", "word2",
            "contrast", "useword", "recontrast", "mall", "inte"};

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** Dispatch table: lower-case path -> handler. An area of the app adds its endpoints from its own class
     *  (e.g. new WordsApi(this) in the constructor, which calls api.put for each of its paths). */
    final Map<String, Handler> api = new HashMap<>();

    final Path dataDir;
    final JsonArray books;
    private final JsonObject appInfo;
    public final DrawerApi drawer;
    private HttpServer http;
    private ExecutorService executor;

    // in-memory state, guarded by "this"
    private int nextUserId = 1001;
    private final Map<Integer, Integer> appinfoCalls = new HashMap<>();      // userId -> appinfo count
    final Map<Integer, Set<Integer>> purchases = new HashMap<>();    // userId -> bookIds
    final Map<String, Map<String, String>> doneWords = new LinkedHashMap<>(); // "user/book/word" -> row

    StubServer(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        this.books = JsonParser.parseString(readText(dataDir.resolve("books.json"))).getAsJsonArray();
        this.appInfo = JsonParser.parseString(readText(dataDir.resolve("appinfo.json"))).getAsJsonObject();

        api.put("/v3/serve/appinfo", this::appinfo);
        api.put("/v3/serve/gethwkey", this::gethwkey);
        api.put("/v3/bookdata/booklist", this::booklist);
        api.put("/v3/bookdata/bookinfo2", this::bookinfo2);
        api.put("/v3/ufiles/gethtml", this::gethtml);
        api.put("/v3/userdata/doneword", this::doneword);
        api.put("/v3/ufiles/audioscore", this::audioscore);
        drawer = new DrawerApi(this);
        new TranslateApi(this);
        new GamesApi(this);
        new NotesApi(this);
        new ExercisesApi(this);
        new MediaApi(this);
        new WordsApi(this);
        new TextbookApi(this);
    }

    // ---------------------------------------------------------------- public API

    /** Starts the server on 127.0.0.1:port (0 = any free port). */
    public static StubServer start(int port) {
        try {
            Path dir = Paths.get(System.getProperty("stubserver.data", "stubs/server/data"));
            if (!Files.isDirectory(dir)) {
                throw new IllegalStateException("stub data folder not found: " + dir.toAbsolutePath()
                        + " (run from the repo root or set -Dstubserver.data=...)");
            }
            StubServer s = new StubServer(dir);
            s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            s.http.createContext("/", s::serve);
            s.executor = Executors.newCachedThreadPool();
            s.http.setExecutor(s.executor);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start stub server", e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Marks a book as bought by a user (only tests do this). Also makes the user known. */
    public synchronized void recordPurchase(int userId, int bookId) {
        appinfoCalls.putIfAbsent(userId, 0);
        purchases.computeIfAbsent(userId, k -> new TreeSet<>()).add(bookId);
    }

    /** Publishes a new app version (only tests do this): appinfo then reports it. */
    public synchronized void publishVersion(int versionCode, int updateType, String updateHtml) {
        appInfo.addProperty("versionCode", versionCode);
        appInfo.addProperty("updateType", updateType);
        appInfo.addProperty("updateHtml", updateHtml);
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println(s.baseUrl());
        Thread.currentThread().join(); // run until killed
    }

    // ---------------------------------------------------------------- endpoints

    /** [versionCode, updateType, updateHtml, fileId, fileName, userId, activated, boughtIds, logTimes, logCount] */
    private synchronized JsonArray appinfo(ApiRequest req) {
        int userId = req.userId();
        if (userId <= 0 || !appinfoCalls.containsKey(userId)) {
            while (appinfoCalls.containsKey(nextUserId)) {
                nextUserId++;
            }
            userId = nextUserId++;
        }
        int logCount = appinfoCalls.merge(userId, 1, Integer::sum);
        String bought = purchases.getOrDefault(userId, Set.of()).stream()
                .map(String::valueOf).collect(Collectors.joining(";"));
        return array(appInfo.get("versionCode").getAsInt(), appInfo.get("updateType").getAsInt(),
                appInfo.get("updateHtml").getAsString(), appInfo.get("fileId").getAsString(),
                appInfo.get("fileName").getAsString(), userId, 0, bought,
                appInfo.get("logTimes").getAsInt(), logCount);
    }

    /** ["", "", "", "", ""]: no push keys. */
    private JsonArray gethwkey(ApiRequest req) {
        return array("", "", "", "", "");
    }

    /** [[bookId, bookName, gradeSem, publisher, coverUrl], ...] */
    private JsonArray booklist(ApiRequest req) {
        JsonArray rows = new JsonArray();
        for (JsonElement e : books) {
            JsonObject b = e.getAsJsonObject();
            rows.add(array(b.get("bookId").getAsInt(), b.get("name").getAsString(), b.get("gradeSem").getAsString(),
                    b.get("publisher").getAsString(), req.fileUrl(b.get("cover").getAsString())));
        }
        return rows;
    }

    /** 0..20 flags, 21 addLetter, 22 bookAudio, 23 bookAudio2, 24 pictureName, 25 pictureUrl, 26..32 = 0, 33 bought. */
    private JsonArray bookinfo2(ApiRequest req) throws ApiError {
        JsonObject b = book(req.integer("bookid"));
        req.str("marketid");
        JsonObject flags = b.getAsJsonObject("flags");
        JsonArray out = new JsonArray();
        for (String f : FLAGS) {
            out.add(flags.has(f) ? flags.get(f).getAsInt() : 0);
        }
        out.add(b.has("addLetter") ? b.get("addLetter").getAsInt() : 0);
        out.add(b.has("bookAudio") ? b.get("bookAudio").getAsString() : "");
        out.add("");
        out.add(b.get("cover").getAsString());
        out.add(req.fileUrl(b.get("cover").getAsString()));
        for (int i = 26; i <= 32; i++) {
            out.add(0);
        }
        synchronized (this) {
            boolean bought = purchases.getOrDefault(req.userId(), Set.of()).contains(b.get("bookId").getAsInt());
            out.add(bought ? 1 : 0);
        }
        return out;
    }

    /** [html] from data/html/<filename>.html */
    private JsonArray gethtml(ApiRequest req) throws ApiError {
        String name = req.str("filename");
        Path file = dataDir.resolve("html").resolve(name + ".html");
        if (!name.matches("[A-Za-z0-9_]+") || !Files.isRegularFile(file)) {
            throw new ApiError(1, "没有这个文件 / no such html: " + name);
        }
        try {
            return array(readText(file));
        } catch (IOException e) {
            throw new ApiError(1, "读取失败 / cannot read: " + name);
        }
    }

    static final String[] DONEWORD_PARAMS = {"bookid", "unitid", "unitqcount", "wordcount", "wordid", "wordqcount",
            "read100", "read", "write100", "write", "ex1", "ex1score", "ex2", "ex2score"};

    /** [] ; remembers the row per (user, book, word). */
    private JsonArray doneword(ApiRequest req) throws ApiError {
        Map<String, String> row = new LinkedHashMap<>();
        for (String p : DONEWORD_PARAMS) {
            row.put(p, String.valueOf(req.integer(p)));
        }
        synchronized (this) {
            doneWords.put(req.userId() + "/" + row.get("bookid") + "/" + row.get("wordid"), row);
        }
        return new JsonArray();
    }

    static final String[] SCORE_COMMENTS = {"再努力一下哦～", "加油哦～", "读得不错！", "读得很好！", "太棒了！"};

    /**
     * [score, comment, rank] for the uploaded recording (part "AudioScore": a 16 kHz 16-bit mono WAV, part
     * "FileText": the text read). Score 60..100 from how the spoken length (20 ms frames above a loudness
     * threshold) matches the length the text needs (0.4 s a word); "-1.0" when nothing was heard.
     */
    private JsonArray audioscore(ApiRequest req) throws ApiError {
        ApiRequest.Part wav = req.parts.get("AudioScore");
        if (wav == null || wav.bytes.length <= 44) {
            throw new ApiError(1, "缺少录音 / no recording");
        }
        ApiRequest.Part text = req.parts.get("FileText");
        String ref = text == null ? "" : new String(text.bytes, StandardCharsets.UTF_8).trim();
        int words = Math.max(1, ref.isEmpty() ? 1 : ref.split("\\s+").length);
        int voiced = 0;
        for (int frame = 44; frame + 640 <= wav.bytes.length; frame += 640) {
            long sum = 0;
            for (int i = frame; i < frame + 640; i += 2) {
                int sample = (short) ((wav.bytes[i] & 0xff) | (wav.bytes[i + 1] << 8));
                sum += (long) sample * sample;
            }
            if (Math.sqrt(sum / 320.0) > 500) {
                voiced++;
            }
        }
        if (voiced == 0) {
            return array("-1.0", "没有听到声音", 0);
        }
        double spoken = voiced * 0.02;
        double needed = words * 0.4;
        double score = 60 + 40 * Math.min(spoken, needed) / Math.max(spoken, needed);
        int rank = score >= 90 ? 5 : score >= 80 ? 4 : score >= 70 ? 3 : score >= 65 ? 2 : 1;
        return array(String.format("%.1f", score), SCORE_COMMENTS[rank - 1], rank);
    }

    // ---------------------------------------------------------------- sample data helpers

    JsonObject book(int bookId) throws ApiError {
        for (JsonElement e : books) {
            if (e.getAsJsonObject().get("bookId").getAsInt() == bookId) {
                return e.getAsJsonObject();
            }
        }
        throw new ApiError(1, "没有这本书 / no such book: " + bookId);
    }

    /** A JSON array of the given strings / numbers. */
    static JsonArray array(Object... values) {
        JsonArray a = new JsonArray();
        for (Object v : values) {
            a.add(GSON.toJsonTree(v));
        }
        return a;
    }

    static String readText(Path p) throws IOException {
        return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String lower = path.toLowerCase();
            if (lower.startsWith("/files/")) {
                sendFile(ex, path.substring("/files/".length()));
            } else if (lower.equals("/v3/ufiles/download") || lower.startsWith("/v3/ufiles/download/")) {
                // the app asks for /v3/Ufiles/download<fileId>, e.g. .../download/czyydct.apk; ?filename= also works
                String name = queryParam(ex.getRequestURI().getRawQuery(), "filename");
                sendFile(ex, name != null ? name : path.substring("/v3/ufiles/download".length()));
            } else if (lower.startsWith("/v3/")) {
                sendApi(ex, path);
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void sendApi(HttpExchange ex, String path) throws IOException {
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) {
            host = "127.0.0.1:" + http.getAddress().getPort();
        }
        ApiRequest req = new ApiRequest(path, host, ex.getRequestHeaders().getFirst("Content-Type"), body);
        int errno = 0;
        String errmsg = "";
        JsonElement data = JsonNull.INSTANCE;
        Handler h = api.get(path.toLowerCase());
        if (h == null) {
            errno = 404;
            errmsg = "unknown request";
        } else if (req.parseError != null) {
            errno = 1;
            errmsg = req.parseError;
        } else {
            try {
                JsonArray result = h.handle(req);
                data = result == null ? JsonNull.INSTANCE : result;
            } catch (ApiError e) {
                errno = e.errno;
                errmsg = e.getMessage();
            }
        }
        JsonArray reply = array(errno, errmsg, req.tag(), req.nonce());
        reply.add(data);
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    /** Serves data/files/<rel> (rel already URL-decoded), 404 if absent (or outside data/files). */
    private void sendFile(HttpExchange ex, String rel) throws IOException {
        Path base = dataDir.resolve("files").toAbsolutePath().normalize();
        Path file = base.resolve(rel.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(base) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String n = file.getFileName().toString().toLowerCase();
        String type = n.endsWith(".png") ? "image/png"
                : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
                : n.endsWith(".mp3") ? "audio/mpeg"
                : n.endsWith(".mp4") ? "video/mp4"
                : n.endsWith(".apk") ? "application/vnd.android.package-archive"
                : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(file));
    }

    private static String queryParam(String rawQuery, String name) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : bytes.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
