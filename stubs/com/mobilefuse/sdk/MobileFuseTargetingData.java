// Stand-in for MobileFuse's targeting data (com.mobilefuse.sdk.MobileFuseTargetingData).
package com.mobilefuse.sdk;

public final class MobileFuseTargetingData {
    private MobileFuseTargetingData() {
    }

    public static void setExtendedUserId(String source, String id) {
    }
}
