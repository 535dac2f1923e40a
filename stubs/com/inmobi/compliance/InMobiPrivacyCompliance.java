// Stand-in for InMobi's privacy settings (com.inmobi.compliance.InMobiPrivacyCompliance).
package com.inmobi.compliance;

public final class InMobiPrivacyCompliance {
    private InMobiPrivacyCompliance() {
    }

    public static void setDoNotSell(boolean value) {
    }
}
