/*
 * Shows one media item's detail screen on a TV layout and, for a series, its seasons and episodes.
 * onCreate reads the item from the intent, wires the views and buttons, and binds the fields it
 * already has. It then starts a background load that updates the item and builds the season map.
 * That load posts back to the UI thread to rebind, and then either hides the series sections or
 * draws one tab per season. Season tabs call selectSeason, which may fetch that season's episodes
 * under its own subject id before renderSeasonEpisodes fills the episode row. The season map, the
 * subject-id map and the selected season are shared by the background tasks and the UI thread.
 */
package com.cyrevo.stream.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ItemBridgeAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cyrevo.stream.MainActivity;
import com.cyrevo.stream.R;
import com.cyrevo.stream.data.WatchlistManager;
import com.cyrevo.stream.model.EpisodeItem;
import com.cyrevo.stream.model.MediaItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailActivity extends FragmentActivity {
    /**
     * Taken from the intent and then changed in place by the background load, so later bindData
     * calls and play buttons see the fetched description, score, duration and type.
     */
    private MediaItem mMediaItem;
    private ImageView mBackdropView;
    private ImageView mPosterView;
    private TextView mTitleView;
    private TextView mMetaView;
    private TextView mSynopsisView;
    private Button mBtnPlay;
    private Button mBtnWatchlist;
    private Button mBtnWatched;
    private LinearLayout mLayoutSeasons;
    private LinearLayout mSeasonTabsContainer;
    private LinearLayout mLayoutEpisodes;
    private HorizontalGridView mEpisodesGridView;
    private ProgressBar mLoadingSpinner;
    /**
     * Backs the horizontal episode row; renderSeasonEpisodes clears it and refills it for one
     * season at a time.
     */
    private ArrayObjectAdapter mEpisodesAdapter;

    // Deduplicated season -> list of episodes
    private final Map<Integer, List<EpisodeItem>> mDeduplicatedSeasons = new TreeMap<>();
    // season number -> subjectId
    private final Map<Integer, String> mSeasonSubjectIds = new HashMap<>();
    /**
     * Starts at 1 and is replaced by the lowest season key once the tabs are built; the play
     * buttons read it.
     */
    private int mSelectedSeason = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        // Without an item there is nothing to show, so the activity closes before touching any
        // view.
        mMediaItem = (MediaItem) getIntent().getSerializableExtra("MEDIA_ITEM");
        if (mMediaItem == null) {
            finish();
            return;
        }

        // The order matters: views must be found before bindData writes to them, and the load's
        // callback writes into those same views.
        initViews();
        bindData();
        loadSeriesSeasonsAndEpisodes();
    }

    private void initViews() {
        mBackdropView = findViewById(R.id.detail_backdrop);
        mPosterView = findViewById(R.id.detail_poster);
        mTitleView = findViewById(R.id.detail_title);
        mMetaView = findViewById(R.id.detail_meta);
        mSynopsisView = findViewById(R.id.detail_synopsis);
        mBtnPlay = findViewById(R.id.btn_play);
        mBtnWatchlist = findViewById(R.id.btn_watchlist);
        mBtnWatched = findViewById(R.id.btn_watched);

        mLayoutSeasons = findViewById(R.id.layout_seasons);
        mSeasonTabsContainer = findViewById(R.id.season_tabs_container);
        mLayoutEpisodes = findViewById(R.id.layout_episodes);
        mEpisodesGridView = findViewById(R.id.episodes_grid_view);
        mLoadingSpinner = findViewById(R.id.detail_loading_spinner);

        // Setup Episodes Adapter
        EpisodePillPresenter epPresenter = new EpisodePillPresenter(episode -> {
            // Each pill plays its own season and episode of the series item the EpisodeItem was
            // built with.
            MainActivity.playMediaItem(
                    DetailActivity.this, episode.getSeriesItem(), episode.getSeason(), episode.getEpisode());
        });
        mEpisodesAdapter =
                new ArrayObjectAdapter(epPresenter) {
                    // Episodes report EpisodeItem.getId, while out-of-range positions and other
                    // item types fall back to the position; stable ids are switched off on the
                    // next statement.
                    @Override
                    public long getId(int position) {
                        if (position < 0 || position >= size()) return position;
                        Object item = get(position);
                        if (item instanceof EpisodeItem) {
                            return ((EpisodeItem) item).getId();
                        }
                        return position;
                    }
                };
        mEpisodesAdapter.setHasStableIds(false);
        ItemBridgeAdapter bridgeAdapter = new ItemBridgeAdapter(mEpisodesAdapter);
        mEpisodesGridView.setAdapter(bridgeAdapter);

        // For a series (subject type 2), play starts the selected season at the first episode of
        // its list, which is kept sorted, so a season holding 3, 4 and 5 plays S2 E3; with no list
        // it plays episode 1. Any other type plays season 0, episode 0.
        mBtnPlay.setOnClickListener(v -> {
            int season = (mMediaItem.getSubjectType() == 2) ? mSelectedSeason : 0;
            int episode = 0;
            if (mMediaItem.getSubjectType() == 2) {
                List<EpisodeItem> eps = mDeduplicatedSeasons.get(mSelectedSeason);
                episode = (eps != null && !eps.isEmpty()) ? eps.get(0).getEpisode() : 1;
            }
            MainActivity.playMediaItem(DetailActivity.this, mMediaItem, season, episode);
        });

        mBtnWatchlist.setOnClickListener(v -> {
            WatchlistManager.getInstance(DetailActivity.this).toggleWatchlist(mMediaItem);
            updateWatchlistButton();
        });

        mBtnWatched.setOnClickListener(v -> {
            // Records the item in history with the fixed value 100L; the toast is the only visible
            // result, as no button label changes.
            WatchlistManager.getInstance(DetailActivity.this).saveToHistory(mMediaItem, 100L);
            Toast.makeText(DetailActivity.this, "Marked as watched", Toast.LENGTH_SHORT).show();
        });

        // Gives the play button first focus for remote navigation.
        mBtnPlay.requestFocus();
    }

    /**
     * Fills the header from mMediaItem. It runs once in onCreate and again after the background
     * load, so every step sets views outright rather than appending to them.
     */
    private void bindData() {
        mTitleView.setText(mMediaItem.getTitle());

        // Joins the release date, genre, score and duration with bullet separators and skips empty
        // parts. The star comes with the separator, so genre Drama, score 8.1 and 45 minutes gives
        // "Drama  •  ★ 8.1  •  45 min", while a score with nothing before it shows bare.
        StringBuilder meta = new StringBuilder();
        if (!mMediaItem.getReleaseDate().isEmpty()) {
            meta.append(mMediaItem.getReleaseDate());
        }
        if (!mMediaItem.getGenre().isEmpty()) {
            if (meta.length() > 0) meta.append("  •  ");
            meta.append(mMediaItem.getGenre());
        }
        if (!mMediaItem.getScore().isEmpty()) {
            if (meta.length() > 0) meta.append("  •  ★ ");
            meta.append(mMediaItem.getScore());
        }
        if (mMediaItem.getDuration() > 0) {
            if (meta.length() > 0) meta.append("  •  ");
            meta.append(mMediaItem.getDuration()).append(" min");
        }
        mMetaView.setText(meta.toString());

        String synopsis = mMediaItem.getDescription();
        if (synopsis == null || synopsis.isEmpty()) {
            synopsis = "No synopsis available.";
        }
        mSynopsisView.setText(synopsis);

        updateWatchlistButton();

        // The same cover fills both the poster, decoded at 300x450, and the full backdrop; with no
        // cover, neither image is loaded.
        if (mMediaItem.getCover() != null && !mMediaItem.getCover().isEmpty()) {
            Glide.with(this)
                    .load(mMediaItem.getCover())
                    .override(300, 450)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .into(mPosterView);

            Glide.with(this)
                    .load(mMediaItem.getCover())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .into(mBackdropView);
        }

        // Type 1, or an item that is not a series, counts as a movie: the season and episode
        // sections are hidden and play is rebound to season 0, episode 0. Otherwise the sections
        // keep their layout visibility until the load decides.
        boolean isMovie = mMediaItem.getSubjectType() == 1 || !mMediaItem.isSeries();
        if (isMovie) {
            if (mLayoutSeasons != null) mLayoutSeasons.setVisibility(View.GONE);
            if (mLayoutEpisodes != null) mLayoutEpisodes.setVisibility(View.GONE);
            if (mBtnPlay != null) {
                mBtnPlay.setText("▶  Play Movie");
                mBtnPlay.setOnClickListener(v -> MainActivity.playMediaItem(DetailActivity.this, mMediaItem, 0, 0));
            }
        }
    }

    private void updateWatchlistButton() {
        // Membership is read by item id on every call, so the label follows each toggle.
        boolean inList = WatchlistManager.getInstance(this).isInWatchlist(mMediaItem.getId());
        mBtnWatchlist.setText(inList ? "✓  In Watchlist" : "+  Add to Watchlist");
    }

    /**
     * Fetches detail data for the item off the UI thread, merges it into mMediaItem and rebuilds
     * the season map from the "seasons" array; the UI callback then chooses the movie or the
     * series layout.
     */
    private void loadSeriesSeasonsAndEpisodes() {
        if (mLoadingSpinner != null) mLoadingSpinner.setVisibility(View.VISIBLE);

        // A new single-thread executor is created per call and shut down after its one task.
        // Network and JSON work run here, and all view changes are posted back with runOnUiThread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                // Any exception from the fetch or the parsing lands in the catch below, which only
                // hides the spinner and shows a toast, so the screen stays as it was first bound.
                JSONObject detailData = MainActivity.getInstance().getDetailData(mMediaItem.getId());

                JSONObject subject = detailData.optJSONObject("subject");
                if (subject != null) {
                    // Each field keeps its current value when its key is absent, so a partial
                    // subject does not blank the header.
                    mMediaItem.setDescription(subject.optString("description", mMediaItem.getDescription()));
                    mMediaItem.setScore(subject.optString("score", mMediaItem.getScore()));
                    mMediaItem.setDuration(subject.optInt("duration", mMediaItem.getDuration()));
                    mMediaItem.setDetailPath(subject.optString("detailPath", mMediaItem.getDetailPath()));
                    mMediaItem.setSubjectType(subject.optInt("subjectType", mMediaItem.getSubjectType()));
                }

                JSONArray seasons = detailData.optJSONArray("seasons");
                // Both maps are emptied before parsing, so the rebuilt map holds only what this
                // response lists.
                mDeduplicatedSeasons.clear();
                mSeasonSubjectIds.clear();

                if (seasons != null) {
                    for (int i = 0; i < seasons.length(); i++) {
                        JSONObject seObj = seasons.optJSONObject(i);
                        if (seObj == null) continue;

                        // A missing season number defaults to its position plus one, and zero or
                        // negative numbers collapse into season 1, so entries with the same number
                        // merge into one list.
                        int seNum = seObj.optInt("season", i + 1);
                        if (seNum <= 0) seNum = 1;

                        // The subjectId is recorded even when the season has no episodes here, and
                        // the season still gets its tab, so selectSeason can fetch them later
                        // under that id.
                        if (seObj.has("subjectId") && !seObj.optString("subjectId").isEmpty()) {
                            mSeasonSubjectIds.put(seNum, seObj.optString("subjectId"));
                            if (!mDeduplicatedSeasons.containsKey(seNum)) mDeduplicatedSeasons.put(seNum, new ArrayList<>());
                        }

                        JSONArray episodes = seObj.optJSONArray("episodes");
                        if (episodes == null || episodes.length() == 0) continue;

                        List<EpisodeItem> epList = mDeduplicatedSeasons.get(seNum);
                        if (epList == null) {
                            epList = new ArrayList<>();
                            mDeduplicatedSeasons.put(seNum, epList);
                        }

                        // Numbers already in this season's list are seeded first, so a season that
                        // appears twice in the array adds only new numbers: an earlier entry with
                        // 1 and 2 and a later one with 2 and 3 leave 1, 2, 3.
                        Set<Integer> seenEpNums = new HashSet<>();
                        for (EpisodeItem existing : epList) {
                            seenEpNums.add(existing.getEpisode());
                        }

                        for (int j = 0; j < episodes.length(); j++) {
                            JSONObject epObj = episodes.optJSONObject(j);
                            if (epObj == null) continue;

                            // The number comes from MainActivity.extractEpNumber, given the object
                            // and its index; the first entry with a number keeps its title, and
                            // later repeats are skipped.
                            int epNum = MainActivity.extractEpNumber(epObj, j);

                            if (!seenEpNums.contains(epNum)) {
                                seenEpNums.add(epNum);
                                String epTitle = epObj.optString("title", "Episode " + epNum);
                                // Each episode reuses the series item and the series cover.
                                epList.add(new EpisodeItem(mMediaItem, seNum, epNum, epTitle, mMediaItem.getCover()));
                            }
                        }

                        Collections.sort(epList, (e1, e2) -> Integer.compare(e1.getEpisode(), e2.getEpisode()));
                    }
                }

                // All view changes for this load happen here, on the UI thread.
                runOnUiThread(() -> {
                    if (mLoadingSpinner != null) mLoadingSpinner.setVisibility(View.GONE);
                    // Rebinding picks up the fields merged from the subject, including a changed
                    // subject type.
                    bindData(); // rebind data re-evaluating movie vs series

                    // Unlike bindData, an empty season map also forces movie mode, so a series
                    // whose detail yields no seasons plays as a movie.
                    boolean isMovie = mMediaItem.getSubjectType() == 1 || !mMediaItem.isSeries() || mDeduplicatedSeasons.isEmpty();

                    if (isMovie) {
                        // The type is set to 1 so that later type checks agree with the movie
                        // layout.
                        mMediaItem.setSubjectType(1);
                        mDeduplicatedSeasons.clear();
                        mLayoutSeasons.setVisibility(View.GONE);
                        mLayoutEpisodes.setVisibility(View.GONE);
                        if (mBtnPlay != null) {
                            mBtnPlay.setText("▶  Play Movie");
                            mBtnPlay.setOnClickListener(v -> MainActivity.playMediaItem(DetailActivity.this, mMediaItem, 0, 0));
                        }
                    } else {
                        mLayoutSeasons.setVisibility(View.VISIBLE);
                        mLayoutEpisodes.setVisibility(View.VISIBLE);

                        mSeasonTabsContainer.removeAllViews();
                        // Tab sizes are in dp and converted to pixels: on a density-2 screen, the
                        // 38dp height becomes 76px and the 12dp gap 24px.
                        float density = getResources().getDisplayMetrics().density;
                        int tabMarginEnd = (int) (12 * density);
                        int pillPaddingH = (int) (18 * density);
                        int pillPaddingV = (int) (8 * density);

                        boolean first = true;
                        // TreeMap keys come in ascending order, so the tabs run from the lowest
                        // season up, and the first one built becomes the selected season.
                        for (int s : mDeduplicatedSeasons.keySet()) {
                            Button seBtn = new Button(DetailActivity.this);
                            seBtn.setText("Season " + s);
                            seBtn.setTextSize(13f);
                            seBtn.setTextColor(Color.WHITE);
                            seBtn.setBackgroundResource(R.drawable.season_pill_selector);
                            seBtn.setPadding(pillPaddingH, pillPaddingV, pillPaddingH, pillPaddingV);
                            seBtn.setFocusable(true);

                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    (int) (38 * density)
                            );
                            lp.setMarginEnd(tabMarginEnd);
                            seBtn.setLayoutParams(lp);

                            int targetSeason = s;
                            // selectSeason later finds this tab by its exact "Season N" text.
                            seBtn.setOnClickListener(v -> selectSeason(targetSeason));

                            mSeasonTabsContainer.addView(seBtn);

                            if (first) {
                                mSelectedSeason = targetSeason;
                                seBtn.setSelected(true);
                                first = false;
                            }
                        }

                        if (mBtnPlay != null && mMediaItem.getSubjectType() == 2) {
                            mBtnPlay.setText("▶  Play S" + mSelectedSeason + " E1");
                        }

                        // Renders only the cached list; a season with its own subjectId is fetched
                        // only once its tab is chosen.
                        renderSeasonEpisodes(mSelectedSeason);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    if (mLoadingSpinner != null) mLoadingSpinner.setVisibility(View.GONE);
                    Toast.makeText(DetailActivity.this, "Failed to load details.", Toast.LENGTH_SHORT).show();
                });
            }
        });
        // shutdown lets the queued task run to completion and then ends the thread; it does not
        // wait for the task.
        executor.shutdown();
    }

    /**
     * Marks the chosen tab, relabels play and shows the season's episodes, fetching them first
     * when the season has its own subject id.
     */
    private void selectSeason(int seasonNumber) {
        mSelectedSeason = seasonNumber;

        for (int i = 0; i < mSeasonTabsContainer.getChildCount(); i++) {
            View child = mSeasonTabsContainer.getChildAt(i);
            if (child instanceof Button) {
                Button b = (Button) child;
                // Tabs are matched by their "Season N" text, so this relies on the label format
                // used when the tabs were built.
                boolean isSelected = b.getText().toString().equals("Season " + seasonNumber);
                child.setSelected(isSelected);
                if (isSelected) {
                    child.requestFocus();
                }
            }
        }

        if (mBtnPlay != null) {
            mBtnPlay.setText("▶  Play S" + seasonNumber + " E1");
        }

        // Clearing here empties the row while a fetch is running and the spinner shows.
        mEpisodesAdapter.clear();

        // Check if we need to fetch episodes for this specific season subjectId
        String seasonSubId = mSeasonSubjectIds.get(seasonNumber);
        // A season with its own subjectId, different from the series id, is fetched under that id
        // each time its tab is chosen: the series lists at most placeholders for it. Any other
        // season's cached list is rendered right away.
        if (seasonSubId != null && !seasonSubId.isEmpty() && !seasonSubId.equals(mMediaItem.getId())) {
            if (mLoadingSpinner != null) mLoadingSpinner.setVisibility(View.VISIBLE);
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                try {
                    // The fetched "seasons" array is searched for an entry with a matching number.
                    // An entry without a number counts as a match, and a single-entry array is
                    // taken whatever its number.
                    JSONObject detailData = MainActivity.getInstance().getDetailData(seasonSubId);
                    JSONArray seList = detailData.optJSONArray("seasons");
                    if (seList != null) {
                        for (int i = 0; i < seList.length(); i++) {
                            JSONObject sObj = seList.optJSONObject(i);
                            if (sObj == null) continue;
                            int sNum = sObj.optInt("season", seasonNumber);
                            if (sNum == seasonNumber || seList.length() <= 1) {
                                JSONArray eps = sObj.optJSONArray("episodes");
                                if (eps != null) {
                                    List<EpisodeItem> epList = new ArrayList<>();
                                    for (int j = 0; j < eps.length(); j++) {
                                        JSONObject epObj = eps.optJSONObject(j);
                                        if (epObj == null) continue;

                                        int epNum = MainActivity.extractEpNumber(epObj, j);
                                        String epTitle = epObj.optString("title", "Episode " + epNum);

                                        // Episodes are labelled with the tab's season number
                                        // whatever the fetched entry says, and the new list
                                        // replaces the cached one for that season.
                                        epList.add(new EpisodeItem(mMediaItem, seasonNumber, epNum, epTitle, mMediaItem.getCover()));
                                    }
                                    Collections.sort(epList, (e1, e2) -> Integer.compare(e1.getEpisode(), e2.getEpisode()));
                                    mDeduplicatedSeasons.put(seasonNumber, epList);
                                    // Only the first matching entry that has an episodes array is
                                    // used.
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Runs whether the fetch succeeded or threw, so the spinner is always hidden.
                // A failed fetch renders the list cached before.
                runOnUiThread(() -> {
                    if (mLoadingSpinner != null) mLoadingSpinner.setVisibility(View.GONE);
                    renderSeasonEpisodes(seasonNumber);
                });
            });
            executor.shutdown();
            return;
        }

        renderSeasonEpisodes(seasonNumber);
    }

    /**
     * Refills the episode row from the cached list, sorting it in place first; a season with no
     * entry leaves the row empty.
     */
    private void renderSeasonEpisodes(int seasonNumber) {
        mEpisodesAdapter.clear();
        List<EpisodeItem> list = mDeduplicatedSeasons.get(seasonNumber);
        if (list != null) {
            Collections.sort(list, (e1, e2) -> Integer.compare(e1.getEpisode(), e2.getEpisode()));
            for (EpisodeItem ep : list) {
                mEpisodesAdapter.add(ep);
            }
        }
    }
}
