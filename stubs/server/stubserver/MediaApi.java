/*
 * This is a stand-in for the app's server (dictation, spoken English and listening practice), which can't be had.
 * It computes its replies from the sample data in stubs/server/data/media/media.json and the units of
 * books.json; the audio, video and pictures are served from stubs/server/data/files/media/.
 * Listening attempts and the scores sent are kept in memory only.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import stubserver.ApiRequest.ApiError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class MediaApi {
    private final StubServer s;
    private final JsonObject media;
    /** "userId/unitId" -> the last listening attempt: the question ids in order, and per index [score5, score100, answer]. */
    private final Map<String, Attempt> attempts = new HashMap<>();

    static class Attempt {
        final List<Integer> ids = new ArrayList<>();
        final Map<Integer, JsonArray> results = new HashMap<>();
    }

    MediaApi(StubServer s) throws IOException {
        this.s = s;
        this.media = JsonParser.parseString(StubServer.readText(s.dataDir.resolve("media/media.json"))).getAsJsonObject();
        s.api.put("/v3/bookdata/dictationunit", this::dictationunit);
        s.api.put("/v3/bookdata/dictationword", this::dictationword);
        s.api.put("/v3/bookdata/spokenunit", this::spokenunit);
        s.api.put("/v3/bookdata/spokenlist", this::spokenlist);
        s.api.put("/v3/bookdata/listeningunit", this::listeningunit);
        s.api.put("/v3/bookdata/listeninglist", this::listeninglist);
        s.api.put("/v3/bookdata/getlastlistening", this::getlastlistening);
        s.api.put("/v3/userdata/listeninit", this::listeninit);
        s.api.put("/v3/userdata/submitlisten", this::submitlisten);
    }

    /** The book's units (books.json) that have data in this section. */
    private List<JsonObject> units(ApiRequest req, String section) throws ApiError {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : s.book(req.integer("bookid")).getAsJsonArray("units")) {
            if (media.getAsJsonObject(section).has(e.getAsJsonObject().get("unitId").getAsString())) {
                list.add(e.getAsJsonObject());
            }
        }
        return list;
    }

    private JsonElement unitData(String section, int unitId) throws ApiError {
        JsonElement data = media.getAsJsonObject(section).get(String.valueOf(unitId));
        if (data == null) {
            throw new ApiError(1, "没有这个单元 / no such unit: " + unitId);
        }
        return data;
    }

    /** The book a unit belongs to. */
    private int bookOf(int unitId) {
        for (JsonElement b : s.books) {
            for (JsonElement u : b.getAsJsonObject().getAsJsonArray("units")) {
                if (u.getAsJsonObject().get("unitId").getAsInt() == unitId) {
                    return b.getAsJsonObject().get("bookId").getAsInt();
                }
            }
        }
        return 0;
    }

    private boolean bought(ApiRequest req, int bookId) {
        synchronized (s) {
            return s.purchases.getOrDefault(req.userId(), Set.of()).contains(bookId);
        }
    }

    /** 100 in a bought book; else the first unit is free (1) and the others locked (0). */
    private int userType(ApiRequest req, int bookId, int index) {
        return bought(req, bookId) ? 100 : index == 0 ? 1 : 0;
    }

    private String file(ApiRequest req, String name) {
        return req.fileUrl("media/" + name);
    }

    /** [[unitId, wordCount, unitName], ...] */
    private JsonArray dictationunit(ApiRequest req) throws ApiError {
        JsonArray rows = new JsonArray();
        for (JsonObject u : units(req, "dictation")) {
            int count = unitData("dictation", u.get("unitId").getAsInt()).getAsJsonArray().size();
            rows.add(StubServer.array(u.get("unitId").getAsInt(), count,
                    u.get("name").getAsString() + " " + u.get("title").getAsString()));
        }
        return rows;
    }

    /** [[word, meaning, phonetic, wordMp3, wordMp3Url, meaningMp3, meaningMp3Url], ...] */
    private JsonArray dictationword(ApiRequest req) throws ApiError {
        int unitId = req.integer("unitid");
        if (bookOf(unitId) != req.integer("bookid")) {
            throw new ApiError(1, "单元不属于这本书 / unit not in book: " + unitId);
        }
        JsonArray rows = new JsonArray();
        for (JsonElement e : unitData("dictation", unitId).getAsJsonArray()) {
            JsonObject w = e.getAsJsonObject();
            String audio = w.get("audio").getAsString();
            String meaning = w.get("meaningAudio").getAsString();
            rows.add(StubServer.array(w.get("word").getAsString(), w.get("meaning").getAsString(),
                    w.get("phonetic").getAsString(), audio, file(req, audio), meaning, file(req, meaning)));
        }
        return rows;
    }

    /** [[unitId, unitName, title, titleCn, userType, coverName, coverUrl], ...] (also the listening units' shape). */
    private JsonArray unitRows(ApiRequest req, String section) throws ApiError {
        req.str("marketid");
        int bookId = req.integer("bookid");
        JsonArray rows = new JsonArray();
        List<JsonObject> units = units(req, section);
        for (int i = 0; i < units.size(); i++) {
            JsonObject u = units.get(i);
            JsonObject data = unitData(section, u.get("unitId").getAsInt()).getAsJsonObject();
            String cn = data.has("summary") ? data.get("summary").getAsString() : u.get("titleCn").getAsString();
            String cover = data.get("cover").getAsString();
            rows.add(StubServer.array(u.get("unitId").getAsInt(), u.get("name").getAsString(), u.get("title").getAsString(),
                    cn, userType(req, bookId, i), cover, file(req, cover)));
        }
        return rows;
    }

    private JsonArray spokenunit(ApiRequest req) throws ApiError {
        return unitRows(req, "spoken");
    }

    private JsonArray listeningunit(ApiRequest req) throws ApiError {
        return unitRows(req, "listening");
    }

    /** [[spokenId, title, subtitle, coverName, coverUrl, videoName, videoUrl, needBuy], ...] */
    private JsonArray spokenlist(ApiRequest req) throws ApiError {
        req.str("marketid");
        JsonArray rows = new JsonArray();
        for (JsonElement e : unitData("spoken", req.integer("unitid")).getAsJsonObject().getAsJsonArray("lessons")) {
            JsonObject l = e.getAsJsonObject();
            String cover = l.get("cover").getAsString();
            String video = l.get("video").getAsString();
            rows.add(StubServer.array(l.get("id").getAsInt(), l.get("title").getAsString(), l.get("subtitle").getAsString(),
                    cover, file(req, cover), video, file(req, video), l.get("needBuy").getAsInt()));
        }
        return rows;
    }

    private JsonArray questions(int unitId) throws ApiError {
        return unitData("listening", unitId).getAsJsonObject().getAsJsonArray("questions");
    }

    /** Sub-item: [id, mp3, mp3Url, start, end, text, options, optionUrls, answer, flag, translation] */
    private JsonArray items(ApiRequest req, JsonObject q) {
        JsonArray rows = new JsonArray();
        String audio = q.get("audio").getAsString();
        for (JsonElement e : q.getAsJsonArray("items")) {
            JsonObject it = e.getAsJsonObject();
            StringBuilder options = new StringBuilder();
            StringBuilder urls = new StringBuilder();
            if (it.has("options")) {
                for (JsonElement o : it.getAsJsonArray("options")) {
                    String sep = options.length() > 0 ? "\r\n" : "";
                    options.append(sep).append(o.getAsString());
                    urls.append(sep).append(it.get("flag").getAsInt() == 1 ? file(req, o.getAsString()) : "");
                }
            }
            rows.add(StubServer.array(it.get("id").getAsInt(), audio, file(req, audio), it.get("start").getAsString(),
                    it.get("end").getAsString(), it.get("text").getAsString(), options.toString(), urls.toString(),
                    it.get("answer").getAsString(), it.get("flag").getAsInt(), it.get("translation").getAsString()));
        }
        return rows;
    }

    /** [[listenId, mp3, mp3Url, start, end, repeat, illustration, originText, textCN, items], ...] */
    private JsonArray listeninglist(ApiRequest req) throws ApiError {
        req.str("marketid");
        int unitId = req.integer("unitid");
        if (bookOf(unitId) != req.integer("bookid")) {
            throw new ApiError(1, "单元不属于这本书 / unit not in book: " + unitId);
        }
        JsonArray rows = new JsonArray();
        for (JsonElement e : questions(unitId)) {
            JsonObject q = e.getAsJsonObject();
            String audio = q.get("audio").getAsString();
            JsonArray row = StubServer.array(q.get("id").getAsInt(), audio, file(req, audio), q.get("start").getAsString(),
                    q.get("end").getAsString(), q.get("repeat").getAsInt(), q.get("illustration").getAsString(),
                    q.get("originText").getAsString(), q.get("textCN").getAsString());
            row.add(items(req, q));
            rows.add(row);
        }
        return rows;
    }

    /** The last attempt: [[listenId, mp3, start, end, repeat, illustration, originText, textCN, index, score5, score100, answer, items], ...] */
    private JsonArray getlastlistening(ApiRequest req) throws ApiError {
        int unitId = req.integer("unitid");
        JsonArray questions = questions(unitId);
        JsonArray rows = new JsonArray();
        synchronized (this) {
            Attempt a = attempts.get(req.userId() + "/" + unitId);
            if (a == null) {
                return rows;
            }
            for (int i = 0; i < a.ids.size(); i++) {
                for (JsonElement e : questions) {
                    JsonObject q = e.getAsJsonObject();
                    if (q.get("id").getAsInt() != a.ids.get(i)) {
                        continue;
                    }
                    JsonArray result = a.results.getOrDefault(i, StubServer.array(-1, 0, ""));
                    JsonArray row = StubServer.array(q.get("id").getAsInt(), q.get("audio").getAsString(),
                            q.get("start").getAsString(), q.get("end").getAsString(), q.get("repeat").getAsInt(),
                            q.get("illustration").getAsString(), q.get("originText").getAsString(),
                            q.get("textCN").getAsString(), i);
                    row.addAll(result);
                    row.add(items(req, q));
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** Starts a new attempt with the questions item0..item<size-1>. [] */
    private JsonArray listeninit(ApiRequest req) throws ApiError {
        int unitId = req.integer("unitid");
        questions(unitId);
        Attempt a = new Attempt();
        for (int i = 0; i < req.integer("size"); i++) {
            a.ids.add(req.integer("item" + i));
        }
        synchronized (this) {
            attempts.put(req.userId() + "/" + unitId, a);
        }
        return new JsonArray();
    }

    /** Stores one question's score in the last attempt (a new one over the unit's questions if none). [] */
    private JsonArray submitlisten(ApiRequest req) throws ApiError {
        int unitId = req.integer("unitid");
        JsonArray questions = questions(unitId);
        int index = req.integer("exerindex");
        int score5 = req.integer("score5");
        int score100 = req.integer("score100");
        if (score5 < -1 || score5 > 5 || score100 < 0 || score100 > 1000) {
            throw new ApiError(1, "分数无效 / invalid score");
        }
        synchronized (this) {
            Attempt a = attempts.get(req.userId() + "/" + unitId);
            if (a == null) {
                a = new Attempt();
                for (JsonElement e : questions) {
                    a.ids.add(e.getAsJsonObject().get("id").getAsInt());
                }
                attempts.put(req.userId() + "/" + unitId, a);
            }
            if (index < 0 || index >= a.ids.size() || a.ids.get(index) != req.integer("exerid")) {
                throw new ApiError(1, "题目无效 / no such question: " + index);
            }
            a.results.put(index, StubServer.array(score5, score100, req.params.getOrDefault("answer", "")));
        }
        return new JsonArray();
    }
}
