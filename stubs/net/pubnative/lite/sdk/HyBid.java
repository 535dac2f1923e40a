// Stand-in for the HyBid (Verve) SDK entry point (net.pubnative.lite.sdk.HyBid). Called members only: initialize
// answers through the listener on the main thread (true; false for an empty app token); the user data manager
// keeps the privacy strings in memory.
package net.pubnative.lite.sdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

public final class HyBid {
    public interface InitialisationListener {
        void onInitialisationFinished(boolean success);
    }

    private static volatile boolean initialized;
    private static final UserDataManager userDataManager = new UserDataManager();

    private HyBid() {
    }

    public static void initialize(String appToken, Application application, InitialisationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean ok = appToken != null && !appToken.trim().isEmpty();
            if (ok) {
                initialized = true;
            }
            if (listener != null) {
                listener.onInitialisationFinished(ok);
            }
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static UserDataManager getUserDataManager() {
        return userDataManager;
    }
}
