// Part of the AppLovin MAX stand-in (com.applovin.mediation.ads): load and show of a full-screen ad (interstitial,
// rewarded, app open), shared by MaxInterstitialAd, MaxRewardedAd and MaxAppOpenAd.
// A load answers loaded, or failed for an empty ad unit id; a show answers displayed, revenue paid, rewarded (for
// rewarded ads) and hidden. Every answer comes on the main thread.
// An ad unit with a custom network line loads and shows through its adapter instead (see MaxCustomNetworks).
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRequestListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdReviewListener;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.adapter.MaxAdapterError;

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
    /** The activity the ad was made with; a custom network's adapter loads and shows with it. */
    volatile Activity activity;
    /** The custom network ad behind readyAd, if its adapter loaded it. */
    private volatile MaxCustomNetworks.Ad readyCustomAd;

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
            if (MaxCustomNetworks.load(adUnitId, format, activity, customNetworkOwner) == null) {
                answerLoaded(null);
            }
        });
    }

    /** Answers loaded with the stand-in's own ad, or with the ad a custom network's adapter loaded. */
    private void answerLoaded(MaxCustomNetworks.Ad customAd) {
        if (destroyed) {
            return;
        }
        StandInMaxAd ad = customAd == null
                ? new StandInMaxAd(adUnitId, format, StandInMaxAd.revenueFor(extraParameters), null)
                : new StandInMaxAd(adUnitId, format, StandInMaxAd.revenueFor(extraParameters), null, customAd.networkName);
        if (customAd != null) {
            customAd.maxAd = ad;
        }
        readyCustomAd = customAd;
        readyAd = ad;
        MaxAdListener l = listener;
        if (l != null) {
            l.onAdLoaded(ad);
        }
    }

    private final MaxCustomNetworks.Owner customNetworkOwner = new MaxCustomNetworks.Owner() {
        @Override
        public MaxAdListener listener() {
            return listener;
        }

        @Override
        public void loaded(MaxCustomNetworks.Ad ad, View adView) {
            answerLoaded(ad);
        }

        @Override
        public void loadFailed(MaxAdapterError error) {
            readyAd = null;
            readyCustomAd = null;
            MaxAdListener l = listener;
            if (!destroyed && l != null) {
                l.onAdLoadFailed(adUnitId, new StandInMaxError("Custom network failed: " + error.getCode()));
            }
        }

        @Override
        public void displayed(MaxCustomNetworks.Ad ad) {
            MaxAdListener l = listener;
            if (l != null) {
                l.onAdDisplayed(ad.maxAd);
            }
            MaxAdRevenueListener revenue = revenueListener;
            if (revenue != null) {
                revenue.onAdRevenuePaid(ad.maxAd);
            }
        }
    };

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
            MaxCustomNetworks.Ad customAd = readyCustomAd;
            readyCustomAd = null;
            if (customAd != null && customAd.maxAd == ad) {
                customAd.show(activity);
                return;
            }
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
        readyCustomAd = null;
        listener = null;
        revenueListener = null;
        adReviewListener = null;
        requestListener = null;
    }
}
