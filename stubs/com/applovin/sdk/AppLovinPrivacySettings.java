// Stand-in for AppLovin's privacy flags (com.applovin.sdk.AppLovinPrivacySettings). Kept in memory for the process.
package com.applovin.sdk;

import android.content.Context;

/**
 * Every Context argument is ignored; both flags start false.
 */
public class AppLovinPrivacySettings {
    private static boolean hasUserConsent;
    private static boolean doNotSell;

    public static void setHasUserConsent(boolean consent, Context context) {
        hasUserConsent = consent;
    }

    public static boolean hasUserConsent(Context context) {
        return hasUserConsent;
    }

    public static void setDoNotSell(boolean value, Context context) {
        doNotSell = value;
    }

    public static boolean isDoNotSell(Context context) {
        return doNotSell;
    }
}
