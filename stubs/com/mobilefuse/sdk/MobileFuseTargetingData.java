// Stand-in for MobileFuse's targeting data (com.mobilefuse.sdk.MobileFuseTargetingData): extended user ids are kept
// in memory; a null id removes the entry.
package com.mobilefuse.sdk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MobileFuseTargetingData {
    private static final Map<String, String> extendedUserIds = new ConcurrentHashMap<>();

    private MobileFuseTargetingData() {
    }

    public static void setExtendedUserId(String source, String id) {
        if (source == null) {
            return;
        }
        if (id == null) {
            extendedUserIds.remove(source);
        } else {
            extendedUserIds.put(source, id);
        }
    }
}
