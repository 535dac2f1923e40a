// Stand-in for Chartboost's interstitial callbacks (com.chartboost.sdk.callbacks.InterstitialCallback).
package com.chartboost.sdk.callbacks;

import com.chartboost.sdk.events.DismissEvent;

public interface InterstitialCallback extends AdCallback {
    void onAdDismiss(DismissEvent dismissEvent);
}
