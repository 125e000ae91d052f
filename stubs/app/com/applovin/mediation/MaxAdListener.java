/*
 * Stand-in for the AppLovin MAX ad SDK (no registry here serves it): only the members the app
 * calls. No ad network is reachable here, so every load fails and nothing is ever shown.
 */
package com.applovin.mediation;

public interface MaxAdListener {
    void onAdLoaded(MaxAd ad);

    void onAdDisplayed(MaxAd ad);

    void onAdHidden(MaxAd ad);

    void onAdClicked(MaxAd ad);

    void onAdLoadFailed(String adUnitId, MaxError error);

    void onAdDisplayFailed(MaxAd ad, MaxError error);
}
