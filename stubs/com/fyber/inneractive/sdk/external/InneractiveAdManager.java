// Stand-in for the Fyber Marketplace SDK entry point (com.fyber.inneractive.sdk.external.InneractiveAdManager).
// Called members only: initialize answers through the listener on the main thread (SUCCESSFULLY; FAILED for an
// empty app id).
package com.fyber.inneractive.sdk.external;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InneractiveAdManager {
    private static volatile boolean initialized;

    private InneractiveAdManager() {
    }

    /**
     * Initialization here needs no network and succeeds for any context with a non-blank app id,
     * unlike Fyber's SDK, which fetches the app's configuration from its servers first.
     */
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
    }

    public static void setMediationVersion(String version) {
    }

    public static void setGdprConsent(boolean consent) {
    }

    public static void clearGdprConsentData() {
    }

    public static void setUSPrivacyString(String value) {
    }

    public static void clearUSPrivacyString() {
    }
}
