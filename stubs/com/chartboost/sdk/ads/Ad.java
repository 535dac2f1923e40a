// Stand-in for Chartboost's ad interface (com.chartboost.sdk.ads.Ad).
package com.chartboost.sdk.ads;

public interface Ad {
    String getLocation();
}
