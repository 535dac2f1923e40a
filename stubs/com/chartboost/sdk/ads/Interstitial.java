// Stand-in for Chartboost's interstitial (com.chartboost.sdk.ads.Interstitial); see CachedAd. A show ends with
// the dismiss.
package com.chartboost.sdk.ads;

import com.chartboost.sdk.Mediation;
import com.chartboost.sdk.callbacks.InterstitialCallback;
import com.chartboost.sdk.events.DismissEvent;

public class Interstitial implements Ad {
    private final InterstitialCallback callback;
    private final CachedAd state;

    public Interstitial(String location, InterstitialCallback callback, Mediation mediation) {
        this.callback = callback;
        state = new CachedAd(this, location, callback);
    }

    @Override
    public String getLocation() {
        return state.getLocation();
    }

    public void cache() {
        state.cache();
    }

    /**
     * Nothing is displayed and the dismiss follows the impression at once, unlike Chartboost,
     * which dismisses when the user closes the ad.
     */
    public void show() {
        state.show(() -> callback.onAdDismiss(new DismissEvent()));
    }

    public void clearCache() {
        state.clearCache();
    }

    public boolean isCached() {
        return state.isCached();
    }
}
