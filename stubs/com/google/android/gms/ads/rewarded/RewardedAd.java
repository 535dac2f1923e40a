// Stand-in for Google Mobile Ads' rewarded ad (com.google.android.gms.ads.rewarded.RewardedAd). Called members only.
// A load answers loaded, or failed for an empty ad unit id; a show answers showed, impression, a paid event (the
// request's floor, see AdRequest), the reward and dismissed, or failed to show for an ad already shown. All on the
// main thread.
// An ad unit with a custom event line loads and shows through its adapter instead (see CustomEvents).
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.CustomEvents;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;

/**
 * Answers from this process alone: a null, empty or blank ad unit id fails, any other id fills at
 * once, and an id with a custom event line loads through its adapter; Google Mobile Ads asks its
 * servers, so there a load can also fail for no fill or a network error.
 */
public class RewardedAd {
    private final ResponseInfo responseInfo;
    private volatile FullScreenContentCallback fullScreenContentCallback;
    private volatile OnPaidEventListener onPaidEventListener;
    private boolean shown;
    /** The ad a custom event's adapter loaded; null for the stand-in's own fill. */
    private final MediationRewardedAd mediationAd;
    private volatile OnUserEarnedRewardListener rewardListener;

    /** What the ad's impression pays. */
    private final AdValue value;

    private RewardedAd(ResponseInfo responseInfo, MediationRewardedAd mediationAd, AdValue value) {
        this.responseInfo = responseInfo;
        this.mediationAd = mediationAd;
        this.value = value;
    }

    /** The adapter's events for this ad, answered through its callbacks on the main thread. */
    private final MediationRewardedAdCallback adapterEvents = new MediationRewardedAdCallback() {
        @Override
        public void reportAdImpression() {
            onMain(() -> {
                FullScreenContentCallback callback = fullScreenContentCallback;
                if (callback != null) {
                    callback.onAdImpression();
                }
                OnPaidEventListener paid = onPaidEventListener;
                if (paid != null) {
                    paid.onPaidEvent(value);
                }
            });
        }

        @Override
        public void reportAdClicked() {
            onMain(() -> {
                FullScreenContentCallback callback = fullScreenContentCallback;
                if (callback != null) {
                    callback.onAdClicked();
                }
            });
        }

        @Override
        public void onAdOpened() {
            onMain(() -> {
                FullScreenContentCallback callback = fullScreenContentCallback;
                if (callback != null) {
                    callback.onAdShowedFullScreenContent();
                }
            });
        }

        @Override
        public void onAdClosed() {
            onMain(() -> {
                FullScreenContentCallback callback = fullScreenContentCallback;
                if (callback != null) {
                    callback.onAdDismissedFullScreenContent();
                }
            });
        }

        @Override
        public void onAdFailedToShow(AdError adError) {
            onMain(() -> {
                FullScreenContentCallback callback = fullScreenContentCallback;
                if (callback != null) {
                    callback.onAdFailedToShowFullScreenContent(adError);
                }
            });
        }

        @Override
        public void onVideoStart() {
        }

        @Override
        public void onVideoComplete() {
        }

        @Override
        public void onUserEarnedReward(RewardItem rewardItem) {
            onMain(() -> {
                OnUserEarnedRewardListener listener = rewardListener;
                if (listener != null) {
                    listener.onUserEarnedReward(rewardItem);
                }
            });
        }
    };

    private static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedAdLoadCallback loadCallback) {
        onMain(() -> {
            if (adUnitId == null || adUnitId.trim().isEmpty()) {
                loadCallback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid ad unit id", "com.google.android.gms.ads"));
                return;
            }
            Adapter adapter = CustomEvents.adapterFor(context, adUnitId);
            if (adapter == null) {
                loadCallback.onAdLoaded(new RewardedAd(ResponseInfo.newResponse(adUnitId), null, AdValue.paidFor(adRequest)));
                return;
            }
            adapter.loadRewardedAd(new MediationRewardedAdConfiguration(context, CustomEvents.serverParameters(adUnitId)),
                    new MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>() {
                        @Override
                        public MediationRewardedAdCallback onSuccess(MediationRewardedAd mediationAd) {
                            RewardedAd ad = new RewardedAd(CustomEvents.responseInfo(adUnitId), mediationAd, AdValue.paidFor(adRequest));
                            onMain(() -> loadCallback.onAdLoaded(ad));
                            return ad.adapterEvents;
                        }

                        @Override
                        public void onFailure(AdError adError) {
                            onMain(() -> loadCallback.onAdFailedToLoad(new LoadAdError(adError.getCode(), adError.getMessage(), "com.google.android.gms.ads")));
                        }
                    });
        });
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    public OnPaidEventListener getOnPaidEventListener() {
        return onPaidEventListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.onPaidEventListener = listener;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        onMain(() -> {
            if (shown) {
                FullScreenContentCallback callback = fullScreenContentCallback;
                if (callback != null) {
                    callback.onAdFailedToShowFullScreenContent(new AdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "The ad has already been shown", "com.google.android.gms.ads"));
                }
                return;
            }
            shown = true;
            if (mediationAd != null) {
                this.rewardListener = rewardListener;
                mediationAd.showAd(activity);
                return;
            }
            FullScreenContentCallback callback = fullScreenContentCallback;
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
            }
            // With no adapter, the stub plays the whole ad at once and without a user: impression
            // and paid event, then the default reward of one, then dismissal, each posted in turn
            // to the main thread; in Google Mobile Ads the reward waits until the user has earned
            // it and dismissal until the user closes the ad.
            onMain(() -> {
                FullScreenContentCallback current = fullScreenContentCallback;
                if (current != null) {
                    current.onAdImpression();
                }
                OnPaidEventListener paid = onPaidEventListener;
                if (paid != null) {
                    paid.onPaidEvent(value);
                }
            });
            onMain(() -> {
                if (rewardListener != null) {
                    rewardListener.onUserEarnedReward(RewardItem.DEFAULT_REWARD);
                }
            });
            onMain(() -> {
                FullScreenContentCallback current = fullScreenContentCallback;
                if (current != null) {
                    current.onAdDismissedFullScreenContent();
                }
            });
        });
    }
}
