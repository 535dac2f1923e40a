// Stand-in for Unity Ads' metadata (com.unity3d.ads.metadata.MetaData).
package com.unity3d.ads.metadata;

import android.content.Context;

public class MetaData {
    public MetaData(Context context) {
    }

    public boolean set(String key, Object value) {
        return key != null && value != null;
    }

    /**
     * Saves nothing, unlike Unity Ads, where commit stores the values set so the SDK can read
     * them.
     */
    public void commit() {
    }
}
