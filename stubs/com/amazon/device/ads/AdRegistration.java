// Stand-in for Amazon Publisher Services' registration (com.amazon.device.ads.AdRegistration), served only as an AAR.
// Called members only; the app id and settings are kept in memory for DTBAdRequest to check.
package com.amazon.device.ads;

import android.content.Context;

public class AdRegistration {
    private static AdRegistration instance;
    private static DTBAdNetworkInfo adNetworkInfo;
    private static String[] mraidSupportedVersions;
    private static MRAIDPolicy mraidPolicy;
    private static boolean testing;
    private static boolean logging;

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
        adNetworkInfo = info;
    }

    public static void setMRAIDSupportedVersions(String[] versions) {
        mraidSupportedVersions = versions;
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
        mraidPolicy = policy;
    }

    public static void enableTesting(boolean enable) {
        testing = enable;
    }

    public static void enableLogging(boolean enable) {
        logging = enable;
    }
}
