// Stand-in for HyBid's interstitial (net.pubnative.lite.sdk.interstitial.HyBidInterstitialAd). Called members
// only: load answers through the listener on the main thread (loaded; failed when HyBid is not initialized or the
// zone id is empty); show answers impression and dismissed.
package net.pubnative.lite.sdk.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import net.pubnative.lite.sdk.HyBid;

public class HyBidInterstitialAd {
    public interface Listener {
        void onInterstitialLoaded();

        void onInterstitialLoadFailed(Throwable error);

        void onInterstitialImpression();

        void onInterstitialDismissed();

        void onInterstitialClick();
    }

    private final String zoneId;
    private Listener listener;
    private boolean ready;

    public HyBidInterstitialAd(Activity activity, String zoneId, Listener listener) {
        this.zoneId = zoneId;
        this.listener = listener;
    }

    /**
     * Load succeeds at once here when HyBid is initialized and a zone id is set, fetching nothing,
     * unlike HyBid, which requests an ad over the network and can fail for no fill.
     */
    public void load() {
        post(() -> {
            if (listener == null) {
                return;
            }
            if (!HyBid.isInitialized()) {
                listener.onInterstitialLoadFailed(new Exception("HyBid SDK not initialized"));
            } else if (zoneId == null || zoneId.isEmpty()) {
                listener.onInterstitialLoadFailed(new Exception("Invalid zone id"));
            } else {
                ready = true;
                listener.onInterstitialLoaded();
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        if (!ready) {
            return;
        }
        ready = false;
        post(() -> {
            if (listener == null) {
                return;
            }
            listener.onInterstitialImpression();
            listener.onInterstitialDismissed();
        });
    }

    public void destroy() {
        ready = false;
        listener = null;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
