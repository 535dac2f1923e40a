// Stand-in for Chartboost's dismiss event (com.chartboost.sdk.events.DismissEvent).
package com.chartboost.sdk.events;

public class DismissEvent {
}
