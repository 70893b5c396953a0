// Stand-in for the app's server: the HTTP side on loopback (JDK HttpServer) — POST
// "api" operations answered as "<status>\n<body>", GET image?key=, upload/<name> and web/<page> —
// plus the chat session manager (Chat). Settings: env var or system property, with defaults:
// APP_SERVER_PORT/app.server.port 18080, APP_SM_PORT/app.sm.port 14064,
// APP_DATA_DIR/app.data.dir stubs/run/data, APP_WEB_DIR/app.web.dir stubs/server/web.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class Main {
    static File webDir;

    static String setting(String env, String prop, String def) {
        String v = System.getProperty(prop);
        if (v == null || v.isEmpty()) v = System.getenv(env);
        return v == null || v.isEmpty() ? def : v;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(setting("APP_SERVER_PORT", "app.server.port", "18080"));
        int smPort = Integer.parseInt(setting("APP_SM_PORT", "app.sm.port", "14064"));
        File data = new File(setting("APP_DATA_DIR", "app.data.dir", "stubs/run/data"));
        webDir = new File(setting("APP_WEB_DIR", "app.web.dir", "stubs/server/web"));
        System.setProperty("java.awt.headless", "true");
        Store.load(data);
        Chat.start(smPort);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.createContext("/", Main::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("stand-in server: http 127.0.0.1:" + port + ", session manager 127.0.0.1:" + smPort + ", data " + data.getAbsolutePath());
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if ("POST".equals(method) && (path.equals("/api") || path.equals("/") || path.startsWith("/web"))) {
                api(ex);
            } else if ("GET".equals(method) && path.equals("/image")) {
                Map<String, String> q = new LinkedHashMap<>();
                form(ex.getRequestURI().getRawQuery(), q);
                String key = q.getOrDefault("key", "");
                File f = Store.file(key);
                if ((f == null || !f.isFile()) && key.startsWith("U")) {
                    // a user who never uploaded a photo gets the same plain avatar as the admin
                    synchronized (Store.LOCK) {
                        if (key.startsWith("Uadmin") || Store.user(key.substring(1)) != null) f = Store.file("Uadmin");
                    }
                }
                file(ex, f);
            } else if ("GET".equals(method) && path.startsWith("/upload/")) {
                String name = path.substring(8);
                if (name.indexOf('&') >= 0) name = name.substring(0, name.indexOf('&'));
                file(ex, Store.file(name));
            } else if ("GET".equals(method) && path.startsWith("/web/")) {
                String name = path.substring(5);
                file(ex, name.matches("[A-Za-z0-9._-]+") && !name.startsWith(".") ? new File(webDir, name) : null);
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    static void api(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        form(ex.getRequestURI().getRawQuery(), p);
        byte[] body = read(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.contains("x-www-form-urlencoded")) {
            form(new String(body, StandardCharsets.UTF_8), p);
            body = null;
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = "127.0.0.1:" + ex.getLocalAddress().getPort();
        Api.Reply r = Api.handle(p, body, "http://" + host + "/");
        send(ex, 200, "text/plain; charset=utf-8", (r.status + "\n" + r.body).getBytes(StandardCharsets.UTF_8));
    }

    static void form(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Serves a file with Content-Length; "Range: bytes=N-" resumes from N (the APK download). */
    static void file(HttpExchange ex, File f) throws IOException {
        if (f == null || !f.isFile()) {
            send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long length = f.length(), from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-\\d*")) from = Math.min(length, Long.parseLong(range.substring(6, range.indexOf('-'))));
        ex.getResponseHeaders().set("Content-Type", contentType(f));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (from > 0) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        long n = length - from;
        ex.sendResponseHeaders(from > 0 ? 206 : 200, n == 0 ? -1 : n);
        if (n == 0) return;
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[8192];
            for (int k; (k = in.read(buf)) > 0; ) out.write(buf, 0, k);
        }
    }

    static String contentType(File f) throws IOException {
        String n = f.getName().toLowerCase();
        if (n.endsWith(".html")) return "text/html; charset=utf-8";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        byte[] head = new byte[12];
        try (InputStream in = new java.io.FileInputStream(f)) { in.read(head); }
        if ((head[0] & 0xff) == 0x89 && head[1] == 'P') return "image/png";
        if ((head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xd8) return "image/jpeg";
        if (head[0] == 'G' && head[1] == 'I') return "image/gif";
        if (head[0] == '#' && head[1] == '!' && head[2] == 'A') return "audio/amr";
        if (head[4] == 'f' && head[5] == 't' && head[6] == 'y' && head[7] == 'p') return "video/mp4";
        return "application/octet-stream";
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
