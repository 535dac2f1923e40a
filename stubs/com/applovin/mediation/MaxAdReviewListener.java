// Stand-in for AppLovin MAX's Ad Review listener (com.applovin.mediation.MaxAdReviewListener).
package com.applovin.mediation;

public interface MaxAdReviewListener {
    void onCreativeIdGenerated(String creativeId, MaxAd ad);
}
