// Stand-in for the AppLovin MAX SDK entry point (com.applovin.sdk.AppLovinSdk), which is served only as an AAR.
// Called members only: the shared instance, its settings, initialize with a completion callback, and the mediation debugger.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AppLovinSdk {
    private static AppLovinSdk instance;

    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private AppLovinSdkConfiguration configuration;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private AppLovinSdk() {
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    /** Takes the configuration in and answers through the listener on the main thread. */
    public void initialize(AppLovinSdkInitializationConfiguration initConfig, SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            configuration = new AppLovinSdkConfiguration(initConfig.getMediationProvider(), initConfig.getAdUnitIds());
            if (listener != null) {
                listener.onSdkInitialized(configuration);
            }
        });
    }

    /** There is no debugger screen here: the call is logged and nothing opens. */
    public void showMediationDebugger() {
        Log.d("AppLovinSdk", "mediation debugger requested (stand-in: nothing to open)");
    }
}
