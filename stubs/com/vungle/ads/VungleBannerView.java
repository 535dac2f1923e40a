// Stand-in for Vungle's banner view (com.vungle.ads.VungleBannerView). Called members only: load answers through
// the listener on the main thread as BaseAd does; the impression is reported once the loaded banner is attached to
// a window; finishAd ends it.
package com.vungle.ads;

import android.content.Context;
import android.widget.RelativeLayout;

public class VungleBannerView extends RelativeLayout {
    private final BannerAd bannerAd;
    private BannerAdListener adListener;
    private boolean impressionSent;
    private boolean finished;

    /**
     * The size is ignored and no creative is rendered, whereas Vungle lays out and shows the
     * banner at the requested size.
     */
    public VungleBannerView(Context context, String placementId, VungleAdSize adSize) {
        super(context);
        bannerAd = new BannerAd(context, placementId);
        bannerAd.setAdListener(new BaseAdListener() {
            @Override
            public void onAdLoaded(BaseAd baseAd) {
                impressionSent = false;
                if (adListener != null) {
                    adListener.onAdLoaded(baseAd);
                }
                reportImpression();
            }

            @Override
            public void onAdStart(BaseAd baseAd) {
            }

            @Override
            public void onAdImpression(BaseAd baseAd) {
            }

            @Override
            public void onAdEnd(BaseAd baseAd) {
            }

            @Override
            public void onAdClicked(BaseAd baseAd) {
            }

            @Override
            public void onAdLeftApplication(BaseAd baseAd) {
            }

            @Override
            public void onAdFailedToLoad(BaseAd baseAd, VungleError adError) {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(baseAd, adError);
                }
            }

            @Override
            public void onAdFailedToPlay(BaseAd baseAd, VungleError adError) {
            }
        });
    }

    public BannerAdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(BannerAdListener adListener) {
        this.adListener = adListener;
    }

    public void load(String adMarkup) {
        if (!finished) {
            bannerAd.load(adMarkup);
        }
    }

    public void finishAd() {
        finished = true;
        adListener = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        reportImpression();
    }

    private void reportImpression() {
        if (bannerAd.canPlayAd() && !impressionSent && !finished && adListener != null && isAttachedToWindow()) {
            impressionSent = true;
            adListener.onAdStart(bannerAd);
            adListener.onAdImpression(bannerAd);
        }
    }

    private static final class BannerAd extends BaseAd {
        BannerAd(Context context, String placementId) {
            super(context, placementId, new AdConfig());
        }
    }
}
