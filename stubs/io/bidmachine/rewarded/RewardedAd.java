// Stand-in for BidMachine's rewarded ad (io.bidmachine.rewarded.RewardedAd). Called members only: load
// answers through the listener on the main thread (loaded at the request's floor; failed when the SDK is not
// initialized or there is no request), show answers impression, rewarded and closed.
package io.bidmachine.rewarded;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.bidmachine.BidMachine;
import io.bidmachine.models.AuctionResult;
import io.bidmachine.utils.BMError;

public class RewardedAd {
    private RewardedListener listener;
    private AuctionResult auctionResult;
    private boolean shown;
    private boolean destroyed;

    public RewardedAd(Context context) {
    }

    public RewardedAd setListener(RewardedListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Load fetches nothing and builds the result straight from the request, unlike BidMachine,
     * which requests the ad over the network and can fail for no fill.
     */
    public void load(RewardedRequest request) {
        post(() -> {
            if (destroyed || listener == null) {
                return;
            }
            if (!BidMachine.isInitialized()) {
                listener.onAdLoadFailed(this, new BMError(110, "BidMachine is not initialized"));
            } else if (request == null) {
                listener.onAdLoadFailed(this, new BMError(110, "Request is null"));
            } else {
                auctionResult = AuctionResult.of(request);
                shown = false;
                listener.onAdLoaded(this);
            }
        });
    }

    public AuctionResult getAuctionResult() {
        return auctionResult;
    }

    public boolean canShow() {
        return auctionResult != null && !shown && !destroyed;
    }

    /**
     * Fixed false in this stub, while a BidMachine ad can expire after loading, which onAdExpired
     * reports.
     */
    public boolean isExpired() {
        return false;
    }

    public void show() {
        boolean ready = canShow();
        shown = true;
        post(() -> {
            if (listener == null) {
                return;
            }
            if (!ready) {
                listener.onAdShowFailed(this, new BMError(110, "Ad is not loaded"));
                return;
            }
            listener.onAdImpression(this);
            listener.onAdRewarded(this);
            listener.onAdClosed(this, true);
        });
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
