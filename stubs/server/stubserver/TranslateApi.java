/*
 * Stand-in for the app's translation and dictionary server (Ufiles2/translatetext, translateaudio,
 * translateimg, newdict), which can't be had. Text is translated word by word, or whole when it is a sentence
 * of the sample books (their unit titles), from the word list in data/translate/words.json; the dictionary
 * entry is built from the same word list, with its media under data/files/translate/.
 * Speech recognition and picture text recognition are services that can't be had here: those two
 * endpoints check the upload and answer as the server does when nothing was recognized.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import stubserver.ApiRequest.ApiError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class TranslateApi {
    private static final Pattern EN_WORD = Pattern.compile("[A-Za-z]+");

    private final StubServer s;
    private final JsonArray words;

    TranslateApi(StubServer s) throws IOException {
        this.s = s;
        this.words = JsonParser.parseString(StubServer.readText(s.dataDir.resolve("translate/words.json")))
                .getAsJsonArray();
        s.api.put("/v3/ufiles2/translatetext", this::translatetext);
        s.api.put("/v3/ufiles2/translateaudio", this::translateaudio);
        s.api.put("/v3/ufiles2/translateimg", this::translateimg);
        s.api.put("/v3/ufiles2/newdict", this::newdict);
    }

    /** [0, translation, audioFileName, audioUrl], or [1] when no word of the text is known. */
    private JsonArray translatetext(ApiRequest req) throws ApiError {
        String text = req.str("usrtext");
        boolean toChinese = req.str("source").equals("en");
        List<String> parts = new ArrayList<>();
        List<JsonObject> known = new ArrayList<>();
        if (toChinese) {
            Matcher m = EN_WORD.matcher(text);
            while (m.find()) {
                JsonObject w = word("en", m.group().toLowerCase());
                if (w != null) known.add(w);
                parts.add(w != null ? w.get("zh").getAsString() : " " + m.group() + " ");
            }
        } else {
            for (int i = 0; i < text.length(); ) {
                Matcher m = EN_WORD.matcher(text).region(i, text.length());
                JsonObject w = longestChinese(text, i);
                if (w != null) {
                    known.add(w);
                    parts.add(w.get("en").getAsString());
                    i += w.get("zh").getAsString().length();
                } else if (m.lookingAt()) {
                    parts.add(m.group()); // already English
                    i = m.end();
                } else {
                    i++;
                }
            }
        }
        boolean oneWord = known.size() == 1 && parts.size() == 1;
        String sentence = oneWord ? null : sentence(text, toChinese);
        if (sentence != null) {
            return StubServer.array(0, sentence, "", "");
        }
        if (known.isEmpty()) {
            return StubServer.array(1, "", "", "");
        }
        String translation = String.join(toChinese ? "" : " ", parts).trim().replaceAll(" +", " ");
        JsonObject spoken = known.get(0);
        if (!oneWord || !spoken.has("audio") || "1".equals(req.params.get("notts"))) {
            return StubServer.array(0, translation, "", "");
        }
        String audio = spoken.get("audio").getAsString();
        return StubServer.array(0, translation, audio, req.fileUrl("translate/" + audio));
    }

    /** A unit title of the sample books in the other language, when the text is one. */
    private String sentence(String text, boolean fromEnglish) {
        String key = text.replaceAll("[^A-Za-z\u4e00-\u9fa5]", "").toLowerCase();
        for (JsonElement b : s.books) {
            for (JsonElement u : b.getAsJsonObject().getAsJsonArray("units")) {
                String en = u.getAsJsonObject().get("title").getAsString();
                String zh = u.getAsJsonObject().get("titleCn").getAsString();
                String from = fromEnglish ? en : zh;
                if (!key.isEmpty() && from.replaceAll("[^A-Za-z\u4e00-\u9fa5]", "").toLowerCase().equals(key)) {
                    return fromEnglish ? zh : en;
                }
            }
        }
        return null;
    }

    private JsonObject word(String lang, String value) {
        for (JsonElement e : words) {
            if (e.getAsJsonObject().get(lang).getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The word whose Chinese is the longest one starting at position i of the text. */
    private JsonObject longestChinese(String text, int i) {
        JsonObject best = null;
        for (JsonElement e : words) {
            String zh = e.getAsJsonObject().get("zh").getAsString();
            if (text.startsWith(zh, i) && (best == null || zh.length() > best.get("zh").getAsString().length())) {
                best = e.getAsJsonObject();
            }
        }
        return best;
    }

    /** [0, "", "", ""]: the recording (a WAV) is taken, but no speech can be recognized here. */
    private JsonArray translateaudio(ApiRequest req) throws ApiError {
        upload(req, "AudioTranslate", "RIFF");
        return StubServer.array(0, "", "", "");
    }

    /** [0, [], fileName]: the picture (a JPEG) is taken, but no text can be recognized on it here. */
    private JsonArray translateimg(ApiRequest req) throws ApiError {
        ApiRequest.Part picture = upload(req, "ImgTranslate", "\u00ff\u00d8");
        JsonArray data = StubServer.array(0);
        data.add(new JsonArray());
        data.add(picture.filename);
        return data;
    }

    private static ApiRequest.Part upload(ApiRequest req, String name, String magic) throws ApiError {
        ApiRequest.Part part = req.parts.get(name);
        if (part == null || part.bytes.length <= magic.length()) {
            throw new ApiError(1, "缺少文件 / no upload: " + name);
        }
        for (int i = 0; i < magic.length(); i++) {
            if ((part.bytes[i] & 0xff) != magic.charAt(i)) {
                throw new ApiError(1, "文件格式错误 / wrong format: " + name);
            }
        }
        return part;
    }

    static final String[] ENTRY_FIELDS = {"syllables", "variations", "synonyms", "antonyms", "homophones",
            "derivations", "roots", "prefixes", "suffixes", "collocations", "mnemonics", "analysis", "phonics",
            "funFacts"};

    /**
     * [speechKey, speechRegion, translatorKey, translatorRegion, entry]: no Azure keys; entry [] for an unknown word.
     * A Chinese word (hanz=1) gets the entry of its first English word, whose explanation names each English word found.
     */
    private JsonArray newdict(ApiRequest req) throws ApiError {
        String q = req.str("word");
        boolean chinese = "1".equals(req.params.get("hanz"));
        JsonObject w = chinese ? word("zh", q) : word("en", q.toLowerCase());
        JsonArray entry = new JsonArray();
        if (w != null) {
            entry.add(str(w, "phUS"));
            entry.add(str(w, "phUK"));
            for (String media : new String[]{"audio", "image", "video"}) {
                entry.add(str(w, media));
                entry.add(w.has(media) ? req.fileUrl("translate/" + str(w, media)) : "");
            }
            entry.add("");
            entry.add(chinese ? englishWords(q) : str(w, "explain"));
            List<String> lines = new ArrayList<>();
            List<String> names = new ArrayList<>();
            List<String> urls = new ArrayList<>();
            if (w.has("examples")) {
                for (JsonElement e : w.getAsJsonArray("examples")) {
                    JsonObject ex = e.getAsJsonObject();
                    lines.add(str(ex, "en") + "##" + str(ex, "zh"));
                    names.add(str(ex, "audio"));
                    urls.add(ex.has("audio") ? req.fileUrl("translate/" + str(ex, "audio")) : "");
                }
            }
            entry.add(String.join("\r\n", lines));
            entry.add(String.join("##", names));
            entry.add(String.join("##", urls));
            for (String f : ENTRY_FIELDS) {
                entry.add(str(w, f));
            }
        }
        JsonArray data = StubServer.array("", "", "", "");
        data.add(entry);
        return data;
    }

    /** Each English word whose Chinese is this one, with its meanings ("school n. 学校"), lines joined by "^". */
    private String englishWords(String zh) {
        List<String> lines = new ArrayList<>();
        for (JsonElement e : words) {
            JsonObject w = e.getAsJsonObject();
            if (!w.get("zh").getAsString().equals(zh)) continue;
            if (!w.has("explain")) lines.add(str(w, "en") + " " + zh);
            else w.getAsJsonArray("explain").forEach(m -> lines.add(str(w, "en") + " " + m.getAsString()));
        }
        return String.join("^", lines);
    }

    /** A field of a word as the entry writes it: lists joined by "^" (meanings) or "##" (word lists). */
    private static String str(JsonObject o, String name) {
        if (!o.has(name)) return "";
        JsonElement v = o.get(name);
        if (!v.isJsonArray()) return v.getAsString();
        List<String> items = new ArrayList<>();
        v.getAsJsonArray().forEach(e -> items.add(e.getAsString()));
        return String.join(name.equals("explain") ? "^" : "##", items);
    }
}
