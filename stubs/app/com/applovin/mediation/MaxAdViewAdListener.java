/*
 * Stand-in for the AppLovin MAX ad SDK (no registry here serves it): only the members the app
 * calls. No ad network is reachable here, so every load fails and nothing is ever shown.
 */
package com.applovin.mediation;

public interface MaxAdViewAdListener extends MaxAdListener {
    void onAdExpanded(MaxAd ad);

    void onAdCollapsed(MaxAd ad);
}
