// Stand-in for Vungle's privacy settings (com.vungle.ads.VunglePrivacySettings); kept in memory.
package com.vungle.ads;

public final class VunglePrivacySettings {
    private static boolean gdprOptIn;
    private static String gdprMessageVersion;
    private static boolean ccpaOptIn;
    private static boolean coppa;

    private VunglePrivacySettings() {
    }

    public static void setGDPRStatus(boolean optIn, String messageVersion) {
        gdprOptIn = optIn;
        gdprMessageVersion = messageVersion;
    }

    public static void setCCPAStatus(boolean optIn) {
        ccpaOptIn = optIn;
    }

    public static void setCOPPAStatus(boolean isUserCoppa) {
        coppa = isUserCoppa;
    }
}
