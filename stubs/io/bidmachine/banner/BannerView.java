// Stand-in for BidMachine's banner view (io.bidmachine.banner.BannerView). Called members only: load answers
// through the listener on the main thread (loaded at the request's floor; failed when the SDK is not initialized
// or there is no request); the impression is reported once the loaded banner is attached to a window.
package io.bidmachine.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import io.bidmachine.BidMachine;
import io.bidmachine.models.AuctionResult;
import io.bidmachine.utils.BMError;

public class BannerView extends FrameLayout {
    private BannerListener listener;
    private AuctionResult auctionResult;
    private boolean impressionSent;
    private boolean destroyed;

    public BannerView(Context context) {
        super(context);
    }

    public BannerView setListener(BannerListener listener) {
        this.listener = listener;
        return this;
    }

    public void load(BannerRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed || listener == null) {
                return;
            }
            if (!BidMachine.isInitialized()) {
                listener.onAdLoadFailed(this, new BMError(110, "BidMachine is not initialized"));
            } else if (request == null || request.getSize() == null) {
                listener.onAdLoadFailed(this, new BMError(110, "Request or banner size is missing"));
            } else {
                auctionResult = AuctionResult.of(request);
                impressionSent = false;
                listener.onAdLoaded(this);
                reportImpression();
            }
        });
    }

    public AuctionResult getAuctionResult() {
        return auctionResult;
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
        if (auctionResult != null && !impressionSent && !destroyed && listener != null && isAttachedToWindow()) {
            impressionSent = true;
            listener.onAdImpression(this);
        }
    }
}
