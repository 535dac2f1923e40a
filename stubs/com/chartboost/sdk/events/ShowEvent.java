// Stand-in for Chartboost's show event (com.chartboost.sdk.events.ShowEvent).
package com.chartboost.sdk.events;

public class ShowEvent {
}
