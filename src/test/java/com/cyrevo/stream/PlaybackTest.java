package com.cyrevo.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import com.cyrevo.stream.model.MediaItem;
import com.cyrevo.stream.ui.PlaybackActivity;
import com.cyrevo.stream.ui.PlaybackVideoFragment;

import java.net.URLEncoder;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

public class PlaybackTest extends AppTestBase {
    static final String SRT = "1\r\n00:00:01,000 --> 00:00:04,000\r\nHello there\r\n\r\n"
            + "2\r\n00:00:05,000 --> 00:00:08,000\r\nSecond\r\nline\r\n\r\n";

    static MediaItem item(String id, int type, String title) {
        MediaItem item = new MediaItem();
        item.setId(id);
        item.setSubjectType(type);
        item.setTitle(title);
        item.setDetailPath(title.toLowerCase().replace(' ', '-'));
        return item;
    }

    /** Streams (1080 and 720) and English and Spanish captions for one title and episode. */
    void serve(String id, int se, int ep) {
        String v = upstream.url("/cdn/" + id + "-" + se + "-" + ep);
        upstream.data("/subject/play?subjectId=" + id + "&se=" + se + "&ep=" + ep + "&", "{'streams':["
                + "{'id':'" + id + "hd','url':'" + v + "-1080.mp4','resolutions':'1080','format':'MP4'},"
                + "{'id':'" + id + "sd','url':'" + v + "-720.mp4','resolutions':'720','format':'MP4'}]}");
        upstream.data("/subject/caption?subjectId=" + id + "&id=" + id + "hd", "{'captions':["
                + "{'id':'en','lan':'en','lanName':'English','url':'" + upstream.url("/cdn/en.srt") + "'},"
                + "{'id':'es','lan':'es','lanName':'Español','url':'" + upstream.url("/cdn/es.srt") + "'}]}");
        upstream.on("/cdn/en.srt", SRT);
        upstream.on("/cdn/es.srt", SRT.replace("Hello there", "Hola").replace("Second", "Segunda"));
    }

    /** Plays the item as a click on Play does, and follows into the player once it is prepared. */
    PlaybackActivity play(MainActivity main, MediaItem item, int season, int episode) {
        MainActivity.playMediaItem(main, item, season, episode);
        waitFor("the player to start", () -> shadowOf(main).peekNextStartedActivity() != null);
        return open(follow(main, PlaybackActivity.class));
    }

    /** The device gives the video its surface, which the player waits for before it prepares. */
    static PlaybackActivity open(PlaybackActivity player) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(fragment(player).getSurfaceView()).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        waitFor("the player to be prepared", () -> fragment(player).getCurrentPositionMs() >= 0);
        return player;
    }

    static PlaybackVideoFragment fragment(PlaybackActivity player) {
        return (PlaybackVideoFragment) player.getSupportFragmentManager().findFragmentById(R.id.playback_fragment_container);
    }

    static void press(PlaybackActivity player, int keyCode) {
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playOpensTheProxyStreamAtTheSavedPositionAndRecordsHistory() throws Exception {
        serve("1001", 0, 0);
        library().saveProgress("1001", 42_000, 0);
        MainActivity main = startMain();
        MainActivity.playMediaItem(main, item("1001", 1, "Iron Horizon"), 0, 0);
        waitFor("the player to start", () -> shadowOf(main).peekNextStartedActivity() != null);

        Intent intent = shadowOf(main).peekNextStartedActivity();
        String raw = upstream.url("/cdn/1001-0-0-1080.mp4");
        assertTrue(intent.getStringExtra("STREAM_URL").matches(
                "http://127\\.0\\.0\\.1:\\d+/stream\\?url=" + java.util.regex.Pattern.quote(URLEncoder.encode(raw, "UTF-8"))));
        assertEquals(42_000, intent.getLongExtra("START_POSITION", 0));
        assertEquals("Iron Horizon", library().getContinueWatching().get(0).getTitle());

        PlaybackActivity player = open(follow(main, PlaybackActivity.class));
        waitFor("the resume seek", () -> fragment(player).getCurrentPositionMs() >= 42_000);
    }

    @Test
    public void titleWithoutStreamsShowsStreamUnavailable() {
        MainActivity main = startMain();
        MainActivity.playMediaItem(main, item("1007", 1, "Lost Reel"), 0, 0);
        waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Stream Unavailable", shadowOf(dialog).getTitle().toString());
        assertEquals("This title is currently unavailable upstream. Please try another title.",
                shadowOf(dialog).getMessage().toString());
        assertTrue(upstream.count("subjectId=1007&se=1&ep=1") > 0);
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void seekKeysMoveTenSecondsAndNextEpisodeLoadsTheFollowingOne() {
        serve("2001", 1, 1);
        serve("2001", 1, 2);
        MainActivity main = startMain();
        PlaybackActivity player = play(main, item("2001", 2, "Harbor Lights"), 1, 1);
        PlaybackVideoFragment video = fragment(player);

        long at = video.getCurrentPositionMs();
        press(player, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertEquals(at + 10_000, video.getCurrentPositionMs());
        press(player, KeyEvent.KEYCODE_MEDIA_REWIND);
        press(player, KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals(0, video.getCurrentPositionMs());

        video.playNextEpisode();
        waitFor("episode 2", () -> "Playing Harbor Lights - S1E2".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, upstream.count("subjectId=2001&se=1&ep=2&"));
    }

    @Test
    public void chosenSubtitleTrackShowsEachCueAtItsTimeAndIsKeptForTheNextStart() {
        serve("1001", 0, 0);
        MainActivity main = startMain();
        PlaybackActivity player = play(main, item("1001", 1, "Iron Horizon"), 0, 0);
        TextView overlay = player.findViewById(R.id.subtitle_overlay);

        fragment(player).showSubtitlePicker();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("English", picker.getListView().getAdapter().getItem(1).toString());
        shadowOf(picker).clickOnItem(1);
        waitFor("the first cue", () -> overlay.getVisibility() == View.VISIBLE);
        assertEquals("Hello there", overlay.getText().toString());
        waitFor("the gap between cues", () -> overlay.getVisibility() == View.GONE);
        assertTrue(fragment(player).getCurrentPositionMs() > 4_000);
        waitFor("the second cue", () -> overlay.getVisibility() == View.VISIBLE);
        assertEquals("Second\nline", overlay.getText().toString());

        // Spanish chosen now is loaded by itself on the next start.
        fragment(player).showSubtitlePicker();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        PlaybackActivity next = play(main, item("1001", 1, "Iron Horizon"), 0, 0);
        TextView nextOverlay = next.findViewById(R.id.subtitle_overlay);
        waitFor("the Spanish cue", () -> "Hola".contentEquals(nextOverlay.getText()));
        // After a pause the cues still follow the position.
        controller(next).pause().resume();
        fragment(next).seekRelative(4_000);
        waitFor("the second Spanish cue", () -> "Segunda\nline".contentEquals(nextOverlay.getText()));
    }

    @Test
    public void savedLanguageIsFoundByItsNameAmongOtherTracks() {
        serve("1001", 0, 0);
        upstream.data("/subject/caption?subjectId=1001&id=1001hd", "{'captions':["
                + "{'id':'xx','lan':'','lanName':'Forced','url':'" + upstream.url("/cdn/en.srt") + "'},"
                + "{'id':'es','lan':'es','lanName':'Español','url':'" + upstream.url("/cdn/es.srt") + "'},"
                + "{'id':'vi','lan':'vi','lanName':'Vietnamese','url':'" + upstream.url("/cdn/vi.srt") + "'}]}");
        upstream.on("/cdn/vi.srt", SRT.replace("Hello there", "Xin chào"));
        RuntimeEnvironment.getApplication().getSharedPreferences("nexus_tv_settings", 0).edit()
                .putBoolean("subtitles_enabled", true).putString("preferred_sub_lang", "Vietnamese").commit();
        MainActivity main = startMain();
        PlaybackActivity player = play(main, item("1001", 1, "Iron Horizon"), 0, 0);
        TextView overlay = player.findViewById(R.id.subtitle_overlay);
        waitFor("the first cue", () -> overlay.getVisibility() == View.VISIBLE);
        assertEquals("Xin chào", overlay.getText().toString());
    }

    @Test
    public void leavingAfterAMinuteGoesThroughTheExitAdAndFinishes() {
        upstream.on("/api/ad-config", "{'ads_enabled':true,'cooldown_minutes':6,'startapp_app_id':'test'}");
        serve("1001", 0, 0);
        library().saveProgress("1001", 70_000, 0);
        MainActivity main = startMain();
        waitFor("the ad settings", () -> AdManager.getInstance().areAdsEnabled());
        PlaybackActivity player = play(main, item("1001", 1, "Iron Horizon"), 0, 0);
        waitFor("the resume seek", () -> fragment(player).getCurrentPositionMs() >= 70_000);

        press(player, KeyEvent.KEYCODE_BACK);
        waitFor("the player to finish", player::isFinishing);
        assertEquals("Start.io Ad Not Ready / No Fill", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingWithinAMinuteFinishesWithoutTheAd() {
        upstream.on("/api/ad-config", "{'ads_enabled':true,'cooldown_minutes':6}");
        serve("1001", 0, 0);
        MainActivity main = startMain();
        waitFor("the ad settings", () -> AdManager.getInstance().areAdsEnabled());
        PlaybackActivity player = play(main, item("1001", 1, "Iron Horizon"), 0, 0);

        press(player, KeyEvent.KEYCODE_BACK);
        assertTrue(player.isFinishing());
        assertFalse("Start.io Ad Not Ready / No Fill".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theSeriesAdvancesAtTheEndAndSavesProgressEveryTenSecondsAgainAfterAPause() {
        serve("2001", 1, 1);
        serve("2001", 1, 2);
        MainActivity main = startMain();
        PlaybackActivity player = play(main, item("2001", 2, "Harbor Lights"), 1, 1);

        // At the end of its ten minutes the next episode starts in the same player.
        fragment(player).seekRelative(600_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("episode 2", () -> "Playing Harbor Lights - S1E2".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(player.isFinishing());

        controller(player).pause().resume();
        fragment(player).seekRelative(20_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor("the periodic save", () -> library().getProgress("2001", 1, 2) >= 20_000);
    }
}
