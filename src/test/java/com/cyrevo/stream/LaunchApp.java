/*
 * Runs the app under Robolectric from MainActivity, waits for Home, prints the rail headers and
 * Home's rows, and saves a picture of the window to target/nexus-tv-home.png. Unlike AppTestBase,
 * it starts no local server and resets no singletons; the upstream is whatever the cyrevo.api_base
 * system property names. Native graphics mode makes the drawing produce real pixels for the PNG.
 */
package com.cyrevo.stream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Row;

import com.cyrevo.stream.model.MediaItem;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: Robolectric, the host here, runs the app from its launcher activity the way Android
 * would. Surefire's default run leaves this class out; the README's start command selects it with
 * the two settings pointing at the stub in stubs/upstream.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void start() throws Exception {
        // Prints null when the property is not set.
        System.out.println("Upstream: " + System.getProperty("cyrevo.api_base"));
        // The host's decoder: every data source plays as ten minutes of video.
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(600_000, 0));

        // The controller is not kept, so this activity is never paused or destroyed here.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BrowseSupportFragment browse = (BrowseSupportFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.main_browse_fragment);

        // Requires both a rows fragment and the startup spinner gone.
        AppTestBase.waitFor("Home", () -> browse.getMainFragment() instanceof RowsSupportFragment
                && activity.findViewById(R.id.startup_loading_spinner).getVisibility() == View.GONE);
        ObjectAdapter rows = ((RowsSupportFragment) browse.getMainFragment()).getAdapter();
        assertTrue("Home has no rows", rows.size() > 0);
        // Gives the cover images a moment to arrive.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        System.out.println("Rail:");
        for (int i = 0; i < browse.getAdapter().size(); i++) {
            System.out.println("  " + ((Row) browse.getAdapter().get(i)).getHeaderItem().getName());
        }
        for (int i = 0; i < rows.size(); i++) {
            ListRow row = (ListRow) rows.get(i);
            StringBuilder titles = new StringBuilder();
            for (int j = 0; j < row.getAdapter().size(); j++) {
                titles.append(j > 0 ? ", " : "").append(((MediaItem) row.getAdapter().get(j)).getTitle());
            }
            System.out.println(row.getHeaderItem().getName() + ": " + titles);
        }

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which follows the configured screen
        // qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory; if target/ does not exist,
        // opening the stream throws.
        File png = new File("target/nexus-tv-home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
