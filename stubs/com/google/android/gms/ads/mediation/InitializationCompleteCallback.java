// Stand-in for the callback a Google Mobile Ads adapter answers its initialize with
// (com.google.android.gms.ads.mediation.InitializationCompleteCallback).
package com.google.android.gms.ads.mediation;

public interface InitializationCompleteCallback {
    void onInitializationSucceeded();

    void onInitializationFailed(String errorMessage);
}
