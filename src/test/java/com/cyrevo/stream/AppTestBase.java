/*
 * Base for Robolectric tests that run the real activities against FakeUpstream. Before each test
 * it nulls three static singleton fields by reflection, makes every media source report ten
 * minutes, and starts the server. After the test it tears down every activity it started, latest
 * first, and shuts the server down. start, startMain and follow register their controllers so that
 * stopHost can destroy them, and waitFor is the polling loop that moves the main looper on while
 * background threads work.
 */
package com.cyrevo.stream;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.cyrevo.stream.data.WatchlistManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs the app as the host would: a fresh upstream, the singletons of an earlier test dropped, and
 * every data source playable for ten minutes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public abstract class AppTestBase {
    /**
     * JUnit builds a new instance for each test method, so routes and the request log never carry
     * over between tests.
     */
    protected final FakeUpstream upstream = new FakeUpstream();
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startHost() throws Exception {
        // Each pair is a class name and the name of its static instance field.
        for (String[] field : new String[][]{{"com.cyrevo.stream.MainActivity", "sInstance"},
                {"com.cyrevo.stream.data.WatchlistManager", "sInstance"}, {"com.cyrevo.stream.AdManager", "instance"}}) {
            java.lang.reflect.Field f = Class.forName(field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        // Duration 600000 ms is ten minutes, and a preparation delay of 0 makes prepare finish at
        // once.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        upstream.start();
    }

    @After
    public void stopHost() throws Exception {
        // Latest first, so a screen opened from an earlier one is destroyed before its opener.
        for (int i = controllers.size() - 1; i >= 0; i--) {
            try {
                // Runs the lifecycle in order; an activity the test has already finished throws
                // here, and that is ignored.
                controllers.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // Already finished by the test.
            }
        }
        upstream.stop();
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so it is on screen
        // when returned.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    protected <T extends Activity> ActivityController<T> controller(T activity) {
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == activity) return (ActivityController<T>) controller;
        }
        throw new AssertionError("not started here: " + activity);
    }

    /** Starts the launcher activity and waits until Home has loaded and the spinner is gone. */
    protected MainActivity startMain() {
        MainActivity main = start(MainActivity.class, null);
        waitFor("the startup spinner to go", () -> main.findViewById(R.id.startup_loading_spinner).getVisibility() == View.GONE);
        return main;
    }

    /** Follows the intent that the activity fired last into the next screen. */
    protected <T extends Activity> T follow(Activity from, Class<T> type) {
        // Reading the next started intent consumes it, so a second follow from the same activity
        // sees the intent after it, or null.
        Intent next = shadowOf(from).getNextStartedActivity();
        // Fails when nothing was started or when a different activity class was started.
        if (next == null || !next.getComponent().getClassName().equals(type.getName())) {
            fail("expected " + type.getSimpleName() + " to start, got " + next);
        }
        return start(type, next);
    }

    protected WatchlistManager library() {
        return WatchlistManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
    }

    /**
     * Idles the main looper, moving its clock on 20 ms a step, until the condition holds; the app's
     * executors run meanwhile.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        // A 15-second wall-clock deadline, separate from the looper's virtual clock.
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            // idleFor runs the posted tasks and moves the looper clock on 20 ms, so delayed posts
            // come due; even a condition that already holds waits one step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            // Checked after the condition, so a condition met right at the deadline still passes.
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                // Real sleep lets the app's executor threads make progress between looper steps.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
