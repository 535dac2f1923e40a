// Stand-in for Unity Ads' banner view (com.unity3d.services.banners.BannerView). Called members only: load answers
// through the listener on the main thread (loaded; failed when Unity Ads is not initialized or the placement id
// is empty); once loaded and attached to a window it reports the banner shown.
package com.unity3d.services.banners;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.unity3d.ads.UnityAds;

public class BannerView extends RelativeLayout {
    public interface IListener {
        void onBannerLoaded(BannerView bannerAdView);

        void onBannerShown(BannerView bannerAdView);

        void onBannerClick(BannerView bannerAdView);

        void onBannerFailedToLoad(BannerView bannerAdView, BannerErrorInfo errorInfo);

        void onBannerLeftApplication(BannerView bannerAdView);
    }

    private final String placementId;
    private IListener listener;
    private boolean loaded;
    private boolean shownSent;
    private boolean destroyed;

    public BannerView(Activity activity, String placementId, UnityBannerSize size) {
        super(activity);
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public IListener getListener() {
        return listener;
    }

    public void setListener(IListener listener) {
        this.listener = listener;
    }

    /**
     * No creative is fetched, so the view stays empty. Once Unity Ads is initialized, any
     * non-empty placement id loads, whereas the Unity Ads banner fills the view with the ad.
     */
    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed || listener == null) {
                return;
            }
            if (!UnityAds.isInitialized()) {
                listener.onBannerFailedToLoad(this, new BannerErrorInfo("Unity Ads is not initialized"));
            } else if (placementId == null || placementId.isEmpty()) {
                listener.onBannerFailedToLoad(this, new BannerErrorInfo("Invalid placement id"));
            } else {
                loaded = true;
                shownSent = false;
                listener.onBannerLoaded(this);
                reportShown();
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
        reportShown();
    }

    private void reportShown() {
        if (loaded && !shownSent && !destroyed && listener != null && isAttachedToWindow()) {
            shownSent = true;
            listener.onBannerShown(this);
        }
    }
}
