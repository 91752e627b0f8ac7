/*
 * Plays a stream handed over in the hosting activity's intent inside a Leanback video fragment,
 * adding ±10 s seeks, subtitle and quality pickers and, for series, a next-episode action to the
 * transport controls. onCreate reads the intent extras and parses the stream and caption lists
 * into JSON arrays. setupPlayer then builds the MediaPlayerAdapter and CustomPlayerGlue, applies a
 * pending resume position once the player is prepared and starts a main-thread Handler loop that
 * saves progress every 10 seconds. Subtitles are downloaded on a worker thread, parsed into cues
 * and shown in an overlay TextView that a 150 ms handler loop keeps in step with the playback
 * position. Switching quality or episode swaps the adapter's data source after setting a pending
 * seek, which the prepared callback then consumes, while onPause and onResume stop and restart
 * both handler loops.
 */
package com.cyrevo.stream.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.VideoSupportFragment;
import androidx.leanback.app.VideoSupportFragmentGlueHost;
import androidx.leanback.media.MediaPlayerAdapter;
import androidx.leanback.media.PlaybackGlue;
import androidx.leanback.media.PlaybackTransportControlGlue;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.PlaybackControlsRow;

import com.cyrevo.stream.MainActivity;
import com.cyrevo.stream.R;
import com.cyrevo.stream.data.WatchlistManager;
import com.cyrevo.stream.model.MediaItem;
import com.cyrevo.stream.model.SubtitleCue;
import com.cyrevo.stream.util.SubtitleParser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most state lives in fields written on the main thread; the background lambdas in
 * saveCurrentProgress, loadSubtitlesFromUrl and playNextEpisode read some of them, and the save
 * task also writes into mMediaItem.
 */
public class PlaybackVideoFragment extends VideoSupportFragment {

    private static final String TAG = "PlaybackVideoFragment";

    /**
     * SharedPreferences file for the subtitle settings; the three keys below hold whether
     * subtitles are on, the label of the track last chosen in the picker, and the text size in sp.
     */
    private static final String PREF_SETTINGS = "nexus_tv_settings";
    private static final String KEY_SUBTITLE_ENABLED = "subtitles_enabled";
    private static final String KEY_PREFERRED_SUB_LANG = "preferred_sub_lang";
    private static final String KEY_SUBTITLE_SIZE = "subtitle_size_sp";

    /**
     * Resume position in ms; onCreate falls back to the START_POSITION extra when this one is
     * absent, and to 0 when both are.
     */
    public static final String EXTRA_START_POSITION_MS = "EXTRA_START_POSITION_MS";
    /**
     * Period of mProgressSaveRunnable, and also the delay before its first run after setupPlayer
     * or onResume.
     */
    private static final long PROGRESS_SAVE_INTERVAL_MS = 10000;

    /**
     * Created together in setupPlayer; every seek and data-source swap in this class goes through
     * the adapter, and the glue drives play and pause.
     */
    private MediaPlayerAdapter mPlayerAdapter;
    private CustomPlayerGlue mTransportControlGlue;

    private String mStreamUrl;
    private String mTitle;
    private String mSubtitle;
    private String mItemId;
    /**
     * Overwritten in onCreate from the SEASON and EPISODE extras, where 0 is the default; 0 for
     * either one makes the progress key the bare item id.
     */
    private int mCurrentSeason = 1;
    private int mCurrentEpisode = 1;
    /**
     * Deserialized from the MEDIA_ITEM extra; subject type 2 marks a series for isSeries, and the
     * save task updates this object in place before writing it to history.
     */
    private MediaItem mMediaItem;

    /**
     * Both arrays start out empty rather than null when the extra is missing or unparsable;
     * mCaptionsJson can become null after playNextEpisode when the next episode's data has no
     * captions array, and the caption readers check for null.
     */
    private JSONArray mStreamsJson;
    private JSONArray mCaptionsJson;

    /**
     * Position applied by onPreparedStateChanged once the player is prepared; 0 means start from
     * the beginning. It is set from the intent, by the quality picker and by playNextEpisode.
     */
    private long mPendingSeekPositionMs = 0;
    /**
     * Form id_sSeE for an episode, or the bare item id otherwise, as built in onCreate and
     * playNextEpisode.
     */
    private String mProgressKey;

    /** Runs the progress saves one after another, in the order they were asked for. */
    private final ExecutorService mSaveExecutor = Executors.newSingleThreadExecutor();

    /**
     * mTotalPlayedTimeMs sums finished play spans and mLastPlayingTimestamp is the wall-clock
     * start of the current span, or 0 while not playing. Example: play at 1,000 and pause at 6,000
     * adds 5,000 ms.
     */
    private long mTotalPlayedTimeMs = 0;
    private long mLastPlayingTimestamp = 0;

    // Subtitle Rendering
    private TextView mSubtitleOverlay;
    /**
     * Cues of the active track, replaced as a whole on the main thread when a download finishes;
     * an empty list makes the sync loop hide the overlay and stop.
     */
    private final List<SubtitleCue> mActiveSubtitleCues = new ArrayList<>();
    /** The subtitle URL last asked for; a download of any other one is dropped when it ends. */
    private String mLoadingSubtitleUrl;
    /**
     * Bound to the main looper, so both periodic loops can touch the views and the player
     * directly.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself every 150 ms while cues exist; once the list is empty it runs one last
     * time, which hides the overlay, and then stops.
     */
    private final Runnable mSubtitleSyncRunnable = new Runnable() {
        @Override
        public void run() {
            updateSubtitleDisplay();
            if (!mActiveSubtitleCues.isEmpty()) {
                mHandler.postDelayed(this, 150);
            }
        }
    };

    // Automatic progress save handler
    private final Runnable mProgressSaveRunnable = new Runnable() {
        @Override
        public void run() {
            // Saves and then always reschedules, so the loop runs until onPause or onDestroy
            // removes it; saveCurrentProgress itself skips positions not worth storing.
            saveCurrentProgress();
            mHandler.postDelayed(this, PROGRESS_SAVE_INTERVAL_MS);
        }
    };

    /**
     * Transport glue that routes the added actions and playback completion back to the owning
     * fragment; any other action keeps the behavior from super.
     */
    private static class CustomPlayerGlue extends PlaybackTransportControlGlue<MediaPlayerAdapter> {

        private PlaybackControlsRow.RewindAction mRewindAction;
        private PlaybackControlsRow.FastForwardAction mFastForwardAction;
        private PlaybackControlsRow.ClosedCaptioningAction mCcAction;
        private PlaybackControlsRow.HighQualityAction mQualityAction;
        private NextEpisodeAction mNextEpisodeAction;

        private final PlaybackVideoFragment fragment;

        public CustomPlayerGlue(Activity activity, MediaPlayerAdapter playerAdapter, PlaybackVideoFragment fragment) {
            super(activity, playerAdapter);
            this.fragment = fragment;
        }

        /**
         * Called after setHost, when the glue has built its controls row. Rewind is inserted at
         * index 0 and fast-forward at index 2, so they sit on either side of the play/pause action
         * the glue puts in the row; next episode, closed captions and quality are appended after
         * them.
         */
        public void setupCustomActions(boolean isSeries) {
            ArrayObjectAdapter adapter = (ArrayObjectAdapter) getControlsRow().getPrimaryActionsAdapter();

            mRewindAction = new PlaybackControlsRow.RewindAction(getContext());
            mRewindAction.setLabel1("-10s");
            adapter.add(0, mRewindAction);

            mFastForwardAction = new PlaybackControlsRow.FastForwardAction(getContext());
            mFastForwardAction.setLabel1("+10s");
            adapter.add(2, mFastForwardAction);

            if (isSeries) {
                mNextEpisodeAction = new NextEpisodeAction(getContext());
                adapter.add(mNextEpisodeAction);
            }

            mCcAction = new PlaybackControlsRow.ClosedCaptioningAction(getContext());
            adapter.add(mCcAction);

            mQualityAction = new PlaybackControlsRow.HighQualityAction(getContext());
            adapter.add(mQualityAction);
        }

        /**
         * Actions are matched by identity against the instances made in setupCustomActions; for
         * films mNextEpisodeAction stays null and can't equal a clicked action, so unmatched
         * actions fall through to super.
         */
        @Override
        public void onActionClicked(Action action) {
            if (action == mRewindAction) {
                if (fragment != null) {
                    fragment.seekRelative(-10000);
                }
            } else if (action == mFastForwardAction) {
                if (fragment != null) {
                    fragment.seekRelative(10000);
                }
            } else if (action == mCcAction) {
                if (fragment != null) {
                    fragment.showSubtitlePicker();
                }
            } else if (action == mQualityAction) {
                if (fragment != null) {
                    fragment.showQualityPicker();
                }
            } else if (action == mNextEpisodeAction) {
                if (fragment != null) {
                    fragment.playNextEpisode();
                }
            } else {
                super.onActionClicked(action);
            }
        }

        /**
         * Runs the glue's own completion handling first, then lets the fragment advance to the
         * next episode when the item is a series.
         */
        @Override
        protected void onPlayCompleted() {
            super.onPlayCompleted();
            if (fragment != null) {
                fragment.onPlaybackCompleted();
            }
        }
    }

    /**
     * True only for a loaded item with subject type 2; it decides whether the next-episode action
     * is added and whether completion advances to the next episode or closes playback.
     */
    public boolean isSeries() {
        return mMediaItem != null && mMediaItem.getSubjectType() == 2;
    }

    /**
     * Fixed id 2001; clicks are recognised by instance in onActionClicked, not by this id.
     */
    public static class NextEpisodeAction extends Action {
        public NextEpisodeAction(Context context) {
            super(2001); // Unique ID for Next Episode action
            setLabel1("Next Episode");
            setIcon(ContextCompat.getDrawable(context, R.drawable.ic_next_episode));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Everything below reads the activity's intent, so without an activity no field is filled
        // and no player is created.
        Activity activity = getActivity();
        if (activity == null)
            return;

        mStreamUrl = activity.getIntent().getStringExtra("STREAM_URL");
        mTitle = activity.getIntent().getStringExtra("TITLE");
        mSubtitle = activity.getIntent().getStringExtra("SUBTITLE");
        mItemId = activity.getIntent().getStringExtra("ITEM_ID");
        // Defaults of 0 here, so a missing extra means "no episode".
        mCurrentSeason = activity.getIntent().getIntExtra("SEASON", 0);
        mCurrentEpisode = activity.getIntent().getIntExtra("EPISODE", 0);
        mMediaItem = (MediaItem) activity.getIntent().getSerializableExtra("MEDIA_ITEM");

        if (mMediaItem != null) {
            // Items of subject type 1, or that aren't series, drop any season and episode extras,
            // so their progress key becomes the bare item id.
            if (mMediaItem.getSubjectType() == 1 || !mMediaItem.isSeries()) {
                mCurrentSeason = 0;
                mCurrentEpisode = 0;
            }
        }

        // The newer key wins; the old key serves as its default, and 0 as the final default.
        mPendingSeekPositionMs = activity.getIntent().getLongExtra(EXTRA_START_POSITION_MS,
                activity.getIntent().getLongExtra("START_POSITION", 0));
        mProgressKey = activity.getIntent().getStringExtra("PROGRESS_KEY");

        if (mProgressKey == null || mProgressKey.isEmpty()) {
            // Example: item id "abc" with season 2 and episode 5 gives "abc_s2e5"; with either
            // number at 0 the key is just "abc".
            mProgressKey = (mCurrentSeason > 0 && mCurrentEpisode > 0)
                    ? mItemId + "_s" + mCurrentSeason + "e" + mCurrentEpisode
                    : mItemId;
        }

        // A malformed extra is swallowed and treated as an empty list, so the pickers show their
        // defaults instead of failing.
        try {
            String streamsJsonStr = activity.getIntent().getStringExtra("STREAMS_JSON");
            mStreamsJson = streamsJsonStr != null ? new JSONArray(streamsJsonStr) : new JSONArray();
        } catch (Exception e) {
            mStreamsJson = new JSONArray();
        }

        try {
            String captionsJsonStr = activity.getIntent().getStringExtra("CAPTIONS_JSON");
            mCaptionsJson = captionsJsonStr != null ? new JSONArray(captionsJsonStr) : new JSONArray();
        } catch (Exception e) {
            mCaptionsJson = new JSONArray();
        }

        // No dimmed background behind the video, and the controls overlay hides itself after a
        // period without input.
        setBackgroundType(BG_NONE);
        setControlsOverlayAutoHideEnabled(true);

        Log.i(TAG, "Starting native Leanback Video playback: " + mTitle + " | Resume at: " + mPendingSeekPositionMs
                + "ms -> " + mStreamUrl);

        // The player is built in onCreate, before the view exists, so the subtitle overlay is
        // still null here and is looked up later in onViewCreated.
        setupPlayer(activity, mStreamUrl);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            // The overlay lives in the activity's layout, not in this fragment's view, so it's
            // found through getActivity(); if the id isn't there, the subtitle code returns early
            // and nothing is drawn.
            mSubtitleOverlay = getActivity().findViewById(R.id.subtitle_overlay);
            applySavedSubtitleSize();
        }
    }

    /**
     * Order matters: the host must be set before setupCustomActions reads the controls row, and
     * the callback must be registered before the data source is set so the first prepared event
     * can apply the resume seek.
     */
    private void setupPlayer(Activity activity, String streamUrl) {
        mPlayerAdapter = new MediaPlayerAdapter(activity);
        mTransportControlGlue = new CustomPlayerGlue(activity, mPlayerAdapter, this);

        VideoSupportFragmentGlueHost glueHost = new VideoSupportFragmentGlueHost(this);
        mTransportControlGlue.setHost(glueHost);

        mTransportControlGlue.setTitle(mTitle != null ? mTitle : "Nexus TV");
        mTransportControlGlue.setSubtitle(mSubtitle != null ? mSubtitle : "");

        mTransportControlGlue.setupCustomActions(isSeries());

        mTransportControlGlue.addPlayerCallback(new PlaybackGlue.PlayerCallback() {
            @Override
            public void onPreparedStateChanged(PlaybackGlue glue) {
                // Apply the pending seek as soon as the player is prepared
                if (mPlayerAdapter != null && mPlayerAdapter.isPrepared() && mPendingSeekPositionMs > 0) {
                    // The prepared check is needed because this callback also fires when the
                    // prepared state drops, for example when a new data source resets the player;
                    // the seek waits for the next prepared event. Example: a resume value of
                    // 95,000 seeks once to 95 s.
                    long targetSeek = mPendingSeekPositionMs;
                    mPendingSeekPositionMs = 0; // Clear so it never tries to seek again
                    mPlayerAdapter.seekTo(targetSeek);
                    Log.i(TAG, "onPrepared: immediately sought to " + targetSeek + "ms");
                }
            }

            @Override
            public void onPlayStateChanged(PlaybackGlue glue) {
                // A play span is stamped when playing starts; on stop it is added once and the
                // stamp cleared, so repeated non-playing notifications add nothing.
                if (glue.isPlaying()) {
                    mLastPlayingTimestamp = System.currentTimeMillis();
                } else {
                    if (mLastPlayingTimestamp > 0) {
                        mTotalPlayedTimeMs += (System.currentTimeMillis() - mLastPlayingTimestamp);
                        mLastPlayingTimestamp = 0;
                    }
                }
            }

            @Override
            public void onPlayCompleted(PlaybackGlue glue) {
                // A series goes on to its next episode instead (onPlaybackCompleted).
                if (isSeries()) return;
                // Films leave playback when done: a PlaybackActivity uses its own exit path, and
                // any other host activity is simply finished.
                Activity act = getActivity();
                if (act instanceof PlaybackActivity) {
                    ((PlaybackActivity) act).exitPlayback();
                } else if (act != null) {
                    act.finish();
                }
            }
        });

        // With no URL the player stays idle, but the save loop and the subtitle preference still
        // run.
        if (streamUrl != null && !streamUrl.isEmpty()) {
            Uri uri = Uri.parse(streamUrl);
            mPlayerAdapter.setDataSource(uri);
            mTransportControlGlue.playWhenPrepared();
        }

        // Periodically save progress
        mHandler.postDelayed(mProgressSaveRunnable, PROGRESS_SAVE_INTERVAL_MS);

        // Subtitles can start loading here, before onViewCreated; the cues are stored and the sync
        // loop returns early each pass until the overlay exists.
        checkAndApplySavedSubtitlePreference();
    }

    /**
     * Stored in sp, and setTextSize(float) treats its argument as sp; the default is 24.
     */
    private void applySavedSubtitleSize() {
        if (getActivity() == null || mSubtitleOverlay == null)
            return;
        SharedPreferences prefs = getActivity().getSharedPreferences(PREF_SETTINGS, Activity.MODE_PRIVATE);
        float sizeSp = prefs.getFloat(KEY_SUBTITLE_SIZE, 24.0f);
        mSubtitleOverlay.setTextSize(sizeSp);
    }

    /**
     * Picks a caption track in three passes (a match on the saved preference, then an English
     * fallback, then the first entry) and loads it without a toast. It does nothing when subtitles
     * are off or there are no captions; the saved value is the label last chosen in the picker,
     * "English" by default.
     */
    private void checkAndApplySavedSubtitlePreference() {
        if (getActivity() == null || mCaptionsJson == null || mCaptionsJson.length() == 0)
            return;
        SharedPreferences prefs = getActivity().getSharedPreferences(PREF_SETTINGS, Activity.MODE_PRIVATE);
        boolean enabled = prefs.getBoolean(KEY_SUBTITLE_ENABLED, false);
        if (!enabled)
            return;

        String preferredLang = prefs.getString(KEY_PREFERRED_SUB_LANG, "English").toLowerCase();
        JSONObject matchingCaption = null;

        for (int i = 0; i < mCaptionsJson.length(); i++) {
            JSONObject cap = mCaptionsJson.optJSONObject(i);
            if (cap != null) {
                String label = cap.optString("label", "").toLowerCase();
                String lang = cap.optString("lang", "").toLowerCase();
                // Matches either way round, so a saved label "English" matches lang "en" through
                // preferredLang.startsWith(lang). A code only counts at the start of the name, so
                // "Vietnamese" does not match "es", and an empty lang matches nothing.
                if (label.contains(preferredLang) || lang.contains(preferredLang) || (!lang.isEmpty() && preferredLang.startsWith(lang))) {
                    matchingCaption = cap;
                    break;
                }
            }
        }

        // Second pass, only when the preference contains "en": the first track whose lang is
        // exactly "en" or whose label contains "eng".
        if (matchingCaption == null && (preferredLang.contains("eng") || preferredLang.contains("en"))) {
            for (int i = 0; i < mCaptionsJson.length(); i++) {
                JSONObject cap = mCaptionsJson.optJSONObject(i);
                if (cap != null && (cap.optString("lang", "").equalsIgnoreCase("en") || cap.optString("label", "").toLowerCase().contains("eng"))) {
                    matchingCaption = cap;
                    break;
                }
            }
        }

        // Last resort is the first entry even when it names another language; optJSONObject
        // returns null for a non-object entry, and then nothing loads.
        if (matchingCaption == null && mCaptionsJson.length() > 0) {
            matchingCaption = mCaptionsJson.optJSONObject(0);
        }

        if (matchingCaption != null) {
            String langLabel = matchingCaption.optString("label", matchingCaption.optString("lang", "Subtitles"));
            // url is preferred over raw_url; an empty result makes loadSubtitlesFromUrl return
            // without doing anything.
            String subUrl = matchingCaption.optString("url", matchingCaption.optString("raw_url", ""));
            loadSubtitlesFromUrl(subUrl, langLabel, false);
        }
    }

    /**
     * Clamps the target to [0, duration], and when the duration isn't known (0 or below) only the
     * lower bound applies. Example: at 5,000 ms with -10000 the target is 0; at 118,000 of 120,000
     * with +10000 it is 120,000. The toast shows the requested offset, not the distance actually
     * moved.
     */
    public void seekRelative(long offsetMs) {
        if (mPlayerAdapter == null)
            return;
        long current = mPlayerAdapter.getCurrentPosition();
        long duration = mPlayerAdapter.getDuration();
        long target = Math.max(0, Math.min(duration > 0 ? duration : Long.MAX_VALUE, current + offsetMs));
        mPlayerAdapter.seekTo(target);

        String sign = offsetMs > 0 ? "+" : "-";
        long sec = Math.abs(offsetMs) / 1000;
        if (getActivity() != null)
            Toast.makeText(getActivity(), sign + sec + "s", Toast.LENGTH_SHORT).show();
    }

    /**
     * Positions of 1 s or less aren't saved, so a freshly started or reset player leaves a stored
     * resume point alone. The player is read on the calling thread and the values are copied into
     * locals, so the task keeps this moment's season and episode even if playNextEpisode changes
     * the fields before it runs.
     */
    private void saveCurrentProgress() {
        if (mPlayerAdapter == null || mItemId == null || mItemId.isEmpty() || getContext() == null)
            return;
        long pos = mPlayerAdapter.getCurrentPosition();
        long dur = mPlayerAdapter.getDuration();
        if (pos > 1000) {
            Context appCtx = getContext().getApplicationContext();
            String itemId = mItemId;
            int season = mCurrentSeason;
            int episode = mCurrentEpisode;
            // All saves share one single-thread executor, so they run one at a time and in order.
            mSaveExecutor.execute(() -> {
                WatchlistManager.getInstance(appCtx).saveProgress(itemId, season, episode, pos, dur);
                // mMediaItem is read inside the task rather than copied, and is updated in place
                // before being written to history with the same position.
                if (mMediaItem != null) {
                    mMediaItem.setSeason(season);
                    mMediaItem.setEpisode(episode);
                    mMediaItem.setPlaybackPositionMs(pos);
                    mMediaItem.setDurationMs(dur);
                    mMediaItem.setTimestamp(System.currentTimeMillis());
                    WatchlistManager.getInstance(appCtx).saveToHistory(mMediaItem, pos);
                }
            });
        }
    }

    /**
     * Adds the still-running span to the banked total, so the value is right during playback.
     * Example: 40,000 banked plus a span started 3,000 ms ago returns 43,000.
     */
    public long getPlayedTimeMs() {
        long total = mTotalPlayedTimeMs;
        if (mLastPlayingTimestamp > 0) {
            total += (System.currentTimeMillis() - mLastPlayingTimestamp);
        }
        return total;
    }

    /**
     * 0 before the player exists.
     */
    public long getCurrentPositionMs() {
        return mPlayerAdapter != null ? mPlayerAdapter.getCurrentPosition() : 0;
    }

    /**
     * Dialog rows are "Off", then one row per caption object, then a size row. Row i in 1..n maps
     * to captions.get(i - 1) and the last row opens the size picker; non-object entries are
     * skipped in both lists, which keeps the indexes aligned.
     */
    public void showSubtitlePicker() {
        if (getActivity() == null)
            return;

        List<JSONObject> captions = new ArrayList<>();
        List<String> subLabels = new ArrayList<>();
        subLabels.add("Off"); // Option 0 is disable

        if (mCaptionsJson != null) {
            for (int i = 0; i < mCaptionsJson.length(); i++) {
                JSONObject cap = mCaptionsJson.optJSONObject(i);
                if (cap != null) {
                    captions.add(cap);
                    // label, then lang, then "Track n", where n is the array index plus one.
                    String label = cap.optString("label", cap.optString("lang", "Track " + (i + 1)));
                    subLabels.add(label);
                }
            }
        }

        SharedPreferences prefs = getActivity().getSharedPreferences(PREF_SETTINGS, Activity.MODE_PRIVATE);
        float currentSizeSp = prefs.getFloat(KEY_SUBTITLE_SIZE, 24.0f);
        subLabels.add("⚙ Subtitle Size (" + (int) currentSizeSp + "sp)");

        CharSequence[] options = subLabels.toArray(new CharSequence[0]);
        new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Subtitles")
                .setItems(options, (dialog, which) -> {
                    if (which == 0) {
                        // Disable subtitles
                        mLoadingSubtitleUrl = null;
                        // Clearing the requested URL above makes any download still in flight drop
                        // its result, so "Off" stays in effect.
                        mActiveSubtitleCues.clear();
                        mHandler.removeCallbacks(mSubtitleSyncRunnable);
                        if (mSubtitleOverlay != null)
                            mSubtitleOverlay.setVisibility(View.GONE);
                        // Only the enabled flag is cleared; the preferred track label is kept for
                        // the next time subtitles are turned on.
                        prefs.edit().putBoolean(KEY_SUBTITLE_ENABLED, false).apply();
                        Toast.makeText(getActivity(), "Subtitles: Off", Toast.LENGTH_SHORT).show();
                    } else if (which == options.length - 1) {
                        // Show Subtitle Size Settings
                        showSubtitleSizePicker();
                    } else {
                        // Saving the label rather than lang means the automatic pick on the next
                        // episode or session matches this label first.
                        JSONObject selectedCap = captions.get(which - 1);
                        String subLang = selectedCap.optString("label", selectedCap.optString("lang", "Subtitles"));
                        String subUrl = selectedCap.optString("url", selectedCap.optString("raw_url", ""));

                        // Save preference
                        prefs.edit()
                                .putBoolean(KEY_SUBTITLE_ENABLED, true)
                                .putString(KEY_PREFERRED_SUB_LANG, subLang)
                                .apply();

                        loadSubtitlesFromUrl(subUrl, subLang, true);
                    }
                })
                .show();
    }

    /**
     * sizeLabels and sizesSp are parallel arrays indexed by the chosen row; the choice is saved
     * and applied to the overlay at once.
     */
    private void showSubtitleSizePicker() {
        if (getActivity() == null) return;
        String[] sizeLabels = { "Small (18sp)", "Medium (24sp) - Default", "Large (30sp)", "Extra Large (38sp)" };
        final float[] sizesSp = { 18.0f, 24.0f, 30.0f, 38.0f };

        new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Subtitle Text Size")
                .setItems(sizeLabels, (dialog, which) -> {
                    float selectedSize = sizesSp[which];
                    // Preferences are fetched again through getActivity() when the row is clicked.
                    SharedPreferences prefs = getActivity().getSharedPreferences(PREF_SETTINGS, Activity.MODE_PRIVATE);
                    prefs.edit().putFloat(KEY_SUBTITLE_SIZE, selectedSize).apply();

                    if (mSubtitleOverlay != null) {
                        mSubtitleOverlay.setTextSize(selectedSize);
                    }
                    Toast.makeText(getActivity(), "Subtitle size: " + sizeLabels[which], Toast.LENGTH_SHORT).show();
                })
                .show();
    }

    /**
     * Records subUrl as the requested track on the main thread, downloads and parses it on a new
     * worker thread, then hands the cues back to the main thread. Only a result whose URL still
     * equals mLoadingSubtitleUrl is applied, so picking track B while A is downloading leaves B's
     * cues in place whichever finishes first.
     */
    private void loadSubtitlesFromUrl(String subUrl, String label, boolean showToast) {
        if (subUrl == null || subUrl.isEmpty() || getActivity() == null)
            return;

        if (showToast) {
            Toast.makeText(getActivity(), "Loading " + label + " subtitles...", Toast.LENGTH_SHORT).show();
        }
        mLoadingSubtitleUrl = subUrl;

        // The request is sent synchronously inside this worker through the shared OkHttp client
        // from MainActivity.getInstance().
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                Request request = new Request.Builder().url(subUrl).build();
                try (Response response = MainActivity.getInstance().getApiHttpClient().newCall(request).execute()) {
                    // A missing body is parsed as empty content, which yields no cues and stops
                    // the sync loop after its first pass.
                    String content = response.body() != null ? response.body().string() : "";
                    List<SubtitleCue> cues = SubtitleParser.parse(content);

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            if (!subUrl.equals(mLoadingSubtitleUrl)) return;
                            // The list is replaced on the main thread, the same thread the sync
                            // loop reads it on.
                            mActiveSubtitleCues.clear();
                            mActiveSubtitleCues.addAll(cues);

                            if (mSubtitleOverlay != null) {
                                // Hidden until the sync loop finds a cue for the current position,
                                // so text from an earlier track doesn't stay on screen.
                                mSubtitleOverlay.setVisibility(View.GONE);
                            }

                            // Start synchronizer loop
                            mHandler.removeCallbacks(mSubtitleSyncRunnable);
                            // Removing before posting keeps a single loop running even when an
                            // earlier track's loop was already active.
                            mHandler.post(mSubtitleSyncRunnable);

                            if (showToast) {
                                Toast.makeText(getActivity(), "Subtitles: " + label + " active (" + cues.size() + " cues)", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            } catch (Exception e) {
                // Any failure, including a malformed URL or a network error, leaves the previous
                // cues as they were; only loads the user started show a toast.
                Log.e(TAG, "Failed to load subtitles: " + e.getMessage());
                if (getActivity() != null && showToast) {
                    getActivity().runOnUiThread(() -> Toast.makeText(getActivity(), "Failed to load subtitles.", Toast.LENGTH_SHORT).show());
                }
            }
        });
    }

    /**
     * Scans the cues in order and shows the text of the first one whose matches() accepts the
     * current position; visibility is set only when it would change.
     */
    private void updateSubtitleDisplay() {
        if (mPlayerAdapter == null || mSubtitleOverlay == null)
            return;
        if (mActiveSubtitleCues.isEmpty()) {
            if (mSubtitleOverlay.getVisibility() != View.GONE) {
                mSubtitleOverlay.setVisibility(View.GONE);
            }
            return;
        }

        long currentPos = mPlayerAdapter.getCurrentPosition();
        String currentText = null;
        for (SubtitleCue cue : mActiveSubtitleCues) {
            if (cue.matches(currentPos)) {
                currentText = cue.text;
                break;
            }
        }

        if (currentText != null && !currentText.isEmpty()) {
            mSubtitleOverlay.setText(currentText);
            if (mSubtitleOverlay.getVisibility() != View.VISIBLE) {
                mSubtitleOverlay.setVisibility(View.VISIBLE);
            }
        } else {
            if (mSubtitleOverlay.getVisibility() != View.GONE) {
                mSubtitleOverlay.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rows map one-to-one to stream objects, with non-object entries skipped in both lists.
     * Choosing one sets the current position as the pending seek and swaps the data source, and
     * the prepared callback jumps back there. Example: switching at 1,234,000 ms resumes at
     * 1,234,000 once the new source is prepared.
     */
    public void showQualityPicker() {
        if (getActivity() == null)
            return;
        if (mStreamsJson == null || mStreamsJson.length() == 0) {
            Toast.makeText(getActivity(), "Default quality active", Toast.LENGTH_SHORT).show();
            return;
        }

        List<String> labels = new ArrayList<>();
        List<JSONObject> streams = new ArrayList<>();
        for (int i = 0; i < mStreamsJson.length(); i++) {
            JSONObject stream = mStreamsJson.optJSONObject(i);
            if (stream != null) {
                streams.add(stream);
                String res = stream.optString("resolution", "Auto");
                String fmt = stream.optString("format", "MP4");
                labels.add(res + " (" + fmt + ")");
            }
        }

        CharSequence[] options = labels.toArray(new CharSequence[0]);
        new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Select Video Quality")
                .setItems(options, (dialog, which) -> {
                    JSONObject selected = streams.get(which);
                    String newUrl = selected.optString("stream_url");
                    String resLabel = selected.optString("resolution", "Auto");
                    // optString with no default gives an empty string for a missing key, so a
                    // stream without stream_url is ignored.
                    if (newUrl != null && !newUrl.isEmpty() && mPlayerAdapter != null) {
                        mPendingSeekPositionMs = mPlayerAdapter.getCurrentPosition();
                        mStreamUrl = newUrl;
                        mPlayerAdapter.setDataSource(Uri.parse(newUrl));
                        mTransportControlGlue.playWhenPrepared();
                        Toast.makeText(getActivity(), "Switching to " + resLabel + "...", Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }

    /**
     * Called by the glue on completion; films are handled by the PlayerCallback in setupPlayer
     * instead.
     */
    public void onPlaybackCompleted() {
        if (isSeries()) {
            playNextEpisode();
        }
    }

    /**
     * Looks up episode + 1 in the current season and, if that has no streams, episode 1 of the
     * next season, then plays the first stream of the result. The lookups run on a new worker
     * thread and every field update is posted back to the main thread. Example: at S1E10 with no
     * streams for S1E11, S2E1 is tried; if it also has none, "No more episodes available." is
     * shown.
     */
    public void playNextEpisode() {
        if (mMediaItem == null || getActivity() == null)
            return;

        Toast.makeText(getActivity(), "Loading next episode...", Toast.LENGTH_SHORT).show();

        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                // Try fetching next episode in current season
                int targetSeason = mCurrentSeason;
                int targetEpisode = mCurrentEpisode + 1;

                JSONObject nextEpData = MainActivity.getInstance().getPlayData(mMediaItem.getId(), targetSeason, targetEpisode,
                        mMediaItem.getDetailPath());
                JSONArray nextStreams = nextEpData != null ? nextEpData.optJSONArray("streams") : null;

                // If empty, try fetching the first episode of the next season
                if (nextStreams == null || nextStreams.length() == 0) {
                    targetSeason = mCurrentSeason + 1;
                    targetEpisode = 1;
                    nextEpData = MainActivity.getInstance().getPlayData(mMediaItem.getId(), targetSeason,
                            targetEpisode, mMediaItem.getDetailPath());
                    nextStreams = nextEpData != null ? nextEpData.optJSONArray("streams") : null;
                }

                if (nextStreams != null && nextStreams.length() > 0) {
                    String nextUrl = nextStreams.getJSONObject(0).optString("stream_url");
                    JSONArray nextCaptions = nextEpData.optJSONArray("captions");

                    int finalSeason = targetSeason;
                    int finalEpisode = targetEpisode;
                    JSONArray finalStreams = nextStreams;
                    String nextProgressKey = mMediaItem.getId() + "_s" + finalSeason + "e" + finalEpisode;
                    // The new episode's saved progress is read on the worker thread; 0 starts it
                    // from the beginning.
                    long nextSavedPos = WatchlistManager.getInstance(getActivity()).getProgress(nextProgressKey);

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            // Update current playback details
                            mCurrentSeason = finalSeason;
                            mCurrentEpisode = finalEpisode;
                            mProgressKey = nextProgressKey;

                            mStreamsJson = finalStreams;
                            // nextCaptions is null when the data lacks a captions array; the
                            // picker and checkAndApplySavedSubtitlePreference treat null as no
                            // captions.
                            mCaptionsJson = nextCaptions;

                            // Reset subtitle tracks
                            mActiveSubtitleCues.clear();
                            mHandler.removeCallbacks(mSubtitleSyncRunnable);
                            if (mSubtitleOverlay != null) {
                                mSubtitleOverlay.setVisibility(View.GONE);
                            }

                            // Update title overlay
                            String baseTitle = mMediaItem.getTitle();
                            if (baseTitle != null) {
                                // Strips a trailing season suffix (case-insensitive; whitespace,
                                // then S, then at least one digit) before the new one is added.
                                // Example: "Show S1E4" becomes "Show", then "Show - S1E5".
                                baseTitle = baseTitle.replaceAll("(?i)\\s+S\\d+.*$", "").trim();
                            } else {
                                baseTitle = "Nexus TV";
                            }
                            mTitle = baseTitle + " - S" + finalSeason + "E" + finalEpisode;
                            mTransportControlGlue.setTitle(mTitle);

                            // Start the next episode, resuming from its saved position
                            mPendingSeekPositionMs = nextSavedPos;
                            // Same swap as in the quality picker: the pending seek is set first,
                            // then the new source, so the prepared callback seeks within the new
                            // episode.
                            mStreamUrl = nextUrl;
                            mPlayerAdapter.setDataSource(Uri.parse(nextUrl));
                            mTransportControlGlue.playWhenPrepared();

                            Toast.makeText(getActivity(), "Playing " + mTitle, Toast.LENGTH_SHORT).show();
                            // Runs after mCaptionsJson has been replaced, so the saved preference
                            // is matched against the new episode's tracks.
                            checkAndApplySavedSubtitlePreference();
                        });
                    }
                } else {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(
                                () -> Toast.makeText(getActivity(), "No more episodes available.", Toast.LENGTH_SHORT)
                                        .show());
                    }
                }
            } catch (Exception e) {
                // Failures are logged and replace "Loading next episode..." with a toast.
                Log.e(TAG, "playNextEpisode failed: " + e.getMessage(), e);
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> Toast.makeText(activity, "Failed to load next episode.", Toast.LENGTH_SHORT).show());
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // The open play span is closed before saving, so getPlayedTimeMs doesn't keep counting
        // while paused.
        if (mLastPlayingTimestamp > 0) {
            mTotalPlayedTimeMs += (System.currentTimeMillis() - mLastPlayingTimestamp);
            mLastPlayingTimestamp = 0;
        }
        saveCurrentProgress();
        // Both loops stop here and start again in onResume.
        mHandler.removeCallbacks(mProgressSaveRunnable);
        mHandler.removeCallbacks(mSubtitleSyncRunnable);
        // Playback is paused here, and onResume doesn't start it again.
        if (mTransportControlGlue != null) {
            mTransportControlGlue.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing before posting means a resume without a matching pause can't start a second
        // save loop.
        mHandler.removeCallbacks(mProgressSaveRunnable);
        mHandler.postDelayed(mProgressSaveRunnable, PROGRESS_SAVE_INTERVAL_MS);
        // The subtitle loop restarts only when cues are loaded; otherwise the next successful
        // download starts it.
        if (!mActiveSubtitleCues.isEmpty()) {
            mHandler.removeCallbacks(mSubtitleSyncRunnable);
            mHandler.post(mSubtitleSyncRunnable);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This save must be queued before the shutdown below, because a shut-down executor rejects
        // new tasks.
        saveCurrentProgress();
        // The last save still runs; the executor's thread ends after it.
        mSaveExecutor.shutdown();
        // Removes every pending post on this handler, both loops included, so neither one runs
        // against the destroyed fragment.
        mHandler.removeCallbacksAndMessages(null);
    }
}
