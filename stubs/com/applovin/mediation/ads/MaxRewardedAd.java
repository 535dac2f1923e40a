// Stand-in for AppLovin MAX's rewarded ad (com.applovin.mediation.ads.MaxRewardedAd): one instance per ad unit id until
// destroyed. Called members only; load and show answer through the listeners on the main thread (see FullscreenAdState).
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRequestListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd {
    private static final Map<String, MaxRewardedAd> instances = new HashMap<>();

    private final FullscreenAdState state;

    private MaxRewardedAd(String adUnitId) {
        state = new FullscreenAdState(adUnitId, MaxAdFormat.REWARDED);
    }

    public static synchronized MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        MaxRewardedAd ad = instances.get(adUnitId);
        if (ad == null) {
            ad = new MaxRewardedAd(adUnitId);
            instances.put(adUnitId, ad);
        }
        ad.state.activity = activity;
        return ad;
    }

    public String getAdUnitId() {
        return state.adUnitId;
    }

    public void setListener(MaxRewardedAdListener listener) {
        state.listener = listener;
    }

    public MaxAdRevenueListener getRevenueListener() {
        return state.revenueListener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        state.revenueListener = listener;
    }

    public MaxAdReviewListener getAdReviewListener() {
        return state.adReviewListener;
    }

    public void setAdReviewListener(MaxAdReviewListener listener) {
        state.adReviewListener = listener;
    }

    public void setRequestListener(MaxAdRequestListener listener) {
        state.requestListener = listener;
    }

    public void setExtraParameter(String key, String value) {
        state.extraParameters.put(key, value);
    }

    public void setLocalExtraParameter(String key, Object value) {
        state.localExtraParameters.put(key, value);
    }

    public void loadAd() {
        state.loadAd();
    }

    public boolean isReady() {
        return state.isReady();
    }

    /**
     * The activity argument is ignored in this stub, unlike AppLovin MAX, which shows the ad over
     * the activity it is given.
     */
    public void showAd(String placement, Activity activity) {
        state.showAd(placement);
    }

    public void destroy() {
        state.destroy();
        synchronized (MaxRewardedAd.class) {
            if (instances.get(state.adUnitId) == this) {
                instances.remove(state.adUnitId);
            }
        }
    }
}
