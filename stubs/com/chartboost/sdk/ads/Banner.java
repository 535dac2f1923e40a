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
        STANDARD(320, 50),
        LEADERBOARD(728, 90);

        private final int width;
        private final int height;

        BannerSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    private final BannerSize size;
    private final CachedAd state;

    public Banner(Context context, String location, BannerSize size, BannerCallback callback, Mediation mediation) {
        super(context);
        this.size = size;
        state = new CachedAd(this, location, callback);
    }

    @Override
    public String getLocation() {
        return state.getLocation();
    }

    @Override
    public void cache() {
        state.cache();
    }

    @Override
    public void show() {
        state.show(() -> {
        });
    }

    public void detach() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    public void clearCache() {
        state.clearCache();
    }

    @Override
    public boolean isCached() {
        return state.isCached();
    }
}
