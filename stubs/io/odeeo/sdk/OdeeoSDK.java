// Stand-in for the Odeeo audio-ad SDK entry point (io.odeeo.sdk.OdeeoSDK). Called members only: initialize
// answers through the initialization listener on the main thread (finished; failed for an empty app key).
package io.odeeo.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import io.odeeo.sdk.common.SdkInitializationListener;

import java.util.UUID;

public final class OdeeoSDK {
    private static final int ERROR_INVALID_APP_KEY = 1;

    private static volatile boolean initialized;
    private static SdkInitializationListener initializationListener;
    private static String sessionId = "";

    private OdeeoSDK() {
    }

    public static void setOnInitializationListener(SdkInitializationListener listener) {
        initializationListener = listener;
    }

    public static void initialize(Activity activity, String appKey) {
        new Handler(Looper.getMainLooper()).post(() -> {
            SdkInitializationListener listener = initializationListener;
            if (activity == null || appKey == null || appKey.trim().isEmpty()) {
                if (listener != null) {
                    listener.onInitializationFailed(ERROR_INVALID_APP_KEY, "Invalid app key");
                }
                return;
            }
            sessionId = UUID.randomUUID().toString();
            initialized = true;
            if (listener != null) {
                listener.onInitializationFinished();
            }
        });
    }

    static boolean isInitialized() {
        return initialized;
    }

    /**
     * These calls do nothing in this stub, whereas the Odeeo SDK records the values and lifecycle
     * changes it is given.
     */
    public static void addCustomAttribute(String key, String value) {
    }

    public static void setPublisherUserID(String userId) {
    }

    public static void setDoNotSell(boolean value) {
    }

    public static void onResume() {
    }

    public static void onPause() {
    }

    static String getSessionId() {
        return sessionId;
    }
}
