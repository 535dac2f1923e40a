// Stand-in for Chartboost's impression event (com.chartboost.sdk.events.ImpressionEvent): the ad's id.
package com.chartboost.sdk.events;

public class ImpressionEvent {
    private final String adID;

    public ImpressionEvent(String adID) {
        this.adID = adID;
    }

    public String getAdID() {
        return adID;
    }
}
