// Stand-in for the StartApp ad SDK's interstitial: it never fills. loadAd reports a failure on the
// main thread, isReady() stays false and showAd reports that nothing was displayed.
package com.startapp.sdk.adsbase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;

public class StartAppAd extends Ad {
    static final String NO_SERVICE = "No ad service is here (stand-in SDK): no fill";

    public enum AdMode {
        AUTOMATIC
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public StartAppAd(Context context) {
    }

    public static void disableSplash() {
    }

    public void loadAd(AdMode mode, AdEventListener listener) {
        setErrorMessage(NO_SERVICE);
        if (listener != null) {
            mainHandler.post(() -> listener.onFailedToReceiveAd(this));
        }
    }

    public boolean isReady() {
        return false;
    }

    public void showAd(AdDisplayListener listener) {
        setErrorMessage(NO_SERVICE);
        if (listener != null) {
            mainHandler.post(() -> listener.adNotDisplayed(this));
        }
    }
}
