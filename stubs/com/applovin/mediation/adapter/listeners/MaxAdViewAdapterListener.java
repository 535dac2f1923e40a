// Stand-in for the listener MAX gives a banner adapter (com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener).
// Every form the custom adapter calls, with and without the extra-info Bundle.
package com.applovin.mediation.adapter.listeners;

import android.os.Bundle;
import android.view.View;

import com.applovin.mediation.adapter.MaxAdapterError;

public interface MaxAdViewAdapterListener {
    void onAdViewAdLoaded(View adView);

    void onAdViewAdLoaded(View adView, Bundle extraInfo);

    void onAdViewAdLoadFailed(MaxAdapterError error);

    void onAdViewAdDisplayed();

    void onAdViewAdDisplayed(Bundle extraInfo);

    void onAdViewAdDisplayFailed(MaxAdapterError error);

    void onAdViewAdDisplayFailed(MaxAdapterError error, Bundle extraInfo);

    void onAdViewAdClicked();

    void onAdViewAdClicked(Bundle extraInfo);

    void onAdViewAdExpanded();

    void onAdViewAdExpanded(Bundle extraInfo);

    void onAdViewAdCollapsed();

    void onAdViewAdCollapsed(Bundle extraInfo);

    void onAdViewAdHidden();

    void onAdViewAdHidden(Bundle extraInfo);
}
