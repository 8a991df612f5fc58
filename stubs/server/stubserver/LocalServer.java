// Local stand-in for the remote servers: the HTTP server on 127.0.0.1:8765 that answers every request of the app from stubs/server/data.
package stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class LocalServer {

    static final String HOST = "127.0.0.1";
    static final int PORT = 8765;
    static final String BASE = "http://" + HOST + ":" + PORT;

    private static LocalServer sRunning;

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final Data mData;
    private final Api mApi;
    private final Social mSocial;
    private final Pages mPages;
    private final Map<String, AtomicInteger> mBeaconPings = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Local server listening on " + BASE + " (data: " + Data.locate().getAbsolutePath() + ")");
        new CountDownLatch(1).await();
    }

    /** Starts the server (or returns the one already running in this JVM); returns when it listens. */
    public static synchronized LocalServer start() throws Exception {
        if (sRunning == null) {
            sRunning = new LocalServer(new Data(Data.locate()));
        }
        return sRunning;
    }

    private LocalServer(Data data) throws IOException {
        mData = data;
        mApi = new Api(data);
        mSocial = new Social(data);
        mPages = new Pages(data, mApi);
        mServer = HttpServer.create(new InetSocketAddress(HOST, PORT), 50);
        mExecutor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public void stop() {
        synchronized (LocalServer.class) {
            mServer.stop(0);
            mExecutor.shutdownNow();
            if (sRunning == this) {
                sRunning = null;
            }
        }
    }

    /** Tracking pings received for a beacon id. */
    public int beaconPings(String beaconId) {
        AtomicInteger n = mBeaconPings.get(beaconId);
        return n == null ? 0 : n.get();
    }

    /** Whether a device is subscribed to push messages of an entry. */
    public boolean isSubscribed(String deviceId, String eventId, String entryId) {
        return mApi.subscriptions.containsKey(deviceId + "|" + eventId + "|" + entryId);
    }

    /** GPS positions {lat, lng, epoch seconds} a tracker uploaded for an entry (empty when none). */
    public java.util.List<double[]> uploadedPositions(String eventId, String entryId) {
        java.util.List<double[]> list = mApi.uploads.get(eventId + ":" + entryId);
        return list == null ? new java.util.ArrayList<>() : new java.util.ArrayList<>(list);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            route(ex, ex.getRequestURI().getPath(), params(ex.getRequestURI().getRawQuery()));
        } catch (IllegalArgumentException e) {
            send(ex, 400, "text/plain", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path, Map<String, String> q) throws Exception {
        String xml = "text/xml; charset=UTF-8";
        String json = "application/json; charset=UTF-8";
        String html = "text/html; charset=UTF-8";
        if (path.startsWith("/api/data")) {
            String answer = mApi.data(q);
            send(ex, answer == null ? 403 : 200, answer == null ? "text/plain" : xml, answer == null ? "Forbidden" : answer);
        } else if (path.startsWith("/api/push")) {
            String answer = mApi.push(q);
            send(ex, answer == null ? 403 : 200, "text/plain", answer == null ? "error" : answer);
        } else if (path.startsWith("/api/gps")) {
            send(ex, 200, xml, mApi.gps(q));
        } else if (path.equals("/beacon/ping")) {
            if (mPages.beacon(q.get("b"))) {
                mBeaconPings.computeIfAbsent(q.get("b"), k -> new AtomicInteger()).incrementAndGet();
                send(ex, 200, "text/plain", "ok");
            } else {
                send(ex, 404, "text/plain", "unknown beacon");
            }
        } else if (path.equals("/facebook/feed") || path.equals("/instagram/media") || path.equals("/youtube/search")
                || path.startsWith("/flickr/")) {
            social(ex, path, q, json);
        } else if (path.equals("/twitter/oauth2/token")) {
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            String answer = ex.getRequestMethod().equals("POST") ? mSocial.twitterToken(ex.getRequestHeaders().getFirst("Authorization"), body) : null;
            send(ex, answer == null ? 403 : 200, json, answer == null
                    ? "{\"errors\":[{\"code\":99,\"message\":\"Unable to verify your credentials\",\"label\":\"authenticity_token_error\"}]}" : answer);
        } else if (path.equals("/twitter/1.1/search/tweets.json")) {
            if (mSocial.bearerOk(ex.getRequestHeaders().getFirst("Authorization"))) {
                send(ex, 200, json, mSocial.twitterSearch(q.getOrDefault("q", ""), q.get("count")));
            } else {
                send(ex, 401, json, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
            }
        } else if (path.matches("/rss/\\w+\\.xml")) {
            String feed = mSocial.rss(path.substring(5, path.length() - 4));
            send(ex, feed == null ? 404 : 200, feed == null ? "text/plain" : "application/rss+xml; charset=UTF-8", feed == null ? "unknown feed" : feed);
        } else if (path.matches("/img/[\\w.-]+\\.(jpg|png)")) {
            String format = path.endsWith(".png") ? "png" : "jpg";
            send(ex, 200, format.equals("png") ? "image/png" : "image/jpeg", Pages.image(path.substring(5), format));
        } else if (path.matches("/video/[\\w.-]+\\.mp4")) {
            // In this stub every /video/ path gets the same bytes from the data, whatever file
            // name it asks for, unlike a real media host, which serves the file named in the path.
            send(ex, 200, "video/mp4", mData.video);
        } else if (path.matches("/page/[\\w.-]+\\.html")) {
            page(ex, mPages.page(path.substring(6, path.length() - 5)), html);
        } else if (path.matches("/entry/\\d+")) {
            page(ex, mPages.entry(path.substring(7)), html);
        } else if (path.equals("/desktop/front/certificate.php")) {
            page(ex, mPages.certificate(q.getOrDefault("eventid", ""), q.getOrDefault("pid", "")), html);
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    private void social(HttpExchange ex, String path, Map<String, String> q, String json) throws IOException {
        String service = path.split("/")[1];
        String key = q.get(service.equals("youtube") ? "key" : service.equals("flickr") ? "api_key" : "access_token");
        if (!mSocial.keyOk(service, key)) {
            send(ex, 403, json, "{\"error\":{\"message\":\"Invalid key\",\"code\":403}}");
            return;
        }
        String answer;
        switch (path) {
            case "/facebook/feed":
                answer = mSocial.facebook();
                break;
            case "/instagram/media":
                answer = mSocial.instagram();
                break;
            case "/youtube/search":
                answer = mSocial.youtube();
                break;
            case "/flickr/collections":
                answer = mSocial.flickrCollections();
                break;
            case "/flickr/photoset_info":
                answer = mSocial.flickrSetInfo(q.getOrDefault("photoset_id", ""));
                break;
            case "/flickr/photoset_photos":
                answer = mSocial.flickrSetPhotos(q.getOrDefault("photoset_id", ""));
                break;
            default:
                send(ex, 404, "text/plain", "not found");
                return;
        }
        send(ex, answer == null ? 404 : 200, json, answer == null ? "{\"stat\":\"fail\",\"code\":1,\"message\":\"Photoset not found\"}" : answer);
    }

    private static void page(HttpExchange ex, String page, String type) throws IOException {
        send(ex, page == null ? 404 : 200, page == null ? "text/plain" : type, page == null ? "not found" : page);
    }

    //region helpers

    static Map<String, String> params(String rawQuery) {
        Map<String, String> q = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = decode(eq < 0 ? pair : pair.substring(0, eq));
                if (!name.isEmpty()) {
                    q.putIfAbsent(name, eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }
        return q;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    //endregion
}
