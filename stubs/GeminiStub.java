// Stand-in for the Gemini API's generateContent endpoint (the real server can't be reached here).
// Checks the API key and model, then answers in the API's JSON shape with a reply computed from
// the request: model name, number of contents, last user text and the pixel size of JPEG photos.
// Run alone: java stubs/GeminiStub.java PORT KEY MODEL [MODEL...]
//   and start the app with -Dgemini.endpoint=http://127.0.0.1:PORT/v1beta
// In tests:  val stub = GeminiStub(listOf("k"), listOf("m")); val port = stub.start(0); ... stub.stop()
package gemstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class GeminiStub {
    private static final String PRE = "/v1beta/models/", SUF = ":generateContent";
    private final Set<String> keys, models;
    private HttpServer server;
    /** Raw JSON body of the last generateContent request, stored before any validation. */
    public volatile String lastBody;

    public GeminiStub(Collection<String> keys, Collection<String> models) {
        this.keys = Set.copyOf(keys);
        this.models = Set.copyOf(models);
    }

    /** Binds 127.0.0.1:port (0 = any free port), starts serving and returns the bound port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "gemini-stub");
            t.setDaemon(true); // never keeps a test JVM alive
            return t;
        }));
        // The JDK's dispatcher thread inherits daemon status from the thread calling start().
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try { starter.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        return server.getAddress().getPort();
    }

    public void stop() { if (server != null) server.stop(0); }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: java stubs/GeminiStub.java PORT KEY MODEL [MODEL...]");
            System.exit(2);
        }
        GeminiStub stub = new GeminiStub(List.of(args[1]), List.of(args).subList(2, args.length));
        int port = stub.start(Integer.parseInt(args[0]));
        System.out.println("Gemini stub: -Dgemini.endpoint=http://127.0.0.1:" + port + "/v1beta");
        Thread.currentThread().join(); // serve until killed
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), m = ex.getRequestMethod();
            // Only POST to models/{model}:generateContent is served. Other endpoints of the real
            // API, such as streamGenerateContent, countTokens or listing models, get this 404
            // here.
            if (!m.equals("POST") || !path.startsWith(PRE) || !path.endsWith(SUF)) { // any other path or method
                send(ex, 404, error(404, "Method " + m + " " + path + " is not found.", "NOT_FOUND"));
                return;
            }
            lastBody = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            String model = path.substring(PRE.length(), path.length() - SUF.length());
            String key = ex.getRequestHeaders().getFirst("x-goog-api-key");
            if (key == null) key = query(ex.getRequestURI().getRawQuery(), "key");
            if (key == null || !keys.contains(key)) {
                send(ex, 400, error(400, "API key not valid. Please pass a valid API key.", "INVALID_ARGUMENT"));
            } else if (!models.contains(model)) {
                send(ex, 404, error(404, "models/" + model + " is not found for API version v1beta,"
                        + " or is not supported for generateContent.", "NOT_FOUND"));
            } else {
                Object req;
                try { req = Json.parse(lastBody); } catch (IllegalArgumentException e) {
                    send(ex, 400, error(400, "Invalid JSON payload received. " + e.getMessage(), "INVALID_ARGUMENT"));
                    return;
                }
                Object contents = map(req).get("contents");
                // Beyond a non-empty contents array, nothing in the request is validated here,
                // whereas the real API also checks the remaining fields and their types.
                if (!(contents instanceof List<?> list) || list.isEmpty()) {
                    send(ex, 400, error(400, "contents is not specified", "INVALID_ARGUMENT"));
                    return;
                }
                // The response always has a single candidate with finishReason STOP and no
                // usageMetadata. Its text is assembled by reply from the request rather than
                // generated by a model, so generationConfig, tools and safety settings have no
                // effect here.
                send(ex, 200, "{\"candidates\":[{\"content\":{\"role\":\"model\",\"parts\":[{\"text\":"
                        + quote(reply(model, map(req), list))
                        + "}]},\"finishReason\":\"STOP\",\"index\":0}],\"modelVersion\":" + quote(model) + "}");
            }
        } finally {
            ex.close();
        }
    }

    /** Plain text when a system instruction is given, markdown otherwise. */
    private static String reply(String model, Map<?, ?> req, List<?> contents) {
        Object sys = either(req, "systemInstruction", "system_instruction");
        // The choice between plain text and markdown is the stub's own rule, so tests can tell
        // whether a system instruction arrived; a real model's wording does not follow it.
        boolean plain = !(sys instanceof String ? (String) sys : texts(sys)).isBlank();
        Object user = null;
        for (Object c : contents) if ("user".equals(map(c).get("role"))) user = c;
        List<String> photos = new ArrayList<>();
        for (Object p : parts(user)) {
            Map<?, ?> in = map(either(map(p), "inline_data", "inlineData"));
            if (!"image/jpeg".equals(either(in, "mime_type", "mimeType"))) continue;
            // Only the pixel size from the JPEG frame header is reported, and inline data of other
            // MIME types is skipped without error, where the real model takes in the image itself.
            String size = jpegSize(String.valueOf(in.get("data")));
            photos.add(size == null ? "(not a readable JPEG)" : size + " JPEG");
        }
        int n = contents.size();
        String said = texts(user), s = n == 1 ? "" : "s";
        String out = plain ? model + " heard " + n + " message" + s + ". You said: " + said + "."
                : "**" + model + "** got " + n + " content" + s + ".\n* You said: " + said;
        for (String ph : photos) out += plain ? " I see a photo " + ph + "." : "\n* Photo: " + ph;
        return out;
    }

    private static Map<?, ?> map(Object o) { return o instanceof Map ? (Map<?, ?>) o : Map.of(); }
    private static Object either(Map<?, ?> m, String a, String b) { return m.containsKey(a) ? m.get(a) : m.get(b); }
    private static List<?> parts(Object content) {
        return map(content).get("parts") instanceof List<?> l ? l : List.of();
    }

    /** Text parts of a content object, joined with a space. */
    private static String texts(Object content) {
        StringJoiner j = new StringJoiner(" ");
        for (Object p : parts(content)) if (map(p).get("text") instanceof String t) j.add(t);
        return j.toString();
    }

    /** "WxH" from the base64 JPEG's SOFn frame header, or null if it isn't a readable JPEG. */
    static String jpegSize(String base64) {
        byte[] b;
        try { // the MIME decoder tolerates line breaks; also accept the URL-safe alphabet
            b = Base64.getMimeDecoder().decode(base64.replace('-', '+').replace('_', '/'));
        } catch (IllegalArgumentException e) { return null; }
        if (b.length < 4 || u16(b, 0) != 0xFFD8) return null;
        for (int i = 2; i + 3 < b.length; ) {
            int m = b[i + 1] & 0xFF;
            if ((b[i] & 0xFF) != 0xFF || m == 0xD9 || m == 0xDA) return null; // junk, or scan/end before a frame
            if (m == 0xFF) { i++; continue; }                                   // fill byte
            if (m == 0x01 || (m >= 0xD0 && m <= 0xD8)) { i += 2; continue; }    // markers without a length
            if (m >= 0xC0 && m <= 0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC)  // SOF0..SOF15
                return i + 8 < b.length ? u16(b, i + 7) + "x" + u16(b, i + 5) : null; // width x height
            if (u16(b, i + 2) < 2) return null;
            i += 2 + u16(b, i + 2);
        }
        return null;
    }

    private static int u16(byte[] b, int i) { return (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF); }

    private static String query(String raw, String name) {
        if (raw != null) for (String kv : raw.split("&"))
            if (kv.startsWith(name + "=")) {
                try { return URLDecoder.decode(kv.substring(name.length() + 1), UTF_8); }
                catch (IllegalArgumentException e) { return null; } // malformed %-escape: treat as no key
            }
        return null;
    }

    private static String error(int code, String msg, String status) {
        return "{\"error\":{\"code\":" + code + ",\"message\":" + quote(msg) + ",\"status\":\"" + status + "\"}}";
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }

    /** JSON string literal. */
    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray())
            sb.append(c == '"' ? "\\\"" : c == '\\' ? "\\\\" : c == '\n' ? "\\n"
                    : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return sb.append('"').toString();
    }

    /** Minimal recursive-descent JSON parser: Map, List, String, Long, Double, Boolean, null.
     *  Malformed input throws IllegalArgumentException. */
    static final class Json {
        private static final Pattern NUM = Pattern.compile("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?");
        private final String s;
        private int i;
        private Json(String s) { this.s = s; }

        static Object parse(String s) {
            Json j = new Json(s);
            Object v = j.value();
            if (j.ws() < s.length()) throw j.fail("trailing data");
            return v;
        }

        private int ws() { while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++; return i; }
        private IllegalArgumentException fail(String why) { return new IllegalArgumentException(why + " at offset " + i); }
        private char peek() { if (ws() >= s.length()) throw fail("unexpected end"); return s.charAt(i); }
        private boolean eat(char c) { if (peek() != c) return false; i++; return true; }
        private void expect(char c) { if (!eat(c)) throw fail("expected '" + c + "'"); }
        private boolean word(String w) { boolean ok = s.startsWith(w, i); if (ok) i += w.length(); return ok; }

        private Object value() {
            char c = peek();
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                if (eat('}')) return m;
                do {
                    if (peek() != '"') throw fail("expected key");
                    String k = string();
                    expect(':');
                    m.put(k, value());
                } while (eat(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                if (eat(']')) return l;
                do l.add(value()); while (eat(','));
                expect(']');
                return l;
            }
            if (c == '"') return string();
            if (word("true")) return true;
            if (word("false")) return false;
            if (word("null")) return null;
            Matcher m = NUM.matcher(s).region(i, s.length());
            if (!m.lookingAt()) throw fail("unexpected character");
            i = m.end();
            String t = m.group();
            return t.matches("-?[0-9]{1,18}") ? (Object) Long.valueOf(t) : (Object) Double.valueOf(t);
        }

        private String string() {
            StringBuilder sb = new StringBuilder();
            for (i++; ; ) { // past the opening quote
                if (i >= s.length()) throw fail("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c < 0x20) throw fail("control character in string");
                if (c != '\\') { sb.append(c); continue; }
                char e = i < s.length() ? s.charAt(i++) : '?';
                int k = "\"\\/bfnrt".indexOf(e);
                if (k >= 0) sb.append("\"\\/\b\f\n\r\t".charAt(k));
                else if (e == 'u' && i + 4 <= s.length() && s.substring(i, i + 4).matches("[0-9a-fA-F]{4}")) {
                    sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    i += 4;
                } else throw fail("bad escape");
            }
        }
    }
}
