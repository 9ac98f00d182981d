/*
 * Stands in for: the app's backend server, which can't be had. A small working replacement
 * (com.sun.net.httpserver, data in memory, seeded from replacement/server/seed.json) that serves
 * the /v1/... endpoints the app's api classes call, the web pages the app shows, the upload target
 * and the stored files. It binds a free loopback port; main() prints its address, start() returns
 * it to tests and the start class.
 */
package replacement.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ReplacementServer {

    /** One endpoint: returns the envelope's "data" (or a {@link Raw} answer). */
    public interface Route {
        Object handle(Req req) throws Exception;
    }

    /** An answer sent as is, outside the envelope. */
    public static final class Raw {
        final int status;
        final String type;
        final byte[] body;
        final String location;

        Raw(int status, String type, byte[] body, String location) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.location = location;
        }

        static Raw json(Object v) {
            return new Raw(200, "application/json; charset=utf-8",
                    Json.write(v).getBytes(StandardCharsets.UTF_8), null);
        }

        static Raw bytes(String type, byte[] body) {
            return new Raw(200, type, body, null);
        }

        static Raw redirect(String location) {
            return new Raw(302, "text/plain", new byte[0], location);
        }
    }

    /** An uploaded file part of a multipart request. */
    public static final class Part {
        public final String fileName;
        public final String type;
        public final byte[] data;

        Part(String fileName, String type, byte[] data) {
            this.fileName = fileName;
            this.type = type;
            this.data = data;
        }
    }

    /** One request: its parameters (query and body), files and signed-in user. */
    public static final class Req {
        public final String method;
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<String, String>();
        public final Map<String, Part> files = new LinkedHashMap<String, Part>();
        public final Map<String, String> headers = new HashMap<String, String>();
        final Store store;

        Req(String method, String path, Store store) {
            this.method = method;
            this.path = path;
            this.store = store;
        }

        public String p(String key) {
            String v = params.get(key);
            return v == null || v.isEmpty() ? null : v;
        }

        public String need(String key) {
            String v = p(key);
            if (v == null) {
                throw new ApiError(ApiError.BAD_PARAM, "缺少参数 " + key);
            }
            return v;
        }

        public long num(String key, long def) {
            String v = p(key);
            if (v == null) {
                return def;
            }
            try {
                return Long.parseLong(v.trim());
            } catch (NumberFormatException e) {
                throw new ApiError(ApiError.BAD_PARAM, "参数错误 " + key);
            }
        }

        public long needNum(String key) {
            need(key);
            return num(key, 0);
        }

        /** The signed-in user, or null. */
        public Store.User user() {
            return store.userForKey(headers.get("authorization"), p("t"));
        }

        /** The signed-in user; refuses the call without a valid token. */
        public Store.User auth() {
            Store.User u = user();
            if (u == null) {
                throw new ApiError(ApiError.NOT_LOGGED_IN, "未登录");
            }
            return u;
        }
    }

    private static final Map<String, ReplacementServer> RUNNING = new LinkedHashMap<String, ReplacementServer>();

    final HttpServer http;
    final String base;
    final Store store;
    private final ExecutorService executor;
    private final Map<String, Route> routes = new HashMap<String, Route>();

    private ReplacementServer() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        String host = loopback.getHostAddress();
        if (host.indexOf(':') >= 0) {
            host = "[" + host + "]";
        }
        base = "http://" + host + ":" + http.getAddress().getPort();
        store = new Store(base, Store.loadSeed());
        UserRoutes.register(this);
        StudyRoutes.register(this);
        ForumRoutes.register(this);
        QaRoutes.register(this);
        PhotoRoutes.register(this);
        PageRoutes.register(this);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "replacement-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    void get(String path, Route route) {
        routes.put("GET " + path, route);
    }

    void post(String path, Route route) {
        routes.put("POST " + path, route);
    }

    /** Starts a new server with fresh data from the seed file and returns its base URL. */
    public static synchronized String start() {
        try {
            ReplacementServer s = new ReplacementServer();
            RUNNING.put(s.base, s);
            return s.base;
        } catch (IOException e) {
            throw new IllegalStateException("replacement server did not start", e);
        }
    }

    /** Stops the server started with this base URL. */
    public static synchronized void stop(String base) {
        ReplacementServer s = RUNNING.remove(base);
        if (s != null) {
            s.http.stop(0);
            s.executor.shutdownNow();
        }
    }

    /**
     * The code a captcha image (an image_url of a 2004/2005 answer) shows, as a user reads it off
     * the picture; null when no running server issued it.
     */
    public static synchronized String captchaCode(String imageUrl) {
        for (ReplacementServer s : RUNNING.values()) {
            if (imageUrl.startsWith(s.base)) {
                synchronized (s.store) {
                    return s.store.captchaCode(imageUrl);
                }
            }
        }
        return null;
    }

    public static void main(String[] args) throws InterruptedException {
        String base = start();
        System.out.println("Replacement server at " + base);
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- request handling

    private void handle(HttpExchange ex) throws IOException {
        Object out;
        int code = 0;
        String msg = "ok";
        Object errData = null;
        try {
            Req req = read(ex);
            Route route = routes.get(req.method + " " + req.path);
            if (route == null) {
                synchronized (store) {
                    out = "GET".equals(req.method) ? store.file(req.path) : null;
                }
                if (out == null) {
                    code = 404;
                    msg = "not found: " + req.path;
                    send(ex, 404, "application/json; charset=utf-8",
                            Json.write(Json.obj("code", code, "msg", msg)).getBytes(StandardCharsets.UTF_8), null);
                    return;
                }
            } else {
                synchronized (store) {
                    out = route.handle(req);
                }
            }
        } catch (ApiError e) {
            out = null;
            code = e.code;
            msg = e.getMessage();
            errData = e.data;
        } catch (Exception e) {
            e.printStackTrace();
            out = null;
            code = 500;
            msg = String.valueOf(e);
        }
        if (out instanceof Raw) {
            Raw raw = (Raw) out;
            send(ex, raw.status, raw.type, raw.body, raw.location);
            return;
        }
        Map<String, Object> env = Json.obj("code", code, "msg", msg, "data", code == 0 ? out : errData);
        send(ex, 200, "application/json; charset=utf-8", Json.write(env).getBytes(StandardCharsets.UTF_8), null);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body, String location)
            throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (location != null) {
            ex.getResponseHeaders().set("Location", location);
        }
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        }
        ex.close();
    }

    private Req read(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        if ("HEAD".equals(method)) {
            method = "GET";
        }
        Req req = new Req(method, ex.getRequestURI().getRawPath() == null ? "/"
                : URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8"), store);
        for (Map.Entry<String, java.util.List<String>> h : ex.getRequestHeaders().entrySet()) {
            if (!h.getValue().isEmpty()) {
                req.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
            }
        }
        parseForm(ex.getRequestURI().getRawQuery(), req.params);
        byte[] body = readAll(ex.getRequestBody());
        String type = req.headers.get("content-type");
        if (body.length > 0) {
            if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
                parseMultipart(type, body, req);
            } else if (type != null && type.toLowerCase().startsWith("application/json")) {
                Object o = Json.parse(new String(body, StandardCharsets.UTF_8));
                for (Map.Entry<String, Object> e : Json.map(o).entrySet()) {
                    Object v = e.getValue();
                    req.params.put(e.getKey(), v instanceof String ? (String) v : Json.write(v));
                }
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), req.params);
            }
        }
        return req;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    static void parseForm(String s, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            into.put(k, v);
        }
    }

    private static void parseMultipart(String type, byte[] body, Req req) {
        String boundary = null;
        for (String piece : type.split(";")) {
            piece = piece.trim();
            if (piece.startsWith("boundary=")) {
                boundary = piece.substring(9);
                if (boundary.startsWith("\"") && boundary.endsWith("\"")) {
                    boundary = boundary.substring(1, boundary.length() - 1);
                }
            }
        }
        if (boundary == null) {
            throw new ApiError(ApiError.BAD_PARAM, "multipart without boundary");
        }
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int dataStart = headerEnd + 4;
            int dataEnd = next - 2; // CRLF before the next delimiter
            byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
            System.arraycopy(body, dataStart, data, 0, data.length);
            String name = null;
            String fileName = null;
            String partType = "application/octet-stream";
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    name = attr(line, "name");
                    fileName = attr(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    partType = line.substring(13).trim();
                }
            }
            if (name != null) {
                if (fileName != null) {
                    req.files.put(name, new Part(fileName, partType, data));
                } else {
                    req.params.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String attr(String line, String key) {
        for (String piece : line.split(";")) {
            piece = piece.trim();
            if (piece.startsWith(key + "=")) {
                String v = piece.substring(key.length() + 1);
                if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) {
                    v = v.substring(1, v.length() - 1);
                }
                return v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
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
