// Stand-in for HyBid's rewarded ad (net.pubnative.lite.sdk.rewarded.HyBidRewardedAd). Called members only: load
// answers through the listener on the main thread (loaded; failed when HyBid is not initialized or the zone id is
// empty); show answers opened, reward and closed.
package net.pubnative.lite.sdk.rewarded;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import net.pubnative.lite.sdk.HyBid;

public class HyBidRewardedAd {
    public interface Listener {
        void onRewardedLoaded();

        void onRewardedLoadFailed(Throwable error);

        void onRewardedOpened();

        void onRewardedClosed();

        void onRewardedClick();

        void onReward();
    }

    private final String zoneId;
    private Listener listener;
    private boolean ready;

    public HyBidRewardedAd(Activity activity, String zoneId, Listener listener) {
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
                listener.onRewardedLoadFailed(new Exception("HyBid SDK not initialized"));
            } else if (zoneId == null || zoneId.isEmpty()) {
                listener.onRewardedLoadFailed(new Exception("Invalid zone id"));
            } else {
                ready = true;
                listener.onRewardedLoaded();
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
            listener.onRewardedOpened();
            listener.onReward();
            listener.onRewardedClosed();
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
