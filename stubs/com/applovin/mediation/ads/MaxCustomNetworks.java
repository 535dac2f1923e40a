// Part of the AppLovin MAX stand-in (com.applovin.mediation.ads): custom network lines, as MAX's dashboard sets them
// for an ad unit, and the calls MAX makes to the adapter a line names. On a load of such an ad unit MAX makes the
// adapter (its class, with the AppLovinSdk), initializes it once per class and asks it, with the line's placement id
// and the ad unit id: the line is the ad unit's waterfall, so the adapter's answer (loaded or failed) is MAX's answer.
// An ad the adapter loaded is shown through the adapter, and the adapter's events answer through the ad's listener, on
// the main thread. The ad's network name is the adapter's simple class name.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.adapter.MaxAdViewAdapter;
import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.MaxInterstitialAdapter;
import com.applovin.mediation.adapter.MaxRewardedAdapter;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class MaxCustomNetworks {
    /** Ad unit id to {adapter class name, third-party placement id}. */
    private static final Map<String, String[]> lines = new HashMap<>();
    private static final Set<String> initialized = new HashSet<>();

    private MaxCustomNetworks() {
    }

    /** Makes a custom network line (adapter class, placement id) the ad unit's waterfall. */
    public static synchronized void put(String adUnitId, String adapterClassName, String thirdPartyAdPlacementId) {
        lines.put(adUnitId, new String[]{adapterClassName, thirdPartyAdPlacementId});
    }

    public static synchronized void clear() {
        lines.clear();
    }

    private static synchronized String[] lineFor(String adUnitId) {
        return lines.get(adUnitId);
    }

    /** Marks the adapter class initialized; true the first time. */
    private static synchronized boolean firstInit(String className) {
        return initialized.add(className);
    }

    private static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** What the ad's owner (FullscreenAdState or MaxAdView) does with the adapter's answers. */
    interface Owner {
        MaxAdListener listener();

        void loaded(Ad ad, View adView);

        void loadFailed(MaxAdapterError error);

        void displayed(Ad ad);
    }

    /**
     * Asks the ad unit's custom network for an ad; null when the ad unit has none or its adapter does not serve the
     * format (the stand-in's own fill answers then).
     */
    static Ad load(String adUnitId, MaxAdFormat format, Activity activity, Owner owner) {
        String[] line = lineFor(adUnitId);
        if (line == null || activity == null) {
            return null;
        }
        MaxAdapter adapter;
        try {
            adapter = (MaxAdapter) Class.forName(line[0]).getConstructor(AppLovinSdk.class)
                    .newInstance(AppLovinSdk.getInstance(activity));
        } catch (ReflectiveOperationException | ClassCastException e) {
            return null;
        }
        boolean serves = format == MaxAdFormat.INTERSTITIAL ? adapter instanceof MaxInterstitialAdapter
                : format == MaxAdFormat.REWARDED ? adapter instanceof MaxRewardedAdapter
                : format == MaxAdFormat.BANNER && adapter instanceof MaxAdViewAdapter;
        if (!serves) {
            return null;
        }
        Ad ad = new Ad(adapter, format, adUnitId, line[1], owner);
        if (firstInit(line[0])) {
            adapter.initialize(new MaxAdapterInitializationParameters() {
            }, activity, (status, errorMessage) -> {
            });
        }
        if (format == MaxAdFormat.INTERSTITIAL) {
            ((MaxInterstitialAdapter) adapter).loadInterstitialAd(ad.parameters, activity, ad);
        } else if (format == MaxAdFormat.REWARDED) {
            ((MaxRewardedAdapter) adapter).loadRewardedAd(ad.parameters, activity, ad);
        } else {
            ((MaxAdViewAdapter) adapter).loadAdViewAd(ad.parameters, format, activity, ad);
        }
        return ad;
    }

    /** One load of a custom network's adapter and, once loaded, its show; the adapter's listener for both. */
    static final class Ad implements MaxInterstitialAdapterListener, MaxRewardedAdapterListener, MaxAdViewAdapterListener {
        final String networkName;
        /** The ad handed to the owner's listener; set by the owner when the adapter has loaded. */
        volatile StandInMaxAd maxAd;
        private final MaxAdapter adapter;
        private final MaxAdFormat format;
        private final Owner owner;
        private final MaxAdapterResponseParameters parameters;
        private boolean loadAnswered;

        private Ad(MaxAdapter adapter, MaxAdFormat format, String adUnitId, String placementId, Owner owner) {
            this.adapter = adapter;
            this.format = format;
            this.owner = owner;
            this.networkName = adapter.getClass().getSimpleName();
            this.parameters = new MaxAdapterResponseParameters() {
                @Override
                public String getThirdPartyAdPlacementId() {
                    return placementId;
                }

                @Override
                public String getAdUnitId() {
                    return adUnitId;
                }
            };
        }

        void show(Activity activity) {
            if (format == MaxAdFormat.REWARDED) {
                ((MaxRewardedAdapter) adapter).showRewardedAd(parameters, activity, this);
            } else {
                ((MaxInterstitialAdapter) adapter).showInterstitialAd(parameters, activity, this);
            }
        }

        private void loaded(View adView) {
            onMain(() -> {
                if (!loadAnswered) {
                    loadAnswered = true;
                    owner.loaded(this, adView);
                }
            });
        }

        private void loadFailed(MaxAdapterError error) {
            onMain(() -> {
                if (!loadAnswered) {
                    loadAnswered = true;
                    owner.loadFailed(error);
                }
            });
        }

        private void displayed() {
            onMain(() -> {
                if (maxAd != null) {
                    owner.displayed(this);
                }
            });
        }

        private void displayFailed(MaxAdapterError error) {
            onMain(() -> {
                MaxAdListener l = owner.listener();
                if (maxAd != null && l != null) {
                    l.onAdDisplayFailed(maxAd, new StandInMaxError("Adapter display failed: " + error.getCode()));
                }
            });
        }

        private void clicked() {
            onMain(() -> {
                MaxAdListener l = owner.listener();
                if (maxAd != null && l != null) {
                    l.onAdClicked(maxAd);
                }
            });
        }

        private void hidden() {
            onMain(() -> {
                MaxAdListener l = owner.listener();
                if (maxAd != null && l != null) {
                    l.onAdHidden(maxAd);
                }
            });
        }

        private void rewarded(MaxReward reward) {
            onMain(() -> {
                MaxAdListener l = owner.listener();
                if (maxAd != null && l instanceof MaxRewardedAdListener) {
                    ((MaxRewardedAdListener) l).onUserRewarded(maxAd, reward);
                }
            });
        }

        private void expanded(boolean expanded) {
            onMain(() -> {
                MaxAdListener l = owner.listener();
                if (maxAd != null && l instanceof MaxAdViewAdListener) {
                    if (expanded) {
                        ((MaxAdViewAdListener) l).onAdExpanded(maxAd);
                    } else {
                        ((MaxAdViewAdListener) l).onAdCollapsed(maxAd);
                    }
                }
            });
        }

        @Override public void onInterstitialAdLoaded() { loaded(null); }
        @Override public void onInterstitialAdLoaded(Bundle extraInfo) { loaded(null); }
        @Override public void onInterstitialAdLoadFailed(MaxAdapterError error) { loadFailed(error); }
        @Override public void onInterstitialAdDisplayed() { displayed(); }
        @Override public void onInterstitialAdDisplayed(Bundle extraInfo) { displayed(); }
        @Override public void onInterstitialAdDisplayFailed(MaxAdapterError error) { displayFailed(error); }
        @Override public void onInterstitialAdDisplayFailed(MaxAdapterError error, Bundle extraInfo) { displayFailed(error); }
        @Override public void onInterstitialAdClicked() { clicked(); }
        @Override public void onInterstitialAdClicked(Bundle extraInfo) { clicked(); }
        @Override public void onInterstitialAdHidden() { hidden(); }
        @Override public void onInterstitialAdHidden(Bundle extraInfo) { hidden(); }

        @Override public void onRewardedAdLoaded() { loaded(null); }
        @Override public void onRewardedAdLoaded(Bundle extraInfo) { loaded(null); }
        @Override public void onRewardedAdLoadFailed(MaxAdapterError error) { loadFailed(error); }
        @Override public void onRewardedAdDisplayed() { displayed(); }
        @Override public void onRewardedAdDisplayed(Bundle extraInfo) { displayed(); }
        @Override public void onRewardedAdDisplayFailed(MaxAdapterError error) { displayFailed(error); }
        @Override public void onRewardedAdDisplayFailed(MaxAdapterError error, Bundle extraInfo) { displayFailed(error); }
        @Override public void onRewardedAdClicked() { clicked(); }
        @Override public void onRewardedAdClicked(Bundle extraInfo) { clicked(); }
        @Override public void onRewardedAdHidden() { hidden(); }
        @Override public void onRewardedAdHidden(Bundle extraInfo) { hidden(); }
        @Override public void onUserRewarded(MaxReward reward) { rewarded(reward); }
        @Override public void onUserRewarded(MaxReward reward, Bundle extraInfo) { rewarded(reward); }

        @Override public void onAdViewAdLoaded(View adView) { loaded(adView); }
        @Override public void onAdViewAdLoaded(View adView, Bundle extraInfo) { loaded(adView); }
        @Override public void onAdViewAdLoadFailed(MaxAdapterError error) { loadFailed(error); }
        @Override public void onAdViewAdDisplayed() { displayed(); }
        @Override public void onAdViewAdDisplayed(Bundle extraInfo) { displayed(); }
        @Override public void onAdViewAdDisplayFailed(MaxAdapterError error) { displayFailed(error); }
        @Override public void onAdViewAdDisplayFailed(MaxAdapterError error, Bundle extraInfo) { displayFailed(error); }
        @Override public void onAdViewAdClicked() { clicked(); }
        @Override public void onAdViewAdClicked(Bundle extraInfo) { clicked(); }
        @Override public void onAdViewAdExpanded() { expanded(true); }
        @Override public void onAdViewAdExpanded(Bundle extraInfo) { expanded(true); }
        @Override public void onAdViewAdCollapsed() { expanded(false); }
        @Override public void onAdViewAdCollapsed(Bundle extraInfo) { expanded(false); }
        @Override public void onAdViewAdHidden() { hidden(); }
        @Override public void onAdViewAdHidden(Bundle extraInfo) { hidden(); }
    }
}
