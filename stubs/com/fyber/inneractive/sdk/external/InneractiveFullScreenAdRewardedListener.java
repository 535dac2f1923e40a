// Stand-in for Fyber's reward callback (com.fyber.inneractive.sdk.external.InneractiveFullScreenAdRewardedListener).
package com.fyber.inneractive.sdk.external;

public interface InneractiveFullScreenAdRewardedListener {
    void onAdRewarded(InneractiveAdSpot adSpot);
}
