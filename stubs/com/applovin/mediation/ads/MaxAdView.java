// Stand-in for AppLovin MAX's banner view (com.applovin.mediation.ads.MaxAdView), a FrameLayout. Called members only.
// A load answers loaded, or failed for an empty ad unit id. A loaded banner answers displayed and revenue paid once,
// when it is (or becomes) visible; hiding the view is the caller's own and answers nothing. All on the main thread.
// Auto refresh is kept as a flag only: the stand-in does not reload by itself.
package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRequestListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxAdViewAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private final Map<String, String> extraParameters = new HashMap<>();
    private final Map<String, Object> localExtraParameters = new HashMap<>();
    private volatile MaxAdViewAdListener listener;
    private volatile MaxAdRevenueListener revenueListener;
    private volatile MaxAdReviewListener adReviewListener;
    private volatile MaxAdRequestListener requestListener;
    private volatile String placement;
    private volatile boolean autoRefresh = true;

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
        this.adReviewListener = listener;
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
        autoRefresh = true;
    }

    public void stopAutoRefresh() {
        autoRefresh = false;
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
            double revenue;
            synchronized (extraParameters) {
                revenue = StandInMaxAd.revenueFor(extraParameters);
            }
            StandInMaxAd ad = new StandInMaxAd(adUnitId, MaxAdFormat.BANNER, revenue, placement);
            loadedAd = ad;
            displayed = false;
            if (l != null) {
                l.onAdLoaded(ad);
            }
            if (getVisibility() == VISIBLE) {
                display(ad);
            }
        });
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
