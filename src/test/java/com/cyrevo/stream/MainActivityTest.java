/*
 * Exercises MainActivity's data methods and its loopback proxy directly, without the UI. proxy()
 * asks getPlayData for a stream to learn the proxy's base address, and the tests then call /stream
 * and /subtitle with a real OkHttp client. Other tests call handleSearch, extractEpNumber,
 * getDetailData and getPlayData and check the JSON that each builds from FakeUpstream fixtures.
 * The server's request log confirms which upstream calls were made and how many times.
 */
package com.cyrevo.stream;

import static com.cyrevo.stream.FakeUpstream.subject;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {
    private final OkHttpClient client = new OkHttpClient();

    /** The app's loopback proxy, as getPlayData hands it out. */
    private String proxy(MainActivity main) throws Exception {
        // Keyed on subject 9 so that it cannot collide with any other play fixture.
        upstream.data("/subject/play?subjectId=9", "{'streams':[{'id':'x','url':'" + upstream.url("/x") + "'}]}");
        String url = main.getPlayData("9", 0, 0, "nine").getJSONArray("streams").getJSONObject(0).getString("stream_url");
        return url.substring(0, url.indexOf("/stream"));
    }

    private Response get(String url, String range) throws IOException {
        Request.Builder request = new Request.Builder().url(url);
        if (range != null) request.header("Range", range);
        // Synchronous; every caller closes the response with try-with-resources.
        return client.newCall(request.build()).execute();
    }

    private static String enc(String url) throws Exception {
        // The CDN URL becomes a query value, so ':' and '/' are percent-encoded as %3A and %2F.
        return URLEncoder.encode(url, "UTF-8");
    }

    @Test
    public void proxyRelaysARangeRequestAsPartialContent() throws Exception {
        // The CDN answers with bytes 2 to 5 of a 10-byte file.
        upstream.on("/cdn/v.mp4", new MockResponse().setResponseCode(206)
                .addHeader("Content-Range", "bytes 2-5/10").setBody("cdef"));
        MainActivity main = startMain();
        try (Response resp = get(proxy(main) + "/stream?url=" + enc(upstream.url("/cdn/v.mp4")), "bytes=2-5")) {
            assertEquals(206, resp.code());
            assertEquals("bytes 2-5/10", resp.header("Content-Range"));
            // Four bytes, since the range from 2 to 5 is inclusive.
            assertEquals("4", resp.header("Content-Length"));
            assertEquals("cdef", resp.body().string());
        }
        // The proxy must pass the Range header on exactly once; the two spaces come from the empty
        // body in the logged line.
        assertEquals(1, upstream.count("/cdn/v.mp4  Range: bytes=2-5"));
    }

    @Test
    public void proxyAnswersBadRequestsAndCdnErrors() throws Exception {
        upstream.on("/cdn/gone.mp4", new MockResponse().setResponseCode(404));
        upstream.on("/cdn/expired.mp4", new MockResponse().setResponseCode(403));
        MainActivity main = startMain();
        String proxy = proxy(main);

        // Without a url parameter the proxy answers 400 with this text.
        try (Response resp = get(proxy + "/stream", null)) {
            assertEquals(400, resp.code());
            assertEquals("Missing url parameter", resp.body().string());
        }
        // A scheme other than http is rejected with 400.
        try (Response resp = get(proxy + "/stream?url=" + enc("ftp://host/v.mp4"), null)) {
            assertEquals(400, resp.code());
            assertEquals("Invalid target URL", resp.body().string());
        }
        try (Response resp = get(proxy + "/stream?url=" + enc(upstream.url("/cdn/gone.mp4")), null)) {
            assertEquals(404, resp.code());
        }
        // The CDN's 404 is passed through, and the toast is posted later, so the test polls for
        // it.
        waitFor("the toast", () -> "CDN stream unavailable (HTTP 404).".equals(ShadowToast.getTextOfLatestToast()));
        try (Response resp = get(proxy + "/stream?url=" + enc(upstream.url("/cdn/expired.mp4")), null)) {
            assertEquals(403, resp.code());
            assertEquals("CDN stream authorization expired (HTTP 403).", resp.body().string());
        }
        int closed;
        // Port 0 picks a free port, and closing the socket at once leaves nothing listening there,
        // so the proxy's connection fails and it answers 502.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        try (Response resp = get(proxy + "/stream?url=" + enc("http://127.0.0.1:" + closed + "/v.mp4"), null)) {
            assertEquals(502, resp.code());
        }
        // Only the prefix is checked, because the rest of the toast carries the error message.
        waitFor("the toast", () -> ShadowToast.getTextOfLatestToast().startsWith("CDN stream connection failed: "));
    }

    @Test
    public void subtitleProxyTurnsSrtIntoWebVtt() throws Exception {
        // CRLF SRT is expected back as a WEBVTT header, a blank line and the cue, with ',' turned
        // into '.', LF line ends and no trailing newline.
        upstream.on("/cdn/a.srt", "1\r\n00:00:01,500 --> 00:00:03,000\r\nHi\r\n");
        // A body that already starts with WEBVTT is expected back unchanged.
        upstream.on("/cdn/b.vtt", "WEBVTT\n\n00:01.000 --> 00:02.000\nAs is");
        MainActivity main = startMain();
        String proxy = proxy(main);
        try (Response resp = get(proxy + "/subtitle?url=" + enc(upstream.url("/cdn/a.srt")), null)) {
            assertEquals("text/vtt; charset=utf-8", resp.header("Content-Type"));
            assertEquals("WEBVTT\n\n1\n00:00:01.500 --> 00:00:03.000\nHi", resp.body().string());
        }
        try (Response resp = get(proxy + "/subtitle?url=" + enc(upstream.url("/cdn/b.vtt")), null)) {
            assertEquals("WEBVTT\n\n00:01.000 --> 00:02.000\nAs is", resp.body().string());
        }
        try (Response resp = get(proxy + "/subtitle", null)) {
            assertEquals(400, resp.code());
        }
    }

    @Test
    public void handleSearchReturnsTheSearchJson() throws Exception {
        // Matches the JSON body of a search whose keyword is "iron".
        upstream.data("\"keyword\":\"iron\"", "{'items':[" + subject("1001", 1, "Iron Horizon", "Action") + "]}");
        MainActivity main = startMain();
        WebResourceResponse response = main.handleSearch("iron");

        assertEquals(200, response.getStatusCode());
        assertEquals("application/json", response.getMimeType());
        JSONObject json = new JSONObject(new String(response.getData().readAllBytes(), "UTF-8"));
        assertEquals("iron", json.getString("query"));
        JSONObject card = json.getJSONArray("items").getJSONObject(0);
        assertEquals("1001", card.getString("id"));
        assertEquals("Iron Horizon", card.getString("title"));
        // Exactly one request for page 1 of size 30; on failure the message prints the whole
        // request log.
        assertTrue(upstream.requests.toString(), upstream.count("\"pageNum\":1,\"pageSize\":30") == 1);
    }

    @Test
    public void extractEpNumberReadsEachForm() throws Exception {
        // The forms: a nonzero episodeNumber, then episode, then ep, then a number read from the
        // name or title such as "S01E07", "Episode 9", "2x05" or "12. ".
        assertEquals(3, MainActivity.extractEpNumber(new JSONObject("{\"episodeNumber\":3}"), 0));
        assertEquals(4, MainActivity.extractEpNumber(new JSONObject("{\"episodeNumber\":0,\"episode\":4}"), 0));
        assertEquals(5, MainActivity.extractEpNumber(new JSONObject("{\"ep\":5}"), 0));
        assertEquals(7, MainActivity.extractEpNumber(new JSONObject("{\"name\":\"S01E07 The Storm\"}"), 0));
        assertEquals(9, MainActivity.extractEpNumber(new JSONObject("{\"title\":\"The Storm, Episode 9\"}"), 0));
        assertEquals(5, MainActivity.extractEpNumber(new JSONObject("{\"title\":\"2x05\"}"), 0));
        assertEquals(12, MainActivity.extractEpNumber(new JSONObject("{\"title\":\"12. Finale\"}"), 0));
        // With no number anywhere the result is the second argument plus one, so 2 gives 3, and a
        // null episode with 0 gives 1.
        assertEquals(3, MainActivity.extractEpNumber(new JSONObject("{\"title\":\"Finale\"}"), 2));
        assertEquals(1, MainActivity.extractEpNumber(null, 0));
    }

    private static List<String> episodes(JSONObject season) throws Exception {
        List<String> list = new ArrayList<>();
        JSONArray eps = season.getJSONArray("episodes");
        for (int i = 0; i < eps.length(); i++) {
            // Each entry reads "number title", e.g. "1 Pilot".
            list.add(eps.getJSONObject(i).getInt("episode") + " " + eps.getJSONObject(i).getString("title"));
        }
        return list;
    }

    @Test
    public void detailDataBuildsSeasonsFromEachUpstreamForm() throws Exception {
        // se 0 is dropped; allEp "1,2,4" yields Episodes 1 to 4, up to its highest number; season
        // 2 numbers its listed episodes 1 and 2; maxEp 2 gives two episodes and keeps subjectId
        // 2003.
        upstream.data("/detail?subjectId=2001 ", "{'subject':" + subject("2001", 2, "Harbor Lights", "Drama")
                + ",'resource':{'seasons':[{'se':0,'maxEp':0},{'se':1,'maxEp':0,'allEp':'1,2,4'},"
                + "{'se':2,'episodes':[{'title':'Pilot','episode':1},{'name':'E2 Second'}]},"
                + "{'se':3,'maxEp':2,'subjectId':'2003'}]}}");
        upstream.data("/detail?subjectId=2009 ", "{'subject':" + subject("2009", 2, "Special", "Drama")
                + ",'resource':{'seasons':[{'se':0,'maxEp':1,'allEp':'1'}]}}");
        MainActivity main = startMain();

        JSONObject series = main.getDetailData("2001");
        assertEquals(2, series.getJSONObject("subject").getInt("subjectType"));
        JSONArray seasons = series.getJSONArray("seasons");
        assertEquals(3, seasons.length());
        assertEquals(List.of("1 Episode 1", "2 Episode 2", "3 Episode 3", "4 Episode 4"), episodes(seasons.getJSONObject(0)));
        assertEquals(List.of("1 Pilot", "2 E2 Second"), episodes(seasons.getJSONObject(1)));
        assertEquals(List.of("1 Episode 1", "2 Episode 2"), episodes(seasons.getJSONObject(2)));
        assertEquals("2003", seasons.getJSONObject(2).getString("subjectId"));

        // A series without a real season is treated as a movie.
        JSONObject special = main.getDetailData("2009");
        // 2009 comes back as subjectType 2, but its only season is se 0, so it becomes type 1 with
        // no seasons.
        assertEquals(1, special.getJSONObject("subject").getInt("subjectType"));
        assertEquals(0, special.getJSONArray("seasons").length());
    }

    private static String streams(String url) {
        return "{'streams':[{'id':'s','url':'" + url + "'}]}";
    }

    private static String rawUrl(JSONObject play) throws Exception {
        return play.getJSONArray("streams").getJSONObject(0).getString("raw_url");
    }

    @Test
    public void playDataFallsBackBetweenMovieAndSeriesModesAndToAnAlternateSubject() throws Exception {
        // The trailing "&" after ep stops "ep=1" from also matching ep=12 and the like.
        upstream.data("subjectId=1001&se=1&ep=1&", streams("http://cdn/movie-as-series"));
        upstream.data("subjectId=2001&se=0&ep=0&", streams("http://cdn/series-as-movie"));
        upstream.data("\"keyword\":\"harbor lights\"", "{'items':[" + subject("2001", 2, "Harbor Lights", "Drama")
                + "," + subject("2002", 2, "Harbor Lights S2", "Drama") + "]}");
        upstream.data("subjectId=2002&se=2&ep=3&", streams("http://cdn/alternate"));
        upstream.data("/detail?subjectId=2005 ", "{'subject':" + subject("2005", 2, "Laugh Track", "Comedy")
                + ",'resource':{'seasons':[{'se':1,'maxEp':3}]}}");
        upstream.data("subjectId=2005&se=1&ep=1&", streams("http://cdn/laugh-1-1"));
        MainActivity main = startMain();

        // 1001 as se 0 ep 0 has no route and gets an empty envelope, so only the retry as S1E1 can
        // reach this stream.
        assertEquals("http://cdn/movie-as-series", rawUrl(main.getPlayData("1001", 0, 0, "iron-horizon")));
        // S1E1 of 2001 finds nothing, so the stream has to come from the retry as a movie with se
        // 0 and ep 0.
        assertEquals("http://cdn/series-as-movie", rawUrl(main.getPlayData("2001", 1, 1, "harbor-lights")));
        // S2E3 of 2001 fails in both modes; the search for "harbor lights", the detailPath with
        // hyphens turned into spaces, lists 2002, whose S2E3 has a stream.
        assertEquals("http://cdn/alternate", rawUrl(main.getPlayData("2001", 2, 3, "harbor-lights")));
        // Without a detailPath the details say it is a series, so it starts at S1E1.
        assertEquals("http://cdn/laugh-1-1", rawUrl(main.getPlayData("2005", 0, 0, "")));
        // Season 5 has no route under any subject, so the expected result is no_stream with
        // hasResource false.
        JSONObject none = main.getPlayData("2001", 5, 1, "harbor-lights");
        assertEquals("no_stream", none.getString("status"));
        assertEquals(false, none.getBoolean("hasResource"));
    }
}
