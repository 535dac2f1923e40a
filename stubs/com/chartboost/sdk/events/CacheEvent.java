// Stand-in for Chartboost's cache event (com.chartboost.sdk.events.CacheEvent): the ad that was cached.
package com.chartboost.sdk.events;

import com.chartboost.sdk.ads.Ad;

public class CacheEvent {
    private final Ad ad;

    public CacheEvent(Ad ad) {
        this.ad = ad;
    }

    public Ad getAd() {
        return ad;
    }
}
