// Stand-in for IronSource's demand-only API (com.ironsource.mediationsdk.IronSource). Called members only: each
// load answers through the listener on the main thread (loaded; failed for an empty instance id); a show answers
// opened (rewarded for rewarded) and closed, or show failed when the instance has no ad ready.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerListener;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener;
import com.ironsource.mediationsdk.logger.IronSourceError;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class IronSource {
    private static final int ERROR_INVALID_INSTANCE = 510;
    private static final int ERROR_NO_ADS_TO_SHOW = 509;

    private static ISDemandOnlyInterstitialListener interstitialListener;
    private static ISDemandOnlyRewardedVideoListener rewardedVideoListener;
    private static final Set<String> readyInterstitials = ConcurrentHashMap.newKeySet();
    private static final Set<String> readyRewardedVideos = ConcurrentHashMap.newKeySet();
    private static final Map<String, ISDemandOnlyBannerLayout> banners = new ConcurrentHashMap<>();

    private IronSource() {
    }

    /**
     * Does nothing in this stub, unlike IronSource, which records the user's consent for its ads.
     */
    public static void setConsent(boolean value) {
    }

    public static void setMetaData(String key, String value) {
    }

    public static ISDemandOnlyBannerLayout createBannerForDemandOnly(Activity activity, ISBannerSize size) {
        return new ISDemandOnlyBannerLayout(activity, size);
    }

    /**
     * Any non-empty instance id loads at once with no ad request, so the no-fill failures that
     * IronSource can report never occur here.
     */
    public static void loadISDemandOnlyBanner(Activity activity, ISDemandOnlyBannerLayout layout, String instanceId) {
        if (layout == null) {
            return;
        }
        layout.setPlacementName(instanceId);
        post(() -> {
            ISDemandOnlyBannerListener listener = layout.getBannerDemandOnlyListener();
            if (instanceId == null || instanceId.isEmpty()) {
                if (listener != null) {
                    listener.onBannerAdLoadFailed(instanceId, invalidInstance());
                }
                return;
            }
            banners.put(instanceId, layout);
            if (listener != null) {
                listener.onBannerAdLoaded(instanceId);
            }
            layout.onLoaded();
        });
    }

    public static void destroyISDemandOnlyBanner(String instanceId) {
        if (instanceId == null) {
            return;
        }
        ISDemandOnlyBannerLayout layout = banners.remove(instanceId);
        if (layout != null) {
            layout.onDestroyed();
        }
    }

    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void loadISDemandOnlyInterstitial(Activity activity, String instanceId) {
        post(() -> {
            ISDemandOnlyInterstitialListener listener = interstitialListener;
            if (instanceId == null || instanceId.isEmpty()) {
                if (listener != null) {
                    listener.onInterstitialAdLoadFailed(instanceId, invalidInstance());
                }
                return;
            }
            readyInterstitials.add(instanceId);
            if (listener != null) {
                listener.onInterstitialAdReady(instanceId);
            }
        });
    }

    public static boolean isISDemandOnlyInterstitialReady(String instanceId) {
        return instanceId != null && readyInterstitials.contains(instanceId);
    }

    /**
     * No ad is shown. Opened and closed follow at once, whereas IronSource sends closed only after
     * the user dismisses the full-screen ad.
     */
    public static void showISDemandOnlyInterstitial(String instanceId) {
        boolean ready = instanceId != null && readyInterstitials.remove(instanceId);
        post(() -> {
            ISDemandOnlyInterstitialListener listener = interstitialListener;
            if (listener == null) {
                return;
            }
            if (!ready) {
                listener.onInterstitialAdShowFailed(instanceId, noAdsToShow());
                return;
            }
            listener.onInterstitialAdOpened(instanceId);
            listener.onInterstitialAdClosed(instanceId);
        });
    }

    public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static void loadISDemandOnlyRewardedVideo(Activity activity, String instanceId) {
        post(() -> {
            ISDemandOnlyRewardedVideoListener listener = rewardedVideoListener;
            if (instanceId == null || instanceId.isEmpty()) {
                if (listener != null) {
                    listener.onRewardedVideoAdLoadFailed(instanceId, invalidInstance());
                }
                return;
            }
            readyRewardedVideos.add(instanceId);
            if (listener != null) {
                listener.onRewardedVideoAdLoadSuccess(instanceId);
            }
        });
    }

    public static boolean isISDemandOnlyRewardedVideoAvailable(String instanceId) {
        return instanceId != null && readyRewardedVideos.contains(instanceId);
    }

    /**
     * The reward comes at once with no video played, unlike IronSource, where it follows the user
     * watching the ad.
     */
    public static void showISDemandOnlyRewardedVideo(String instanceId) {
        boolean ready = instanceId != null && readyRewardedVideos.remove(instanceId);
        post(() -> {
            ISDemandOnlyRewardedVideoListener listener = rewardedVideoListener;
            if (listener == null) {
                return;
            }
            if (!ready) {
                listener.onRewardedVideoAdShowFailed(instanceId, noAdsToShow());
                return;
            }
            listener.onRewardedVideoAdOpened(instanceId);
            listener.onRewardedVideoAdRewarded(instanceId);
            listener.onRewardedVideoAdClosed(instanceId);
        });
    }

    private static IronSourceError invalidInstance() {
        return new IronSourceError(ERROR_INVALID_INSTANCE, "Invalid instance id");
    }

    private static IronSourceError noAdsToShow() {
        return new IronSourceError(ERROR_NO_ADS_TO_SHOW, "No ads to show");
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
