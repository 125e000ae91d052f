/*
 * Stand-in for the AppLovin MAX ad SDK (no registry here serves it): only the members the app
 * calls. No ad network is reachable here, so every load fails and nothing is ever shown.
 */
package com.applovin.mediation.ads;

import android.content.Context;
import android.view.View;

import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;

public class MaxAdView extends View {
    private final String adUnitId;
    private MaxAdViewAdListener listener;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    /** Reports the failed load on the main thread. */
    public void loadAd() {
        // Unlike the SDK, this waits until the view is attached to a window.
        post(() -> {
            if (listener != null) listener.onAdLoadFailed(adUnitId, new MaxError() { });
        });
    }
}
