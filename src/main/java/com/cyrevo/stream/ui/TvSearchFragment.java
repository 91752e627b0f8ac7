/*
 * A search screen that can also be a page inside a browse screen through its MainFragmentAdapter.
 * Typing schedules a search 400 ms after the last change, as long as the trimmed text has at least
 * two characters. Submitting searches at once, and shorter text clears the results. Each search
 * fetches on its own worker thread and posts one results row to the UI thread. mLatestQuery
 * ensures only the newest query's reply or failure touches the adapter. Clicking a result opens
 * DetailActivity with the item.
 */
package com.cyrevo.stream.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.app.SearchSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import com.cyrevo.stream.MainActivity;
import com.cyrevo.stream.model.MediaItem;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class TvSearchFragment extends SearchSupportFragment implements SearchSupportFragment.SearchResultProvider,
        BrowseSupportFragment.MainFragmentAdapterProvider {
    private final BrowseSupportFragment.MainFragmentAdapter<TvSearchFragment> mMainFragmentAdapter =
            new BrowseSupportFragment.MainFragmentAdapter<>(this);
    private ArrayObjectAdapter mRowsAdapter;
    private CardPresenter mCardPresenter;
    /**
     * The handler is bound to the main looper, so delayed searches start on the UI thread, where
     * mLatestQuery is also read.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The single scheduled search, if any. Each keystroke replaces it.
     */
    private Runnable mPendingSearch;
    /** The query whose reply may fill the results; null once the text is cleared. */
    private String mLatestQuery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCardPresenter = new CardPresenter();
        mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        // The results shown are the adapter returned by getResultsAdapter, which is created just
        // above.
        setSearchResultProvider(this);

        setOnItemViewClickedListener(new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(
                    Presenter.ViewHolder itemViewHolder,
                    Object item,
                    RowPresenter.ViewHolder rowViewHolder,
                    Row row) {
                if (item instanceof MediaItem && getActivity() != null) {
                    Intent intent = new Intent(getActivity(), DetailActivity.class);
                    intent.putExtra("MEDIA_ITEM", (MediaItem) item);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Lets the browse screen show this search as its Search page.
     */
    @Override
    public BrowseSupportFragment.MainFragmentAdapter getMainFragmentAdapter() {
        return mMainFragmentAdapter;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the browse screen gives a host; there its title would cover the search bar.
        BrowseSupportFragment.FragmentHost host = mMainFragmentAdapter.getFragmentHost();
        if (host != null) {
            host.showTitleView(false);
            host.notifyViewCreated(mMainFragmentAdapter);
        }
    }

    @Override
    public ObjectAdapter getResultsAdapter() {
        return mRowsAdapter;
    }

    @Override
    public boolean onQueryTextChange(String newQuery) {
        // Cancelling the pending search means only the last text within 400 ms is fetched. Typing
        // "st", "sta" and "star" quickly fetches only "star".
        if (mPendingSearch != null) {
            mHandler.removeCallbacks(mPendingSearch);
        }
        // The length is checked after trimming, so " a " counts as 1 and clears the results.
        // Setting mLatestQuery to null also makes any reply still in flight get dropped.
        if (newQuery != null && newQuery.trim().length() >= 2) {
            mPendingSearch = () -> executeSearch(newQuery.trim());
            mHandler.postDelayed(mPendingSearch, 400);
        } else {
            mLatestQuery = null;
            mRowsAdapter.clear();
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Cancelling the pending search stops the submitted text from being fetched a second time
        // by the debounce.
        if (mPendingSearch != null) {
            mHandler.removeCallbacks(mPendingSearch);
        }
        if (query != null && query.trim().length() >= 2) {
            executeSearch(query.trim());
        } else {
            mLatestQuery = null;
            mRowsAdapter.clear();
        }
        return true;
    }

    private void executeSearch(String query) {
        // Searches are not cancelled once started; a reply is shown only while its query is the
        // latest one, so an older reply arriving late is dropped.
        mLatestQuery = query;
        // A fresh single-thread executor is made per search and shut down after its task.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                JSONObject data = MainActivity.getInstance().getSearchData(query);
                JSONArray items = data.optJSONArray("items");
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // This check runs on the UI thread, where mLatestQuery is written. A
                        // current reply replaces all results with one row, or leaves them empty
                        // when there are no items. Results are not filtered by subject type or
                        // deduplicated.
                        if (!query.equals(mLatestQuery)) return;
                        mRowsAdapter.clear();
                        if (items != null && items.length() > 0) {
                            ArrayObjectAdapter cardAdapter = new ArrayObjectAdapter(mCardPresenter);
                            for (int i = 0; i < items.length(); i++) {
                                cardAdapter.add(MediaItem.fromJson(items.optJSONObject(i)));
                            }
                            // The header quotes the trimmed query.
                            mRowsAdapter.add(new ListRow(new HeaderItem("Results for \"" + query + "\""), cardAdapter));
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The activity is taken once, so the post and the toast use the same instance.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        // A failure for an outdated query is silent. For the current query, the
                        // results are cleared and a short toast is shown.
                        if (!query.equals(mLatestQuery)) return;
                        mRowsAdapter.clear();
                        Toast.makeText(activity, "Search failed.", Toast.LENGTH_SHORT).show();
                    });
                }
            }
        });
        // The worker thread ends once the search task is done.
        executor.shutdown();
    }
}
