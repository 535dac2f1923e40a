// Stand-in for Chartboost's rewarded ad (com.chartboost.sdk.ads.Rewarded); see CachedAd. A show ends with the
// reward, then the dismiss.
package com.chartboost.sdk.ads;

import com.chartboost.sdk.Mediation;
import com.chartboost.sdk.callbacks.RewardedCallback;
import com.chartboost.sdk.events.DismissEvent;
import com.chartboost.sdk.events.RewardEvent;

public class Rewarded implements Ad {
    private final RewardedCallback callback;
    private final CachedAd state;

    public Rewarded(String location, RewardedCallback callback, Mediation mediation) {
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
     * Nothing is displayed; the reward and dismiss follow the impression at once, unlike
     * Chartboost, which waits for the ad to play and the user to close it.
     */
    public void show() {
        state.show(() -> {
            callback.onRewardEarned(new RewardEvent());
            callback.onAdDismiss(new DismissEvent());
        });
    }

    public void clearCache() {
        state.clearCache();
    }

    public boolean isCached() {
        return state.isCached();
    }
}
