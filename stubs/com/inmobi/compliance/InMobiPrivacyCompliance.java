// Stand-in for InMobi's privacy settings (com.inmobi.compliance.InMobiPrivacyCompliance); kept in memory.
package com.inmobi.compliance;

public final class InMobiPrivacyCompliance {
    private static boolean doNotSell;

    private InMobiPrivacyCompliance() {
    }

    public static void setDoNotSell(boolean value) {
        doNotSell = value;
    }
}
