// Stand-in for the events callback of an adapter's banner (com.google.android.gms.ads.mediation.MediationBannerAdCallback).
package com.google.android.gms.ads.mediation;

public interface MediationBannerAdCallback {
    void reportAdImpression();

    void reportAdClicked();

    void onAdOpened();

    void onAdLeftApplication();

    void onAdClosed();
}
