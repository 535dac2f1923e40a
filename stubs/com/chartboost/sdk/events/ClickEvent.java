// Stand-in for Chartboost's click event (com.chartboost.sdk.events.ClickEvent).
package com.chartboost.sdk.events;

public class ClickEvent {
}
