// Stand-in for the StartApp SDK's set-up calls: no ad service is here, so there is nothing to set up.
package com.startapp.sdk.adsbase;

import android.content.Context;

public final class StartAppSDK {
    private StartAppSDK() {
    }

    public static void init(Context context, String applicationId, boolean enableReturnAds) {
    }

    public static void enableReturnAds(boolean enabled) {
    }

    public static void setTestAdsEnabled(boolean enabled) {
    }
}
