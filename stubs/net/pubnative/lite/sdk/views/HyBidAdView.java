// Stand-in for HyBid's banner view (net.pubnative.lite.sdk.views.HyBidAdView). Called members only: load answers
// through the listener on the main thread (loaded; failed when HyBid is not initialized or the zone id is empty);
// the impression is reported once the loaded banner is attached to a window.
package net.pubnative.lite.sdk.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import net.pubnative.lite.sdk.HyBid;
import net.pubnative.lite.sdk.models.AdSize;

public class HyBidAdView extends RelativeLayout {
    public interface Listener {
        void onAdLoaded();

        void onAdLoadFailed(Throwable error);

        void onAdImpression();

        void onAdClick();
    }

    private Listener listener;
    private boolean loaded;
    private boolean impressionSent;
    private boolean destroyed;

    public HyBidAdView(Context context, AdSize adSize) {
        super(context);
    }

    public void load(String zoneId, Listener listener) {
        this.listener = listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed || this.listener == null) {
                return;
            }
            if (!HyBid.isInitialized()) {
                this.listener.onAdLoadFailed(new Exception("HyBid SDK not initialized"));
            } else if (zoneId == null || zoneId.isEmpty()) {
                this.listener.onAdLoadFailed(new Exception("Invalid zone id"));
            } else {
                loaded = true;
                impressionSent = false;
                this.listener.onAdLoaded();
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
            listener.onAdImpression();
        }
    }
}
