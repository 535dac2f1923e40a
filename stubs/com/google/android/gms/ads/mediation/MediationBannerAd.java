// Stand-in for a banner a Google Mobile Ads adapter loaded (com.google.android.gms.ads.mediation.MediationBannerAd).
package com.google.android.gms.ads.mediation;

import android.view.View;

public interface MediationBannerAd {
    View getView();
}
