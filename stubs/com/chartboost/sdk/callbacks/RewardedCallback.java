// Stand-in for Chartboost's rewarded callbacks (com.chartboost.sdk.callbacks.RewardedCallback).
package com.chartboost.sdk.callbacks;

import com.chartboost.sdk.events.DismissEvent;
import com.chartboost.sdk.events.RewardEvent;

/**
 * Adds dismiss and reward events.
 */
public interface RewardedCallback extends AdCallback {
    void onAdDismiss(DismissEvent dismissEvent);

    void onRewardEarned(RewardEvent rewardEvent);
}
