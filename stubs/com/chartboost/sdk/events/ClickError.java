// Stand-in for Chartboost's click error (com.chartboost.sdk.events.ClickError); clicks are not simulated, so it is
// never raised.
package com.chartboost.sdk.events;

public class ClickError {
}
