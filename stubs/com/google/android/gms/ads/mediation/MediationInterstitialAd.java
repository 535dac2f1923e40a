// Stand-in for an interstitial a Google Mobile Ads adapter loaded
// (com.google.android.gms.ads.mediation.MediationInterstitialAd).
package com.google.android.gms.ads.mediation;

import android.content.Context;

public interface MediationInterstitialAd {
    void showAd(Context context);
}
