// Stand-in for the callback a Google Mobile Ads adapter answers a load with
// (com.google.android.gms.ads.mediation.MediationAdLoadCallback): success hands back the ad's event callback.
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.AdError;

public interface MediationAdLoadCallback<MediationAdT, MediationAdCallbackT> {
    MediationAdCallbackT onSuccess(MediationAdT mediationAd);

    void onFailure(AdError adError);
}
