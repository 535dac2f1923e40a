// Stand-in for Amazon Publisher Services' registration (com.amazon.device.ads.AdRegistration), served only as an AAR.
// Called members only; the app id is kept for DTBAdRequest to check.
package com.amazon.device.ads;

import android.content.Context;

public class AdRegistration {
    private static AdRegistration instance;

    private final String appId;

    private AdRegistration(String appId) {
        this.appId = appId;
    }

    public static synchronized AdRegistration getInstance(String appId, Context context) {
        if (instance == null || !instance.appId.equals(appId == null ? "" : appId)) {
            instance = new AdRegistration(appId == null ? "" : appId);
        }
        return instance;
    }

    /** True once getInstance was called with a non-empty app id. */
    static synchronized boolean isRegistered() {
        return instance != null && !instance.appId.trim().isEmpty();
    }

    public static void setAdNetworkInfo(DTBAdNetworkInfo info) {
    }

    public static void setMRAIDSupportedVersions(String[] versions) {
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
    }

    public static void enableTesting(boolean enable) {
    }

    public static void enableLogging(boolean enable) {
    }
}
