// Stand-in for AppLovin MAX's interstitial (com.applovin.mediation.ads.MaxInterstitialAd). Called members only;
// load and show answer through the listeners on the main thread (see FullscreenAdState).
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRequestListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;

public class MaxInterstitialAd {
    private final FullscreenAdState state;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        state = new FullscreenAdState(adUnitId, MaxAdFormat.INTERSTITIAL);
        state.activity = activity;
    }

    public String getAdUnitId() {
        return state.adUnitId;
    }

    public void setListener(MaxAdListener listener) {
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
    }
}
