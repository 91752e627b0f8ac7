/*
 * Checks how the ad singleton loads its settings from /api/ad-config and how the exit interstitial
 * respects the cooldown. Each test sets the route first and then calls loaded(), which initialises
 * the singleton with the test application and polls until its config callback has run. The base
 * class nulls the singleton's static field before every test, so each test gets its own load.
 */
package com.cyrevo.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AdManagerTest extends AppTestBase {

    /** An interstitial that is filled, which the stand-in SDK never is: closing it hides it. */
    static class FilledAd extends StartAppAd {
        /**
         * Counts showAd calls; the cooldown test expects exactly one.
         */
        int shown;

        FilledAd(Context context) {
            super(context);
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void showAd(AdDisplayListener listener) {
            shown++;
            listener.adHidden(this);
        }
    }

    private static AdManager loaded() {
        AdManager ads = AdManager.getInstance();
        // A one-element array because the lambda can only capture an effectively final local.
        boolean[] ready = new boolean[1];
        ads.init(RuntimeEnvironment.getApplication());
        ads.runWhenConfigReady(() -> ready[0] = true);
        waitFor("the ad settings", () -> ready[0]);
        return ads;
    }

    @Test
    public void settingsComeFromTheFirstEndpointThatAnswers() {
        // The first endpoint refuses the connection; the second answers.
        upstream.on("/api/ad-config", "{'ads_enabled':true,'cooldown_minutes':0}");
        assertTrue(loaded().areAdsEnabled());
        // One request in the log shows that the answering endpoint was asked only once.
        assertEquals(1, upstream.count("/api/ad-config"));
    }

    @Test
    public void failingEndpointsLeaveAdsOff() {
        // The body says ads are enabled, but the 500 status must outweigh it.
        upstream.on("/api/ad-config", new MockResponse().setResponseCode(500).setBody("{\"ads_enabled\":true}"));
        assertFalse(loaded().areAdsEnabled());
    }

    @Test
    public void cooldownHoldsBetweenShows() throws Exception {
        upstream.on("/api/ad-config", "{'ads_enabled':true,'cooldown_minutes':6}");
        AdManager ads = loaded();
        FilledAd ad = new FilledAd(RuntimeEnvironment.getApplication());
        // The field is private, so reflection puts the always-ready ad in place.
        Field cached = AdManager.class.getDeclaredField("cachedInterstitial");
        cached.setAccessible(true);
        AtomicInteger finished = new AtomicInteger();

        // The ad is set before each call, so both calls find a ready ad and only the cooldown can
        // account for the single show.
        cached.set(ads, ad);
        ads.showExitInterstitial(null, finished::incrementAndGet);
        cached.set(ads, ad);
        ads.showExitInterstitial(null, finished::incrementAndGet);
        // With a 6-minute cooldown the second exit skips the ad but still runs its callback, so
        // finished reaches 2 while shown stays 1.
        waitFor("both exits", () -> finished.get() == 2);
        assertEquals(1, ad.shown);
        assertFalse(ads.isCooldownPassed());
    }
}
