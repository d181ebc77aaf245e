/*
 * This is a stand-in for the app's server (study notes and video lessons), which can't be had; it computes its
 * replies from data/notes/notes.json (per book: how many units are free, the notes and the videos of each unit
 * with their timed sentences), the units of books.json and the purchases the server has recorded.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import stubserver.ApiRequest.ApiError;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

class NotesApi {
    private final StubServer s;
    private final JsonObject data;

    NotesApi(StubServer s) throws IOException {
        this.s = s;
        this.data = JsonParser.parseString(StubServer.readText(s.dataDir.resolve("notes/notes.json"))).getAsJsonObject();
        s.api.put("/v3/bookdata/noteunit", this::noteunit);
        s.api.put("/v3/bookdata/xbnotes", this::xbnotes);
        s.api.put("/v3/bookdata/videounit", this::videounit);
        s.api.put("/v3/lesson/videolist", this::videolist);
        s.api.put("/v3/lesson/videotrack", this::videotrack);
    }

    /**
     * [[unitId, name, title, titleCn, userType, coverName, coverUrl], ...]: the book's units that have notes; each
     * unit's cover (the book's picture) is saved under its own name.
     */
    private JsonArray noteunit(ApiRequest req) throws ApiError {
        return units(req, "notes");
    }

    /** [[title, html], ...]: the notes of a unit; a picture of the note goes in as an img tag with its URL. */
    private JsonArray xbnotes(ApiRequest req) throws ApiError {
        JsonArray rows = new JsonArray();
        for (JsonElement e : unitEntries(req, "notes", req.integer("unitid"))) {
            JsonObject n = e.getAsJsonObject();
            String html = n.get("html").getAsString();
            if (n.has("image")) {
                html += "<p><img src=\"" + req.fileUrl(n.get("image").getAsString()) + "\"/></p>";
            }
            rows.add(StubServer.array(n.get("title").getAsString(), html));
        }
        return rows;
    }

    /** [[unitId, name, title, titleCn, userType, coverName, coverUrl, videoCount, videoName], ...] */
    private JsonArray videounit(ApiRequest req) throws ApiError {
        return units(req, "videos");
    }

    /** [[videoId, videoName, fileName, fileUrl], ...]: the videos of a unit. */
    private JsonArray videolist(ApiRequest req) throws ApiError {
        req.integer("bookid");
        JsonArray rows = new JsonArray();
        for (JsonElement e : unitEntries(req, "videos", req.integer("unitid"))) {
            JsonObject v = e.getAsJsonObject();
            String file = v.get("file").getAsString();
            rows.add(StubServer.array(v.get("videoId").getAsInt(), v.get("name").getAsString(),
                    file.substring(file.lastIndexOf('/') + 1), req.fileUrl(file)));
        }
        return rows;
    }

    /** [[trackId, start s, end s (0 = to the end), english, extra, chinese, level (0 = not scored)], ...] */
    private JsonArray videotrack(ApiRequest req) throws ApiError {
        int videoId = req.integer("videoid");
        for (Map.Entry<String, JsonElement> book : data.entrySet()) {
            for (Map.Entry<String, JsonElement> unit : book.getValue().getAsJsonObject().getAsJsonObject("videos").entrySet()) {
                for (JsonElement e : unit.getValue().getAsJsonArray()) {
                    JsonObject v = e.getAsJsonObject();
                    if (v.get("videoId").getAsInt() != videoId) continue;
                    checkOpen(req, Integer.parseInt(book.getKey()), Integer.parseInt(unit.getKey()));
                    JsonArray rows = new JsonArray();
                    JsonArray tracks = v.getAsJsonArray("tracks");
                    for (int i = 0; i < tracks.size(); i++) {
                        JsonArray t = tracks.get(i).getAsJsonArray();
                        rows.add(StubServer.array(videoId * 100 + i + 1, t.get(0).getAsDouble(), t.get(1).getAsDouble(),
                                t.get(2).getAsString(), "", t.get(3).getAsString(), t.get(4).getAsInt()));
                    }
                    return rows;
                }
            }
        }
        throw new ApiError(1, "没有这个视频 / no such video: " + videoId);
    }

    /** The rows of the book's units that have entries of this kind (notes or videos). */
    private JsonArray units(ApiRequest req, String kind) throws ApiError {
        req.str("marketid");
        int bookId = req.integer("bookid");
        JsonObject book = s.book(bookId);
        JsonObject own = data.has(String.valueOf(bookId)) ? data.getAsJsonObject(String.valueOf(bookId)) : null;
        JsonArray rows = new JsonArray();
        if (own == null) {
            return rows;
        }
        String cover = book.get("cover").getAsString();
        JsonArray units = book.getAsJsonArray("units");
        for (int i = 0; i < units.size(); i++) {
            JsonObject u = units.get(i).getAsJsonObject();
            JsonArray entries = own.getAsJsonObject(kind).getAsJsonArray(u.get("unitId").getAsString());
            if (entries == null) continue;
            JsonArray row = StubServer.array(u.get("unitId").getAsInt(), u.get("name").getAsString(), u.get("title").getAsString(),
                    u.get("titleCn").getAsString(), userType(req.userId(), bookId, i), "unit" + u.get("unitId").getAsInt() + ".png",
                    req.fileUrl(cover));
            if (kind.equals("videos")) {
                row.add(entries.size());
                row.add(entries.size() == 1 ? entries.get(0).getAsJsonObject().get("name").getAsString() : "");
            }
            rows.add(row);
        }
        return rows;
    }

    /** The entries of one unit (after checking the user may open it). */
    private JsonArray unitEntries(ApiRequest req, String kind, int unitId) throws ApiError {
        for (Map.Entry<String, JsonElement> book : data.entrySet()) {
            JsonArray entries = book.getValue().getAsJsonObject().getAsJsonObject(kind).getAsJsonArray(String.valueOf(unitId));
            if (entries != null) {
                checkOpen(req, Integer.parseInt(book.getKey()), unitId);
                return entries;
            }
        }
        throw new ApiError(1, "没有这个单元 / no such unit: " + unitId);
    }

    private void checkOpen(ApiRequest req, int bookId, int unitId) throws ApiError {
        JsonArray units = s.book(bookId).getAsJsonArray("units");
        for (int i = 0; i < units.size(); i++) {
            if (units.get(i).getAsJsonObject().get("unitId").getAsInt() == unitId && userType(req.userId(), bookId, i) <= 0) {
                throw new ApiError(1, "请先购买本课本 / unit not bought: " + unitId);
            }
        }
    }

    /** 100 when the user bought the book, 1 for the free units at its start, else 0 (locked). */
    private int userType(int userId, int bookId, int unitIndex) {
        synchronized (s) {
            if (s.purchases.getOrDefault(userId, Set.of()).contains(bookId)) return 100;
        }
        return unitIndex < data.getAsJsonObject(String.valueOf(bookId)).get("freeUnits").getAsInt() ? 1 : 0;
    }
}
