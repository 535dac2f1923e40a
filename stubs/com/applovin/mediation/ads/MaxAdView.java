// Stand-in for AppLovin MAX's banner view (com.applovin.mediation.ads.MaxAdView), a FrameLayout. Called members only.
// A load answers loaded, or failed for an empty ad unit id. A loaded banner answers displayed and revenue paid once,
// when it is (or becomes) visible; hiding the view is the caller's own and answers nothing. A tap (performClick) on
// the ad on view answers clicked. All on the main thread.
// Auto refresh is not simulated: the stand-in does not reload by itself.
// An ad unit with a custom network line loads through its adapter instead and shows the adapter's view inside (see
// MaxCustomNetworks); the adapter's displayed also counts as on view.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRequestListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.adapter.MaxAdapterError;

import java.util.HashMap;
import java.util.Map;

public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private final Map<String, String> extraParameters = new HashMap<>();
    private final Map<String, Object> localExtraParameters = new HashMap<>();
    private volatile MaxAdViewAdListener listener;
    private volatile MaxAdRevenueListener revenueListener;
    private volatile MaxAdRequestListener requestListener;
    private volatile String placement;

    /** The ad on view; null until a load succeeds. */
    private StandInMaxAd loadedAd;
    private boolean displayed;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
    }

    private static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        this.revenueListener = listener;
    }

    public void setAdReviewListener(MaxAdReviewListener listener) {
    }

    public void setRequestListener(MaxAdRequestListener listener) {
        this.requestListener = listener;
    }

    public String getPlacement() {
        return placement;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public void setExtraParameter(String key, String value) {
        synchronized (extraParameters) {
            extraParameters.put(key, value);
        }
    }

    public void setLocalExtraParameter(String key, Object value) {
        synchronized (localExtraParameters) {
            localExtraParameters.put(key, value);
        }
    }

    public void startAutoRefresh() {
    }

    public void stopAutoRefresh() {
    }

    public void loadAd() {
        onMain(() -> {
            MaxAdRequestListener request = requestListener;
            if (request != null) {
                request.onAdRequestStarted(adUnitId);
            }
            MaxAdViewAdListener l = listener;
            if (adUnitId == null || adUnitId.trim().isEmpty()) {
                if (l != null) {
                    l.onAdLoadFailed(adUnitId == null ? "" : adUnitId, new StandInMaxError("Invalid ad unit id"));
                }
                return;
            }
            Activity activity = getContext() instanceof Activity ? (Activity) getContext() : null;
            if (MaxCustomNetworks.load(adUnitId, MaxAdFormat.BANNER, activity, customNetworkOwner) == null) {
                answerLoaded(null);
            }
        });
    }

    private final MaxCustomNetworks.Owner customNetworkOwner = new MaxCustomNetworks.Owner() {
        @Override
        public MaxAdListener listener() {
            return listener;
        }

        @Override
        public void loaded(MaxCustomNetworks.Ad ad, View adView) {
            removeAllViews();
            if (adView != null) {
                addView(adView);
            }
            answerLoaded(ad);
        }

        @Override
        public void loadFailed(MaxAdapterError error) {
            MaxAdViewAdListener l = listener;
            if (l != null) {
                l.onAdLoadFailed(adUnitId, new StandInMaxError("Custom network failed: " + error.getCode()));
            }
        }

        @Override
        public void displayed(MaxCustomNetworks.Ad ad) {
            if (loadedAd == ad.maxAd) {
                display(ad.maxAd);
            }
        }
    };

    /** Answers loaded with the stand-in's own ad, or with the ad a custom network's adapter loaded. On the main thread. */
    private void answerLoaded(MaxCustomNetworks.Ad customAd) {
        MaxAdViewAdListener l = listener;
        double revenue;
        synchronized (extraParameters) {
            revenue = StandInMaxAd.revenueFor(extraParameters);
        }
        StandInMaxAd ad = customAd == null
                ? new StandInMaxAd(adUnitId, MaxAdFormat.BANNER, revenue, placement)
                : new StandInMaxAd(adUnitId, MaxAdFormat.BANNER, revenue, placement, customAd.networkName);
        if (customAd != null) {
            customAd.maxAd = ad;
        }
        loadedAd = ad;
        displayed = false;
        if (l != null) {
            l.onAdLoaded(ad);
        }
        if (getVisibility() == VISIBLE) {
            display(ad);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        StandInMaxAd ad = loadedAd;
        if (ad != null && visibility == VISIBLE) {
            onMain(() -> {
                if (loadedAd == ad && getVisibility() == VISIBLE) {
                    display(ad);
                }
            });
        }
    }

    /** A tap on the banner answers clicked for the ad on view. */
    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        StandInMaxAd ad = loadedAd;
        MaxAdViewAdListener l = listener;
        if (ad != null && displayed && l != null) {
            l.onAdClicked(ad);
        }
        return handled;
    }

    /** Answers displayed and revenue paid once per loaded ad. Runs on the main thread. */
    private void display(StandInMaxAd ad) {
        if (displayed) {
            return;
        }
        displayed = true;
        ad.setPlacement(placement);
        MaxAdViewAdListener l = listener;
        if (l != null) {
            l.onAdDisplayed(ad);
        }
        MaxAdRevenueListener revenue = revenueListener;
        if (revenue != null) {
            revenue.onAdRevenuePaid(ad);
        }
    }
}
