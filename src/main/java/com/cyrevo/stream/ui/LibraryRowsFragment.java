/*
 * Shows the user's watchlist and viewing history as rows. The rows are rebuilt from
 * WatchlistManager on creation and again on every resume, so changes made elsewhere appear when
 * the user returns. When both lists are empty, it loads the home data's hero items on a background
 * thread and shows them as a recommendation row instead. Every card opens DetailActivity.
 */
package com.cyrevo.stream.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;

import com.cyrevo.stream.MainActivity;
import com.cyrevo.stream.data.WatchlistManager;
import com.cyrevo.stream.model.MediaItem;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class LibraryRowsFragment extends RowsSupportFragment {
    private ArrayObjectAdapter mRowsAdapter;
    private CardPresenter mCardPresenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCardPresenter = new CardPresenter();
        mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        setAdapter(mRowsAdapter);

        setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (item instanceof MediaItem && getActivity() != null) {
                Intent intent = new Intent(getActivity(), DetailActivity.class);
                intent.putExtra("MEDIA_ITEM", (MediaItem) item);
                startActivity(intent);
            }
        });

        loadLibrary();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Together with the call in onCreate, the first display loads twice. Each run clears the
        // rows and rebuilds them from the current lists.
        loadLibrary();
    }

    private void loadLibrary() {
        if (getContext() == null) return;

        List<MediaItem> watchlist = WatchlistManager.getInstance(getContext()).getWatchlist();
        List<MediaItem> history = WatchlistManager.getInstance(getContext()).getContinueWatching();

        mRowsAdapter.clear();

        // Ids count up only for rows that are actually added, so a lone history row gets id 0.
        long rowId = 0;
        if (!watchlist.isEmpty()) {
            ArrayObjectAdapter wlAdapter = new ArrayObjectAdapter(mCardPresenter);
            for (MediaItem item : watchlist) wlAdapter.add(item);
            mRowsAdapter.add(new ListRow(new HeaderItem(rowId++, "My Watchlist"), wlAdapter));
        }

        if (!history.isEmpty()) {
            ArrayObjectAdapter histAdapter = new ArrayObjectAdapter(mCardPresenter);
            for (MediaItem item : history) histAdapter.add(item);
            mRowsAdapter.add(new ListRow(new HeaderItem(rowId++, "Continue Watching / History"), histAdapter));
        }

        // The fallback posts its row back later, and the rows adapter stays empty until then.
        if (watchlist.isEmpty() && history.isEmpty()) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                try {
                    JSONObject home = MainActivity.getInstance().getHomeData();
                    JSONArray hero = home.optJSONArray("hero");
                    if (hero != null && hero.length() > 0 && getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            // Rechecked on the UI thread because another load, such as the one
                            // from onResume, may have filled the adapter meanwhile. This check
                            // stops a second recommendation row from being added.
                            if (mRowsAdapter.size() == 0) {
                                ArrayObjectAdapter recAdapter = new ArrayObjectAdapter(mCardPresenter);
                                for (int i = 0; i < hero.length(); i++) {
                                    JSONObject heroObj = hero.optJSONObject(i);
                                    recAdapter.add(MediaItem.fromJson(heroObj));
                                }
                                mRowsAdapter.add(new ListRow(new HeaderItem(0, "Recommended For Your Watchlist"), recAdapter));
                            }
                        });
                    }
                } catch (Exception ignored) {
                }
            });
            executor.shutdown();
        }
    }
}
