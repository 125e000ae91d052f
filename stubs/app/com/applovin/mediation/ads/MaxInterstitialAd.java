/*
 * Stand-in for the AppLovin MAX ad SDK (no registry here serves it): only the members the app
 * calls. No ad network is reachable here, so every load fails and nothing is ever shown.
 */
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

public class MaxInterstitialAd {
    private final String adUnitId;
    private MaxAdListener listener;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    /** Reports the failed load on the main thread. */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onAdLoadFailed(adUnitId, new MaxError() { });
        });
    }

    /**
     * Always false here, unlike the SDK after a successful load.
     */
    public boolean isReady() {
        return false;
    }

    public void showAd() {
    }
}
