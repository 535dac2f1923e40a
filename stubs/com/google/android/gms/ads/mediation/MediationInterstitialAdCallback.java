// Stand-in for the events callback of an adapter's interstitial
// (com.google.android.gms.ads.mediation.MediationInterstitialAdCallback).
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.AdError;

public interface MediationInterstitialAdCallback {
    void reportAdImpression();

    void reportAdClicked();

    void onAdOpened();

    void onAdClosed();

    void onAdFailedToShow(AdError adError);
}
