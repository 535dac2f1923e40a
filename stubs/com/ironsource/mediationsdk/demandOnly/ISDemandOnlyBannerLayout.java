// Stand-in for IronSource's demand-only banner view (com.ironsource.mediationsdk.demandOnly
// .ISDemandOnlyBannerLayout). Loaded through IronSource.loadISDemandOnlyBanner; once loaded and attached to a
// window it reports the banner shown.
package com.ironsource.mediationsdk.demandOnly;

import android.app.Activity;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.ISBannerSize;

public class ISDemandOnlyBannerLayout extends FrameLayout {
    private ISDemandOnlyBannerListener listener;
    private String placementName;
    private boolean loaded;
    private boolean shownSent;

    public ISDemandOnlyBannerLayout(Activity activity, ISBannerSize size) {
        super(activity);
    }

    public String getPlacementName() {
        return placementName;
    }

    public void setPlacementName(String placementName) {
        this.placementName = placementName;
    }

    public ISDemandOnlyBannerListener getBannerDemandOnlyListener() {
        return listener;
    }

    public void setBannerDemandOnlyListener(ISDemandOnlyBannerListener listener) {
        this.listener = listener;
    }

    /** Called by the IronSource stand-in when the load for this layout succeeded. */
    public void onLoaded() {
        loaded = true;
        shownSent = false;
        reportShown();
    }

    /** Called by the IronSource stand-in when the banner is destroyed. */
    public void onDestroyed() {
        loaded = false;
        listener = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        reportShown();
    }

    private void reportShown() {
        if (loaded && !shownSent && listener != null && isAttachedToWindow()) {
            shownSent = true;
            listener.onBannerAdShown(placementName);
        }
    }
}
