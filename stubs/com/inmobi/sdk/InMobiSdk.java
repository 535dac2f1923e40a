// Stand-in for the InMobi SDK entry point (com.inmobi.sdk.InMobiSdk). Called members only: init answers
// through the listener on the main thread.
package com.inmobi.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public final class InMobiSdk {
    private static volatile boolean initialized;

    private InMobiSdk() {
    }

    public static void init(Context context, String accountId, JSONObject consentObject,
                            SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Error error = null;
            if (context == null) {
                error = new Error("Context is null");
            } else if (accountId == null || accountId.trim().isEmpty()) {
                error = new Error("Invalid account id");
            } else {
                initialized = true;
            }
            if (listener != null) {
                listener.onInitializationComplete(error);
            }
        });
    }

    public static boolean isSDKInitialized() {
        return initialized;
    }

    /**
     * Empty here; InMobi's SDK keeps this consent and applies it to its later ad requests.
     */
    public static void setPartnerGDPRConsent(JSONObject consentObject) {
    }

    public static void setPublisherProvidedUnifiedId(JSONObject unifiedId) {
    }
}
