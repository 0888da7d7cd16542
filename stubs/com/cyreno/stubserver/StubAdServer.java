// Stand-in for the MWX2 ad server and the ad params host: answers startsession, ad requests and trackers, and serves files, on 127.0.0.1 over http and https.
package com.cyreno.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * One HttpServer (http) and one HttpsServer (https), both on 127.0.0.1 and a free port, sharing one handler.
 * <ul>
 * <li>POST .../startsession: 204 with X-MWX-DEVICE-ID.</li>
 * <li>GET or POST .../m/ad?...&amp;id=UNIT: the first of these files in the folder, else 204 (no fill):
 *   {@code UNIT.rewarded.html} (HTML, X-Adtype rewarded_video, x-rewarded-currencies 10 coins),
 *   {@code UNIT.html} (HTML: banner or interstitial), {@code UNIT.json} (native JSON).
 *   Every fill has X-Imptracker, X-Clickthrough, X-MWX-Tracker, X-Failurl (.../track/imp|click|dismiss|fail?id=UNIT
 *   on the answering server) and X-CreativeId stub-UNIT. An optional {@code UNIT.headers} ("Name: value" lines)
 *   adds or replaces headers (e.g. X-Adtype: clear, X-AdTimeout, X-Custom-Event-Class-Name).</li>
 * <li>GET /PATH: the file PATH under the folder if there is one (so /adparams/NAME.json is {@code adparams/NAME.json},
 *   /icon.png is {@code icon.png}); else 404 under /adparams/, else 200 with an empty body (trackers).</li>
 * </ul>
 * In served .html/.json/.headers text, {BASE} becomes the answering server's "scheme://127.0.0.1:port",
 * {HTTPS_HOST} and {HTTP_HOST} become "127.0.0.1:port" (e.g. an ad params "primaryhost": "{HTTPS_HOST}").
 * Every request is printed and kept: {@link #requests()} ("METHOD /path?query") and {@link #bodies()} (same index).
 */
public class StubAdServer {
    public static final String KEYSTORE = "stubs/stubserver.p12"; // relative to the project root
    public static final String KEYSTORE_PASSWORD = "stubserver";
    public static final String DEVICE_ID = "stub-device-id";
    public static final String REWARD = "{\"rewards\":[{\"name\":\"coins\",\"amount\":\"10\"}]}";

    private final File folder;
    private final List<String> requests = new ArrayList<String>();
    private final List<String> bodies = new ArrayList<String>();
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService executor;

    public StubAdServer(File folder) { this.folder = folder.getAbsoluteFile(); }

    /** Starts both servers on free ports; returns this. */
    public StubAdServer start() throws Exception {
        executor = Executors.newCachedThreadPool();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(loadKeystore(), KEYSTORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[] {http, https}) {
            s.createContext("/", this::handle);
            s.setExecutor(executor);
            s.start();
        }
        return this;
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    public String httpHost() { return "127.0.0.1:" + http.getAddress().getPort(); }
    public String httpsHost() { return "127.0.0.1:" + https.getAddress().getPort(); }
    public String httpUrl(String path) { return "http://" + httpHost() + path; }
    public String httpsUrl(String path) { return "https://" + httpsHost() + path; }

    /** Copy of the request lines so far, "METHOD /path?query", oldest first. */
    public List<String> requests() { synchronized (requests) { return new ArrayList<String>(requests); } }
    /** Copy of the request bodies so far ("" when none), same index as {@link #requests()}. */
    public List<String> bodies() { synchronized (requests) { return new ArrayList<String>(bodies); } }
    /** How many request lines contain the text. */
    public int count(String text) {
        int n = 0;
        for (String r : requests()) if (r.contains(text)) n++;
        return n;
    }
    /** Waits until a request line contains the text; returns whether one did within the time. */
    public boolean awaitRequest(String text, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (requests) {
            while (count(text) == 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return false;
                requests.wait(left);
            }
            return true;
        }
    }

    /** Makes this JVM trust the stand-in's keystore: sets javax.net.ssl.trustStore/-Password/-Type and installs it as the default SSLContext and HttpsURLConnection socket factory. */
    public static void trustKeystore() throws Exception {
        System.setProperty("javax.net.ssl.trustStore", new File(KEYSTORE).getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", KEYSTORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(loadKeystore());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(ssl);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    private static KeyStore loadKeystore() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) { ks.load(in, KEYSTORE_PASSWORD.toCharArray()); }
        return ks;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            String line = method + " " + ex.getRequestURI();
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            System.out.println("[StubAdServer] " + line + (body.isEmpty() ? "" : " " + body));
            synchronized (requests) { requests.add(line); bodies.add(body); requests.notifyAll(); }
            String base = (ex instanceof com.sun.net.httpserver.HttpsExchange ? "https://" : "http://")
                    + "127.0.0.1:" + ex.getLocalAddress().getPort();
            if (method.equals("POST") && path.endsWith("/startsession")) {
                ex.getResponseHeaders().set("X-MWX-DEVICE-ID", DEVICE_ID);
                send(ex, 204, null, null);
            } else if (path.endsWith("/m/ad")) {
                serveAd(ex, query(ex.getRequestURI().getRawQuery()).get("id"), base);
            } else if (method.equals("GET")) {
                File f = new File(folder, path).getCanonicalFile();
                if (f.isFile() && f.getPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                    send(ex, 200, contentType(f.getName()), fill(f, base));
                } else {
                    send(ex, path.startsWith("/adparams/") ? 404 : 200, null, null);
                }
            } else {
                send(ex, 404, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, null, null);
        }
    }

    private void serveAd(HttpExchange ex, String id, String base) throws IOException {
        File f = null;
        if (id != null && !id.contains("/") && !id.contains("\\") && !id.startsWith(".")) {
            for (String suffix : new String[] {".rewarded.html", ".html", ".json"}) {
                File c = new File(folder, id + suffix);
                if (c.isFile()) { f = c; break; }
            }
        }
        if (f == null) { send(ex, 204, null, null); return; }
        Map<String, String> h = new LinkedHashMap<String, String>();
        String tracker = base + "/ads/adserver/track/";
        String q = "?id=" + java.net.URLEncoder.encode(id, "UTF-8");
        h.put("X-Imptracker", tracker + "imp" + q);
        h.put("X-Clickthrough", tracker + "click" + q);
        h.put("X-MWX-Tracker", tracker + "dismiss" + q);
        h.put("X-Failurl", tracker + "fail" + q);
        h.put("X-CreativeId", "stub-" + id);
        if (f.getName().endsWith(".rewarded.html")) {
            h.put("X-Adtype", "rewarded_video");
            h.put("x-rewarded-currencies", REWARD);
        }
        File extra = new File(folder, id + ".headers");
        if (extra.isFile()) {
            for (String l : new String(fill(extra, base), StandardCharsets.UTF_8).split("\r?\n")) {
                int colon = l.indexOf(':');
                if (colon > 0) h.put(l.substring(0, colon).trim(), l.substring(colon + 1).trim());
            }
        }
        for (Map.Entry<String, String> e : h.entrySet()) ex.getResponseHeaders().set(e.getKey(), e.getValue());
        send(ex, 200, contentType(f.getName()), fill(f, base));
    }

    private byte[] fill(File f, String base) throws IOException {
        byte[] data = Files.readAllBytes(f.toPath());
        if (!f.getName().matches(".*\\.(html|json|headers|txt|js)")) return data;
        return new String(data, StandardCharsets.UTF_8).replace("{BASE}", base).replace("{HTTPS_HOST}", httpsHost())
                .replace("{HTTP_HOST}", httpHost()).getBytes(StandardCharsets.UTF_8);
    }

    private static String contentType(String name) {
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        if (name.endsWith(".json")) return "application/json; charset=utf-8";
        if (name.endsWith(".png")) return "image/png";
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        boolean empty = body == null || body.length == 0 || code == 204;
        ex.sendResponseHeaders(code, empty ? -1 : body.length);
        if (!empty) { OutputStream out = ex.getResponseBody(); out.write(body); }
        ex.close();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Runs it by hand: java com.cyreno.stubserver.StubAdServer FOLDER (from the project root, for the keystore). */
    public static void main(String[] args) throws Exception {
        StubAdServer s = new StubAdServer(new File(args.length > 0 ? args[0] : ".")).start();
        System.out.println("[StubAdServer] serving " + s.folder + " on http://" + s.httpHost() + " and https://" + s.httpsHost());
    }
}
