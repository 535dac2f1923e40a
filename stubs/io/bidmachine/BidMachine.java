// Stand-in for the BidMachine SDK entry point (io.bidmachine.BidMachine). Called members only: initialize answers
// through the callback on the main thread.
package io.bidmachine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class BidMachine {
    private static volatile boolean initialized;

    private BidMachine() {
    }

    public static void initialize(Context context, String sourceId, InitializationCallback callback) {
        if (context == null || sourceId == null || sourceId.trim().isEmpty()) {
            return;
        }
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

    /**
     * These four setters do nothing in this stub, whereas BidMachine applies the logging,
     * test-mode and privacy settings.
     */
    public static void setLoggingEnabled(boolean enabled) {
    }

    public static void setTestMode(boolean enabled) {
    }

    public static void setConsentConfig(boolean hasConsent, String consentString) {
    }

    public static void setUSPrivacyString(String value) {
    }
}
