// Stand-in for AppLovin's SDK settings (com.applovin.sdk.AppLovinSdkSettings). Values are kept in memory.
package com.applovin.sdk;

import java.util.HashMap;
import java.util.Map;

public class AppLovinSdkSettings {
    private String userIdentifier;
    private boolean verboseLogging;
    private final Map<String, String> extraParameters = new HashMap<>();

    public String getUserIdentifier() {
        return userIdentifier;
    }

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    public boolean isVerboseLogging() {
        return verboseLogging;
    }

    public void setVerboseLogging(boolean verboseLogging) {
        this.verboseLogging = verboseLogging;
    }

    /**
     * The body is empty in this stub, so the flag is dropped, unlike AppLovin, where it turns the
     * creative debugger on or off.
     */
    public void setCreativeDebuggerEnabled(boolean creativeDebuggerEnabled) {
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }
}
