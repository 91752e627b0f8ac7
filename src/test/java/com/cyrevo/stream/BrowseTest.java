/*
 * Drives MainActivity's browse screen against FakeUpstream fixtures: the side rail, the Home,
 * Movies, Series and Library pages, and search from both the orb and the rail. A page is reached
 * by selecting a header position and polling until the main fragment is a RowsSupportFragment with
 * enough rows. rows() flattens each ListRow into a "Header: title, title" string, so a whole page
 * compares as one list. Header positions 0 to 4 follow the rail order asserted in the first test.
 */
package com.cyrevo.stream;

import static com.cyrevo.stream.FakeUpstream.subject;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import com.cyrevo.stream.model.MediaItem;
import com.cyrevo.stream.ui.SearchActivity;
import com.cyrevo.stream.ui.TvSearchFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class BrowseTest extends AppTestBase {

    private static BrowseSupportFragment browse(MainActivity main) {
        return (BrowseSupportFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_browse_fragment);
    }

    /** "Header: title, title" for each row of the page on show. */
    private static List<String> rows(ObjectAdapter adapter) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.size(); i++) {
            // Every row must be a ListRow of MediaItem; any other row or item type throws
            // ClassCastException.
            ListRow row = (ListRow) adapter.get(i);
            StringBuilder line = new StringBuilder(row.getHeaderItem().getName() + ":");
            for (int j = 0; j < row.getAdapter().size(); j++) {
                // A space follows the colon before the first title and ", " comes before each
                // later one, e.g. "Top: A, B".
                line.append(j > 0 ? ", " : " ").append(((MediaItem) row.getAdapter().get(j)).getTitle());
            }
            rows.add(line.toString());
        }
        return rows;
    }

    private static List<String> page(MainActivity main, int header, int rowCount) {
        BrowseSupportFragment browse = browse(main);
        browse.setSelectedPosition(header);
        // The main fragment is swapped after the selection, so the loop waits for its type and for
        // at least rowCount rows, which avoids reading a half-filled page.
        waitFor("page " + header, () -> browse.getMainFragment() instanceof RowsSupportFragment
                && ((RowsSupportFragment) browse.getMainFragment()).getAdapter().size() >= rowCount);
        return rows(((RowsSupportFragment) browse.getMainFragment()).getAdapter());
    }

    @Test
    public void startShowsTheRailWithIconsAndFetchesAdSettings() throws Exception {
        MainActivity main = startMain();

        // Only the header views currently attached to the rail are read.
        ViewGroup rail = (ViewGroup) browse(main).getHeadersSupportFragment().getVerticalGridView();
        List<String> labels = new ArrayList<>();
        Set<Integer> icons = new HashSet<>();
        for (int i = 0; i < rail.getChildCount(); i++) {
            View header = rail.getChildAt(i);
            labels.add(((TextView) header.findViewById(R.id.header_label)).getText().toString());
            ImageView icon = header.findViewById(R.id.header_icon);
            assertEquals(View.VISIBLE, icon.getVisibility());
            // Five distinct resource ids in the set mean that no two headers share an icon.
            icons.add(shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        assertEquals(List.of("Home", "Movies", "Series", "Library / Watchlist", "Search"), labels);
        assertEquals(5, icons.size());
        assertEquals("Nexus TV", browse(main).getTitle());
        // Startup by itself must have requested the ad settings.
        assertTrue(upstream.count("/api/ad-config") > 0);
        // Streams go through the app's own loopback proxy.
        upstream.data("/subject/play", "{'streams':[{'id':'s','url':'" + upstream.url("/v.mp4") + "'}]}");
        String stream = main.getPlayData("1001", 0, 0, "iron-horizon").getJSONArray("streams").getJSONObject(0).getString("stream_url");
        assertTrue(stream, stream.matches("http://127\\.0\\.0\\.1:[1-9]\\d*/stream\\?url=.*"));
    }

    @Test
    public void homeSplitsUpstreamSectionsAndShowsHistory() throws Exception {
        MainActivity main = startMain();
        // The default HOME fixture has one Trending section holding a movie and a series, and Home
        // splits it by type into two rows.
        assertEquals(List.of("Popular Movies: Iron Horizon", "Popular Series: Harbor Lights"), page(main, 0, 2));

        MediaItem watched = new MediaItem();
        watched.setId("1001");
        watched.setTitle("Iron Horizon");
        // A saved history entry must bring a Continue Watching row to the top of a freshly built
        // Home.
        library().saveToHistory(watched, 5000);
        // A new MainActivity rebuilds Home from the library, so the saved entry appears.
        MainActivity again = startMain();
        assertEquals(List.of("Continue Watching: Iron Horizon", "Popular Movies: Iron Horizon",
                "Popular Series: Harbor Lights"), page(again, 0, 3));
    }

    @Test
    public void moviesAndSeriesPagesAddGenreRows() {
        // Route keys match anywhere in "path body", so the genre name inside the request body
        // selects these fixtures.
        upstream.data("Comedy", "{'items':[" + subject("1002", 1, "Midnight Laughs", "Comedy") + ","
                + subject("2005", 2, "Laugh Track", "Comedy") + "]}");
        upstream.data("Crime", "{'items':[" + subject("2003", 2, "Precinct Nine", "Crime") + "]}");
        MainActivity main = startMain();

        // Position 1 is Movies: "Laugh Track" is type 2, so it is left out of Comedy Movies;
        // position 2 is Series.
        assertEquals(List.of("Trending: Iron Horizon", "Comedy Movies: Midnight Laughs"), page(main, 1, 2));
        assertEquals(List.of("Trending: Harbor Lights", "Crime Series: Precinct Nine"), page(main, 2, 2));
    }

    @Test
    public void libraryShowsTheWatchlistOrRecommendations() {
        // Replaces the default Home with three movies, which an empty watchlist shows as
        // recommendations.
        upstream.data("/home", "{'operatingList':[{'title':'Top','subjects':[" + subject("1001", 1, "Iron Horizon", "Action")
                + "," + subject("1002", 1, "Midnight Laughs", "Comedy") + "," + subject("1003", 1, "Orchard", "Drama") + "]}]}");
        MainActivity main = startMain();
        assertEquals(List.of("Recommended For Your Watchlist: Iron Horizon, Midnight Laughs, Orchard"), page(main, 3, 1));

        MediaItem saved = new MediaItem();
        saved.setId("1003");
        saved.setTitle("Orchard");
        // The id is not in the watchlist yet, so the toggle adds it, and Library then shows only
        // My Watchlist.
        library().toggleWatchlist(saved);
        MainActivity again = startMain();
        assertEquals(List.of("My Watchlist: Orchard"), page(again, 3, 1));
    }

    @Test
    public void orbAndRailPageSearchAfterThePauseAndClearOnOneLetter() {
        // Matches the JSON body of a search whose keyword is "ir".
        upstream.data("\"keyword\":\"ir\"", "{'items':[" + subject("1001", 1, "Iron Horizon", "Action") + "]}");
        MainActivity main = startMain();
        BrowseSupportFragment browse = browse(main);
        // The orb click fires the intent for SearchActivity, which follow then starts.
        browse.getTitleViewAdapter().getSearchAffordanceView().performClick();
        SearchActivity screen = follow(main, SearchActivity.class);
        // Runs the pending main-looper work before the rail is switched to Search.
        shadowOf(Looper.getMainLooper()).idle();
        browse.setSelectedPosition(4);
        waitFor("the search page", () -> browse.getMainFragment() instanceof TvSearchFragment);

        // The same steps run against the standalone search screen and then against the rail's
        // Search page.
        for (Object fragment : List.of(screen.getSupportFragmentManager().findFragmentById(android.R.id.content),
                browse.getMainFragment())) {
            TvSearchFragment search = (TvSearchFragment) fragment;
            long before = upstream.count("/subject/search");
            search.onQueryTextChange("ir");
            // After 390 ms of looper time no search has been sent, so the query waits at least
            // that long; waitFor's 20 ms steps then let it go out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(390));
            assertEquals(before, upstream.count("/subject/search"));
            ObjectAdapter results = search.getResultsAdapter();
            waitFor("the results", () -> results.size() == 1);
            assertEquals(List.of("Results for \"ir\": Iron Horizon"), rows(results));
            search.onQueryTextChange("i");
            // Dropping to one letter empties the results at once, with no wait.
            assertEquals(0, results.size());
        }
    }
}
