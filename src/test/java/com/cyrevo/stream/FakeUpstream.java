/*
 * Serves the upstream API, CDN files and ad settings for the tests from a MockWebServer bound to
 * the host and port in the cyrevo.api_base system property. Tests register routes by substring
 * key. dispatch logs each request as "path body" plus any Range header, checks the signed
 * X-Client-Token and the guest bearer token on API paths, and then answers with the longest
 * matching key, or with an empty success envelope. start installs the default Home and ad-settings
 * routes, and a test overrides them by registering the same key again.
 */
package com.cyrevo.stream;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The upstream service, CDN and ad settings for the tests, on the loopback port that the build's
 * settings name. A request is answered by the longest route key that its "path body" contains.
 * The service's own requests must be signed and carry the guest token that a /home without
 * Authorization hands out; others get 401.
 */
public final class FakeUpstream extends Dispatcher {
    public static final String API = "/wefeed-h5api-bff";
    /**
     * One Trending section holding movie 1001 and series 2001.
     */
    public static final String HOME = "{'operatingList':[{'title':'Trending','subjects':["
            + subject("1001", 1, "Iron Horizon", "Action") + "," + subject("2001", 2, "Harbor Lights", "Drama")
            + "]}]}";

    private final MockWebServer server = new MockWebServer();
    /**
     * Concurrent because dispatch runs on server threads while the test thread adds routes.
     */
    private final Map<String, MockResponse> routes = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so server threads can append while a test reads or counts the list.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    /** Single quotes stand for double quotes, to keep the fixtures readable. */
    public static String json(String text) {
        // Every single quote becomes a double quote, so fixture text cannot contain an apostrophe.
        return text.replace('\'', '"');
    }

    public static String subject(String id, int type, String title, String genre) {
        // detailPath is the lowercased title with spaces turned into hyphens, e.g. "Iron Horizon"
        // gives "iron-horizon".
        return "{'subjectId':'" + id + "','subjectType':" + type + ",'title':'" + title + "','genre':'" + genre
                + "','releaseDate':'2023','duration':90,'detailPath':'" + title.toLowerCase().replace(' ', '-')
                + "','cover':{'url':''}}";
    }

    public void start() throws IOException {
        URI api = URI.create(System.getProperty("cyrevo.api_base"));
        server.setDispatcher(this);
        // Binds to the configured host and port, so the app's base URL reaches this server; a port
        // that is already in use makes start throw.
        server.start(InetAddress.getByName(api.getHost()), api.getPort());
        data("/home", HOME);
        // By default ads are off, with a 6-minute cooldown.
        on("/api/ad-config", "{'ads_enabled':false,'cooldown_minutes':6}");
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /** Answers with {"code":0,"data":data}. */
    public FakeUpstream data(String key, String data) {
        // E.g. data("/home", "{}") answers {"code":0,"data":{}}.
        return on(key, "{'code':0,'data':" + data + "}");
    }

    public FakeUpstream on(String key, String body) {
        return on(key, new MockResponse().setBody(json(body)));
    }

    public FakeUpstream on(String key, MockResponse response) {
        routes.put(key, response);
        return this;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    public long count(String part) {
        // Counts the logged lines that contain the substring, so a key that is too short can also
        // count other requests.
        return requests.stream().filter(r -> r.contains(part)).count();
    }

    /** "<seconds>,<md5 hex of the seconds' digits reversed>". */
    private static boolean signed(String token) {
        // The format is checked first, e.g. "123," followed by 32 lowercase hex digits.
        if (token == null || !token.matches("\\d+,[0-9a-f]{32}")) return false;
        try {
            // Digests the seconds with their digits reversed, e.g. "123" becomes "321".
            byte[] md5 = MessageDigest.getInstance("MD5").digest(
                    new StringBuilder(token.split(",")[0]).reverse().toString().getBytes(StandardCharsets.UTF_8));
            // %032x pads to 32 hex digits, so a digest that starts with zero bytes still compares
            // equal.
            return String.format("%032x", new BigInteger(1, md5)).equals(token.split(",")[1]);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        // Route keys are matched against this combined line, so a key can test the query string or
        // the JSON body; the body is read only here.
        String line = request.getPath() + " " + request.getBody().readUtf8();
        String range = request.getHeader("Range");
        // A range request is logged as, e.g., "/cdn/v.mp4  Range: bytes=2-5", with two spaces
        // because the body is empty.
        requests.add(range != null ? line + " Range: " + range : line);
        if (request.getPath().startsWith(API)) {
            String auth = request.getHeader("Authorization");
            // The signature is checked before Authorization, so an unsigned request gets 401 even
            // for /home.
            if (!signed(request.getHeader("X-Client-Token"))) return new MockResponse().setResponseCode(401);
            // A /home without Authorization gets the guest token in an x-user header and an empty
            // body, and the routes are not consulted.
            if (auth == null && request.getPath().startsWith(API + "/home")) {
                return new MockResponse().addHeader("x-user", "{\"token\":\"guest\"}").setBody("{}");
            }
            if (!"Bearer guest".equals(auth)) return new MockResponse().setResponseCode(401);
        }
        String best = null;
        for (String key : routes.keySet()) {
            // The longest key wins, e.g. "/subject/play?subjectId=9" beats "/subject/play";
            // between keys of equal length the map's iteration order decides.
            if (line.contains(key) && (best == null || key.length() > best.length())) best = key;
        }
        // A request that matches no route gets an empty success envelope, not a 404.
        return best != null ? routes.get(best) : new MockResponse().setBody("{\"code\":0,\"data\":{}}");
    }
}
