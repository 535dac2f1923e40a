// Stand-in for Chartboost's start callback (com.chartboost.sdk.callbacks.StartCallback); a null error means
// started.
package com.chartboost.sdk.callbacks;

import com.chartboost.sdk.events.StartError;

public interface StartCallback {
    void onStartCompleted(StartError startError);
}
