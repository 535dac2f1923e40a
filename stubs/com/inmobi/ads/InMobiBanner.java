// Stand-in for InMobi's banner view (com.inmobi.ads.InMobiBanner). Called members only: load answers through the
// listener on the main thread (loaded; failed when the SDK is not initialized or the placement id is not
// positive); the impression is reported once the loaded banner is attached to a window.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.inmobi.ads.listeners.BannerAdEventListener;
import com.inmobi.sdk.InMobiSdk;

import java.util.Map;

public class InMobiBanner extends RelativeLayout {
    public enum AnimationType {
        ANIMATION_OFF
    }

    private final long placementId;
    private BannerAdEventListener listener;
    private boolean loaded;
    private boolean impressionSent;
    private boolean destroyed;

    public InMobiBanner(Context context, long placementId) {
        super(context);
        this.placementId = placementId;
    }

    public long getPlacementId() {
        return placementId;
    }

    public void setExtras(Map<String, String> extras) {
    }

    public void setAnimationType(AnimationType animationType) {
    }

    /**
     * Ignored, so the stub never reloads a banner by itself, whereas InMobi's banner refreshes on
     * its interval while auto-refresh is on.
     */
    public void setEnableAutoRefresh(boolean enabled) {
    }

    public void setListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed || listener == null) {
                return;
            }
            if (!InMobiSdk.isSDKInitialized()) {
                listener.onAdLoadFailed(this, new InMobiAdRequestStatus(
                        InMobiAdRequestStatus.StatusCode.REQUEST_INVALID, "SDK not initialized"));
            } else if (placementId <= 0) {
                listener.onAdLoadFailed(this, new InMobiAdRequestStatus(
                        InMobiAdRequestStatus.StatusCode.REQUEST_INVALID, "Invalid placement id " + placementId));
            } else {
                loaded = true;
                impressionSent = false;
                // Every valid load fills with a zero bid and an empty creative id; InMobi's SDK
                // asks its servers and can fail with no fill.
                listener.onAdLoadSucceeded(this, new AdMetaInfo(0.0, ""));
                reportImpression();
            }
        });
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        reportImpression();
    }

    private void reportImpression() {
        if (loaded && !impressionSent && !destroyed && listener != null && isAttachedToWindow()) {
            impressionSent = true;
            listener.onAdDisplayed(this);
            listener.onAdImpression(this);
        }
    }
}
