/*
 * Fills a rows screen with series rows. A worker thread fetches the home data and builds one row
 * per section, keeping only items of subject type 2. It then searches a fixed list of genres and
 * appends one row per genre. Rows are built on the UI thread and deduplicated by id within each
 * row only. Clicking a MediaItem card opens DetailActivity with the item under "MEDIA_ITEM".
 */
package com.cyrevo.stream.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import com.cyrevo.stream.MainActivity;
import com.cyrevo.stream.model.MediaItem;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeriesRowsFragment extends RowsSupportFragment {
    private ArrayObjectAdapter mRowsAdapter;
    private CardPresenter mCardPresenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One card presenter is shared by every row.
        mCardPresenter = new CardPresenter();
        mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        setAdapter(mRowsAdapter);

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

        // Loading starts in onCreate, so each creation of the fragment fetches again.
        loadData();
    }

    private void loadData() {
        // A fresh single-thread executor is made per call and shut down after its one task, which
        // keeps network calls off the main thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                JSONObject homeData = MainActivity.getInstance().getHomeData();
                JSONArray sectionsArr = homeData.optJSONArray("sections");

                // If the fragment has detached after the home fetch, the method returns here and
                // the genre searches are skipped too.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(() -> {
                    // Clearing drops earlier rows before the home sections are added. Genre rows
                    // are posted later, so they come after these.
                    mRowsAdapter.clear();
                    int rowId = 0;
                    if (sectionsArr != null) {
                        for (int i = 0; i < sectionsArr.length(); i++) {
                            JSONObject sectionObj = sectionsArr.optJSONObject(i);
                            if (sectionObj == null) continue;
                            // A section without a title is labelled "TV Shows", and one without an
                            // "items" array gets no row.
                            String title = sectionObj.optString("title", "TV Shows");
                            JSONArray items = sectionObj.optJSONArray("items");
                            if (items == null) continue;

                            ArrayObjectAdapter rowAdapter = new ArrayObjectAdapter(mCardPresenter);
                            Set<String> seenRowIds = new HashSet<>();
                            for (int j = 0; j < items.length(); j++) {
                                JSONObject itemObj = items.optJSONObject(j);
                                MediaItem item = MediaItem.fromJson(itemObj);
                                String id = item.getId();
                                // Only subject type 2 is kept, and the id must be non-empty.
                                // seenRowIds.add returns false for a repeat, so ids x, y, x give
                                // cards x and y. The same id may still appear in another row.
                                if (item.getSubjectType() == 2
                                        && id != null && !id.isEmpty() && seenRowIds.add(id)) {
                                    rowAdapter.add(item);
                                }
                            }
                            if (rowAdapter.size() > 0) {
                                // Header ids count only the rows actually added.
                                mRowsAdapter.add(new ListRow(new HeaderItem(rowId++, title), rowAdapter));
                            }
                        }
                    }
                });

                // Additional rows from genre searches
                String[] genres = {"Drama", "Crime", "Mystery", "Anime", "Family"};
                // Genres are fetched in turn on the worker thread. A failure for one is ignored
                // and the loop goes on to the next.
                for (String genre : genres) {
                    try {
                        JSONObject searchData = MainActivity.getInstance().getSearchData(genre);
                        JSONArray items = searchData.optJSONArray("items");
                        if (items != null && items.length() > 0 && getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                ArrayObjectAdapter rowAdapter = new ArrayObjectAdapter(mCardPresenter);
                                Set<String> seenRowIds = new HashSet<>();
                                for (int k = 0; k < items.length(); k++) {
                                    MediaItem item = MediaItem.fromJson(items.optJSONObject(k));
                                    String id = item.getId();
                                    if (item.getSubjectType() == 2
                                            && id != null && !id.isEmpty() && seenRowIds.add(id)) {
                                        rowAdapter.add(item);
                                    }
                                }
                                if (rowAdapter.size() > 0) {
                                    // The header id is the current row count. After two home rows,
                                    // for example, the first genre row gets id 2 and the title
                                    // "Drama Series".
                                    mRowsAdapter.add(new ListRow(new HeaderItem(mRowsAdapter.size(), genre + " Series"), rowAdapter));
                                }
                            });
                        }
                    } catch (Exception ignored) {}
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // The worker thread ends once its task is done.
        executor.shutdown();
    }
}
