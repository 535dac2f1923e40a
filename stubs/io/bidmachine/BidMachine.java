// Stand-in for the BidMachine SDK entry point (io.bidmachine.BidMachine). Called members only: initialize answers
// through the callback on the main thread; settings are kept in memory.
package io.bidmachine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class BidMachine {
    private static volatile boolean initialized;
    private static String sourceId;
    private static boolean loggingEnabled;
    private static boolean testMode;
    private static boolean consent;
    private static String consentString;
    private static String usPrivacyString;

    private BidMachine() {
    }

    public static void initialize(Context context, String sourceId, InitializationCallback callback) {
        if (context == null || sourceId == null || sourceId.trim().isEmpty()) {
            return;
        }
        BidMachine.sourceId = sourceId;
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            if (callback != null) {
                callback.onInitialized();
            }
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    public static void setTestMode(boolean enabled) {
        testMode = enabled;
    }

    public static void setConsentConfig(boolean hasConsent, String consentString) {
        consent = hasConsent;
        BidMachine.consentString = consentString;
    }

    public static void setUSPrivacyString(String value) {
        usPrivacyString = value;
    }
}
