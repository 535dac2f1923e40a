// Stand-in for Chartboost's click event (com.chartboost.sdk.events.ClickEvent).
package com.chartboost.sdk.events;

import com.chartboost.sdk.ads.Ad;

public class ClickEvent {
    private final Ad ad;

    public ClickEvent(Ad ad) {
        this.ad = ad;
    }

    public Ad getAd() {
        return ad;
    }
}
