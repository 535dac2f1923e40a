// Stand-in for the Odeeo audio-ad SDK entry point (io.odeeo.sdk.OdeeoSDK). Called members only: initialize
// answers through the initialization listener on the main thread (finished; failed for an empty app key);
// attributes, user id, do-not-sell and the pause state are kept in memory.
package io.odeeo.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import io.odeeo.sdk.common.SdkInitializationListener;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class OdeeoSDK {
    private static final int ERROR_INVALID_APP_KEY = 1;

    private static volatile boolean initialized;
    private static volatile boolean paused;
    private static SdkInitializationListener initializationListener;
    private static String sessionId = "";
    private static String publisherUserId;
    private static boolean doNotSell;
    private static final Map<String, String> customAttributes = new ConcurrentHashMap<>();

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

    public static void addCustomAttribute(String key, String value) {
        customAttributes.put(key, value);
    }

    public static void setPublisherUserID(String userId) {
        publisherUserId = userId;
    }

    public static void setDoNotSell(boolean value) {
        doNotSell = value;
    }

    public static void onResume() {
        paused = false;
    }

    public static void onPause() {
        paused = true;
    }

    static String getSessionId() {
        return sessionId;
    }
}
