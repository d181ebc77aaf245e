/*
 * This is a stand-in for the word study part of the app's server, which can't be had. It computes its replies
 * from stubs/server/data/words/words.json (the words of each sample unit, their media under data/files/words/),
 * the purchases recorded in StubServer, the rows userdata/doneword recorded and the word book that addword fills.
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
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

class WordsApi {

    private final StubServer s;
    private final JsonObject data;
    private final Random random = new Random();
    private final Map<Integer, Map<Integer, Integer>> wordBooks = new LinkedHashMap<>(); // userId -> wordId -> unitId

    WordsApi(StubServer s) throws IOException {
        this.s = s;
        this.data = JsonParser.parseString(StubServer.readText(s.dataDir.resolve("words").resolve("words.json")))
                .getAsJsonObject();
        s.api.put("/v3/bookdata/wordunit2", this::wordunit2);
        s.api.put("/v3/bookdata/wordlist3", this::wordlist3);
        s.api.put("/v3/bookdata/wordsimilar", this::wordsimilar);
        s.api.put("/v3/bookdata/wordgroup", this::wordgroup);
        s.api.put("/v3/wordbook/addword", this::addword);
        s.api.put("/v3/wordbook/getwordbook", this::getwordbook);
    }

    /** Rows [attrib (0 locked, 1 free, 100 bought), unitId, name, title, titleCn, doneCount, wordCount,
     *  rightrate (1/10000), wrongCount, read, write, use (0..5)] from the user's doneword rows. */
    private JsonArray wordunit2(ApiRequest req) throws ApiError {
        int bookId = req.integer("bookid");
        JsonArray units = s.book(bookId).getAsJsonArray("units");
        boolean bought = bought(req.userId(), bookId);
        JsonArray rows = new JsonArray();
        for (int i = 0; i < units.size(); i++) {
            JsonObject u = units.get(i).getAsJsonObject();
            int unitId = u.get("unitId").getAsInt();
            JsonArray words = words(unitId);
            int done = 0, total = 0, wrong = 0, readSum = 0, writeSum = 0, useSum = 0, useCount = 0;
            for (JsonElement w : words) {
                Map<String, String> row = doneRow(req.userId(), bookId, w.getAsJsonObject().get("id").getAsInt());
                if (row == null) {
                    continue;
                }
                done++;
                for (String key : new String[]{"read", "write", "ex1", "ex2"}) {
                    int level = Integer.parseInt(row.get(key));
                    if (level < 0) {
                        continue;
                    }
                    total++;
                    if (level <= 2) {
                        wrong++;
                    }
                    if (key.equals("read")) {
                        readSum += level;
                    } else if (key.equals("write")) {
                        writeSum += level;
                    } else {
                        useSum += level;
                        useCount++;
                    }
                }
            }
            rows.add(StubServer.array(bought ? 100 : i < data.get("freeUnits").getAsInt() ? 1 : 0, unitId,
                    u.get("name").getAsString(), u.get("title").getAsString(), u.get("titleCn").getAsString(),
                    done, words.size(), total > 0 ? Math.round((total - wrong) * 10000.0 / total) : 0, wrong,
                    done > 0 ? Math.round(readSum * 1.0 / done) : 0, done > 0 ? Math.round(writeSum * 1.0 / done) : 0,
                    useCount > 0 ? Math.round(useSum * 1.0 / useCount) : 0));
        }
        return rows;
    }

    /** One 43-column row per word of an open unit; cols 32..40 from the user's doneword row, 42 the questions
     *  of the asked types (exercise=1), at most count a word, picked at random when random=1. */
    private JsonArray wordlist3(ApiRequest req) throws ApiError {
        int bookId = req.integer("bookid");
        int unitId = req.integer("unitid");
        JsonArray units = s.book(bookId).getAsJsonArray("units");
        int index = -1;
        for (int i = 0; i < units.size(); i++) {
            if (units.get(i).getAsJsonObject().get("unitId").getAsInt() == unitId) {
                index = i;
            }
        }
        if (index < 0) {
            throw new ApiError(1, "没有这个单元 / no such unit: " + unitId);
        }
        if (index >= data.get("freeUnits").getAsInt() && !bought(req.userId(), bookId)) {
            throw new ApiError(2, "该单元需要购买后才能学习。");
        }
        String types = req.params.getOrDefault("type", "");
        int count = ApiRequest.intOr(req.params.get("count"), 0);
        JsonArray rows = new JsonArray();
        for (JsonElement e : words(unitId)) {
            JsonObject w = e.getAsJsonObject();
            JsonArray row = wordRow(req, w);
            Map<String, String> done = doneRow(req.userId(), bookId, w.get("id").getAsInt());
            row.add(done != null ? 1 : 0);
            for (String key : new String[]{"read100", "read", "write100", "write", "ex1", "ex1score", "ex2", "ex2score"}) {
                row.add(done != null ? Integer.parseInt(done.get(key)) : -1);
            }
            row.add(0);
            List<JsonArray> questions = new ArrayList<>();
            if ("1".equals(req.params.get("exercise")) && w.has("questions")) {
                for (JsonElement q : w.getAsJsonArray("questions")) {
                    if (types.contains(q.getAsJsonObject().get("qtype").getAsString())) {
                        questions.add(questionRow(req, q.getAsJsonObject()));
                    }
                }
            }
            while (questions.size() > count) {
                questions.remove("1".equals(req.params.get("random")) ? random.nextInt(questions.size()) : count);
            }
            JsonArray qs = new JsonArray();
            questions.forEach(qs::add);
            row.add(qs);
            rows.add(row);
        }
        return rows;
    }

    /** [title, html] of a similar-words note. */
    private JsonArray wordsimilar(ApiRequest req) throws ApiError {
        String id = String.valueOf(req.integer("similarid"));
        if (!data.getAsJsonObject("similar").has(id)) {
            throw new ApiError(1, "没有这个辨析 / no such note: " + id);
        }
        return data.getAsJsonObject("similar").getAsJsonArray(id);
    }

    /** ["w1|m1##w2|m2..."] of a word group. */
    private JsonArray wordgroup(ApiRequest req) throws ApiError {
        String id = String.valueOf(req.integer("groupid"));
        if (!data.getAsJsonObject("groups").has(id)) {
            throw new ApiError(1, "没有这个词组 / no such group: " + id);
        }
        return StubServer.array(data.getAsJsonObject("groups").get(id).getAsString());
    }

    /** Puts a word in the user's word book (unitid = its unit), or takes it out (unitid = -100); replies "OK". */
    private JsonArray addword(ApiRequest req) throws ApiError {
        int wordId = req.integer("wordid");
        int unitId = req.integer("unitid");
        synchronized (s) {
            Map<Integer, Integer> book = wordBooks.computeIfAbsent(req.userId(), k -> new LinkedHashMap<>());
            if (unitId == -100) {
                if (book.remove(wordId) == null) {
                    throw new ApiError(1, "单词本中没有这个单词。");
                }
            } else {
                if (unitOf(wordId) != unitId) {
                    throw new ApiError(1, "没有这个单词 / no such word: " + wordId);
                }
                book.put(wordId, unitId);
            }
        }
        throw new ApiError(0, "OK");
    }

    /** [page, size, total, pages, rows]: the words the user put in the word book, in the order added. Each row is
     *  [wordId, unitId] + wordlist3 cols 1..34 + [source unit]. */
    private JsonArray getwordbook(ApiRequest req) throws ApiError {
        int page = Math.max(1, req.integer("pageindex"));
        int size = Math.max(1, req.integer("pagesize"));
        List<Map.Entry<Integer, Integer>> entries;
        synchronized (s) {
            entries = new ArrayList<>(wordBooks.getOrDefault(req.userId(), Collections.emptyMap()).entrySet());
        }
        JsonArray rows = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(entries.size(), page * size); i++) {
            int wordId = entries.get(i).getKey();
            int unitId = entries.get(i).getValue();
            JsonArray wl = wordRow(req, word(wordId));
            JsonArray row = StubServer.array(wordId, unitId);
            for (int c = 1; c <= 34 && c < wl.size(); c++) {
                row.add(wl.get(c));
            }
            while (row.size() < 36) {
                row.add(0);
            }
            row.add(unitSource(unitId));
            rows.add(row);
        }
        return StubServer.array(page, size, entries.size(), (entries.size() + size - 1) / size, rows);
    }

    // ---------------------------------------------------------------- rows

    /** wordlist3 cols 0..31 of a word: names, file urls and the texts of the word card. */
    private JsonArray wordRow(ApiRequest req, JsonObject w) {
        String examples = text(w, "examples");
        String exampleAudio = text(w, "exampleAudio");
        return StubServer.array(w.get("id").getAsInt(), text(w, "word"), text(w, "meaning"), text(w, "phonetic"),
                text(w, "audio"), url(req, text(w, "audio")), text(w, "sentenceAudio"), url(req, text(w, "sentenceAudio")),
                text(w, "video"), url(req, text(w, "video")), text(w, "picture"), url(req, text(w, "picture")), "", "",
                text(w, "collocation"), text(w, "synonym"), text(w, "antonym"), text(w, "group"),
                examples, exampleAudio, urls(req, exampleAudio), text(w, "spelling"), "", "", "",
                text(w, "note"), text(w, "forms"), text(w, "differ"), text(w, "derived"),
                w.has("similarId") ? w.get("similarId").getAsInt() : 0, w.has("groupId") ? w.get("groupId").getAsInt() : 0,
                0);
    }

    /** [id, qtype, instruction, "stem^hint", items, item image urls, answer, media, media url, note, prompt] */
    private JsonArray questionRow(ApiRequest req, JsonObject q) {
        List<String> items = new ArrayList<>();
        q.getAsJsonArray("items").forEach(i -> items.add(i.getAsString()));
        boolean pictures = q.get("qtype").getAsInt() == 2;
        String media = text(q, "media");
        return StubServer.array(q.get("id").getAsInt(), q.get("qtype").getAsInt(), text(q, "instruction"),
                text(q, "question"), String.join("\r\n", items),
                pictures ? urls(req, String.join("##", items)).replace("##", "\r\n") : "", text(q, "answer"),
                media, url(req, media), "", "");
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsString() : "";
    }

    private static String url(ApiRequest req, String name) {
        return name.isEmpty() ? "" : req.fileUrl("words/" + name);
    }

    /** "##"-separated urls of "##"-separated file names ("\" stays "\": no file). */
    private static String urls(ApiRequest req, String names) {
        if (names.isEmpty()) {
            return "";
        }
        List<String> out = new ArrayList<>();
        for (String n : names.split("##", -1)) {
            out.add(n.trim().equals("\\") || n.trim().isEmpty() ? "\\" : url(req, n.trim()));
        }
        return String.join("##", out);
    }

    // ---------------------------------------------------------------- sample data

    private JsonArray words(int unitId) {
        JsonObject units = data.getAsJsonObject("units");
        return units.has(String.valueOf(unitId)) ? units.getAsJsonArray(String.valueOf(unitId)) : new JsonArray();
    }

    private int unitOf(int wordId) {
        for (Map.Entry<String, JsonElement> u : data.getAsJsonObject("units").entrySet()) {
            for (JsonElement w : u.getValue().getAsJsonArray()) {
                if (w.getAsJsonObject().get("id").getAsInt() == wordId) {
                    return Integer.parseInt(u.getKey());
                }
            }
        }
        return 0;
    }

    private JsonObject word(int wordId) {
        for (JsonElement w : words(unitOf(wordId))) {
            if (w.getAsJsonObject().get("id").getAsInt() == wordId) {
                return w.getAsJsonObject();
            }
        }
        return new JsonObject();
    }

    /** "Unit 1 Hello!" of the unit a word book entry came from. */
    private String unitSource(int unitId) {
        for (JsonElement b : s.books) {
            for (JsonElement u : b.getAsJsonObject().getAsJsonArray("units")) {
                JsonObject unit = u.getAsJsonObject();
                if (unit.get("unitId").getAsInt() == unitId) {
                    return unit.get("name").getAsString() + " " + unit.get("title").getAsString();
                }
            }
        }
        return "";
    }

    private boolean bought(int userId, int bookId) {
        synchronized (s) {
            return s.purchases.getOrDefault(userId, Set.of()).contains(bookId);
        }
    }

    private Map<String, String> doneRow(int userId, int bookId, int wordId) {
        synchronized (s) {
            return s.doneWords.get(userId + "/" + bookId + "/" + wordId);
        }
    }
}
