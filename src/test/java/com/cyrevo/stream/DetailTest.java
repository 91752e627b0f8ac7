/*
 * Opens DetailActivity from a Home card and checks what it shows for a series and for a movie, and
 * how its buttons change the library. openFromHome finds the card by title in Home's rows, calls
 * the rows fragment's click listener as a click would, and follows the intent that the listener
 * fires. Detail fixtures are keyed "subjectId=N " with a trailing space, which ends the path in
 * the logged line, so a key for 2001 cannot also match a path for 20011. texts() reads the labels
 * of a container's children.
 */
package com.cyrevo.stream;

import static com.cyrevo.stream.FakeUpstream.subject;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ListRow;

import com.cyrevo.stream.model.MediaItem;
import com.cyrevo.stream.ui.DetailActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DetailTest extends AppTestBase {

    /** Opens the details of the Home card with this title, as a click on it does. */
    private DetailActivity openFromHome(String title) {
        MainActivity main = startMain();
        BrowseSupportFragment browse = (BrowseSupportFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_browse_fragment);
        // Assumes Home is the page on show and is a RowsSupportFragment right after startup.
        RowsSupportFragment home = (RowsSupportFragment) browse.getMainFragment();
        for (int i = 0; i < home.getAdapter().size(); i++) {
            ListRow row = (ListRow) home.getAdapter().get(i);
            for (int j = 0; j < row.getAdapter().size(); j++) {
                MediaItem item = (MediaItem) row.getAdapter().get(j);
                if (item.getTitle().equals(title)) {
                    home.getOnItemViewClickedListener().onItemClicked(null, item, null, row);
                    return follow(main, DetailActivity.class);
                }
            }
        }
        throw new AssertionError(title + " is not on Home");
    }

    static List<String> texts(View parent) {
        List<String> texts = new ArrayList<>();
        // The grid only has children once it has been laid out; a 4000 by 200 px layout is wide
        // enough to hold every episode card.
        if (parent instanceof HorizontalGridView) {
            HorizontalGridView grid = (HorizontalGridView) parent;
            grid.measure(0, 0);
            grid.layout(0, 0, 4000, 200);
        }
        for (int i = 0; i < ((android.view.ViewGroup) parent).getChildCount(); i++) {
            // Every child must be a TextView.
            texts.add(((TextView) ((android.view.ViewGroup) parent).getChildAt(i)).getText().toString());
        }
        return texts;
    }

    @Test
    public void seriesShowsSeasonTabsAndFetchesASeasonWithItsOwnSubject() {
        // Season 2 has no episodes of its own but names subject 2002, so clicking its tab must
        // fetch that subject's details.
        upstream.data("/detail?subjectId=2001 ", "{'subject':" + subject("2001", 2, "Harbor Lights", "Drama")
                + ",'resource':{'seasons':[{'se':1,'maxEp':3,'allEp':'1,2,3'},{'se':2,'maxEp':0,'allEp':'','subjectId':'2002'}]}}");
        upstream.data("/detail?subjectId=2002 ", "{'subject':" + subject("2002", 2, "Harbor Lights S2", "Drama")
                + ",'resource':{'seasons':[{'se':2,'maxEp':4,'allEp':'1,2,3,4'}]}}");
        DetailActivity detail = openFromHome("Harbor Lights");
        LinearLayout tabs = detail.findViewById(R.id.season_tabs_container);
        // The tabs are added once the details have loaded, so the test waits for both of them.
        waitFor("the season tabs", () -> tabs.getChildCount() == 2);

        assertEquals("Harbor Lights", ((TextView) detail.findViewById(R.id.detail_title)).getText().toString());
        assertEquals(List.of("Season 1", "Season 2"), texts(tabs));
        // The play button starts with the first season's first episode.
        assertEquals("▶  Play S1 E1", ((Button) detail.findViewById(R.id.btn_play)).getText().toString());
        HorizontalGridView episodes = detail.findViewById(R.id.episodes_grid_view);
        assertEquals(List.of("Episode 1", "Episode 2", "Episode 3"), texts(episodes));

        tabs.getChildAt(1).performClick();
        // Four episodes can only come from 2002's fixture, and the count below shows that fixture
        // was fetched exactly once.
        waitFor("season 2's episodes", () -> episodes.getAdapter().getItemCount() == 4);
        assertEquals(1, upstream.count("/detail?subjectId=2002 "));
        assertEquals(List.of("Episode 1", "Episode 2", "Episode 3", "Episode 4"), texts(episodes));
        assertTrue(tabs.getChildAt(1).isSelected());
    }

    @Test
    public void movieGetsPlayMovieAndTheButtonsFillTheLibrary() {
        // A single season with se 0 and no episodes marks a movie.
        upstream.data("/detail?subjectId=1001 ", "{'subject':" + subject("1001", 1, "Iron Horizon", "Action")
                + ",'resource':{'seasons':[{'se':0,'maxEp':0,'allEp':''}]}}");
        DetailActivity detail = openFromHome("Iron Horizon");
        Button play = detail.findViewById(R.id.btn_play);
        // Waits for the spinner to go, so the button labels are final before they are read.
        waitFor("the details", () -> detail.findViewById(R.id.detail_loading_spinner).getVisibility() == View.GONE);
        assertEquals("▶  Play Movie", play.getText().toString());
        assertEquals(View.GONE, detail.findViewById(R.id.layout_seasons).getVisibility());

        Button watchlist = detail.findViewById(R.id.btn_watchlist);
        assertEquals("+  Add to Watchlist", watchlist.getText().toString());
        // The label changes at once on the click, without any wait.
        watchlist.performClick();
        assertEquals("✓  In Watchlist", watchlist.getText().toString());
        // The library's second row, checked below, shows that this click recorded a history entry.
        detail.findViewById(R.id.btn_watched).performClick();

        MainActivity main = startMain();
        BrowseSupportFragment browse = (BrowseSupportFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_browse_fragment);
        // Position 3 is Library; the loop waits until its fragment holds both the watchlist row
        // and the history row.
        browse.setSelectedPosition(3);
        waitFor("the library", () -> browse.getMainFragment() instanceof com.cyrevo.stream.ui.LibraryRowsFragment
                && ((RowsSupportFragment) browse.getMainFragment()).getAdapter().size() == 2);
        RowsSupportFragment library = (RowsSupportFragment) browse.getMainFragment();
        assertEquals("My Watchlist", ((ListRow) library.getAdapter().get(0)).getHeaderItem().getName());
        assertEquals("Continue Watching / History", ((ListRow) library.getAdapter().get(1)).getHeaderItem().getName());
        assertEquals("Iron Horizon", ((MediaItem) ((ListRow) library.getAdapter().get(0)).getAdapter().get(0)).getTitle());

        // The detail screen is still usable after Main has started; a second click removes the
        // title, as the label and the empty watchlist show.
        watchlist.performClick();
        assertEquals("+  Add to Watchlist", watchlist.getText().toString());
        assertTrue(library().getWatchlist().isEmpty());
    }
}
