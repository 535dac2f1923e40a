// Stand-in for the configuration AppLovin hands to its init callback (com.applovin.sdk.AppLovinSdkConfiguration).
// The project only prints it.
package com.applovin.sdk;

import java.util.List;

public class AppLovinSdkConfiguration {
    private final String mediationProvider;
    private final List<String> adUnitIds;

    AppLovinSdkConfiguration(String mediationProvider, List<String> adUnitIds) {
        this.mediationProvider = mediationProvider;
        this.adUnitIds = adUnitIds;
    }

    @Override
    public String toString() {
        return "AppLovinSdkConfiguration{mediationProvider=" + mediationProvider + ", adUnitIds=" + adUnitIds + "}";
    }
}
