// Part of the AppLovin MAX stand-in (com.applovin.mediation.ads): load and show of a full-screen ad (interstitial,
// rewarded, app open), shared by MaxInterstitialAd, MaxRewardedAd and MaxAppOpenAd.
// A load answers loaded, or failed for an empty ad unit id; a show answers displayed, revenue paid, rewarded (for
// rewarded ads) and hidden. Every answer comes on the main thread.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRequestListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

final class FullscreenAdState {
    final String adUnitId;
    private final MaxAdFormat format;

    volatile MaxAdListener listener;
    volatile MaxAdRevenueListener revenueListener;
    volatile MaxAdReviewListener adReviewListener;
    volatile MaxAdRequestListener requestListener;
    final Map<String, String> extraParameters = new HashMap<>();
    final Map<String, Object> localExtraParameters = new HashMap<>();

    /** The loaded ad that has not been shown yet; null when not ready. */
    private volatile StandInMaxAd readyAd;
    private volatile boolean destroyed;

    FullscreenAdState(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    private static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    boolean isReady() {
        return readyAd != null && !destroyed;
    }

    void loadAd() {
        onMain(() -> {
            if (destroyed) {
                return;
            }
            MaxAdRequestListener request = requestListener;
            if (request != null) {
                request.onAdRequestStarted(adUnitId);
            }
            MaxAdListener l = listener;
            if (adUnitId == null || adUnitId.trim().isEmpty()) {
                readyAd = null;
                if (l != null) {
                    l.onAdLoadFailed(adUnitId == null ? "" : adUnitId, new StandInMaxError("Invalid ad unit id"));
                }
                return;
            }
            StandInMaxAd ad = new StandInMaxAd(adUnitId, format, StandInMaxAd.revenueFor(extraParameters), null);
            readyAd = ad;
            if (l != null) {
                l.onAdLoaded(ad);
            }
        });
    }

    void showAd(String placement) {
        onMain(() -> {
            if (destroyed) {
                return;
            }
            StandInMaxAd ad = readyAd;
            if (ad == null) {
                MaxAdListener l = listener;
                if (l != null) {
                    l.onAdDisplayFailed(new StandInMaxAd(adUnitId, format, 0.0, placement), new StandInMaxError("Ad is not ready"));
                }
                return;
            }
            readyAd = null;
            ad.setPlacement(placement);
            MaxAdListener l = listener;
            if (l != null) {
                l.onAdDisplayed(ad);
            }
            onMain(() -> {
                MaxAdRevenueListener revenue = revenueListener;
                if (revenue != null) {
                    revenue.onAdRevenuePaid(ad);
                }
            });
            if (format == MaxAdFormat.REWARDED) {
                onMain(() -> {
                    MaxAdListener current = listener;
                    if (current instanceof MaxRewardedAdListener) {
                        ((MaxRewardedAdListener) current).onUserRewarded(ad, new MaxReward() {
                            @Override
                            public String getLabel() {
                                return "";
                            }

                            @Override
                            public int getAmount() {
                                return 1;
                            }
                        });
                    }
                });
            }
            onMain(() -> {
                MaxAdListener current = listener;
                if (current != null) {
                    current.onAdHidden(ad);
                }
            });
        });
    }

    void destroy() {
        destroyed = true;
        readyAd = null;
        listener = null;
        revenueListener = null;
        adReviewListener = null;
        requestListener = null;
    }
}
