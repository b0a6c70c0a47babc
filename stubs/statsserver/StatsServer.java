// Stand-in for the SDK's stats server (stats.service.example for uploads,
// stats.analytics.example for the config request), which cannot be reached from here. A small
// HTTPS server on the JDK's com.sun.net.httpserver, on port 443 of the address the hosts file
// (-Djdk.net.hosts.file=stubs/hosts) gives stats.service.example; its TLS key is read from the
// PKCS12 file named by -Dstats.server.keystore (made by scripts/stats-server-cert.sh).
// State is static: the app under test and the tests reach it through one class loader.
package statsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StatsServer {

    public static final String UPLOAD_HOST = "stats.service.example";
    public static final String CONFIG_HOST = "stats.analytics.example";
    public static final String PATH = "/stats";
    public static final int PORT = 443;
    public static final String DEFAULT_CONFIG = "{\"billig_poll_interval\": 12}";

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String FAILURE = "{\"success\":false}";

    private static final List<String> received = new ArrayList<>();
    private static volatile int uploadStatus = 200;
    private static volatile int configStatus = 200;
    private static volatile String config = DEFAULT_CONFIG;
    private static HttpsServer server;
    private static ExecutorService executor;

    private StatsServer() {
    }

    /** Starts the server; does nothing if it already runs in this class loader. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        InetSocketAddress address;
        try {
            address = new InetSocketAddress(InetAddress.getByName(UPLOAD_HOST), PORT);
        } catch (IOException e) {
            throw new IllegalStateException("stats server: cannot resolve " + UPLOAD_HOST
                    + " (is -Djdk.net.hosts.file=stubs/hosts given?)", e);
        }
        HttpsServer s;
        try {
            s = HttpsServer.create(address, 0);
        } catch (BindException e) {
            throw new IllegalStateException("stats server: port " + PORT + " of " + address
                    + " is taken, probably by another running StatsServer (another class loader"
                    + " or JVM); stop that one first", e);
        } catch (IOException e) {
            throw new IllegalStateException("stats server: cannot listen on " + address, e);
        }
        s.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        s.createContext("/", StatsServer::handle);
        executor = Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, "stats-server");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(executor);
        // The dispatcher thread inherits daemon status from the thread that starts it: start it
        // from a daemon thread so that a run which forgets stop() can still end.
        Thread starter = new Thread(s::start, "stats-server-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server = s;
    }

    /** Stops the server if it runs; received payloads and settings are kept (see reset()). */
    public static synchronized void stop() {
        if (server == null) {
            return;
        }
        server.stop(0);
        executor.shutdownNow();
        server = null;
        executor = null;
    }

    /** Forgets what was received and restores the default statuses and config. */
    public static void reset() {
        synchronized (received) {
            received.clear();
        }
        uploadStatus = 200;
        configStatus = 200;
        config = DEFAULT_CONFIG;
    }

    /** The upload payloads received so far (decompressed JSON text), oldest first. */
    public static List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Status for uploads: 200 answers success; any other (e.g. 500) answers {"success":false}. */
    public static void setUploadStatus(int status) {
        uploadStatus = checkStatus(status);
    }

    /** Status for config requests: 200 answers the config; any other answers {"success":false}. */
    public static void setConfigStatus(int status) {
        configStatus = checkStatus(status);
    }

    /** The config JSON object answered to config requests. */
    public static void setConfig(String json) {
        try {
            new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            throw new IllegalArgumentException("config is not a JSON object: " + json, e);
        }
        config = json;
    }

    private static int checkStatus(int status) {
        if (status < 200 || status > 599) {
            throw new IllegalArgumentException("not an HTTP status: " + status);
        }
        return status;
    }

    private static SSLContext sslContext() {
        String path = System.getProperty("stats.server.keystore");
        if (path == null) {
            throw new IllegalStateException("stats server: -Dstats.server.keystore is not set");
        }
        try (InputStream in = new FileInputStream(path)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, PASSWORD);
            String algorithm = KeyManagerFactory.getDefaultAlgorithm();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm);
            kmf.init(keys, PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (IOException | java.security.GeneralSecurityException e) {
            throw new IllegalStateException("stats server: cannot read TLS key from " + path, e);
        }
    }

    private static void handle(HttpExchange exchange) {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String host = host(exchange);
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if (!PATH.equals(path)) {
                answer(exchange, 404, FAILURE);
            } else if (UPLOAD_HOST.equals(host) && "POST".equals(method)) {
                upload(exchange, body, method, path);
            } else if (CONFIG_HOST.equals(host)
                    && ("GET".equals(method) || "POST".equals(method))) {
                System.out.println("stats server: " + host + " " + method + " " + path + " config");
                int status = configStatus;
                answer(exchange, status, status == 200 ? config : FAILURE);
            } else if (UPLOAD_HOST.equals(host) || CONFIG_HOST.equals(host)) {
                answer(exchange, 405, FAILURE);
            } else {
                answer(exchange, 404, FAILURE);
            }
        } catch (IOException | RuntimeException e) {
            try {
                answer(exchange, 500, FAILURE);
            } catch (IOException | RuntimeException ignored) {
                // headers already sent or connection gone
            }
        } finally {
            exchange.close();
        }
    }

    private static void upload(HttpExchange exchange, byte[] body, String method, String path)
            throws IOException {
        String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
        String text;
        JSONObject payload;
        try {
            if (encoding != null && encoding.toLowerCase().contains("gzip")) {
                try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                    body = in.readAllBytes();
                }
            }
            text = new String(body, StandardCharsets.UTF_8);
            payload = new JSONObject(text);
        } catch (IOException | JSONException e) {
            System.out.println("stats server: " + UPLOAD_HOST + " " + method + " " + path
                    + " unreadable body (" + e.getMessage() + ")");
            answer(exchange, 400, FAILURE);
            return;
        }
        JSONArray events = payload.optJSONArray("events");
        int count = events == null ? 0 : events.length();
        int status = uploadStatus;
        System.out.println("stats server: " + UPLOAD_HOST + " " + method + " " + path + " " + count
                + " events" + (status == 200 ? "" : " (answered " + status + ")"));
        if (status != 200) {
            answer(exchange, status, FAILURE);
            return;
        }
        synchronized (received) {
            received.add(text);
        }
        answer(exchange, 200, "{\"success\":true,\"received\":" + count + "}");
    }

    private static String host(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            return "";
        }
        int colon = host.indexOf(':');
        return (colon < 0 ? host : host.substring(0, colon)).toLowerCase();
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
