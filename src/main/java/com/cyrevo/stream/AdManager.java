/*
 * Decides whether and when to show a full-screen interstitial ad after playback stops, based on a
 * remote JSON config. init starts an asynchronous fetch that tries each endpoint in order until
 * one returns parseable JSON. The result sets adsEnabled, the cooldown and the ad SDK app id, then
 * configures the SDK on the main thread and releases callbacks queued through runWhenConfigReady.
 * Once the SDK is set up, one interstitial is kept preloaded. showExitInterstitial shows it only
 * when ads are on, the cooldown has passed and the ad is ready, and it posts the caller's
 * completion to the main thread at most once per call.
 */
package com.cyrevo.stream;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class AdManager {
    private static final String TAG = "AdManagerTV";
    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built object to other
     * threads.
     */
    private static volatile AdManager instance;

    // Remote config fallback chain endpoints; the setting cyrevo.ad_config_urls (comma-separated)
    // replaces them.
    private static final String[] REMOTE_CONFIG_URLS = System.getProperty("cyrevo.ad_config_urls", String.join(",",
            "http://192.168.11.186:8000/api/ad-config",
            "http://192.168.11.181:8000/api/ad-config",
            "http://10.0.2.2:8000/api/ad-config"
    )).split(",");

    /**
     * Used until a config arrives, and whenever the config has no cooldown_minutes key.
     */
    private static final long DEFAULT_COOLDOWN_MINUTES = 6L;
    private static final String OFFICIAL_PUBLISHER_APP_ID = "YOUR_STARTAPP_APP_ID";

    // State
    private boolean initialized = false;
    private boolean adsEnabled = false;
    /**
     * With the default of 6 minutes this is 360000 ms.
     */
    private long cooldownMillis = TimeUnit.MINUTES.toMillis(DEFAULT_COOLDOWN_MINUTES);
    private String startAppAppId = OFFICIAL_PUBLISHER_APP_ID;
    /**
     * Zero means no ad has been shown yet, so the first cooldown check passes.
     */
    private long lastAdShownTimestamp = 0L;
    /**
     * Replaced each time a preload starts; showExitInterstitial only looks at the current
     * instance.
     */
    private StartAppAd cachedInterstitial = null;
    /**
     * Stops a second load from starting while one is in flight; either load callback clears it.
     */
    private boolean isPreloading = false;

    /**
     * Each endpoint gets at most about 3 s to connect and 3 s to read, so the fallback chain moves
     * on quickly.
     */
    private final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .build();
            
    /**
     * Application context, so no Activity is retained; it is refreshed on every init call, even
     * after the first.
     */
    private Context appContext;

    private AdManager() {
        // Private constructor for Singleton pattern
    }

    public boolean areAdsEnabled() {
        return adsEnabled;
    }

    private boolean configLoaded = false;
    /**
     * Copy-on-write, so notifyConfigReady can iterate while the list is being added to.
     */
    private final List<Runnable> configReadyCallbacks = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Executes callback on the main thread once the remote configuration fetch completes.
     */
    public synchronized void runWhenConfigReady(Runnable callback) {
        if (callback == null) return;
        // Once the config is loaded, callbacks are posted right away instead of being queued.
        if (configLoaded) {
            mainHandler.post(callback);
        } else {
            configReadyCallbacks.add(callback);
        }
    }

    /**
     * Marks the config as loaded before posting, so callbacks registered from now on are posted
     * straight away; clear() then drops the ones already posted. Both this and runWhenConfigReady
     * hold the lock, so no callback is added between the posting and the clear.
     */
    private synchronized void notifyConfigReady() {
        configLoaded = true;
        for (Runnable cb : configReadyCallbacks) {
            try {
                mainHandler.post(cb);
            } catch (Exception ignored) {}
        }
        configReadyCallbacks.clear();
    }

    /**
     * The unlocked null check skips synchronisation once the instance exists; the second check
     * inside the lock stops two threads from both constructing one.
     */
    public static AdManager getInstance() {
        if (instance == null) {
            synchronized (AdManager.class) {
                if (instance == null) {
                    instance = new AdManager();
                }
            }
        }
        return instance;
    }

    /**
     * Initializes AdManager and fetches remote configuration.
     */
    public synchronized void init(Context context) {
        if (context == null) return;
        this.appContext = context.getApplicationContext();

        // Later calls only update appContext; the config fetch starts just once.
        if (initialized) return;
        initialized = true;

        Log.d(TAG, "Initializing AdManager: fetching remote config...");
        fetchRemoteConfig(0);
    }

    private void fetchRemoteConfig(int urlIndex) {
        // All endpoints have failed. A debuggable build turns ads on with the built-in app id, and
        // any other build leaves them off.
        if (urlIndex >= REMOTE_CONFIG_URLS.length) {
            boolean isDebug = false;
            try {
                if (appContext != null) {
                    isDebug = (appContext.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                }
            } catch (Exception ignored) {}

            if (isDebug) {
                Log.i(TAG, "Remote config endpoints unreachable. DEBUG build detected: falling back to ads_enabled = true with Publisher ID " + OFFICIAL_PUBLISHER_APP_ID);
                adsEnabled = true;
                startAppAppId = OFFICIAL_PUBLISHER_APP_ID;
                mainHandler.post(this::setupStartAppSdk);
            } else {
                Log.w(TAG, "All remote config endpoints exhausted. Safe fallback: ads_enabled = false.");
                adsEnabled = false;
            }
            // Waiting callbacks are released in both branches, so callers never wait forever when
            // no endpoint answers.
            notifyConfigReady();
            return;
        }

        final String targetUrl = REMOTE_CONFIG_URLS[urlIndex];
        Request request = new Request.Builder()
                .url(targetUrl)
                .header("User-Agent", "CyreVo-Client/1.0")
                .build();

        // The request runs asynchronously, and its callbacks run off the main thread, so each
        // retry is started from an OkHttp thread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, "Remote config fetch failed at " + targetUrl + ": " + e.getMessage() + ". Trying next...");
                fetchRemoteConfig(urlIndex + 1);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        String bodyStr = response.body().string();
                        JSONObject json = new JSONObject(bodyStr);
                        
                        // If the key is missing, ads stay off.
                        adsEnabled = json.optBoolean("ads_enabled", false);
                        long minutes = json.optLong("cooldown_minutes", DEFAULT_COOLDOWN_MINUTES);
                        // For example, cooldown_minutes = 10 gives 60 × 10 × 1000 = 600000 ms.
                        cooldownMillis = 60L * minutes * 1000L;
                        startAppAppId = json.optString("startapp_app_id", OFFICIAL_PUBLISHER_APP_ID);

                        Log.i(TAG, "Remote config loaded successfully: ads_enabled=" + adsEnabled + ", cooldown_minutes=" + minutes + ", appId=" + startAppAppId);

                        if (adsEnabled) {
                            // SDK setup must run on the main thread, so it is posted there instead
                            // of running on this network thread.
                            mainHandler.post(() -> setupStartAppSdk());
                        }
                        notifyConfigReady();
                    } else {
                        Log.w(TAG, "Remote config returned HTTP status: " + response.code() + ". Trying next endpoint...");
                        fetchRemoteConfig(urlIndex + 1);
                    }
                } catch (Exception e) {
                    // A body that is not a JSON object ends up here and moves the chain on to the
                    // next endpoint.
                    Log.e(TAG, "Failed to parse remote config JSON. Trying next endpoint: " + e.getMessage());
                    fetchRemoteConfig(urlIndex + 1);
                } finally {
                    // Runs in every branch, after any retry has already been enqueued, so each
                    // response body is released.
                    response.close();
                }
            }
        });
    }

    /**
     * Configures the ad SDK after ads are enabled. Any error turns ads off, so later show calls
     * take the bypass path.
     */
    private void setupStartAppSdk() {
        try {
            if (appContext == null) return;
            
            // Initialize the StartApp SDK
            StartAppSDK.init(appContext, startAppAppId, false);

            // Disable return ads
            StartAppSDK.enableReturnAds(false);

            // Disable automatic splash interstitials. We show custom interstitial ads on TV player exit.
            StartAppAd.disableSplash();

            // Use live ads (no test ads)
            StartAppSDK.setTestAdsEnabled(false);

            Log.i(TAG, "StartApp live commercial ads active on TV (App ID: " + startAppAppId + ").");
            Log.i(TAG, "StartApp SDK initialized successfully. Preloading first interstitial...");

            // Pre-load the first interstitial in the background
            precacheInterstitial();
        } catch (Throwable t) {
            Log.e(TAG, "Error initializing StartApp SDK: " + t.getMessage(), t);
            adsEnabled = false;
        }
    }

    /**
     * Pre-caches a new exit interstitial ad in the background.
     */
    public synchronized void precacheInterstitial() {
        // Does nothing if ads are off, there is no context yet, or a load is already running.
        if (!adsEnabled || appContext == null || isPreloading) return;
        
        isPreloading = true;
        cachedInterstitial = new StartAppAd(appContext);
        cachedInterstitial.loadAd(StartAppAd.AdMode.AUTOMATIC, new AdEventListener() {
            @Override
            public void onReceiveAd(Ad ad) {
                isPreloading = false;
                Log.d(TAG, "Interstitial pre-cached and ready for TV player exit.");
            }

            @Override
            public void onFailedToReceiveAd(Ad ad) {
                isPreloading = false;
                Log.w(TAG, "Failed to pre-cache interstitial: " + (ad != null ? ad.getErrorMessage() : "null"));
            }
        });
    }

    /**
     * Validates if the cooldown has passed.
     */
    public boolean isCooldownPassed() {
        long now = System.currentTimeMillis();
        // For example, if the last ad was at t=1000000 with a 360000 ms cooldown, this passes from
        // t=1360000 onward.
        return (now - lastAdShownTimestamp) >= cooldownMillis;
    }

    /**
     * Attempts to show an exit interstitial ad on the TV screen when playback is stopped.
     */
    public void showExitInterstitial(Activity activity, Runnable onComplete) {
        // Sends the caller's callback to the main thread whichever thread the SDK calls back on; a
        // null onComplete is allowed.
        Runnable safeComplete = () -> {
            if (onComplete != null) {
                mainHandler.post(onComplete);
            }
        };
        if (!adsEnabled) {
            Log.d(TAG, "Exit ad bypassed: ads_enabled is false.");
            safeComplete.run();
            return;
        }

        if (!isCooldownPassed()) {
            long elapsed = System.currentTimeMillis() - lastAdShownTimestamp;
            // For example, with 100000 ms elapsed of 360000, this logs 260 s left.
            long cooldownLeftSec = (cooldownMillis - elapsed) / 1000;
            Log.d(TAG, "Cooldown active (" + cooldownLeftSec + "s left)");
            safeComplete.run();
            return;
        }

        // Check if cached interstitial is ready
        if (cachedInterstitial == null || !cachedInterstitial.isReady()) {
            Log.d(TAG, "Exit ad bypassed: cached interstitial is not ready / no fill.");
            
            // Show a short status message on screen
            Context toastCtx = activity != null ? activity : appContext;
            if (toastCtx != null) {
                // The toast is built on the main thread and prefers the Activity's context over
                // the application context.
                mainHandler.post(() -> Toast.makeText(toastCtx, "Start.io Ad Not Ready / No Fill", Toast.LENGTH_SHORT).show());
            }
            
            // The caller is released first, then a new load starts so an ad may be ready next
            // time.
            safeComplete.run();
            precacheInterstitial();
            return;
        }

        // adHidden, adNotDisplayed and the catch block can each call runOnce. compareAndSet makes
        // sure only the first one completes the caller and starts a new preload.
        final AtomicBoolean completed = new AtomicBoolean(false);
        final Runnable runOnce = () -> {
            if (completed.compareAndSet(false, true)) {
                safeComplete.run();
                precacheInterstitial();
            }
        };

        // The timestamp is recorded before showAd, so the cooldown starts even if the ad then
        // fails to display.
        try {
            // Record cooldown timestamp before presenting the ad
            lastAdShownTimestamp = System.currentTimeMillis();

            Log.d(TAG, "Exit interstitial ad ready, presenting on TV screen...");
            
            cachedInterstitial.showAd(new AdDisplayListener() {
                @Override
                public void adHidden(Ad ad) {
                    Log.d(TAG, "Exit interstitial ad closed by TV user.");
                    runOnce.run();
                }

                @Override
                public void adDisplayed(Ad ad) {
                    // Neither adDisplayed nor adClicked completes the caller; completion waits for
                    // adHidden or adNotDisplayed.
                    Log.d(TAG, "Exit interstitial ad presented on screen.");
                }

                @Override
                public void adClicked(Ad ad) {
                    Log.d(TAG, "Exit interstitial ad clicked.");
                }

                @Override
                public void adNotDisplayed(Ad ad) {
                    Log.w(TAG, "Exit interstitial ad failed to display.");
                    // Show immediate temporary overlay message stating Start.io is not ready
                    Context toastCtx = activity != null ? activity : appContext;
                    if (toastCtx != null) {
                        mainHandler.post(() -> Toast.makeText(toastCtx, "Start.io Ad Not Ready / No Fill", Toast.LENGTH_SHORT).show());
                    }
                    runOnce.run();
                }
            });
        } catch (Throwable t) {
            Log.e(TAG, "Error displaying exit interstitial: " + t.getMessage(), t);
            runOnce.run();
        }
    }
}
