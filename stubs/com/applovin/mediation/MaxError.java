// Stand-in for AppLovin MAX's error (com.applovin.mediation.MaxError). Called members only.
package com.applovin.mediation;

public interface MaxError {
    String getMessage();

    MaxAdWaterfallInfo getWaterfall();
}
