// Stand-in for Vungle's ad base (com.vungle.ads.BaseAd). Called members only: load answers through the listener
// on the main thread (loaded; failed when the SDK is not initialized or the placement id is empty); a full-screen
// play answers start, impression (reward for rewarded) and end.
package com.vungle.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class BaseAd {
    private final String placementId;
    private BaseAdListener adListener;
    private boolean loaded;
    private String creativeId;

    protected BaseAd(Context context, String placementId, AdConfig adConfig) {
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public BaseAdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(BaseAdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * The ad markup is ignored and nothing is fetched here, so any non-empty placement id loads
     * once the SDK is initialized, whereas Vungle requests an ad that can fail to fill.
     */
    public void load(String adMarkup) {
        post(() -> {
            BaseAdListener listener = adListener;
            if (!VungleAds.isInitialized()) {
                loaded = false;
                if (listener != null) {
                    listener.onAdFailedToLoad(this, new VungleError(VungleError.SDK_NOT_INITIALIZED, "SDK not initialized"));
                }
            } else if (placementId == null || placementId.isEmpty()) {
                loaded = false;
                if (listener != null) {
                    listener.onAdFailedToLoad(this, new VungleError(VungleError.INVALID_PLACEMENT_ID, "Invalid placement id"));
                }
            } else {
                loaded = true;
                // Always empty in this stub, where Vungle reports the loaded creative's id.
                creativeId = "";
                if (listener != null) {
                    listener.onAdLoaded(this);
                }
            }
        });
    }

    public boolean canPlayAd() {
        return loaded;
    }

    void playFullscreen() {
        boolean ready = loaded;
        loaded = false;
        post(() -> {
            BaseAdListener listener = adListener;
            if (listener == null) {
                return;
            }
            if (!ready) {
                listener.onAdFailedToPlay(this, new VungleError(VungleError.AD_NOT_LOADED, "Ad not loaded"));
                return;
            }
            listener.onAdStart(this);
            listener.onAdImpression(this);
            onPlayed(listener);
            listener.onAdEnd(this);
        });
    }

    void onPlayed(BaseAdListener listener) {
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
