// Stand-in for Google Mobile Ads' banner view (com.google.android.gms.ads.AdView). Called members only.
// A load answers loaded, or failed where the ad unit id or size is missing. A loaded banner answers impression and a
// paid event (of no value) once, when it is visible and not paused. All on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private volatile AdListener adListener;
    private volatile OnPaidEventListener onPaidEventListener;
    private volatile ResponseInfo responseInfo;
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
            responseInfo = ResponseInfo.newResponse();
            loaded = true;
            impressionDone = false;
            if (listener != null) {
                listener.onAdLoaded();
            }
            recordImpression();
        });
    }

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
            paid.onPaidEvent(new AdValue(0, "USD", 0L));
        }
    }
}
