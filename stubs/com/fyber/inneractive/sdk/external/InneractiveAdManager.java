// Stand-in for the Fyber Marketplace SDK entry point (com.fyber.inneractive.sdk.external.InneractiveAdManager).
// Called members only: initialize answers through the listener on the main thread (SUCCESSFULLY; FAILED for an
// empty app id); mediation and privacy settings are kept in memory.
package com.fyber.inneractive.sdk.external;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InneractiveAdManager {
    private static volatile boolean initialized;
    private static String mediationName;
    private static String mediationVersion;
    private static Boolean gdprConsent;
    private static String usPrivacyString;

    private InneractiveAdManager() {
    }

    public static void initialize(Context context, String appId, OnFyberMarketplaceInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean ok = context != null && appId != null && !appId.trim().isEmpty();
            initialized = initialized || ok;
            if (listener != null) {
                listener.onFyberMarketplaceInitialized(ok
                        ? OnFyberMarketplaceInitializedListener.FyberInitStatus.SUCCESSFULLY
                        : OnFyberMarketplaceInitializedListener.FyberInitStatus.FAILED);
            }
        });
    }

    public static boolean wasInitialized() {
        return initialized;
    }

    public static void setMediationName(String name) {
        mediationName = name;
    }

    public static void setMediationVersion(String version) {
        mediationVersion = version;
    }

    public static void setGdprConsent(boolean consent) {
        gdprConsent = consent;
    }

    public static void clearGdprConsentData() {
        gdprConsent = null;
    }

    public static void setUSPrivacyString(String value) {
        usPrivacyString = value;
    }

    public static void clearUSPrivacyString() {
        usPrivacyString = null;
    }
}
