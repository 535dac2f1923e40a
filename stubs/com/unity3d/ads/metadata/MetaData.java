// Stand-in for Unity Ads' metadata (com.unity3d.ads.metadata.MetaData): values set here are kept in memory on
// commit.
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetaData {
    private static final Map<String, Object> committed = new ConcurrentHashMap<>();

    private final Map<String, Object> pending = new HashMap<>();

    public MetaData(Context context) {
    }

    public boolean set(String key, Object value) {
        if (key == null || value == null) {
            return false;
        }
        pending.put(key, value);
        return true;
    }

    public void commit() {
        committed.putAll(pending);
    }
}
