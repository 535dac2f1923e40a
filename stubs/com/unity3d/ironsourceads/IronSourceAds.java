// Stand-in for IronSource's SDK init (com.unity3d.ironsourceads.IronSourceAds). Called members only: init answers
// through the listener on the main thread (success; failure for an empty app key).
package com.unity3d.ironsourceads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;

public final class IronSourceAds {
    public enum AdFormat {
        BANNER,
        INTERSTITIAL,
        REWARDED
    }

    private static final int ERROR_INVALID_APP_KEY = 501;

    private IronSourceAds() {
    }

    public static void init(Context context, InitRequest request, InitListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            String appKey = request == null ? null : request.getAppKey();
            if (context == null || appKey == null || appKey.trim().isEmpty()) {
                listener.onInitFailed(new IronSourceError(ERROR_INVALID_APP_KEY, "Invalid app key"));
                return;
            }
            listener.onInitSuccess();
        });
    }
}
