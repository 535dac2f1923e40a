// Stand-in for InMobi's full-screen ad (com.inmobi.ads.InMobiInterstitial). Called members only: load answers
// through the listener on the main thread (loaded; failed when the SDK is not initialized or the placement id is
// not positive), show answers displayed, impression, rewards unlocked and dismissed. The bid is the
// "floor_price" extra, if any.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.ads.listeners.InterstitialAdEventListener;
import com.inmobi.sdk.InMobiSdk;

import java.util.HashMap;
import java.util.Map;

public class InMobiInterstitial {
    private final long placementId;
    private final InterstitialAdEventListener listener;
    private Map<String, String> extras = new HashMap<>();
    private AdMetaInfo loadedInfo;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void setExtras(Map<String, String> extras) {
        this.extras = extras == null ? new HashMap<>() : new HashMap<>(extras);
    }

    public void load() {
        post(() -> {
            if (!InMobiSdk.isSDKInitialized()) {
                listener.onAdLoadFailed(this, new InMobiAdRequestStatus(
                        InMobiAdRequestStatus.StatusCode.REQUEST_INVALID, "SDK not initialized"));
            } else if (placementId <= 0) {
                listener.onAdLoadFailed(this, new InMobiAdRequestStatus(
                        InMobiAdRequestStatus.StatusCode.REQUEST_INVALID, "Invalid placement id " + placementId));
            } else {
                loadedInfo = new AdMetaInfo(bid(), "");
                listener.onAdLoadSucceeded(this, loadedInfo);
            }
        });
    }

    public boolean isReady() {
        return loadedInfo != null;
    }

    public void show() {
        AdMetaInfo info = loadedInfo;
        loadedInfo = null;
        post(() -> {
            if (info == null) {
                listener.onAdDisplayFailed(this);
                return;
            }
            listener.onAdDisplayed(this, info);
            listener.onAdImpression(this);
            listener.onRewardsUnlocked(this, new HashMap<>());
            listener.onAdDismissed(this);
        });
    }

    private double bid() {
        try {
            String floor = extras.get("floor_price");
            return floor == null ? 0.0 : Double.parseDouble(floor);
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
