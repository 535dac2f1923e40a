// Stand-in for AppLovin MAX's loaded-ad description (com.applovin.mediation.MaxAd). Called members only.
package com.applovin.mediation;

public interface MaxAd {
    MaxAdFormat getFormat();

    String getAdUnitId();

    String getNetworkName();

    String getNetworkPlacement();

    String getPlacement();

    String getCreativeId();

    String getAdReviewCreativeId();

    MaxAdWaterfallInfo getWaterfall();

    double getRevenue();

    String getAdValue(String key);

    String getAdValue(String key, String defaultValue);
}
