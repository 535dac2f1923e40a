// Stand-in for Chartboost's reward event (com.chartboost.sdk.events.RewardEvent).
package com.chartboost.sdk.events;

public class RewardEvent {
}
