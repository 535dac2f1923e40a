// Stand-in for Chartboost's banner view (com.chartboost.sdk.ads.Banner); see CachedAd. show answers shown and
// impression; detach takes the view off its parent.
package com.chartboost.sdk.ads;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.chartboost.sdk.Mediation;
import com.chartboost.sdk.callbacks.BannerCallback;

public class Banner extends FrameLayout implements Ad {
    public enum BannerSize {
        STANDARD,
        LEADERBOARD
    }

    private final CachedAd state;

    /**
     * Size and mediation are ignored, so the view gets no banner dimensions, unlike Chartboost,
     * which sizes STANDARD and LEADERBOARD banners to fixed ad sizes.
     */
    public Banner(Context context, String location, BannerSize size, BannerCallback callback, Mediation mediation) {
        super(context);
        state = new CachedAd(this, location, callback);
    }

    @Override
    public String getLocation() {
        return state.getLocation();
    }

    public void cache() {
        state.cache();
    }

    public void show() {
        state.show(() -> {
        });
    }

    public void detach() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    public void clearCache() {
        state.clearCache();
    }
}
