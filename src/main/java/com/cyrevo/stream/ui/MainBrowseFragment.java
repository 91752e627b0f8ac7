/*
 * Sets up the main browse screen: a header rail of five icon page rows. Each page row maps through
 * its header id to a rows fragment that fills the content area. IconHeaderPresenterSelector draws
 * the rail. The search affordance opens SearchActivity, which is a separate path from the Search
 * page row.
 */
package com.cyrevo.stream.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.PageRow;

import com.cyrevo.stream.R;

public class MainBrowseFragment extends BrowseSupportFragment {
    /**
     * These ids must match the ones given to the IconHeaderItem objects below, because the
     * fragment factory picks a page by header id.
     */
    private static final long HEADER_ID_HOME = 0;
    private static final long HEADER_ID_MOVIES = 1;
    private static final long HEADER_ID_SERIES = 2;
    private static final long HEADER_ID_LIBRARY = 3;
    private static final long HEADER_ID_SEARCH = 4;

    private ArrayObjectAdapter mRootAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("Nexus TV");
        setHeadersState(HEADERS_ENABLED);
        setHeadersTransitionOnBackEnabled(true);

        setBrandColor(ContextCompat.getColor(requireContext(), R.color.brand_rail_background));
        setSearchAffordanceColor(ContextCompat.getColor(requireContext(), R.color.colorAccent));

        setHeaderPresenterSelector(new IconHeaderPresenterSelector());

        setupPageRows();

        setOnSearchClickedListener((view) -> {
            if (getActivity() != null) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                startActivity(intent);
            }
        });
    }

    private void setupPageRows() {
        // ZOOM_FACTOR_NONE turns off the focus zoom for rows in the root adapter.
        mRootAdapter = new ArrayObjectAdapter(new ListRowPresenter(FocusHighlight.ZOOM_FACTOR_NONE));
        setAdapter(mRootAdapter);

        // Registered for PageRow before the rows are added, so each page row resolves to a new
        // fragment. A non-PageRow item or an unknown id falls back to HomeRowsFragment.
        getMainFragmentRegistry().registerFragment(PageRow.class, new BrowseSupportFragment.FragmentFactory<Fragment>() {
            @Override
            public Fragment createFragment(Object rowObj) {
                if (!(rowObj instanceof PageRow)) return new HomeRowsFragment();
                PageRow row = (PageRow) rowObj;
                long id = row.getHeaderItem().getId();
                if (id == HEADER_ID_HOME) {
                    return new HomeRowsFragment();
                } else if (id == HEADER_ID_MOVIES) {
                    return new MoviesRowsFragment();
                } else if (id == HEADER_ID_SERIES) {
                    return new SeriesRowsFragment();
                } else if (id == HEADER_ID_LIBRARY) {
                    return new LibraryRowsFragment();
                } else if (id == HEADER_ID_SEARCH) {
                    return new TvSearchFragment();
                }
                return new HomeRowsFragment();
            }
        });

        // The order of these adds is the rail order, with Home first.
        mRootAdapter.add(new PageRow(new IconHeaderItem(HEADER_ID_HOME, "Home", R.drawable.ic_home)));
        mRootAdapter.add(new PageRow(new IconHeaderItem(HEADER_ID_MOVIES, "Movies", R.drawable.ic_movies)));
        mRootAdapter.add(new PageRow(new IconHeaderItem(HEADER_ID_SERIES, "Series", R.drawable.ic_series)));
        mRootAdapter.add(new PageRow(new IconHeaderItem(HEADER_ID_LIBRARY, "Library / Watchlist", R.drawable.ic_library)));
        mRootAdapter.add(new PageRow(new IconHeaderItem(HEADER_ID_SEARCH, "Search", R.drawable.ic_search)));
    }
}
