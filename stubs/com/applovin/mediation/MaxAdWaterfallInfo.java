// Stand-in for AppLovin MAX's waterfall description (com.applovin.mediation.MaxAdWaterfallInfo). Only its name is read.
package com.applovin.mediation;

public interface MaxAdWaterfallInfo {
    String getName();
}
