// Stand-in for Chartboost's show event (com.chartboost.sdk.events.ShowEvent).
package com.chartboost.sdk.events;

import com.chartboost.sdk.ads.Ad;

public class ShowEvent {
    private final Ad ad;

    public ShowEvent(Ad ad) {
        this.ad = ad;
    }

    public Ad getAd() {
        return ad;
    }
}
