package com.cyrevo.stream;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebResourceResponse;

import androidx.fragment.app.FragmentActivity;

import com.cyrevo.stream.data.WatchlistManager;
import com.cyrevo.stream.model.MediaItem;
import com.cyrevo.stream.ui.PlaybackActivity;
import com.cyrevo.stream.ui.PlaybackVideoFragment;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {
    private static final String TAG = "CyreVoNative";
    private static final String H5_BASE = System.getProperty("cyrevo.api_base", "https://h5-api.aoneroom.com/wefeed-h5api-bff");
    private static final String MOVIE_BOX_CO = "https://movie-box.co";
    private static final String THE_MOVIE_BOX = "https://themoviebox.xyz";

    private static MainActivity sInstance;
    public static MainActivity getInstance() { return sInstance; }

    private final OkHttpClient apiHttpClient = new OkHttpClient.Builder()
            .connectTimeout(25, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .followRedirects(true)
            .build();

    private final OkHttpClient streamHttpClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .writeTimeout(0, TimeUnit.MILLISECONDS)
            .followRedirects(true)
            .build();

    public OkHttpClient getApiHttpClient() {
        return apiHttpClient;
    }

    private LocalStreamServer localServer;
    private String cachedToken = null;
    private long tokenAcquiredTime = 0;

    private long lastErrorToastTime = 0;
    private String lastErrorMessage = "";

    public void notifyPlayerStreamError(String message) {
        runOnUiThread(() -> {
            long now = System.currentTimeMillis();
            if (now - lastErrorToastTime < 2500 && message.equals(lastErrorMessage)) return;
            lastErrorToastTime = now;
            lastErrorMessage = message;
            Log.w(TAG, "[PlayerStreamError] " + message);
            try {
                android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_SHORT).show();
            } catch (Exception e) {}
        });
    }

    public static void playMediaItem(android.app.Activity activity, MediaItem media) {
        int season = (media.getSubjectType() == 2) ? 1 : 0;
        int episode = (media.getSubjectType() == 2) ? 1 : 0;
        playMediaItem(activity, media, season, episode);
    }

    public static void playMediaItem(android.app.Activity activity, MediaItem media, int season, int episode) {
        if (activity == null || media == null) return;

        int safeSeason = (media.getSubjectType() != 1 && media.isSeries()) ? season : 0;
        int safeEpisode = (media.getSubjectType() != 1 && media.isSeries()) ? episode : 0;

        android.widget.Toast.makeText(activity, "Resolving stream for " + media.getTitle() + "...", android.widget.Toast.LENGTH_SHORT).show();
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                JSONObject playData = null;
                if (getInstance() != null) {
                    playData = getInstance().getPlayData(media.getId(), safeSeason, safeEpisode, media.getDetailPath());
                }

                if (playData != null) {
                    boolean hasResource = playData.optBoolean("hasResource", false);
                    JSONArray streams = playData.optJSONArray("streams");
                    JSONArray captions = playData.optJSONArray("captions");

                    if (hasResource && streams != null && streams.length() > 0) {
                        String playUrl = streams.getJSONObject(0).optString("stream_url");
                        String computedProgressKey = (safeSeason > 0 && safeEpisode > 0) ? (media.getId() + "_s" + safeSeason + "e" + safeEpisode) : media.getId();
                        
                        long savedPositionMs = media.getPositionMs() > 0 ? media.getPositionMs() : WatchlistManager.getInstance(activity).getProgress(media.getId(), safeSeason, safeEpisode);
                        if (savedPositionMs <= 0) {
                            savedPositionMs = WatchlistManager.getInstance(activity).getProgress(computedProgressKey);
                        }
                        final long finalSavedPositionMs = savedPositionMs;

                        media.setSeason(safeSeason);
                        media.setEpisode(safeEpisode);
                        media.setPlaybackPositionMs(finalSavedPositionMs);

                        activity.runOnUiThread(() -> {
                            // Save to history/resume list on play start
                            WatchlistManager.getInstance(activity).saveToHistory(media, finalSavedPositionMs);

                            android.content.Intent intent = new android.content.Intent(activity, PlaybackActivity.class);
                            intent.putExtra("STREAM_URL", playUrl);

                            String cleanTitle = media.getTitle() != null ? media.getTitle().replaceAll("(?i)\\s+S\\d+.*$", "").trim() : "Nexus TV";
                            String displayTitle = (safeSeason > 0 && safeEpisode > 0) ? (cleanTitle + " - S" + safeSeason + "E" + safeEpisode) : (media.getTitle() != null ? media.getTitle() : cleanTitle);
                            intent.putExtra("TITLE", displayTitle);
                            intent.putExtra("SUBTITLE", media.getGenre());
                            intent.putExtra("ITEM_ID", media.getId());
                            intent.putExtra("PROGRESS_KEY", computedProgressKey);
                            intent.putExtra("SEASON", safeSeason);
                            intent.putExtra("EPISODE", safeEpisode);
                            intent.putExtra("START_POSITION", finalSavedPositionMs);
                            intent.putExtra(PlaybackVideoFragment.EXTRA_START_POSITION_MS, finalSavedPositionMs);
                            intent.putExtra("STREAMS_JSON", streams.toString());
                            intent.putExtra("CAPTIONS_JSON", captions != null ? captions.toString() : "[]");
                            intent.putExtra("MEDIA_ITEM", media);
                            activity.startActivity(intent);
                        });
                        return;
                    }
                }

                activity.runOnUiThread(() -> {
                    String msg = (safeSeason > 0 && safeEpisode > 0) ? 
                            ("Episode " + safeEpisode + " is currently unavailable upstream. Please select another episode.") : 
                            "This title is currently unavailable upstream. Please try another title.";
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        new android.app.AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                                .setTitle("Stream Unavailable")
                                .setMessage(msg)
                                .setPositiveButton("OK", null)
                                .show();
                    } else {
                        android.widget.Toast.makeText(activity, msg, android.widget.Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "playMediaItem failed: " + e.getMessage(), e);
                activity.runOnUiThread(() -> android.widget.Toast.makeText(activity, "Stream resolution error: " + e.getMessage(), android.widget.Toast.LENGTH_SHORT).show());
            }
        });
    }

    public static int extractEpNumber(JSONObject epObj, int index) {
        if (epObj == null) return index + 1;
        if (epObj.has("episodeNumber") && epObj.optInt("episodeNumber", -1) > 0) return epObj.optInt("episodeNumber");
        if (epObj.has("episode") && epObj.optInt("episode", -1) > 0) return epObj.optInt("episode");
        if (epObj.has("ep") && epObj.optInt("ep", -1) > 0) return epObj.optInt("ep");

        String text = epObj.optString("name", epObj.optString("title", ""));
        if (!text.isEmpty()) {
            java.util.regex.Pattern p1 = java.util.regex.Pattern.compile("(?i)(?:E|EP|Episode|\\d+x)[.\\s_-]*(\\d+)");
            java.util.regex.Matcher m1 = p1.matcher(text);
            if (m1.find()) {
                try { return Integer.parseInt(m1.group(1)); } catch (Exception e) {}
            }
            java.util.regex.Pattern p2 = java.util.regex.Pattern.compile("^(\\d+)[.\\s_-]");
            java.util.regex.Matcher m2 = p2.matcher(text);
            if (m2.find()) {
                try { return Integer.parseInt(m2.group(1)); } catch (Exception e) {}
            }
        }
        return index + 1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        AdManager.getInstance().init(this);

        // Allow layout into display cutouts
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        // Black window background
        getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.BLACK));
        if (getWindow().getDecorView() != null) {
            getWindow().getDecorView().setBackgroundColor(android.graphics.Color.BLACK);
        }

        // Lock orientation to landscape
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        // Clear the WebView cache
        try {
            android.webkit.WebView tempWebView = new android.webkit.WebView(this);
            tempWebView.clearCache(true);
            tempWebView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
            tempWebView.destroy();
        } catch (Exception e) {}

        startLocalStreamServer();
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_browse_fragment, new com.cyrevo.stream.ui.MainBrowseFragment())
                    .commit();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (localServer == null || !localServer.isRunning()) {
            startLocalStreamServer();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (sInstance == this) sInstance = null;
        if (localServer != null) {
            localServer.stop();
        }
    }

    private void startLocalStreamServer() {
        try {
            if (localServer != null) localServer.stop();
            localServer = new LocalStreamServer(streamHttpClient, apiHttpClient, this::notifyPlayerStreamError);
            localServer.start();
            Log.i(TAG, "LocalStreamServer active on port: " + localServer.getPort());
        } catch (Exception e) {
            Log.e(TAG, "Failed to start LocalStreamServer: " + e.getMessage(), e);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public interface StreamErrorListener {
        void onStreamError(String message);
    }

    // ========================================================================
    // Token acquisition & signing
    // ========================================================================

    private synchronized String getValidToken() throws Exception {
        long now = System.currentTimeMillis();
        if (cachedToken != null && (now - tokenAcquiredTime) < 45 * 60 * 1000) {
            return cachedToken;
        }

        long timeSec = now / 1000;
        String reversedTs = new StringBuilder(String.valueOf(timeSec)).reverse().toString();
        String signature = md5(reversedTs);
        String tokenHeader = timeSec + "," + signature;

        Request req = new Request.Builder()
                .url(H5_BASE + "/home")
                .header("Accept", "application/json")
                .header("Origin", THE_MOVIE_BOX)
                .header("Referer", THE_MOVIE_BOX + "/")
                .header("User-Agent", "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36")
                .header("X-Client-Info", "{\"timezone\":\"UTC\"}")
                .header("X-Client-Token", tokenHeader)
                .header("X-Family-Mode", "0")
                .header("X-Language", "en")
                .build();

        try (Response resp = apiHttpClient.newCall(req).execute()) {
            String xUser = resp.header("x-user");
            if (xUser == null) xUser = resp.header("X-User");
            if (xUser != null) {
                JSONObject userJson = new JSONObject(xUser);
                cachedToken = userJson.getString("token");
                tokenAcquiredTime = now;
                Log.i(TAG, "Device successfully acquired guest token.");
                return cachedToken;
            }
        }
        throw new IllegalStateException("Failed to acquire session token from H5 BFF.");
    }

    private Request.Builder newAuthRequest(String path, String referer) throws Exception {
        String token = getValidToken();
        long timeSec = System.currentTimeMillis() / 1000;
        String reversedTs = new StringBuilder(String.valueOf(timeSec)).reverse().toString();
        String signature = md5(reversedTs);
        String tokenHeader = timeSec + "," + signature;

        return new Request.Builder()
                .url(H5_BASE + path)
                .header("Accept", "application/json")
                .header("Authorization", "Bearer " + token)
                .header("Origin", THE_MOVIE_BOX)
                .header("Referer", referer != null ? referer : THE_MOVIE_BOX + "/")
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                .header("X-Client-Info", "{\"timezone\":\"UTC\"}")
                .header("X-Client-Token", tokenHeader)
                .header("X-Family-Mode", "0")
                .header("X-Language", "en");
    }

    // ========================================================================
    // Native Handlers
    // ========================================================================

    public JSONObject getHomeData() throws Exception {
        Request req = newAuthRequest("/home", null).build();
        try (Response resp = apiHttpClient.newCall(req).execute()) {
            String body = resp.body() != null ? resp.body().string() : "{}";
            JSONObject bff = new JSONObject(body);
            JSONArray opList = bff.optJSONObject("data") != null ? bff.getJSONObject("data").optJSONArray("operatingList") : new JSONArray();

            JSONArray newSections = new JSONArray();
            JSONArray hero = new JSONArray();

            for (int i = 0; opList != null && i < opList.length(); i++) {
                JSONObject oper = opList.getJSONObject(i);
                String title = oper.optString("title", "").trim();
                JSONArray subs = oper.optJSONArray("subjects");

                if (title.isEmpty() || subs == null || subs.length() == 0) continue;

                JSONArray nativeItems = new JSONArray();
                for (int j = 0; j < subs.length(); j++) {
                    JSONObject sub = subs.getJSONObject(j);
                    if (!sub.optBoolean("hasResource", true)) continue;

                    JSONObject cover = sub.optJSONObject("cover");
                    String coverUrl = cover != null ? cover.optString("url") : sub.optString("cover");

                    JSONObject card = new JSONObject();
                    card.put("id", String.valueOf(sub.opt("subjectId")));
                    card.put("title", sub.optString("title"));
                    card.put("cover", coverUrl);
                    card.put("releaseDate", sub.optString("releaseDate", ""));
                    card.put("genre", sub.optString("genre", ""));
                    card.put("duration", sub.optInt("duration", 0));
                    card.put("detailPath", sub.optString("detailPath", ""));
                    card.put("hasResource", true);
                    card.put("subjectType", sub.optInt("subjectType", 1));

                    nativeItems.put(card);
                }

                if (nativeItems.length() > 0) {
                    JSONObject sec = new JSONObject();
                    sec.put("title", title);
                    sec.put("items", nativeItems);
                    newSections.put(sec);

                    if (hero.length() == 0 && nativeItems.length() >= 3) {
                        for (int h = 0; h < Math.min(5, nativeItems.length()); h++) {
                            hero.put(nativeItems.get(h));
                        }
                    }
                }
            }

            JSONObject out = new JSONObject();
            out.put("status", "success");
            out.put("hero", hero);
            out.put("sections", newSections);
            return out;
        }
    }

    public WebResourceResponse handleHome() throws Exception {
        JSONObject data = getHomeData();
        return createJsonResponse(200, data.toString());
    }

    public JSONObject getSearchData(String keyword) throws Exception {
        JSONObject payload = new JSONObject();
        payload.put("keyword", keyword);
        payload.put("pageNum", 1);
        payload.put("pageSize", 30);

        RequestBody body = RequestBody.create(payload.toString(), MediaType.parse("application/json"));
        Request req = newAuthRequest("/subject/search", null)
                .post(body)
                .build();

        try (Response resp = apiHttpClient.newCall(req).execute()) {
            String respBody = resp.body() != null ? resp.body().string() : "{}";
            JSONObject bff = new JSONObject(respBody);
            JSONArray nItems = bff.optJSONObject("data") != null ? 
                               bff.getJSONObject("data").optJSONArray("items") : new JSONArray();

            JSONArray resultItems = new JSONArray();
            for (int i = 0; nItems != null && i < nItems.length(); i++) {
                JSONObject sub = nItems.getJSONObject(i);
                JSONObject cover = sub.optJSONObject("cover");
                String coverUrl = cover != null ? cover.optString("url") : sub.optString("cover");

                JSONObject card = new JSONObject();
                card.put("id", String.valueOf(sub.opt("subjectId")));
                card.put("title", sub.optString("title"));
                card.put("cover", coverUrl);
                card.put("releaseDate", sub.optString("releaseDate", ""));
                card.put("genre", sub.optString("genre", ""));
                card.put("duration", sub.optInt("duration", 0));
                card.put("detailPath", sub.optString("detailPath", ""));
                card.put("hasResource", sub.optBoolean("hasResource", true));
                card.put("subjectType", sub.optInt("subjectType", 1));

                resultItems.put(card);
            }

            JSONObject out = new JSONObject();
            out.put("status", "success");
            out.put("query", keyword);
            out.put("items", resultItems);
            return out;
        }
    }

    public WebResourceResponse handleSearch(String keyword) throws Exception {
        JSONObject data = getSearchData(keyword);
        return createJsonResponse(200, data.toString());
    }

    public JSONObject getDetailData(String subjectId) throws Exception {
        Request req = newAuthRequest("/detail?subjectId=" + subjectId, null).build();
        try (Response resp = apiHttpClient.newCall(req).execute()) {
            String body = resp.body() != null ? resp.body().string() : "{}";
            JSONObject bff = new JSONObject(body);
            JSONObject data = bff.optJSONObject("data") != null ? bff.getJSONObject("data") : new JSONObject();
            JSONObject sub = data.optJSONObject("subject") != null ? data.getJSONObject("subject") : new JSONObject();
            JSONObject metadata = data.optJSONObject("metadata") != null ? data.getJSONObject("metadata") : new JSONObject();

            JSONObject coverObj = sub.optJSONObject("cover");
            String cover = coverObj != null ? coverObj.optString("url") : sub.optString("cover");

            JSONArray existingStars = data.optJSONArray("stars");
            JSONArray finalStars = new JSONArray();
            if (existingStars != null) {
                for (int i = 0; i < Math.min(12, existingStars.length()); i++) {
                    JSONObject s = existingStars.getJSONObject(i);
                    JSONObject star = new JSONObject();
                    star.put("name", s.optString("name"));
                    star.put("character", s.optString("character", ""));
                    star.put("avatar", s.optString("avatarUrl", ""));
                    finalStars.put(star);
                }
            }

            JSONObject resource = data.optJSONObject("resource");
            JSONArray rawSeasons = resource != null ? resource.optJSONArray("seasons") : null;

            int rawSubjectType = sub.optInt("subjectType", 1);
            boolean hasRealSeasons = false;
            if (rawSeasons != null && rawSubjectType != 1) {
                for (int i = 0; i < rawSeasons.length(); i++) {
                    JSONObject rs = rawSeasons.getJSONObject(i);
                    int se = rs.optInt("se", 0);
                    int maxEp = rs.optInt("maxEp", 0);
                    String allEp = rs.optString("allEp", "").trim();
                    if (se > 0 || maxEp > 1 || (allEp.length() > 0 && allEp.contains(","))) {
                        hasRealSeasons = true;
                        break;
                    }
                }
            }
            boolean isSeries = (rawSubjectType == 2) && hasRealSeasons;

            JSONArray finalSeasons = new JSONArray();
            if (isSeries && rawSeasons != null) {
                for (int i = 0; i < rawSeasons.length(); i++) {
                    JSONObject seasonObj = rawSeasons.getJSONObject(i);
                    int seNum = seasonObj.optInt("se", 0);
                    int maxEp = seasonObj.optInt("maxEp", 0);

                    if (seNum == 0 && maxEp == 0) continue;
                    seNum = Math.max(1, seNum);

                    String allEpStr = seasonObj.optString("allEp", "");
                    JSONArray epList = new JSONArray();
                    java.util.List<Integer> parsedEpisodes = new java.util.ArrayList<>();

                    if (!allEpStr.isEmpty()) {
                        java.util.regex.Pattern p = java.util.regex.Pattern.compile("\\d+");
                        java.util.regex.Matcher m = p.matcher(allEpStr);
                        while (m.find()) {
                            try {
                                int v = Integer.parseInt(m.group());
                                if (!parsedEpisodes.contains(v)) parsedEpisodes.add(v);
                            } catch (NumberFormatException e) {}
                        }
                    }

                    java.util.Map<Integer, String> epTitles = new java.util.HashMap<>();
                    JSONArray jarr = seasonObj.optJSONArray("episodes");
                    if (jarr == null) jarr = seasonObj.optJSONArray("episodeList");
                    if (jarr != null) {
                        for (int k = 0; k < jarr.length(); k++) {
                            JSONObject e = jarr.optJSONObject(k);
                            if (e != null) {
                                int eNum = extractEpNumber(e, k);
                                if (eNum > 0) {
                                    if (!parsedEpisodes.contains(eNum)) parsedEpisodes.add(eNum);
                                    String eTitle = e.optString("title", e.optString("name", "Episode " + eNum));
                                    epTitles.put(eNum, eTitle);
                                }
                            }
                        }
                    }

                    int finalMax = maxEp;
                    for (int v : parsedEpisodes) if (v > finalMax) finalMax = v;
                    if (finalMax <= 0) finalMax = 1;

                    java.util.List<Integer> completeEps = new java.util.ArrayList<>();
                    for (int e = 1; e <= finalMax; e++) completeEps.add(e);
                    java.util.Collections.sort(completeEps);

                    for (int epNum : completeEps) {
                        JSONObject epEntry = new JSONObject();
                        epEntry.put("episode", epNum);
                        String title = epTitles.containsKey(epNum) ? epTitles.get(epNum) : "Episode " + epNum;
                        epEntry.put("title", title);
                        epEntry.put("season", seNum);
                        epList.put(epEntry);
                    }

                    JSONObject sObj = new JSONObject();
                    sObj.put("season", seNum);
                    sObj.put("episodes", epList);
                    if (seasonObj.has("subjectId") && !seasonObj.optString("subjectId").isEmpty()) {
                        sObj.put("subjectId", seasonObj.optString("subjectId"));
                    }
                    finalSeasons.put(sObj);
                }
            }

            String desc = sub.optString("description", metadata.optString("description", "No overview provided."));

            JSONObject subObj = new JSONObject();
            subObj.put("id", String.valueOf(sub.opt("subjectId")));
            subObj.put("title", sub.optString("title", metadata.optString("title")));
            subObj.put("description", desc);
            subObj.put("cover", cover);
            subObj.put("releaseDate", sub.optString("releaseDate"));
            subObj.put("genre", sub.optString("genre"));
            subObj.put("country", sub.optString("country"));
            subObj.put("duration", sub.optInt("duration", 0));
            subObj.put("detailPath", sub.optString("detailPath"));
            subObj.put("hasResource", sub.optBoolean("hasResource", true));
            subObj.put("subjectType", isSeries ? 2 : 1);
            subObj.put("score", sub.optString("score", "8.4"));
            subObj.put("stars", finalStars);

            JSONObject out = new JSONObject();
            out.put("status", "success");
            out.put("subject", subObj);
            out.put("seasons", finalSeasons);
            return out;
        }
    }

    public WebResourceResponse handleDetail(String subjectId) throws Exception {
        JSONObject data = getDetailData(subjectId);
        return createJsonResponse(200, data.toString());
    }

    public JSONObject getPlayData(String subjectId, int season, int episode, String detailPath) {
        try {
            String realDetailPath = detailPath;
            if (realDetailPath == null || realDetailPath.isEmpty()) {
                try {
                    JSONObject detailBff = getDetailData(subjectId);
                    JSONObject subObj = detailBff.optJSONObject("subject");
                    if (subObj != null) {
                        realDetailPath = subObj.optString("detailPath", null);
                        int rType = subObj.optInt("subjectType", 1);
                        if (rType == 2 && season == 0 && episode == 0) {
                            season = 1;
                            episode = 1;
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "detailPath lookup note: " + e.getMessage());
                }
            }

            JSONObject playBff = executePlayWithFallback(subjectId, season, episode, realDetailPath);

            JSONArray streams = playBff.optJSONArray("streams");

            LocalStreamServer server = localServer;
            int port = (server != null) ? server.getPort() : 0;

            JSONArray cleanStreams = new JSONArray();
            if (streams != null) {
                for (int i = 0; i < streams.length(); i++) {
                    JSONObject s = streams.getJSONObject(i);
                    String rawUrl = s.optString("url");
                    String res = s.optString("resolutions", s.optString("resolution", "Auto"));
                    String fmt = s.optString("format", "MP4");

                    if (!rawUrl.isEmpty()) {
                        JSONObject cleanS = new JSONObject();
                        cleanS.put("resolution", res);
                        cleanS.put("format", fmt);
                        cleanS.put("raw_url", rawUrl);

                        String proxyUrl;
                        if (port > 0) {
                            // Route through the local socket proxy
                            String encoded = URLEncoder.encode(rawUrl, "UTF-8");
                            proxyUrl = "http://127.0.0.1:" + port + "/stream?url=" + encoded;
                        } else {
                            // Relative proxy path when the local server is not running
                            String encoded = URLEncoder.encode(rawUrl, "UTF-8");
                            proxyUrl = "/api/proxy-stream?url=" + encoded;
                        }
                        cleanS.put("stream_url", proxyUrl);
                        cleanS.put("vipLocked", s.optBoolean("vipLocked", false));
                        cleanStreams.put(cleanS);
                    }
                }
            }

            if (cleanStreams.length() == 0) {
                notifyPlayerStreamError("Stream source unavailable for this episode");
            }

            JSONArray cleanCaptions = new JSONArray();
            try {
                if (streams != null && streams.length() > 0) {
                    JSONObject first = streams.getJSONObject(0);
                    String sId = first.optString("id");
                    String sFmt = first.optString("format", "MP4");
                    String capPath = "/subject/caption?subjectId=" + subjectId + "&id=" + sId + "&format=" + sFmt;
                    if (realDetailPath != null && !realDetailPath.isEmpty()) {
                        capPath += "&detailPath=" + realDetailPath;
                    }

                    String refer = (realDetailPath != null) ? THE_MOVIE_BOX + "/movies/" + realDetailPath : THE_MOVIE_BOX + "/";
                    Request reqCap = newAuthRequest(capPath, refer).build();
                    try (Response cResp = apiHttpClient.newCall(reqCap).execute()) {
                        String cBody = cResp.body() != null ? cResp.body().string() : "{}";
                        JSONObject cJson = new JSONObject(cBody);
                        JSONArray rawCaps = cJson.optJSONObject("data") != null ? cJson.getJSONObject("data").optJSONArray("captions") : null;
                        if (rawCaps != null) {
                            for (int k = 0; k < rawCaps.length(); k++) {
                                JSONObject c = rawCaps.getJSONObject(k);
                                String capUrl = c.optString("url");
                                if (!capUrl.isEmpty()) {
                                    JSONObject cleanC = new JSONObject();
                                    cleanC.put("id", c.optString("id"));
                                    cleanC.put("lang", c.optString("lan", "en"));
                                    cleanC.put("label", c.optString("lanName", c.optString("lan", "English")));
                                    
                                    String subProxyUrl;
                                    if (port > 0) {
                                        String encoded = URLEncoder.encode(capUrl, "UTF-8");
                                        subProxyUrl = "http://127.0.0.1:" + port + "/subtitle?url=" + encoded;
                                    } else {
                                        String encoded = URLEncoder.encode(capUrl, "UTF-8");
                                        subProxyUrl = "/api/proxy-subtitle?url=" + encoded;
                                    }
                                    cleanC.put("url", subProxyUrl);
                                    cleanC.put("raw_url", capUrl);
                                    cleanCaptions.put(cleanC);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "Subtitles resolution error: " + e.getMessage());
            }

            JSONObject out = new JSONObject();
            out.put("status", cleanStreams.length() > 0 ? "success" : "no_stream");
            out.put("hasResource", cleanStreams.length() > 0);
            out.put("streams", cleanStreams);
            out.put("captions", cleanCaptions);
            return out;
        } catch (Exception e) {
            Log.e(TAG, "getPlayData error for subject " + subjectId + ": " + e.getMessage(), e);
            notifyPlayerStreamError("Stream source unavailable for this episode");
            try {
                JSONObject out = new JSONObject();
                out.put("status", "error");
                out.put("message", e.getMessage() != null ? e.getMessage() : "Stream resolution failed");
                out.put("hasResource", false);
                out.put("streams", new JSONArray());
                out.put("captions", new JSONArray());
                return out;
            } catch (Exception ex) {
                return new JSONObject();
            }
        }
    }

    public WebResourceResponse handlePlay(String subjectId, int season, int episode, String detailPath) {
        JSONObject data = getPlayData(subjectId, season, episode, detailPath);
        return createJsonResponse(200, data.toString());
    }

    private JSONObject executePlayWithFallback(String subjectId, int season, int episode, String detailPath) throws Exception {
        String playPath = "/subject/play?subjectId=" + subjectId + "&se=" + season + "&ep=" + episode + "&streamSignType=1";
        if (detailPath != null && !detailPath.isEmpty()) playPath += "&detailPath=" + detailPath;

        String refer = (detailPath != null) ? THE_MOVIE_BOX + "/movies/" + detailPath : THE_MOVIE_BOX + "/";

        Request reqDir = newAuthRequest(playPath, refer).build();
        try (Response resp = apiHttpClient.newCall(reqDir).execute()) {
            String body = resp.body() != null ? resp.body().string() : "{}";
            JSONObject bff = new JSONObject(body);
            JSONObject data = bff.optJSONObject("data") != null ? bff.getJSONObject("data") : new JSONObject();
            JSONArray streams = data.optJSONArray("streams");

            if ((streams == null || streams.length() == 0) && season == 1 && episode == 1) {
                Log.i(TAG, "0 streams for s=" + season + ", ep=" + episode + ". Falling back to Movie mode (0, 0)...");
                playPath = "/subject/play?subjectId=" + subjectId + "&se=0&ep=0&streamSignType=1";
                if (detailPath != null && !detailPath.isEmpty()) playPath += "&detailPath=" + detailPath;
                Request reqMovie = newAuthRequest(playPath, refer).build();
                try (Response respMovie = apiHttpClient.newCall(reqMovie).execute()) {
                    String bodyMovie = respMovie.body() != null ? respMovie.body().string() : "{}";
                    JSONObject bffMovie = new JSONObject(bodyMovie);
                    JSONObject dataMovie = bffMovie.optJSONObject("data");
                    if (dataMovie != null && dataMovie.optJSONArray("streams") != null && dataMovie.getJSONArray("streams").length() > 0) {
                        return dataMovie;
                    }
                }
            } else if ((streams == null || streams.length() == 0) && season == 0 && episode == 0) {
                Log.i(TAG, "0 streams for movie mode (0, 0). Falling back to Series mode (1, 1)...");
                playPath = "/subject/play?subjectId=" + subjectId + "&se=1&ep=1&streamSignType=1";
                if (detailPath != null && !detailPath.isEmpty()) playPath += "&detailPath=" + detailPath;
                Request reqSeries = newAuthRequest(playPath, refer).build();
                try (Response respSeries = apiHttpClient.newCall(reqSeries).execute()) {
                    String bodySeries = respSeries.body() != null ? respSeries.body().string() : "{}";
                    JSONObject bffSeries = new JSONObject(bodySeries);
                    JSONObject dataSeries = bffSeries.optJSONObject("data");
                    if (dataSeries != null && dataSeries.optJSONArray("streams") != null && dataSeries.getJSONArray("streams").length() > 0) {
                        return dataSeries;
                    }
                }
            }

            if (streams != null && streams.length() > 0) return data;
            if ((season > 0 || episode > 0)) {
                try {
                    String searchTitle = detailPath != null ? detailPath : "";
                    if (searchTitle.isEmpty()) {
                        try {
                            JSONObject detailBff = getDetailData(subjectId);
                            JSONObject sub = detailBff.optJSONObject("subject");
                            if (sub != null) searchTitle = sub.optString("title", "");
                        } catch (Exception ex) {}
                    }
                    if (!searchTitle.isEmpty()) {
                        searchTitle = searchTitle.replace("-", " ").replace("_", " ").trim();
                        JSONObject searchData = getSearchData(searchTitle);
                        JSONArray sItems = searchData.optJSONArray("items");
                        if (sItems != null) {
                            for (int i = 0; i < sItems.length(); i++) {
                                JSONObject si = sItems.getJSONObject(i);
                                String altId = si.optString("id");
                                if (!altId.isEmpty() && !altId.equals(subjectId)) {
                                    String altDet = si.optString("detailPath", "");
                                    String altRefer = altDet.isEmpty() ? THE_MOVIE_BOX + "/" : THE_MOVIE_BOX + "/movies/" + altDet;
                                    String altPlay = "/subject/play?subjectId=" + altId + "&se=" + season + "&ep=" + episode + "&streamSignType=1";
                                    if (!altDet.isEmpty()) altPlay += "&detailPath=" + altDet;
                                    
                                    Request altReq = newAuthRequest(altPlay, altRefer).build();
                                    try (Response altResp = apiHttpClient.newCall(altReq).execute()) {
                                        String altBody = altResp.body() != null ? altResp.body().string() : "{}";
                                        JSONObject altBff = new JSONObject(altBody);
                                        JSONObject altData = altBff.optJSONObject("data");
                                        if (altData != null && altData.optJSONArray("streams") != null && altData.getJSONArray("streams").length() > 0) {
                                            Log.i(TAG, "Multi-source fallback succeeded with alternate subject: " + altId);
                                            return altData;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Multi-source search fallback error: " + e.getMessage());
                }
            }
            return data;
        }
    }

    // ========================================================================
    // WebResourceResponse helpers
    // ========================================================================

    private WebResourceResponse createJsonResponse(int status, String jsonStr) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        headers.put("Access-Control-Allow-Origin", "*");
        return new WebResourceResponse(
                "application/json",
                "UTF-8",
                status,
                status == 200 ? "OK" : "Error",
                headers,
                new ByteArrayInputStream(jsonStr.getBytes(StandardCharsets.UTF_8))
        );
    }

    private static String md5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] hash = md.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                String s = Integer.toHexString(b & 0xFF);
                if (s.length() == 1) {
                    hex.append('0');
                }
                hex.append(s);
            }
            return hex.toString().toLowerCase();
        } catch (Exception e) {
            return "";
        }
    }

    private static int parseInt(String val, int fallback) {
        if (val == null) return fallback;
        try { return Integer.parseInt(val.trim()); } catch (Exception e) { return fallback; }
    }

    // ========================================================================
    // Local socket proxy server for streams and subtitles
    // ========================================================================

    public static class LocalStreamServer {
        private ServerSocket serverSocket;
        private int port = 0;
        private final ExecutorService threadPool = Executors.newCachedThreadPool();
        private volatile boolean isRunning = false;
        private final OkHttpClient streamClient;
        private final OkHttpClient apiClient;
        private final StreamErrorListener errorListener;

        public LocalStreamServer(OkHttpClient streamClient, OkHttpClient apiClient, StreamErrorListener errorListener) {
            this.streamClient = streamClient;
            this.apiClient = apiClient;
            this.errorListener = errorListener;
        }

        public synchronized void start() throws IOException {
            if (isRunning) return;
            serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            port = serverSocket.getLocalPort();
            isRunning = true;
            
            threadPool.execute(() -> {
                while (isRunning && !serverSocket.isClosed()) {
                    try {
                        Socket client = serverSocket.accept();
                        threadPool.execute(() -> handleClient(client));
                    } catch (IOException e) {
                        if (isRunning) continue;
                        break;
                    }
                }
            });
        }

        public int getPort() {
            return port;
        }

        public boolean isRunning() {
            return isRunning && serverSocket != null && !serverSocket.isClosed();
        }

        private void handleClient(Socket socket) {
            try {
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                
                String requestLine = reader.readLine();
                if (requestLine == null || requestLine.isEmpty()) return;
                
                String[] parts = requestLine.split(" ");
                if (parts.length < 2) return;
                
                String pathWithQuery = parts[1];
                String rangeHeader = null;
                
                String line;
                while ((line = reader.readLine()) != null && !line.isEmpty()) {
                    if (line.toLowerCase().startsWith("range:")) {
                        rangeHeader = line.substring(6).trim();
                    }
                }

                if (pathWithQuery.startsWith("/subtitle")) {
                    handleSubtitleRequest(pathWithQuery, out);
                    return;
                }

                int idx = pathWithQuery.indexOf("url=");
                if (idx == -1) {
                    sendHttpError(out, 400, "Missing url parameter");
                    return;
                }
                String encodedUrl = pathWithQuery.substring(idx + 4);
                String targetUrl;
                try {
                    targetUrl = URLDecoder.decode(encodedUrl, "UTF-8");
                } catch (Exception e) {
                    targetUrl = encodedUrl;
                }
                
                if (!targetUrl.startsWith("http")) {
                    sendHttpError(out, 400, "Invalid target URL");
                    return;
                }

                Request.Builder reqBuilder = new Request.Builder()
                        .url(targetUrl)
                        .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36")
                        .header("Referer", MOVIE_BOX_CO + "/")
                        .header("Origin", MOVIE_BOX_CO);
                
                if (rangeHeader != null) {
                    reqBuilder.header("Range", rangeHeader);
                }

                try (Response resp = streamClient.newCall(reqBuilder.build()).execute()) {
                    int code = resp.code();
                    if (!resp.isSuccessful() && code != 206) {
                        Log.e(TAG, "Upstream CDN returned error: HTTP " + code + " for URL: " + targetUrl);
                        String errMsg = (code == 403 || code == 401) ? 
                                ("CDN stream authorization expired (HTTP " + code + ").") : 
                                ("CDN stream unavailable (HTTP " + code + ").");
                        if (errorListener != null) {
                            errorListener.onStreamError(errMsg);
                        }
                        sendHttpError(out, code, errMsg);
                        return;
                    }
                    
                    String statusMessage = (code == 206) ? "Partial Content" : "OK";
                    StringBuilder rb = new StringBuilder();
                    rb.append("HTTP/1.1 ").append(code).append(" ").append(statusMessage).append("\r\n");
                    rb.append("Content-Type: video/mp4\r\n");
                    rb.append("Accept-Ranges: bytes\r\n");
                    rb.append("Access-Control-Allow-Origin: *\r\n");
                    
                    String contentRange = resp.header("Content-Range");
                    if (contentRange != null) {
                        rb.append("Content-Range: ").append(contentRange).append("\r\n");
                    }
                    
                    String contentLength = resp.header("Content-Length");
                    if (contentLength != null) {
                        rb.append("Content-Length: ").append(contentLength).append("\r\n");
                    }
                    
                    rb.append("Connection: close\r\n");
                    rb.append("\r\n");
                    
                    out.write(rb.toString().getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    
                    ResponseBody body = resp.body();
                    if (body != null) {
                        try (InputStream bodyIn = body.byteStream()) {
                            byte[] buf = new byte[32768];
                            int bytesRead;
                            while ((bytesRead = bodyIn.read(buf)) != -1) {
                                out.write(buf, 0, bytesRead);
                            }
                            out.flush();
                        } catch (IOException e) {
                            // Copy interrupted, e.g. the player closed the connection
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Upstream CDN request failed: " + e.getMessage());
                    // A locally closed socket is not reported to the player
                    if (errorListener != null
                            && (!(e instanceof SocketException) || !"Socket closed".equalsIgnoreCase(e.getMessage()))) {
                        errorListener.onStreamError("CDN stream connection failed: "
                                + (e.getMessage() != null ? e.getMessage() : "Network error"));
                    }
                    sendHttpError(out, 502, "CDN Stream Error: "
                            + (e.getMessage() != null ? e.getMessage() : "Connection failed"));
                }
            } catch (Exception e) {
                Log.w(TAG, "Socket client error: " + e.getMessage());
            } finally {
                try { socket.close(); } catch (Exception e) { Log.w(TAG, "Socket client error: " + e.getMessage()); }
            }
        }

        private void handleSubtitleRequest(String pathWithQuery, OutputStream out) {
            int idx = pathWithQuery.indexOf("url=");
            if (idx == -1) {
                sendHttpError(out, 400, "Missing url parameter");
                return;
            }
            String encodedUrl = pathWithQuery.substring(idx + 4);
            String targetUrl;
            try {
                targetUrl = URLDecoder.decode(encodedUrl, "UTF-8");
            } catch (Exception e) {
                targetUrl = encodedUrl;
            }
            
            Request req = new Request.Builder()
                    .url(targetUrl)
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                    .header("Referer", MOVIE_BOX_CO + "/")
                    .build();
            try (Response resp = apiClient.newCall(req).execute()) {
                String rawText = resp.body() != null ? resp.body().string() : "";
                // Normalize newlines
                rawText = rawText.replace("\r\n", "\n").replace("\r", "\n").trim();

                // Auto-convert SRT to WebVTT
                String vttText;
                if (!rawText.startsWith("WEBVTT")) {
                    // It is most likely SRT, convert
                    java.util.regex.Pattern p = java.util.regex.Pattern.compile("(\\d{2}:\\d{2}:\\d{2}),(\\d{3})");
                    java.util.regex.Matcher m = p.matcher(rawText);
                    vttText = "WEBVTT\n\n" + m.replaceAll("$1.$2");
                } else {
                    vttText = rawText;
                }

                byte[] bytes = vttText.getBytes(StandardCharsets.UTF_8);
                String headers = "HTTP/1.1 200 OK\r\n" +
                        "Content-Type: text/vtt; charset=utf-8\r\n" +
                        "Access-Control-Allow-Origin: *\r\n" +
                        "Content-Length: " + bytes.length + "\r\n" +
                        "Connection: close\r\n\r\n";
                out.write(headers.getBytes(StandardCharsets.UTF_8));
                out.write(bytes);
                out.flush();
            } catch (Exception e) {
                sendHttpError(out, 502, "Subtitle Proxy Error");
            }
        }

        private void sendHttpError(OutputStream out, int code, String msg) {
            try {
                byte[] bytes = msg.getBytes(StandardCharsets.UTF_8);
                String headers = "HTTP/1.1 " + code + " Error\r\n" +
                        "Content-Type: text/plain; charset=utf-8\r\n" +
                        "Access-Control-Allow-Origin: *\r\n" +
                        "Content-Length: " + bytes.length + "\r\n" +
                        "Connection: close\r\n\r\n" + msg;
                out.write(headers.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (Exception e) {}
        }

        public synchronized void stop() {
            isRunning = false;
            if (serverSocket != null && !serverSocket.isClosed()) {
                try {
                    serverSocket.close();
                } catch (Exception e) {}
            }
        }
    }
}
