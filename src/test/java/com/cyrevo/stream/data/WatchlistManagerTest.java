package com.cyrevo.stream.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyrevo.stream.AppTestBase;
import com.cyrevo.stream.model.MediaItem;

import java.util.List;

import org.junit.Test;

public class WatchlistManagerTest extends AppTestBase {

    private static MediaItem item(String id) {
        MediaItem item = new MediaItem();
        item.setId(id);
        item.setTitle("Title " + id);
        return item;
    }

    @Test
    public void episodeProgressAlsoSetsTheSeriesKey() {
        WatchlistManager library = library();
        library.saveProgress("a", 2, 5, 30_000, 60_000);

        assertEquals(30_000, library.getProgress("a", 2, 5));
        assertEquals(30_000, library.getProgress("a_s2e5"));
        assertEquals(30_000, library.getProgress("a"));
        // An episode without its own progress starts from the beginning.
        assertEquals(0, library.getProgress("a", 2, 6));
        library.saveProgress("a", 2, 6, 5_000, 0);
        assertEquals(30_000, library.getProgress("a", 2, 5));
        assertEquals(5_000, library.getProgress("a"));
        assertEquals(0, library.getProgress("b", 1, 1));
    }

    @Test
    public void historyKeepsTheNewestTwentyFirstWithoutDuplicates() {
        WatchlistManager library = library();
        for (int i = 0; i < 21; i++) library.saveToHistory(item("m" + i), 1_000);
        library.saveToHistory(item("m5"), 2_000);

        List<MediaItem> history = library.getContinueWatching();
        assertEquals(20, history.size());
        assertEquals("m5", history.get(0).getId());
        assertEquals(2_000, history.get(0).getPlaybackPositionMs());
        assertEquals("m20", history.get(1).getId());
        assertEquals("m1", history.get(19).getId());
        assertEquals(1, history.stream().filter(m -> m.getId().equals("m5")).count());

        // Progress alone updates an entry already there and adds none.
        library.saveProgress("m1", 1, 3, 9_000, 50_000);
        library.saveProgress("zz", 9_000, 50_000);
        history = library.getContinueWatching();
        assertEquals(20, history.size());
        assertEquals(3, history.get(19).getEpisode());
        assertEquals(9_000, history.get(19).getPlaybackPositionMs());
        assertTrue(history.stream().noneMatch(m -> m.getId().equals("zz")));
    }
}
