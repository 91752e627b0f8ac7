/*
 * Shows the detail screen for the MediaItem carried in the launching intent under "MEDIA_ITEM".
 * onCreate reads the item, then sets up the background, the presenters, the overview row with its
 * actions, and finally starts a background load of fuller details and season rows. The order
 * matters: setupPresenter creates mRowsAdapter, which setupDetailsRow and the season loader both
 * add to, and the action listener uses mActionAdapter, which setupDetailsRow fills. The actions
 * call MainActivity.playMediaItem and WatchlistManager, and episode cards start playback of their
 * own season and episode.
 */
package com.cyrevo.stream.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.DetailsSupportFragment;
import androidx.leanback.app.DetailsSupportFragmentBackgroundController;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.SparseArrayObjectAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cyrevo.stream.MainActivity;
import com.cyrevo.stream.R;
import com.cyrevo.stream.data.WatchlistManager;
import com.cyrevo.stream.model.EpisodeItem;
import com.cyrevo.stream.model.MediaItem;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MovieDetailFragment extends DetailsSupportFragment {
    /**
     * These ids are also the keys in the SparseArrayObjectAdapter, so the watchlist action can be
     * replaced in place by its key. They must stay distinct.
     */
    private static final int ACTION_PLAY = 1;
    private static final int ACTION_WATCHLIST = 2;
    private static final int ACTION_WATCHED = 3;

    /**
     * The item on screen. The background detail load also changes it, and every episode card
     * refers to it as its series.
     */
    private MediaItem mMediaItem;
    private ArrayObjectAdapter mRowsAdapter;
    private SparseArrayObjectAdapter mActionAdapter;
    private DetailsSupportFragmentBackgroundController mDetailsBackground;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActivity() != null && getActivity().getIntent() != null) {
            // The cast throws if the extra holds something other than a MediaItem.
            mMediaItem = (MediaItem) getActivity().getIntent().getSerializableExtra("MEDIA_ITEM");
        }

        // The setup methods below dereference mMediaItem, so without an item the activity is
        // finished and all setup is skipped.
        if (mMediaItem == null) {
            if (getActivity() != null) getActivity().finish();
            return;
        }

        // setupPresenter must run before setupDetailsRow, because it creates the mRowsAdapter that
        // setupDetailsRow adds the overview row to.
        setupBackground();
        setupPresenter();
        setupDetailsRow();
        loadFullDetailsAndEpisodes();
    }

    private void setupBackground() {
        mDetailsBackground = new DetailsSupportFragmentBackgroundController(this);
        // A null or empty cover URL skips the load, so no cover bitmap is set.
        if (getContext() != null && mMediaItem.getCover() != null && !mMediaItem.getCover().isEmpty()) {
            Glide.with(this)
                    .asBitmap()
                    .load(mMediaItem.getCover())
                    .centerCrop()
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            mDetailsBackground.setCoverBitmap(resource);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {}
                    });
        }
    }

    private void setupPresenter() {
        FullWidthDetailsOverviewRowPresenter detailsPresenter =
            new FullWidthDetailsOverviewRowPresenter(new DetailsDescriptionPresenter());
        detailsPresenter.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.card_background));
        detailsPresenter.setInitialState(FullWidthDetailsOverviewRowPresenter.STATE_FULL);
        detailsPresenter.setOnActionClickedListener(action -> {
            long id = action.getId();
            if (id == ACTION_PLAY) {
                int season = mMediaItem.getSubjectType() == 2 ? 1 : 0; // Default to Season 1 for TV shows, 0 for movies
                int episode = mMediaItem.getSubjectType() == 2 ? 1 : 0; // Default to Episode 1
                
                MainActivity.playMediaItem(getActivity(), mMediaItem, season, episode);
            } else if (id == ACTION_WATCHLIST) {
                WatchlistManager manager = WatchlistManager.getInstance(requireContext());
                // The new state is read back from the manager after the toggle. The watchlist
                // action is then replaced under the same key so its label follows the state. For
                // example, an item that was not listed gets the label "In Watchlist" and the toast
                // "Added to Watchlist".
                manager.toggleWatchlist(mMediaItem);
                boolean inList = manager.isInWatchlist(mMediaItem.getId());
                mActionAdapter.set(ACTION_WATCHLIST, new Action(ACTION_WATCHLIST, inList ? "In Watchlist" : "Add to Watchlist"));
                Toast.makeText(requireContext(), inList ? "Added to Watchlist" : "Removed from Watchlist", Toast.LENGTH_SHORT).show();
            } else if (id == ACTION_WATCHED) {
                WatchlistManager manager = WatchlistManager.getInstance(requireContext());
                manager.saveToHistory(mMediaItem, 100L);
                // Unlike the watchlist branch, this changes no action label.
                Toast.makeText(requireContext(), "Marked as watched", Toast.LENGTH_SHORT).show();
            }
        });

        // Presenters are picked by row class: the overview row uses the full-width details
        // presenter, and the season rows added later use a ListRowPresenter.
        ClassPresenterSelector presenterSelector = new ClassPresenterSelector();
        presenterSelector.addClassPresenter(DetailsOverviewRow.class, detailsPresenter);
        presenterSelector.addClassPresenter(ListRow.class, new ListRowPresenter());
        
        mRowsAdapter = new ArrayObjectAdapter(presenterSelector);
        setAdapter(mRowsAdapter);

        // Only EpisodeItem cards react to clicks. Each one plays its series at the season and
        // episode numbers stored on the card.
        setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (item instanceof EpisodeItem && getActivity() != null) {
                EpisodeItem episode = (EpisodeItem) item;
                MainActivity.playMediaItem(getActivity(), episode.getSeriesItem(), episode.getSeason(), episode.getEpisode());
            }
        });
    }

    private void setupDetailsRow() {
        Context context = requireContext();
        DetailsOverviewRow row = new DetailsOverviewRow(mMediaItem);
        
        mActionAdapter = new SparseArrayObjectAdapter();
        mActionAdapter.set(ACTION_PLAY, new Action(ACTION_PLAY, "Play Now"));
        
        // The initial label comes from the manager when the row is built. After that, the action
        // listener keeps it in step.
        boolean inWl = WatchlistManager.getInstance(context).isInWatchlist(mMediaItem.getId());
        mActionAdapter.set(ACTION_WATCHLIST, new Action(ACTION_WATCHLIST, inWl ? "In Watchlist" : "Add to Watchlist"));
        mActionAdapter.set(ACTION_WATCHED, new Action(ACTION_WATCHED, "Mark as Watched"));
        
        row.setActionsAdapter(mActionAdapter);

        // The poster is requested at 300 by 450 pixels and center-cropped.
        Glide.with(this)
                .asBitmap()
                .load(mMediaItem.getCover())
                .override(300, 450)
                .centerCrop()
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        // The callback can arrive after the fragment has detached, so the image is
                        // set only while a context is attached. It uses the context captured at
                        // setup.
                        if (getContext() != null) {
                            row.setImageBitmap(context, resource);
                        }
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {}
                });

        // The overview row becomes the first row, and season rows are appended after it.
        mRowsAdapter.add(row);
    }

    /**
     * Fetches the detail JSON on a worker thread. Description, score and duration are copied from
     * its "subject" object into mMediaItem. Then one row per season is built on the UI thread.
     */
    private void loadFullDetailsAndEpisodes() {
        // A fresh single-thread executor per call, shut down after its one task; the network call
        // must stay off the main thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                // The fetch runs on the worker thread. Any exception, including one from a null
                // result, is caught below and only printed, which leaves just the overview row.
                JSONObject data = MainActivity.getInstance().getDetailData(mMediaItem.getId());
                JSONObject subj = data.optJSONObject("subject");
                if (subj != null) {
                    // Update movie details
                    mMediaItem.setDescription(subj.optString("description", mMediaItem.getDescription()));
                    mMediaItem.setScore(subj.optString("score", mMediaItem.getScore()));
                    mMediaItem.setDuration(subj.optInt("duration", mMediaItem.getDuration()));
                }

                JSONArray seasonsArr = data.optJSONArray("seasons");
                // Rows are built only for a non-empty seasons array, and only while the fragment
                // is still attached.
                if (seasonsArr != null && seasonsArr.length() > 0 && getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // One episode presenter is shared by all season rows.
                        EpisodeCardPresenter epPresenter = new EpisodeCardPresenter();
                        for (int i = 0; i < seasonsArr.length(); i++) {
                            JSONObject sObj = seasonsArr.optJSONObject(i);
                            if (sObj == null) continue;
                            // When "season" is missing, the number falls back to position plus
                            // one, so the third entry becomes "Season 3". Seasons without episodes
                            // are skipped below and get no row.
                            int seasonNum = sObj.optInt("season", i + 1);
                            JSONArray epArr = sObj.optJSONArray("episodes");
                            if (epArr == null || epArr.length() == 0) continue;

                            ArrayObjectAdapter epAdapter = new ArrayObjectAdapter(epPresenter);
                            for (int j = 0; j < epArr.length(); j++) {
                                JSONObject eObj = epArr.optJSONObject(j);
                                if (eObj == null) continue;
                                // A missing number defaults to index plus one, and a missing title
                                // to "Episode N". For example, a second entry lacking both becomes
                                // episode 2, titled "Episode 2". Each card carries mMediaItem as
                                // its series and reuses the series cover.
                                int epNum = eObj.optInt("episode", j + 1);
                                String epTitle = eObj.optString("title", "Episode " + epNum);
                                epAdapter.add(new EpisodeItem(mMediaItem, seasonNum, epNum, epTitle, mMediaItem.getCover()));
                            }
                            mRowsAdapter.add(new ListRow(new HeaderItem("Season " + seasonNum), epAdapter));
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // shutdown lets the single queued task run to the end and then ends the thread. It
        // interrupts nothing.
        executor.shutdown();
    }
}
