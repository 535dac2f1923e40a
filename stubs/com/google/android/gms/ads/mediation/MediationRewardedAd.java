// Stand-in for a rewarded ad a Google Mobile Ads adapter loaded (com.google.android.gms.ads.mediation.MediationRewardedAd).
package com.google.android.gms.ads.mediation;

import android.content.Context;

public interface MediationRewardedAd {
    void showAd(Context context);
}
