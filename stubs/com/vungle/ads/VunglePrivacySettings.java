// Stand-in for Vungle's privacy settings (com.vungle.ads.VunglePrivacySettings).
package com.vungle.ads;

public final class VunglePrivacySettings {
    private VunglePrivacySettings() {
    }

    /**
     * All three setters do nothing here, while the Vungle SDK records each status.
     */
    public static void setGDPRStatus(boolean optIn, String messageVersion) {
    }

    public static void setCCPAStatus(boolean optIn) {
    }

    public static void setCOPPAStatus(boolean isUserCoppa) {
    }
}
