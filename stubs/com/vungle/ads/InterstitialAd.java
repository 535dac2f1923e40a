// Stand-in for Vungle's interstitial (com.vungle.ads.InterstitialAd); see BaseAd.
package com.vungle.ads;

import android.content.Context;

public class InterstitialAd extends BaseAd {
    public InterstitialAd(Context context, String placementId, AdConfig adConfig) {
        super(context, placementId, adConfig);
    }

    /**
     * Nothing is displayed here, unlike Vungle; only the callbacks are posted.
     */
    public void play(Context context) {
        playFullscreen();
    }
}
