// Part of the stand-in for the app's server (see StubServer), which can't be had: reads one request.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * One parsed API request: the parameters from the JsonData part (all as strings),
 * the other multipart parts (e.g. uploaded files), and the Host header.
 */
public class ApiRequest {

    /** One multipart part; filename is null for plain form fields. */
    public static class Part {
        public final String name;
        public final String filename;
        public final byte[] bytes;

        Part(String name, String filename, byte[] bytes) {
            this.name = name;
            this.filename = filename;
            this.bytes = bytes;
        }
    }

    /** An error reply: [errno, message, tag, nonce, null]. */
    public static class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        public final int errno;

        public ApiError(int errno, String message) {
            super(message);
            this.errno = errno;
        }
    }

    public final String path;
    public final String host;
    public final Map<String, String> params = new HashMap<>();
    public final Map<String, Part> parts = new HashMap<>();
    /** Set when the body could not be understood; reported as errno 1 by the server. */
    String parseError;

    ApiRequest(String path, String host, String contentType, byte[] body) {
        this.path = path;
        this.host = host;
        String ct = contentType == null ? "" : contentType.toLowerCase();
        String json = null;
        if (ct.startsWith("multipart/")) {
            parseMultipart(body, headerParam(contentType, "boundary"));
            Part p = parts.remove("JsonData");
            json = p == null ? null : new String(p.bytes, StandardCharsets.UTF_8);
        } else if (ct.startsWith("application/x-www-form-urlencoded")) {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals("JsonData")) {
                    json = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
        } else if (body.length > 0) {
            json = new String(body, StandardCharsets.UTF_8); // a bare JSON body
        }
        if (json == null) {
            parseError = "缺少JsonData / missing JsonData";
            return;
        }
        try {
            JsonObject obj = JsonParser.parseString(json.trim()).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                JsonElement v = e.getValue();
                params.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
            }
        } catch (RuntimeException e) {
            parseError = "JsonData无效 / invalid JsonData";
        }
    }

    // ---- parameters ----

    /** A required string parameter. */
    public String str(String name) throws ApiError {
        String v = params.get(name);
        if (v == null || v.isEmpty()) {
            throw new ApiError(1, "缺少参数 / missing parameter: " + name);
        }
        return v;
    }

    /** A required integer parameter. */
    public int integer(String name) throws ApiError {
        String v = str(name);
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new ApiError(1, "参数无效 / invalid parameter: " + name);
        }
    }

    /** The app's user id (0 for a new device or when absent). */
    public int userId() {
        return intOr(params.get("userid"), 0);
    }

    /** The request tag (funcid), echoed in the reply. */
    public int tag() {
        return intOr(params.get("funcid"), 0);
    }

    public String nonce() {
        return params.getOrDefault("nonce", "");
    }

    /** "http://<Host>/files/<path>" for a file under data/files. */
    public String fileUrl(String relPath) {
        return "http://" + host + "/files/" + relPath;
    }

    static int intOr(String s, int dflt) {
        try {
            return s == null ? dflt : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    // ---- multipart/form-data ----

    /** Reads a parameter like boundary=... out of a header value. */
    static String headerParam(String header, String name) {
        for (String piece : header.split(";")) {
            String p = piece.trim();
            if (p.toLowerCase().startsWith(name + "=")) {
                String v = p.substring(name.length() + 1).trim();
                return v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2 ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    /**
     * Splits the body at "--boundary" lines. Each part is headers, a blank line, then content.
     * A missing closing "--boundary--" is tolerated (the app omits it for plain JSON requests).
     */
    private void parseMultipart(byte[] body, String boundary) {
        if (boundary == null) {
            return;
        }
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            int next = indexOf(body, delim, start);
            int end = next < 0 ? body.length : next;
            addPart(body, skipCrlf(body, start), trimCrlf(body, start, end));
            pos = next;
        }
    }

    private void addPart(byte[] body, int start, int end) {
        int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
        if (headerEnd < 0 || headerEnd > end) {
            return;
        }
        String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
        String name = null;
        String filename = null;
        for (String line : headers.split("\r\n")) {
            if (line.toLowerCase().startsWith("content-disposition:")) {
                name = headerParam(line, "name");
                filename = headerParam(line, "filename");
            }
        }
        if (name != null) {
            byte[] content = new byte[end - (headerEnd + 4)];
            System.arraycopy(body, headerEnd + 4, content, 0, content.length);
            parts.put(name, new Part(name, filename, content));
        }
    }

    private static int skipCrlf(byte[] b, int i) {
        return (i + 1 < b.length && b[i] == '\r' && b[i + 1] == '\n') ? i + 2 : i;
    }

    private static int trimCrlf(byte[] b, int start, int end) {
        return (end - 2 >= start && b[end - 2] == '\r' && b[end - 1] == '\n') ? end - 2 : end;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
