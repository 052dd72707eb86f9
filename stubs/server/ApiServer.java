// ApiServer: a stand-in for the app's HTTP API server, for tests and local runs (JDK only).
//
// Start (from /work/main):
//   javac -d target/stub-server $(find stubs/server -name '*.java')
//   java -cp target/stub-server ApiServer 18780 stubs/server/data [target/stub-tls.p12]
// Listens on 127.0.0.1 only; the app reaches it as an HTTP proxy (-Dhttp.proxyHost=127.0.0.1
// -Dhttp.proxyPort=18780), so every host is answered here by path. With a keystore (PKCS12, password "stub-tls")
// it is the https proxy too on the next port (-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=18781): it answers
// CONNECT, speaks TLS with that keystore's certificate and answers the requests inside as the plain ones:
//   POST .../V1 (body "data=" + DES hex)  the app's api calls (see Api)
//   GET  *.png, *.jpg                     a small generated PNG
//   GET  /apk/{gameid}.apk                that game's APK bytes (apksize MB), Range "bytes=N-" gives 206
//   GET  .../productdown/...              the app update download
//   GET  .../mygoldrecord?u=...            the user's gold and orders, newest first (u: Des of username|sessionid)
//   GET  anything else                    a small HTML page naming what it is
// Preset user: "tester", password "123456" (sent by the app as its MD5), 1000 gold.
// -Dstub.version=4.1 makes getversion report 4.1 (default: "version" in data/settings.tsv, 4.0).

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class ApiServer {
    private static final Pattern APK = Pattern.compile("/apk/(\\d+)\\.apk");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final Pattern PAGE = Pattern.compile("/Index/(\\w+)(?:/\\w+/([^/]+))?");
    private static Api api;

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java ApiServer <port> <data folder> [keystore]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        api = new Api(new File(args[1]));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        ExecutorService pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", ApiServer::handle);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop(0);
            pool.shutdownNow();
        }));
        server.start();
        if (args.length > 2) {
            tunnel(port + 1, port, new File(args[2]));
        }
        System.out.println("ApiServer ready on 127.0.0.1:" + port + " (data " + args[1] + ")");
    }

    /** The https proxy: each CONNECT gets a TLS session whose requests go on to the plain server on plainPort. */
    private static void tunnel(int port, int plainPort, File keystore) throws Exception {
        char[] pass = "stub-tls".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        ServerSocket listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-tls");
            t.setDaemon(true);
            return t;
        });
        pool.execute(() -> {
            while (true) {
                try {
                    Socket client = listener.accept();
                    pool.execute(() -> connect(client, tls.getSocketFactory(), plainPort, pool));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static void connect(Socket client, SSLSocketFactory tls, int plainPort, ExecutorService pool) {
        try (client) {
            InputStream in = client.getInputStream();
            String request = line(in);
            while (!line(in).isEmpty()) {
                // the CONNECT request's headers
            }
            if (!request.startsWith("CONNECT ")) {
                client.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            try (SSLSocket secure = (SSLSocket) tls.createSocket(client, null, true);
                    Socket plain = new Socket(InetAddress.getByName("127.0.0.1"), plainPort)) {
                secure.setUseClientMode(false);
                pool.execute(() -> {
                    try {
                        secure.getInputStream().transferTo(plain.getOutputStream());
                        plain.shutdownOutput();
                    } catch (IOException ignored) {
                        // the client or the plain server closed the connection
                    }
                });
                plain.getInputStream().transferTo(secure.getOutputStream());
            }
        } catch (IOException ignored) {
            // the client went away
        }
    }

    /** One line of a request head, read a byte at a time so that nothing of the TLS stream after it is taken. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("connection closed");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.US_ASCII);
    }

    private static void handle(HttpExchange ex) {
        try {
            route(ex);
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                send(ex, 500, "text/plain; charset=utf-8", "server error".getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // headers already sent or connection gone
            }
        } finally {
            ex.close();
        }
    }

    private static void route(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String path = uri.getPath() == null ? "/" : uri.getPath(), method = ex.getRequestMethod();
        if (path.endsWith("/V1")) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            send(ex, 200, "application/json; charset=utf-8",
                    Codec.json(api.request(body)).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!"GET".equals(method)) {
            send(ex, 405, "text/plain; charset=utf-8", "method not allowed".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String lower = path.toLowerCase();
        Matcher m = APK.matcher(path);
        if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            send(ex, 200, "image/png", Codec.png(path.hashCode() & 0xffffff));
        } else if (m.matches()) {
            int size = api.apkSize(m.group(1));
            if (size < 0) {
                send(ex, 404, "text/plain; charset=utf-8", "no such game".getBytes(StandardCharsets.UTF_8));
            } else {
                blob(ex, size, Integer.parseInt(m.group(1)), "\"apk-" + m.group(1) + "-" + size + "\"");
            }
        } else if (path.contains("/productdown/")) {
            String size = api.setting("appsize");
            blob(ex, Integer.parseInt(size), 0, "\"app-" + size + "\"");
        } else {
            send(ex, 200, "text/html; charset=utf-8", page(ex, uri, path).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Deterministic bytes of the given size; a Range "bytes=N-" (or N-M) is answered with 206, 416 past the end. */
    private static void blob(HttpExchange ex, long size, int seed, String etag) throws IOException {
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", "application/vnd.android.package-archive");
        h.set("Accept-Ranges", "bytes");
        h.set("ETag", etag);
        h.set("Last-Modified", "Mon, 01 Jan 2024 00:00:00 GMT");
        long from = 0, to = size - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = RANGE.matcher(range == null ? "" : range.trim());
        if (m.matches()) {
            from = Long.parseLong(m.group(1));
            to = m.group(2).isEmpty() ? to : Math.min(to, Long.parseLong(m.group(2)));
            if (from >= size || to < from) {
                h.set("Content-Range", "bytes */" + size);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            h.set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        ex.sendResponseHeaders(code, to - from + 1);
        try (OutputStream out = ex.getResponseBody()) {
            byte[] buf = new byte[32768];
            for (long i = from; i <= to; ) {
                int n = (int) Math.min(buf.length, to - i + 1);
                for (int k = 0; k < n; k++) {
                    long j = i + k;
                    buf[k] = (byte) (j * 31 + seed * 7 + (j >>> 9));
                }
                out.write(buf, 0, n);
                i += n;
                pace(out);
            }
        }
    }

    /** Streams like a slow link (about 640 KB/s), so a download can be paused before it ends. */
    private static void pace(OutputStream out) throws IOException {
        out.flush();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private static String page(HttpExchange ex, URI uri, String path) {
        String host = uri.getHost() != null ? uri.getHost() : String.valueOf(ex.getRequestHeaders().getFirst("Host"));
        Map<String, String> q = Codec.split(uri.getRawQuery() == null ? "" : uri.getRawQuery());
        Matcher m = PAGE.matcher(path);
        String title, extra = "";
        if (host.startsWith("bbs.")) {
            title = "Forum " + path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        } else if (m.find()) {
            if ("mygoldrecord".equals(m.group(1))) {
                List<String> record = api.goldRecord(q.getOrDefault("u", ""));
                title = record.get(0);
                extra = record.stream().skip(1).map(l -> "<li>" + escape(l) + "</li>").collect(Collectors.joining("", "<ul>", "</ul>"));
            } else {
                title = api.describe(m.group(1), m.group(2) != null ? m.group(2) : q.getOrDefault("ordersn", q.get("type")));
            }
            if ("actlist".equals(m.group(1))) {
                extra = "<ul><li><a href=\"http://bbs.forum.example/forum.php?mod=viewthread&amp;tid=1\">Activity 1</a></li>"
                        + "<li><a href=\"http://bbs.forum.example/forum.php?mod=viewthread&amp;tid=2\">Activity 2</a></li></ul>";
            }
        } else {
            title = "Page " + path;
        }
        title = escape(title);
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + escape(host) + "</p>" + extra + "</body></html>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
