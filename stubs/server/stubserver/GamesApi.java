/*
 * This is a stand-in for the game endpoints of the app's server, which can't be had; it computes its replies
 * from the sample words in stubs/server/data/games (words.json: each book's units with [english, chinese] pairs
 * and how many units are free; gamepara.json: the games' time and show parameters) and the units of books.json.
 * The players' best results are kept in memory only.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import stubserver.ApiRequest.ApiError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

class GamesApi {
    /** Rows and columns of the app's crossword grid (fragment_gamecross). */
    static final int ROWS = 10, COLUMNS = 12;
    /** Reply tag of gamecross when no crossword can be laid out: the app then asks for one from the whole book. */
    static final int NO_PUZZLE = 60;

    private final StubServer s;
    private final JsonObject words;
    private final JsonObject para;
    /** "user/book/gametype/unit" -> {best rate (basis points), best seconds}; unit 0: {rate, levels} of the continuous mode. */
    private final Map<String, int[]> results = new HashMap<>();

    GamesApi(StubServer s) throws IOException {
        this.s = s;
        words = JsonParser.parseString(StubServer.readText(s.dataDir.resolve("games/words.json"))).getAsJsonObject();
        para = JsonParser.parseString(StubServer.readText(s.dataDir.resolve("games/gamepara.json"))).getAsJsonObject();
        s.api.put("/v3/game/gamepara", this::gamepara);
        s.api.put("/v3/game/gameunit", this::gameunit);
        s.api.put("/v3/game/gamelink", this::gamelink);
        s.api.put("/v3/game/gamecross", this::gamecross);
        s.api.put("/v3/game/gamelinkfinish", this::gamelinkfinish);
    }

    /** [[linkSeconds, linkDecay %, crossSeconds, crossDecay %, crossShown %, crossShownDecay %]] */
    private JsonArray gamepara(ApiRequest req) {
        JsonArray row = StubServer.array(para.get("linkSeconds").getAsInt(), para.get("linkDecay").getAsInt(),
                para.get("crossSeconds").getAsInt(), para.get("crossDecay").getAsInt(),
                para.get("crossShown").getAsInt(), para.get("crossShownDecay").getAsInt());
        JsonArray out = new JsonArray();
        out.add(row);
        return out;
    }

    /**
     * [[open (1) or locked (0), unitId, name, best rate bp, best seconds], ...] for the units with words, then
     * [bought, 0, "", rate bp, levels] of the continuous mode. A unit is open when free or the book is bought.
     */
    private JsonArray gameunit(ApiRequest req) throws ApiError {
        int bookId = req.integer("bookid");
        int gameType = req.integer("gametype");
        req.str("marketid");
        JsonObject book = s.book(bookId);
        JsonObject units = gameBook(bookId).getAsJsonObject("units");
        int free = gameBook(bookId).get("freeUnits").getAsInt();
        boolean bought = bought(req.userId(), bookId);
        JsonArray out = new JsonArray();
        int n = 0;
        synchronized (this) {
            for (JsonElement e : book.getAsJsonArray("units")) {
                JsonObject unit = e.getAsJsonObject();
                int unitId = unit.get("unitId").getAsInt();
                if (!units.has(String.valueOf(unitId))) continue;
                int[] best = results.getOrDefault(key(req.userId(), bookId, gameType, unitId), new int[2]);
                out.add(StubServer.array(bought || n < free ? 1 : 0, unitId, unit.get("name").getAsString(),
                        best[0], best[1]));
                n++;
            }
            int[] total = results.getOrDefault(key(req.userId(), bookId, gameType, 0), new int[2]);
            out.add(StubServer.array(bought ? 1 : 0, 0, "", total[0], total[1]));
        }
        return out;
    }

    /** [[english, chinese], ...]: the unit's words, or (unitid 0) 4 + index words of the whole book, at most 8. */
    private JsonArray gamelink(ApiRequest req) throws ApiError {
        List<JsonArray> pairs = pairs(req);
        if (req.integer("unitid") == 0) {
            pairs = pairs.subList(0, Math.min(pairs.size(), Math.min(4 + req.integer("index"), 8)));
        }
        JsonArray out = new JsonArray();
        pairs.forEach(out::add);
        return out;
    }

    /**
     * One crossword as a flat array: [unitid, index, type, then 6 words x (word, meaning, a, b, c)]; words 1..3
     * go across, 4..6 down. Laid out here: one across word crossed by 1, 2 or 3 down words (type 0, 1 or 12);
     * the across word's a/b/c are the 1-based columns of the crossings, each down word's a its 1-based row there.
     */
    private JsonArray gamecross(ApiRequest req) throws ApiError {
        List<JsonArray> pairs = pairs(req);
        List<int[]> best = new ArrayList<>();   // {down word, column in across word, row in down word}
        JsonArray across = null;
        for (JsonArray a : pairs) {
            String w = a.get(0).getAsString();
            if (w.length() > COLUMNS) continue;
            List<int[]> downs = new ArrayList<>();
            int top = 0, bottom = 0;   // rows above / below the across word
            for (int d = 0; d < pairs.size() && downs.size() < 3; d++) {
                String v = pairs.get(d).get(0).getAsString();
                if (pairs.get(d) == a || v.length() > ROWS) continue;
                search:
                for (int j = 0; j < v.length(); j++) {
                    for (int i = 0; i < w.length(); i++) {
                        if (w.charAt(i) != v.charAt(j) || !apart(downs, i)) continue;
                        int t = Math.max(top, j), b = Math.max(bottom, v.length() - j - 1);
                        if (t + b + 1 > ROWS) continue;
                        downs.add(new int[]{d, i, j});
                        top = t;
                        bottom = b;
                        break search;
                    }
                }
            }
            if (downs.size() > best.size()) {
                best = downs;
                across = a;
            }
        }
        if (across == null) {
            req.params.put("funcid", String.valueOf(NO_PUZZLE));
            return new JsonArray();
        }
        JsonArray out = StubServer.array(req.integer("unitid"), req.integer("index"), best.size() == 1 ? 0 : best.size() == 2 ? 1 : 12);
        int[] cols = {0, 0, 0};
        for (int k = 0; k < best.size(); k++) cols[k] = best.get(k)[1] + 1;
        addWord(out, across, cols[0], cols[1], cols[2]);
        addWord(out, null, 0, 0, 0);
        addWord(out, null, 0, 0, 0);
        for (int k = 0; k < 3; k++) {
            if (k < best.size()) addWord(out, pairs.get(best.get(k)[0]), best.get(k)[2] + 1, 0, 0);
            else addWord(out, null, 0, 0, 0);
        }
        return out;
    }

    /** []: keeps the best rate and time of a unit, or the most levels (and their rate) of the continuous mode. */
    private JsonArray gamelinkfinish(ApiRequest req) throws ApiError {
        int bookId = req.integer("bookid");
        int unitId = req.integer("unitid");
        int times = req.integer("times");
        int rate = req.integer("rate");
        int gameType = req.integer("gametype");
        s.book(bookId);
        synchronized (this) {
            int[] r = results.computeIfAbsent(key(req.userId(), bookId, gameType, unitId), k -> new int[2]);
            if (unitId == 0) {
                if (times >= r[1]) {
                    r[0] = rate;
                    r[1] = times;
                }
            } else {
                r[0] = Math.max(r[0], rate);
                if (times > 0 && (r[1] == 0 || times < r[1])) r[1] = times;
            }
        }
        return new JsonArray();
    }

    // ---------------------------------------------------------------- helpers

    private JsonObject gameBook(int bookId) throws ApiError {
        s.book(bookId);
        JsonObject b = words.getAsJsonObject(String.valueOf(bookId));
        if (b == null) throw new ApiError(1, "这本书没有游戏 / no games for book: " + bookId);
        return b;
    }

    /** The [english, chinese] pairs of the unit, or of the whole book for unit 0, in an order set by the index. */
    private List<JsonArray> pairs(ApiRequest req) throws ApiError {
        int bookId = req.integer("bookid");
        int unitId = req.integer("unitid");
        JsonObject units = gameBook(bookId).getAsJsonObject("units");
        List<JsonArray> out = new ArrayList<>();
        for (Map.Entry<String, JsonElement> u : units.entrySet()) {
            if (unitId != 0 && !u.getKey().equals(String.valueOf(unitId))) continue;
            for (JsonElement p : u.getValue().getAsJsonArray()) out.add(p.getAsJsonArray());
        }
        if (out.isEmpty()) throw new ApiError(1, "没有这个单元 / no such unit: " + unitId);
        Collections.shuffle(out, new Random(bookId * 1000L + unitId + req.integer("index")));
        return out;
    }

    /** Down words stand at least two columns apart, so no letters touch side by side. */
    private static boolean apart(List<int[]> downs, int column) {
        for (int[] d : downs) {
            if (Math.abs(d[1] - column) < 2) return false;
        }
        return true;
    }

    private static void addWord(JsonArray out, JsonArray pair, int a, int b, int c) {
        out.add(pair == null ? "" : pair.get(0).getAsString());
        out.add(pair == null ? "" : pair.get(1).getAsString());
        out.add(a);
        out.add(b);
        out.add(c);
    }

    private boolean bought(int userId, int bookId) {
        synchronized (s) {
            return s.purchases.getOrDefault(userId, Set.of()).contains(bookId);
        }
    }

    private static String key(int userId, int bookId, int gameType, int unitId) {
        return userId + "/" + bookId + "/" + gameType + "/" + unitId;
    }
}
