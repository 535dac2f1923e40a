// Stand-in for the Vungle SDK entry point (com.vungle.ads.VungleAds). Called members only: init answers through
// the listener on the main thread (success; error for an empty app id).
package com.vungle.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class VungleAds {
    private static volatile boolean initialized;

    private VungleAds() {
    }

    public static void init(Context context, String appId, InitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (context == null || appId == null || appId.trim().isEmpty()) {
                listener.onError(new VungleError(VungleError.INVALID_APP_ID, "Invalid app id"));
                return;
            }
            initialized = true;
            listener.onSuccess();
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
