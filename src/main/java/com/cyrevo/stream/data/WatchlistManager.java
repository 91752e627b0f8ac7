/*
 * Stores a continue-watching history, a user watchlist and per-item playback positions in one
 * private SharedPreferences file, keeping the two lists as JSON arrays of MediaItem. One lazily
 * created instance holds the preferences, and every public method synchronizes on it. Each
 * read-modify-write of a list therefore runs as one step for callers sharing that instance. Every
 * list operation decodes the stored array afresh, changes it and writes it back whole. Saving to
 * history first rewrites the list, then calls saveProgress, which writes the progress keys and
 * updates the matching history entry again.
 */
package com.cyrevo.stream.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.cyrevo.stream.model.MediaItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WatchlistManager {

    private static final String PREF_NAME = "nexus_tv_library";
    private static final String KEY_CONTINUE_WATCHING = "continue_watching";
    private static final String KEY_WATCHLIST = "watchlist";
    private static final String KEY_PROGRESS_PREFIX = "prog_";

    /**
     * Cap on continue-watching entries; after a new item goes to the front, anything beyond the
     * first 20 is dropped.
     */
    private static final int MAX_HISTORY = 20;

    private static WatchlistManager sInstance;
    private final SharedPreferences prefs;

    private WatchlistManager(Context context) {
        // The application context is kept rather than the caller's, so the shared instance stays
        // usable after the caller's context is gone.
        this.prefs = context.getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized on the class so two first calls on different threads cannot build two
     * instances; later calls ignore the context argument.
     */
    public static synchronized WatchlistManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WatchlistManager(context);
        }
        return sInstance;
    }

    // ======================== Continue Watching ========================

    public synchronized void saveToHistory(MediaItem item) {
        // Reuses the stored position for this item's season and episode, so re-saving an item
        // keeps where playback stopped; an episode never watched gets 0.
        long existingProgress = getProgress(item.getId(), item.getSeason(), item.getEpisode());
        saveToHistory(item, existingProgress);
    }

    public synchronized void saveToHistory(MediaItem item, long positionMs) {
        if (item == null || item.getId().isEmpty()) return;

        // Update item with current position in memory (shared reference)
        item.setPlaybackPositionMs(positionMs);
        // An existing timestamp is kept; only an unset (zero or negative) one gets the current
        // time.
        if (item.getTimestamp() <= 0) {
            item.setTimestamp(System.currentTimeMillis());
        }

        Log.d("ContinueWatching", "Saved TV Progress: " + item.toJson().toString());

        // The first entry with the same id is removed and the item is reinserted at index 0, so
        // history is newest first with one entry per id: with ids [A, B, C], saving B gives [B, A,
        // C].
        List<MediaItem> list = getContinueWatching();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId().equals(item.getId())) {
                list.remove(i);
                break;
            }
        }
        list.add(0, item);
        // With 21 entries after insertion, subList(0, 20) keeps the 20 newest.
        if (list.size() > MAX_HISTORY) {
            list = list.subList(0, MAX_HISTORY);
        }
        saveList(KEY_CONTINUE_WATCHING, list);

        // Persist the per-item progress keys too
        if (positionMs > 0) {
            // Only reached with a positive position, so a save at 0 leaves stored progress keys
            // unchanged; saveProgress then reloads the list just written and restamps the entry's
            // timestamp.
            saveProgress(item.getId(), item.getSeason(), item.getEpisode(), positionMs, item.getDurationMs());
        }
    }

    // ======================== Playback Progress ========================

    public synchronized void saveProgress(String itemId, long positionMs, long durationMs) {
        // Season and episode 0 select the key without an episode suffix.
        saveProgress(itemId, 0, 0, positionMs, durationMs);
    }

    public synchronized void saveProgress(String itemId, int season, int episode, long positionMs, long durationMs) {
        if (itemId == null || itemId.isEmpty()) return;
        // Key example: id "42", season 2, episode 5 gives "prog_42_s2e5"; if either number is 0 or
        // less the key is just "prog_42".
        String key = KEY_PROGRESS_PREFIX + itemId + (season > 0 && episode > 0 ? "_s" + season + "e" + episode : "");
        prefs.edit().putLong(key, positionMs).apply();
        
        // For an episode the position is also copied to the series-level key, so getProgress(id)
        // without an episode returns the last episode position written.
        if (season > 0 && episode > 0) {
             prefs.edit().putLong(KEY_PROGRESS_PREFIX + itemId, positionMs).apply();
        }
        
        // Only an entry already in the history is updated; progress for any other id lives in the
        // keys alone and the list is not rewritten.
        List<MediaItem> list = getContinueWatching();
        boolean found = false;
        for (MediaItem m : list) {
            if (m.getId().equals(itemId)) {
                m.setPlaybackPositionMs(positionMs);
                // A non-positive duration, season or episode leaves the stored value as it was.
                if (durationMs > 0) m.setDurationMs(durationMs);
                if (season > 0) m.setSeason(season);
                if (episode > 0) m.setEpisode(episode);
                m.setTimestamp(System.currentTimeMillis());
                found = true;
                break;
            }
        }
        if (found) {
            saveList(KEY_CONTINUE_WATCHING, list);
        }
    }

    public synchronized long getProgress(String itemId) {
        return getProgress(itemId, 0, 0);
    }

    public synchronized long getProgress(String itemId, int season, int episode) {
        if (itemId == null || itemId.isEmpty()) return 0;
        if (season > 0 && episode > 0) {
             // An episode reads only its own key, so one never watched starts at zero; the
             // series-level key holds another episode's position.
             return prefs.getLong(KEY_PROGRESS_PREFIX + itemId + "_s" + season + "e" + episode, 0);
        }
        return prefs.getLong(KEY_PROGRESS_PREFIX + itemId, 0);
    }

    /**
     * Returns a new list decoded from preferences on each call; changes to it are stored only
     * through saveList.
     */
    public synchronized List<MediaItem> getContinueWatching() {
        return loadList(KEY_CONTINUE_WATCHING);
    }

    // ======================== Watchlist ========================

    public synchronized void toggleWatchlist(MediaItem item) {
        // Adds the item at the front when no entry has its id, otherwise removes that entry, so
        // two calls with the same item restore the original list.
        if (item == null || item.getId().isEmpty()) return;
        List<MediaItem> list = getWatchlist();
        boolean removed = false;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId().equals(item.getId())) {
                list.remove(i);
                removed = true;
                break;
            }
        }
        if (!removed) {
            list.add(0, item);
        }
        saveList(KEY_WATCHLIST, list);
    }

    /**
     * Decodes the whole stored watchlist on every call and scans it linearly.
     */
    public synchronized boolean isInWatchlist(String itemId) {
        if (itemId == null || itemId.isEmpty()) return false;
        List<MediaItem> list = getWatchlist();
        for (MediaItem item : list) {
            if (item.getId().equals(itemId)) return true;
        }
        return false;
    }

    public synchronized List<MediaItem> getWatchlist() {
        return loadList(KEY_WATCHLIST);
    }

    // ======================== Internal Helpers ========================

    private void saveList(String key, List<MediaItem> list) {
        // Replaces the whole stored string; apply() writes to disk asynchronously, while later
        // reads through these preferences see the new value at once.
        JSONArray arr = new JSONArray();
        for (MediaItem item : list) {
            arr.put(item.toJson());
        }
        prefs.edit().putString(key, arr.toString()).apply();
    }

    private List<MediaItem> loadList(String key) {
        List<MediaItem> result = new ArrayList<>();
        // A missing key reads as an empty array.
        String json = prefs.getString(key, "[]");
        // A parse failure ends decoding silently: entries parsed before it are returned and later
        // ones are left out.
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                result.add(MediaItem.fromJson(obj));
            }
        } catch (Exception ignored) { }
        return result;
    }
}
