// Stand-in for Vungle's rewarded ad (com.vungle.ads.RewardedAd); see BaseAd. A play reports the reward before the
// end.
package com.vungle.ads;

import android.content.Context;

public class RewardedAd extends BaseAd {
    public RewardedAd(Context context, String placementId, AdConfig adConfig) {
        super(context, placementId, adConfig);
    }

    public void play(Context context) {
        playFullscreen();
    }

    @Override
    void onPlayed(BaseAdListener listener) {
        if (listener instanceof RewardedAdListener) {
            ((RewardedAdListener) listener).onAdRewarded(this);
        }
    }
}
