/*
 * Hosts the video fragment and decides how playback ends. Back, whether it arrives as a key or
 * through onBackPressed, goes to exitPlayback. That method finishes at once or only after an exit
 * interstitial from AdManager, depending on how far playback got. Media fast-forward, skip and
 * rewind keys become 10-second relative seeks on the fragment.
 */
package com.cyrevo.stream.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cyrevo.stream.AdManager;
import com.cyrevo.stream.R;

public class PlaybackActivity extends FragmentActivity {
    private static final String TAG = "PlaybackActivity";
    /**
     * The same threshold applies to both the current position and the time actually played.
     */
    private static final long MIN_PLAYBACK_TIME_FOR_AD_MS = 60000L; // 60 seconds
    private PlaybackVideoFragment mPlaybackFragment;
    /**
     * Set once and never reset, so the exit logic runs at most once per activity instance.
     */
    private boolean isExiting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playback);

        // On first creation the fragment is added. After recreation the fragment manager restores
        // it, so the reference is looked up rather than a second fragment being added.
        if (savedInstanceState == null) {
            mPlaybackFragment = new PlaybackVideoFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.playback_fragment_container, mPlaybackFragment)
                    .commit();
        } else {
            Fragment frag = getSupportFragmentManager().findFragmentById(R.id.playback_fragment_container);
            if (frag instanceof PlaybackVideoFragment) {
                mPlaybackFragment = (PlaybackVideoFragment) frag;
            }
        }
    }

    /**
     * synchronized together with isExiting means a repeated Back while the interstitial is pending
     * does nothing.
     */
    public synchronized void exitPlayback() {
        if (isExiting) return;
        isExiting = true;

        long currentPos = mPlaybackFragment != null ? mPlaybackFragment.getCurrentPositionMs() : 0;
        long playedTime = mPlaybackFragment != null ? mPlaybackFragment.getPlayedTimeMs() : 0;
        // Either measure is enough. Seeking to 90 s and exiting 5 s later gives position 90000 ≥
        // 60000, so the ad path is taken. Without a fragment both values are 0 and the activity
        // finishes directly.
        boolean playedAtLeast60Sec = (currentPos >= MIN_PLAYBACK_TIME_FOR_AD_MS) || (playedTime >= MIN_PLAYBACK_TIME_FOR_AD_MS);

        if (playedAtLeast60Sec) {
            Log.d(TAG, "TV playback duration >= 60s (pos=" + currentPos + "ms, watched=" + playedTime + "ms). Triggering exit interstitial.");
            // finish runs only when AdManager invokes this callback.
            AdManager.getInstance().showExitInterstitial(this, () -> {
                finish();
            });
        } else {
            Log.d(TAG, "TV playback duration < 60s (pos=" + currentPos + "ms, watched=" + playedTime + "ms). Bypassing exit interstitial.");
            finish();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            // The Back key-down is consumed here, so onBackPressed is a second route into
            // exitPlayback.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                exitPlayback();
                return true;
            }
            // Seeks need the fragment. Without it, these keys fall through to default handling.
            if (mPlaybackFragment != null) {
                // seek forward 10s
                if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || keyCode == KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD) {
                    mPlaybackFragment.seekRelative(10000L);
                    return true;
                }
                // seek backward 10s
                if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND || keyCode == KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD) {
                    mPlaybackFragment.seekRelative(-10000L);
                    return true;
                }
            }
        }
        // Key-up events and all other keys get the default dispatch.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        exitPlayback();
    }
}
