/*
 * Builds the home page rows. On creation it reads the local continue-watching history and fetches
 * the home JSON from MainActivity on a background thread. It sorts the JSON items into
 * deduplicated movie and series lists, then on the UI thread replaces all rows and fades out the
 * activity's startup spinner. Each resume refreshes the Continue Watching row at the top, or
 * inserts it, from WatchlistManager. Clicks on that row start playback at the item's stored season
 * and episode, and clicks anywhere else open DetailActivity. Both the click handler and the
 * refresh recognise that row only by the literal header text "Continue Watching".
 */
package com.cyrevo.stream.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;

import com.cyrevo.stream.MainActivity;
import com.cyrevo.stream.R;
import com.cyrevo.stream.data.WatchlistManager;
import com.cyrevo.stream.model.MediaItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeRowsFragment extends RowsSupportFragment {
    /**
     * Root adapter of ListRow objects. loadData rebuilds it in full and updateContinueWatchingRow
     * edits index 0; both run on the UI thread.
     */
    private ArrayObjectAdapter mRowsAdapter;
    /**
     * One card presenter shared by every row adapter this fragment creates.
     */
    private CardPresenter mCardPresenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCardPresenter = new CardPresenter();
        mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        setAdapter(mRowsAdapter);

        setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (item instanceof MediaItem && getActivity() != null) {
                MediaItem mediaItem = (MediaItem) item;
                boolean isContinueWatching = false;
                if (row instanceof ListRow) {
                    ListRow listRow = (ListRow) row;
                    // Matching goes by header text, not id, so it finds both the id-1 row built by
                    // loadData and the id-100 row inserted by updateContinueWatchingRow.
                    if (listRow.getHeaderItem() != null && "Continue Watching".equals(listRow.getHeaderItem().getName())) {
                        isContinueWatching = true;
                    }
                }

                if (isContinueWatching) {
                    // Resumes directly with the season and episode stored on the history item,
                    // skipping the detail screen.
                    MainActivity.playMediaItem(getActivity(), mediaItem, mediaItem.getSeason(), mediaItem.getEpisode());
                } else {
                    Intent intent = new Intent(getActivity(), DetailActivity.class);
                    intent.putExtra("MEDIA_ITEM", mediaItem);
                    startActivity(intent);
                }
            }
        });

        // This load is asynchronous, so onResume usually runs before the rows arrive. The later
        // clear in loadData then drops any row onResume inserted and rebuilds it from its own
        // history snapshot.
        loadData();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateContinueWatchingRow();
    }

    /**
     * Assumes the first row, if any, is a ListRow. If its header reads Continue Watching, its
     * cards are replaced inside the existing adapter; otherwise a new row with header id 100 is
     * inserted at index 0. With empty history the method returns before touching the rows, so a
     * row already shown keeps its cards.
     */
    private void updateContinueWatchingRow() {
        if (getContext() == null || mRowsAdapter == null) return;
        List<MediaItem> history = WatchlistManager.getInstance(getContext()).getContinueWatching();
        if (history.isEmpty()) return;

        if (mRowsAdapter.size() > 0 && ((ListRow) mRowsAdapter.get(0)).getHeaderItem() != null
                && "Continue Watching".equals(((ListRow) mRowsAdapter.get(0)).getHeaderItem().getName())) {
            // Reusing the row's own adapter keeps the row in place and only swaps its cards.
            ArrayObjectAdapter cardAdapter = (ArrayObjectAdapter) ((ListRow) mRowsAdapter.get(0)).getAdapter();
            cardAdapter.clear();
            for (MediaItem item : history) {
                cardAdapter.add(item);
            }
        } else {
            ArrayObjectAdapter cwAdapter = new ArrayObjectAdapter(mCardPresenter);
            for (MediaItem item : history) {
                cwAdapter.add(item);
            }
            mRowsAdapter.add(0, new ListRow(new HeaderItem(100, "Continue Watching"), cwAdapter));
        }
    }

    private void loadData() {
        // A new single-thread executor on each call. The shutdown below lets the submitted task
        // finish and then ends the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                // History is read here on the worker thread and captured for the UI step. A null
                // context leaves it null, and then no history row is built.
                List<MediaItem> localHistory = null;
                if (getContext() != null) {
                    localHistory = WatchlistManager.getInstance(getContext()).getContinueWatching();
                }

                JSONObject home = MainActivity.getInstance().getHomeData();
                JSONArray hero = home.optJSONArray("hero");
                JSONArray sections = home.optJSONArray("sections");

                final List<MediaItem> finalHistory = localHistory;
                final List<MediaItem> popularMoviesList = new ArrayList<>();
                final List<MediaItem> popularSeriesList = new ArrayList<>();
                final List<MediaItem> trendingNowList = new ArrayList<>();

                // Each list keeps its own seen-id set, so an id can appear once in movies or
                // series and once in trending, but never twice in one list. Set.add returns false
                // on a repeat, which skips the item.
                Set<String> seenMovieIds = new HashSet<>();
                Set<String> seenSeriesIds = new HashSet<>();
                Set<String> seenTrendingIds = new HashSet<>();

                // Hero entries feed only the trending list and go in before section items without
                // a cap. Section items stop entering trending once it holds 20.
                if (hero != null && hero.length() > 0) {
                    for (int h = 0; h < hero.length(); h++) {
                        JSONObject heroObj = hero.optJSONObject(h);
                        MediaItem item = MediaItem.fromJson(heroObj);
                        String id = item.getId();
                        // Items with a null or empty id are dropped because the dedup sets key on
                        // the id.
                        if (id != null && !id.isEmpty()) {
                            if (seenTrendingIds.add(id)) {
                                trendingNowList.add(item);
                            }
                        }
                    }
                }

                if (sections != null) {
                    for (int i = 0; i < sections.length(); i++) {
                        JSONObject sec = sections.optJSONObject(i);
                        if (sec == null) continue;

                        JSONArray items = sec.optJSONArray("items");
                        if (items != null) {
                            for (int j = 0; j < items.length(); j++) {
                                JSONObject itemObj = items.optJSONObject(j);
                                MediaItem item = MediaItem.fromJson(itemObj);
                                String id = item.getId();
                                if (id != null && !id.isEmpty()) {
                                    // Subject type 1 goes to movies and type 2 to series, each
                                    // capped at 20 by a size check made before adding; other types
                                    // reach only trending. Example: the 21st distinct type-1 item
                                    // fails the size test, then fails the type-2 test, so it is
                                    // skipped for movies but can still enter trending.
                                    if (item.getSubjectType() == 1 && popularMoviesList.size() < 20) {
                                        if (seenMovieIds.add(id)) {
                                            popularMoviesList.add(item);
                                        }
                                    } else if (item.getSubjectType() == 2 && popularSeriesList.size() < 20) {
                                        if (seenSeriesIds.add(id)) {
                                            popularSeriesList.add(item);
                                        }
                                    }

                                    if (trendingNowList.size() < 20) {
                                        if (seenTrendingIds.add(id)) {
                                            trendingNowList.add(item);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // If the fragment has lost its activity, the built lists are discarded and the
                // spinner is left as it is.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // Full rebuild: earlier rows, including one inserted by onResume, are
                        // removed first. Rows are then added in the fixed order history, movies,
                        // series, each only when its list is non-empty.
                        mRowsAdapter.clear();

                        if (finalHistory != null && !finalHistory.isEmpty()) {
                            ArrayObjectAdapter cwAdapter = new ArrayObjectAdapter(mCardPresenter);
                            for (MediaItem item : finalHistory) cwAdapter.add(item);
                            mRowsAdapter.add(new ListRow(new HeaderItem(1, "Continue Watching"), cwAdapter));
                        }

                        if (!popularMoviesList.isEmpty()) {
                            ArrayObjectAdapter movieAdapter = new ArrayObjectAdapter(mCardPresenter);
                            for (MediaItem item : popularMoviesList) movieAdapter.add(item);
                            mRowsAdapter.add(new ListRow(new HeaderItem(2, "Popular Movies"), movieAdapter));
                        }

                        if (!popularSeriesList.isEmpty()) {
                            ArrayObjectAdapter seriesAdapter = new ArrayObjectAdapter(mCardPresenter);
                            for (MediaItem item : popularSeriesList) seriesAdapter.add(item);
                            mRowsAdapter.add(new ListRow(new HeaderItem(3, "Popular Series"), seriesAdapter));
                        }

                        // Runs after the rows are added, so the spinner fades over filled content.
                        hideStartupSpinner();
                    });
                }
            } catch (Exception e) {
                // Any failure, such as a null home object or getHomeData throwing, leaves the
                // current rows untouched but still hides the spinner.
                e.printStackTrace();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(this::hideStartupSpinner);
                }
            }
        });
        executor.shutdown();
    }

    /**
     * Fades the activity-level spinner to transparent over 400 ms, then sets it GONE. Once it is
     * gone, later calls find it not VISIBLE and do nothing.
     */
    private void hideStartupSpinner() {
        if (getActivity() != null) {
            View spinner = getActivity().findViewById(R.id.startup_loading_spinner);
            if (spinner != null && spinner.getVisibility() == View.VISIBLE) {
                spinner.animate()
                        .alpha(0.0f)
                        .setDuration(400)
                        .withEndAction(() -> spinner.setVisibility(View.GONE))
                        .start();
            }
        }
    }
}
