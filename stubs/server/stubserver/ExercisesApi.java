/*
 * This is a stand-in for the app's server (unit quizzes and the wrong-answer book), which can't be had; it computes
 * its replies from the sample questions in stubs/server/data/exercises/questions.json (media under data/files/exercises)
 * and from what the app has recorded: attempts with their answers and scores, unit scores, the wrong-answer book.
 * State is kept in memory only.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import stubserver.ApiRequest.ApiError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ExercisesApi {
    private final StubServer s;
    private final JsonArray questions;
    private final Set<Integer> freeUnits = new HashSet<>();

    // guarded by the server object
    private final Map<String, List<String[]>> attempts = new HashMap<>();   // "user/unit" -> [qid, score5, score100, answer]
    private final Map<String, String[]> unitScores = new HashMap<>();      // "user/unit" -> [score, rightrate]
    private final Map<Integer, Set<Integer>> books = new HashMap<>();      // user -> question ids

    ExercisesApi(StubServer s) throws IOException {
        this.s = s;
        JsonObject data = JsonParser.parseString(StubServer.readText(s.dataDir.resolve("exercises/questions.json")))
                .getAsJsonObject();
        questions = data.getAsJsonArray("questions");
        for (JsonElement e : data.getAsJsonArray("freeUnits")) {
            freeUnits.add(e.getAsInt());
        }
        s.api.put("/v3/exerdata/exerunit", this::exerunit);
        s.api.put("/v3/exerdata/exerlist", this::exerlist);
        s.api.put("/v3/exerdata/getlastexer", this::getlastexer);
        s.api.put("/v3/exerdata/exerinit", this::exerinit);
        s.api.put("/v3/exerdata/submitexer", this::submitexer);
        s.api.put("/v3/exerdata/submitexerunit", this::submitexerunit);
        s.api.put("/v3/exerdata/addexercise", this::addexercise);
        s.api.put("/v3/exerdata/getexerbook", this::getexerbook);
    }

    /** [userType (<=0 locked, 1..99 free, 100 bought), unitId, name, title, nameCn, lastScore (tenths, -1 never), rightRate] */
    private JsonArray exerunit(ApiRequest req) throws ApiError {
        JsonObject book = s.book(req.integer("bookid"));
        JsonArray rows = new JsonArray();
        synchronized (s) {
            for (JsonElement e : book.getAsJsonArray("units")) {
                JsonObject u = e.getAsJsonObject();
                int unitId = u.get("unitId").getAsInt();
                String[] score = unitScores.getOrDefault(req.userId() + "/" + unitId, new String[]{"-1", "0.0%"});
                rows.add(StubServer.array(userType(req.userId(), book.get("bookId").getAsInt(), unitId), unitId,
                        u.get("name").getAsString(), u.get("title").getAsString(), u.get("titleCn").getAsString(),
                        Integer.parseInt(score[0]), score[1]));
            }
        }
        return rows;
    }

    private int userType(int userId, int bookId, int unitId) {
        if (s.purchases.getOrDefault(userId, Set.of()).contains(bookId)) return 100;
        return freeUnits.contains(unitId) ? 1 : 0;
    }

    /** Up to count question rows [0..10] of the unit whose types are in typelist, shuffled when random is 1. */
    private JsonArray exerlist(ApiRequest req) throws ApiError {
        int bookId = req.integer("bookid");
        int unitId = req.integer("unitid");
        boolean unitOfBook = false;
        for (JsonElement e : s.book(bookId).getAsJsonArray("units")) {
            unitOfBook |= e.getAsJsonObject().get("unitId").getAsInt() == unitId;
        }
        if (!unitOfBook) throw new ApiError(1, "没有这个单元 / no such unit: " + unitId);
        synchronized (s) {
            if (userType(req.userId(), bookId, unitId) <= 0) throw new ApiError(2, "请先购买本课本。");
        }
        List<String> types = Arrays.asList(req.str("typelist").replaceAll("[() ]", "").split(","));
        int type = req.integer("type");
        List<JsonArray> rows = new ArrayList<>();
        for (JsonElement e : questions) {
            JsonObject q = e.getAsJsonObject();
            int t = q.get("type").getAsInt();
            if (q.get("unit").getAsInt() == unitId && types.contains(String.valueOf(t)) && (type == 0 || type == t)) {
                rows.add(row(req, q));
            }
        }
        if (req.integer("random") == 1) Collections.shuffle(rows);
        JsonArray out = new JsonArray();
        rows.stream().limit(req.integer("count")).forEach(out::add);
        return out;
    }

    /** Starts a new attempt of the unit with the questions item0..item{size-1}. */
    private JsonArray exerinit(ApiRequest req) throws ApiError {
        int unitId = req.integer("unitid");
        List<String[]> attempt = new ArrayList<>();
        for (int i = 0; i < req.integer("size"); i++) {
            int id = req.integer("item" + i);
            if (question(id).get("unit").getAsInt() != unitId) throw new ApiError(1, "题目不属于该单元 / not in unit: " + id);
            attempt.add(new String[]{String.valueOf(id), "-1", "-1", "-1"});
        }
        synchronized (s) {
            attempts.put(req.userId() + "/" + unitId, attempt);
        }
        return new JsonArray();
    }

    /** Records the answer and scores of the question at exerindex of the user's last attempt. */
    private JsonArray submitexer(ApiRequest req) throws ApiError {
        int index = req.integer("exerindex");
        String exerId = String.valueOf(req.integer("exerid"));
        synchronized (s) {
            List<String[]> attempt = attempts.get(req.userId() + "/" + req.integer("unitid"));
            if (attempt == null || index < 0 || index >= attempt.size() || !attempt.get(index)[0].equals(exerId)) {
                throw new ApiError(1, "没有这道题的测验记录 / no such question in the attempt");
            }
            attempt.set(index, new String[]{exerId, String.valueOf(req.integer("score5")),
                    String.valueOf(req.integer("score100")), req.params.getOrDefault("answer", "")});
        }
        return new JsonArray();
    }

    /** The last attempt's question rows with their recorded results; [] if none. */
    private JsonArray getlastexer(ApiRequest req) throws ApiError {
        JsonArray out = new JsonArray();
        synchronized (s) {
            for (String[] a : attempts.getOrDefault(req.userId() + "/" + req.integer("unitid"), List.of())) {
                out.add(historyRow(req, a));
            }
        }
        return out;
    }

    /** The unit's score (tenths) and right rate become its last score in exerunit. */
    private JsonArray submitexerunit(ApiRequest req) throws ApiError {
        int score = req.integer("score");
        String rate = req.str("rightrate");
        req.integer("usetimes");
        synchronized (s) {
            unitScores.put(req.userId() + "/" + req.integer("unitid"), new String[]{String.valueOf(score), rate});
        }
        return new JsonArray();
    }

    /** unitid > 0 adds the question to the user's wrong-answer book, -200 (the book itself) removes it. */
    private JsonArray addexercise(ApiRequest req) throws ApiError {
        int id = req.integer("exerid");
        question(id);
        int unitId = req.integer("unitid");
        synchronized (s) {
            Set<Integer> book = books.computeIfAbsent(req.userId(), k -> new LinkedHashSet<>());
            if (unitId == -200) book.remove(id);
            else if (unitId > 0) book.add(id);
            else throw new ApiError(1, "参数无效 / invalid parameter: unitid");
        }
        throw new ApiError(0, "OK"); // success: the app checks the reply's message for "OK"
    }

    /** The questions of the user's wrong-answer book, rows shaped like getlastexer's (not done yet). */
    private JsonArray getexerbook(ApiRequest req) throws ApiError {
        JsonArray out = new JsonArray();
        synchronized (s) {
            for (int id : books.getOrDefault(req.userId(), Set.of())) {
                out.add(historyRow(req, new String[]{String.valueOf(id), "-1", "-1", "-1"}));
            }
        }
        return out;
    }

    /** The question's row with [11] score5, [12] score100, [13] answer and [14] date from a recorded [qid, score5, score100, answer]. */
    private JsonArray historyRow(ApiRequest req, String[] a) throws ApiError {
        JsonArray r = row(req, question(Integer.parseInt(a[0])));
        r.add(Integer.parseInt(a[1]));
        r.add(Integer.parseInt(a[2]));
        r.add(a[3]);
        r.add("");
        return r;
    }

    private JsonObject question(int id) throws ApiError {
        for (JsonElement e : questions) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        }
        throw new ApiError(1, "没有这道题 / no such question: " + id);
    }

    /** [id, qtype, question, items, item media urls, answer, media, media url, instruction, note, prompt] */
    private static JsonArray row(ApiRequest req, JsonObject q) {
        int type = q.get("type").getAsInt();
        String items = text(q, "items");
        StringBuilder itemUrls = new StringBuilder();
        if (type == 2 || type == 6) {
            for (String name : items.split("\r\n")) {
                itemUrls.append(itemUrls.length() > 0 ? "\r\n" : "").append(req.fileUrl("exercises/" + name));
            }
        }
        String media = text(q, "media");
        return StubServer.array(q.get("id").getAsInt(), type, text(q, "question"), items, itemUrls.toString(),
                text(q, "answer"), media, media.isEmpty() ? "" : req.fileUrl("exercises/" + media),
                text(q, "instruction"), text(q, "note"), text(q, "prompt"));
    }

    private static String text(JsonObject q, String key) {
        return q.has(key) ? q.get(key).getAsString() : "";
    }
}
