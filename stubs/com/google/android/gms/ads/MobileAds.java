// Stand-in for Google Mobile Ads' entry point (com.google.android.gms.ads.MobileAds), served only from Google's
// repository. Called members only. Initialization answers through the listener on the main thread; the ad inspector
// opens nothing and answers closed without an error.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;
import java.util.Map;

public class MobileAds {
    private static volatile InitializationStatus initializationStatus;

    private MobileAds() {
    }

    /** The status is there from this call on; the listener hears it on the main thread. No mediation adapters start. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        AdapterStatus sdkStatus = () -> AdapterStatus.State.READY;
        Map<String, AdapterStatus> statusMap = Collections.singletonMap(MobileAds.class.getName(), sdkStatus);
        InitializationStatus status = () -> statusMap;
        initializationStatus = status;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(status));
        }
    }

    /** Null until initialize is called. */
    public static InitializationStatus getInitializationStatus() {
        return initializationStatus;
    }

    public static void disableMediationAdapterInitialization(Context context) {
    }

    public static void openAdInspector(Context context, OnAdInspectorClosedListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onAdInspectorClosed(null));
        }
    }
}
