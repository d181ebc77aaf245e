/*
 * This is a stand-in for the textbook (课文详解) and point-reading (课本点读) part of the app's server,
 * which can't be had. It computes its replies from stubs/server/data/textbook/textbook.json and the
 * units of books.json; media files are served from data/files/textbook/. A unit is locked (UserType 0)
 * unless it is free in the data or the user's purchase of the book is recorded; locked units give no content.
 * Pages a user has heard in full are remembered in memory.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import stubserver.ApiRequest.ApiError;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

class TextbookApi {
    private final StubServer s;
    private final JsonObject data;
    private final Map<Integer, Set<Integer>> donePages = new HashMap<>(); // userId -> pageIds, guarded by s

    TextbookApi(StubServer s) throws IOException {
        this.s = s;
        this.data = JsonParser.parseString(StubServer.readText(s.dataDir.resolve("textbook").resolve("textbook.json")))
                .getAsJsonObject();
        s.api.put("/v3/bookdata/textbookunit", req -> units(req, false));
        s.api.put("/v3/bookdata/sentancelist2", this::sentancelist2);
        s.api.put("/v3/bookdata/textword", this::textword);
        s.api.put("/v3/bookdata/dianduuniturl", req -> units(req, true));
        s.api.put("/v3/bookdata/unitpages", this::unitpages);
        s.api.put("/v3/bookdata/unitmp3", this::unitmp3);
        s.api.put("/v3/userdata/ddpagedone", this::ddpagedone);
    }

    /** 0 locked, 1 free, 100 bought. */
    private int userType(ApiRequest req, int bookId, int unitId) {
        synchronized (s) {
            if (s.purchases.getOrDefault(req.userId(), Set.of()).contains(bookId)) {
                return 100;
            }
        }
        for (JsonElement e : data.getAsJsonArray("free")) {
            if (e.getAsInt() == unitId) {
                return 1;
            }
        }
        return 0;
    }

    /** The requested unit's id (an error if the book has no such unit), or -1 when the user may not open it. */
    private int openUnit(ApiRequest req) throws ApiError {
        int bookId = req.integer("bookid");
        int unitId = req.integer("unitid");
        req.str("marketid");
        for (JsonElement e : s.book(bookId).getAsJsonArray("units")) {
            if (e.getAsJsonObject().get("unitId").getAsInt() == unitId) {
                return userType(req, bookId, unitId) > 0 ? unitId : -1;
            }
        }
        throw new ApiError(1, "没有这个单元 / no such unit: " + unitId);
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    private static JsonArray list(JsonObject o, String key) {
        return o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
    }

    /** textbookunit: [[unitId, name, title, titleCn, userType, coverFile, coverUrl], ...]; dianduuniturl:
     *  [[unitId, "name title", titleCn, userType, coverFile, coverUrl, notStudied], ...], notStudied 0 once every
     *  page of the unit is done. */
    private JsonArray units(ApiRequest req, boolean diandu) throws ApiError {
        int bookId = req.integer("bookid");
        req.str("marketid");
        JsonArray rows = new JsonArray();
        for (JsonElement e : s.book(bookId).getAsJsonArray("units")) {
            JsonObject u = e.getAsJsonObject();
            int unitId = u.get("unitId").getAsInt();
            int userType = userType(req, bookId, unitId);
            String cover = "unit" + unitId + ".png";
            String coverUrl = req.fileUrl("textbook/unitcover.png");
            if (!diandu) {
                rows.add(StubServer.array(unitId, str(u, "name"), str(u, "title"), str(u, "titleCn"), userType, cover,
                        coverUrl));
                continue;
            }
            JsonArray pages = pagesOf(unitId);
            int notDone = 0;
            synchronized (s) {
                Set<Integer> done = donePages.getOrDefault(req.userId(), Set.of());
                for (JsonElement p : pages) {
                    if (!done.contains(p.getAsJsonObject().get("pageId").getAsInt())) {
                        notDone++;
                    }
                }
            }
            rows.add(StubServer.array(unitId, str(u, "name") + " " + str(u, "title"), str(u, "titleCn"), userType,
                    cover, coverUrl, pages.size() == 0 || notDone > 0 ? 1 : 0));
        }
        return rows;
    }

    /** Rows of 45 per sentence (see notes §5); one row [0] when the unit is locked. */
    private JsonArray sentancelist2(ApiRequest req) throws ApiError {
        int unitId = openUnit(req);
        JsonArray rows = new JsonArray();
        if (unitId < 0) {
            rows.add(StubServer.array(0));
            return rows;
        }
        JsonObject words = data.getAsJsonObject("words");
        JsonObject sentences = data.getAsJsonObject("sentences");
        for (JsonElement e : sentences.has(String.valueOf(unitId)) ? list(sentences, String.valueOf(unitId)) : new JsonArray()) {
            JsonObject t = e.getAsJsonObject();
            JsonArray keys = list(t, "keys");
            JsonArray ids = list(t, "words");
            JsonArray row = StubServer.array(t.get("id").getAsInt(), t.get("section").getAsInt(), str(t, "sectionTitle"),
                    str(t, "audio"), req.fileUrl("textbook/" + str(t, "audio")), str(t, "en"), str(t, "cn"),
                    t.get("start").getAsDouble(), t.get("end").getAsDouble(), str(t, "pattern"), str(t, "example"),
                    str(t, "analysis"), t.get("rating").getAsInt());
            for (int i = 0; i < 3; i++) {
                row.add(i < keys.size() ? keys.get(i).getAsString() : "");
            }
            for (int i = 0; i < 3; i++) {
                row.add(i < ids.size() ? ids.get(i).getAsInt() : 0);
            }
            JsonArray notes = new JsonArray();
            for (int i = 0; i < 3; i++) {
                JsonObject w = i < ids.size() ? words.getAsJsonObject(ids.get(i).getAsString()) : new JsonObject();
                String audio = str(w, "audio");
                row.addAll(StubServer.array(str(w, "word"), str(w, "meanings"), str(w, "phonetic"), audio,
                        audio.isEmpty() ? "" : req.fileUrl("textbook/" + audio), str(w, "examples")));
                notes.addAll(StubServer.array(str(w, "note"), str(w, "form")));
            }
            row.add(str(t, "en"));
            row.add(0);
            row.addAll(notes);
            rows.add(row);
        }
        return rows;
    }

    /** [[word, meanings, phonetic, audio1, url1, audio2, url2, video, url, picture, url, "", "", antonym, synonym,
     *  derived, collocation, phrases, phraseAudio, urls, spelling, examples, exampleAudio, urls, forms, note, differ]] */
    private JsonArray textword(ApiRequest req) throws ApiError {
        String id = String.valueOf(req.integer("wordid"));
        JsonObject words = data.getAsJsonObject("words");
        if (!words.has(id)) {
            throw new ApiError(1, "没有这个单词 / no such word: " + id);
        }
        JsonObject w = words.getAsJsonObject(id);
        String audio = str(w, "audio");
        JsonArray rows = new JsonArray();
        rows.add(StubServer.array(str(w, "word"), str(w, "meanings"), str(w, "phonetic"), audio,
                req.fileUrl("textbook/" + audio), "", "", "", "", "", "", "", "", str(w, "antonym"), str(w, "synonym"),
                "", str(w, "collocation"), "", "", "", str(w, "spelling"), str(w, "examples"), "", "",
                str(w, "forms"), str(w, "note"), ""));
        return rows;
    }

    private JsonArray pagesOf(int unitId) {
        JsonObject pages = data.getAsJsonObject("pages");
        return pages.has(String.valueOf(unitId)) ? pages.getAsJsonArray(String.valueOf(unitId)) : new JsonArray();
    }

    /** [[pageId, pageNo, imageFile, imageUrl, done, tracks], ...]; [[-1]] when the unit is locked. */
    private JsonArray unitpages(ApiRequest req) throws ApiError {
        int unitId = openUnit(req);
        JsonArray rows = new JsonArray();
        if (unitId < 0) {
            rows.add(StubServer.array(-1));
            return rows;
        }
        for (JsonElement e : pagesOf(unitId)) {
            JsonObject p = e.getAsJsonObject();
            int pageId = p.get("pageId").getAsInt();
            boolean done;
            synchronized (s) {
                done = donePages.getOrDefault(req.userId(), Set.of()).contains(pageId);
            }
            JsonArray row = StubServer.array(pageId, p.get("page").getAsInt(), str(p, "image"),
                    req.fileUrl("textbook/" + str(p, "image")), done ? 1 : 0);
            row.add(p.getAsJsonArray("tracks"));
            rows.add(row);
        }
        return rows;
    }

    /** [[mp3File, url], ...]: the distinct sound files of the unit's tracks; [["-1", ""]] when locked. */
    private JsonArray unitmp3(ApiRequest req) throws ApiError {
        int unitId = openUnit(req);
        JsonArray rows = new JsonArray();
        if (unitId < 0) {
            rows.add(StubServer.array("-1", ""));
            return rows;
        }
        Set<String> names = new LinkedHashSet<>();
        for (JsonElement p : pagesOf(unitId)) {
            for (JsonElement t : p.getAsJsonObject().getAsJsonArray("tracks")) {
                names.add(t.getAsJsonArray().get(8).getAsString());
            }
        }
        for (String name : names) {
            rows.add(StubServer.array(name, req.fileUrl("textbook/" + name)));
        }
        return rows;
    }

    /** [] ; remembers that the user heard every sentence of the page. */
    private JsonArray ddpagedone(ApiRequest req) throws ApiError {
        int bookId = req.integer("bookid");
        int pageId = req.integer("pageid");
        for (JsonElement u : s.book(bookId).getAsJsonArray("units")) {
            for (JsonElement p : pagesOf(u.getAsJsonObject().get("unitId").getAsInt())) {
                if (p.getAsJsonObject().get("pageId").getAsInt() == pageId) {
                    synchronized (s) {
                        donePages.computeIfAbsent(req.userId(), k -> new LinkedHashSet<>()).add(pageId);
                    }
                    return new JsonArray();
                }
            }
        }
        throw new ApiError(1, "没有这一页 / no such page: " + pageId);
    }
}
