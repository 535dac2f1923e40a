// Stand-in for Google Mobile Ads' banner view (com.google.android.gms.ads.AdView). Called members only.
// A load answers loaded, or failed where the ad unit id or size is missing. A loaded banner answers impression and a
// paid event (the request's floor, see AdRequest) once, when it is visible and not paused. All on the main thread.
// An ad unit with a custom event line loads through its adapter instead and shows the adapter's view inside (see
// CustomEvents); the adapter's impression counts as the banner's one impression.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.CustomEvents;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private volatile AdListener adListener;
    private volatile OnPaidEventListener onPaidEventListener;
    private volatile ResponseInfo responseInfo;
    /** What the loaded ad's impression pays. */
    private volatile AdValue value;
    private boolean loaded;
    private boolean impressionDone;
    private boolean paused;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    private static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.onPaidEventListener = listener;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void loadAd(AdRequest adRequest) {
        String unitId = adUnitId;
        AdSize size = adSize;
        onMain(() -> {
            if (destroyed) {
                return;
            }
            AdListener listener = adListener;
            if (unitId == null || unitId.trim().isEmpty() || size == null) {
                if (listener != null) {
                    String message = size == null ? "The ad size must be set before loadAd is called" : "Invalid ad unit id";
                    listener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, message, "com.google.android.gms.ads"));
                }
                return;
            }
            Adapter adapter = CustomEvents.adapterFor(getContext(), unitId);
            if (adapter == null) {
                answerLoaded(ResponseInfo.newResponse(unitId), AdValue.paidFor(adRequest));
                return;
            }
            adapter.loadBannerAd(new MediationBannerAdConfiguration(getContext(), CustomEvents.serverParameters(unitId)),
                    new MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>() {
                        @Override
                        public MediationBannerAdCallback onSuccess(MediationBannerAd bannerAd) {
                            onMain(() -> {
                                removeAllViews();
                                addView(bannerAd.getView());
                                answerLoaded(CustomEvents.responseInfo(unitId), AdValue.paidFor(adRequest));
                            });
                            return adapterEvents;
                        }

                        @Override
                        public void onFailure(AdError adError) {
                            onMain(() -> {
                                AdListener listener = adListener;
                                if (!destroyed && listener != null) {
                                    listener.onAdFailedToLoad(new LoadAdError(adError.getCode(), adError.getMessage(), "com.google.android.gms.ads"));
                                }
                            });
                        }
                    });
        });
    }

    /** Answers loaded and, if on view, the impression. Runs on the main thread. */
    private void answerLoaded(ResponseInfo response, AdValue value) {
        if (destroyed) {
            return;
        }
        AdListener listener = adListener;
        responseInfo = response;
        this.value = value;
        loaded = true;
        impressionDone = false;
        if (listener != null) {
            listener.onAdLoaded();
        }
        recordImpression();
    }

    /** A custom event adapter's events for its banner, answered through the listener on the main thread. */
    private final MediationBannerAdCallback adapterEvents = new MediationBannerAdCallback() {
        @Override
        public void reportAdImpression() {
            onMain(AdView.this::recordImpression);
        }

        @Override
        public void reportAdClicked() {
            onMain(() -> {
                AdListener listener = adListener;
                if (listener != null) {
                    listener.onAdClicked();
                }
            });
        }

        @Override
        public void onAdOpened() {
            onMain(() -> {
                AdListener listener = adListener;
                if (listener != null) {
                    listener.onAdOpened();
                }
            });
        }

        @Override
        public void onAdLeftApplication() {
        }

        @Override
        public void onAdClosed() {
            onMain(() -> {
                AdListener listener = adListener;
                if (listener != null) {
                    listener.onAdClosed();
                }
            });
        }
    };

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (loaded && visibility == VISIBLE) {
            onMain(this::recordImpression);
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        if (loaded) {
            onMain(this::recordImpression);
        }
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
        adListener = null;
        onPaidEventListener = null;
    }

    /** One impression and paid event per loaded ad, once it is visible and not paused. Runs on the main thread. */
    private void recordImpression() {
        if (!loaded || impressionDone || paused || destroyed || getVisibility() != VISIBLE) {
            return;
        }
        impressionDone = true;
        AdListener listener = adListener;
        if (listener != null) {
            listener.onAdImpression();
        }
        OnPaidEventListener paid = onPaidEventListener;
        if (paid != null) {
            paid.onPaidEvent(value);
        }
    }
}
