// Stand-in for AppLovin MAX's app open ad (com.applovin.mediation.ads.MaxAppOpenAd). Called members only; load and
// show answer through the listeners on the main thread (see FullscreenAdState).
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRequestListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;

public class MaxAppOpenAd {
    private final FullscreenAdState state;

    public MaxAppOpenAd(String adUnitId, Activity activity) {
        state = new FullscreenAdState(adUnitId, MaxAdFormat.APP_OPEN);
    }

    public void setListener(MaxAdListener listener) {
        state.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        state.revenueListener = listener;
    }

    public void setAdReviewListener(MaxAdReviewListener listener) {
        state.adReviewListener = listener;
    }

    public void setRequestListener(MaxAdRequestListener listener) {
        state.requestListener = listener;
    }

    public void loadAd() {
        state.loadAd();
    }

    public boolean isReady() {
        return state.isReady();
    }

    /**
     * Nothing is drawn here; the ad answers displayed, revenue paid and hidden by itself, while
     * MAX shows a full-screen ad until closed.
     */
    public void showAd(String placement) {
        state.showAd(placement);
    }
}
