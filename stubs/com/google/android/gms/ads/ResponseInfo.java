// Stand-in for Google Mobile Ads' response description (com.google.android.gms.ads.ResponseInfo). Called members only.
// A stand-in response has its own id; AdMob's network filled it, as the ad unit's instance.
package com.google.android.gms.ads;

import java.util.UUID;

public class ResponseInfo {
    private final String responseId;
    private final AdapterResponseInfo loadedAdapterResponseInfo;

    public ResponseInfo(String responseId, AdapterResponseInfo loadedAdapterResponseInfo) {
        this.responseId = responseId;
        this.loadedAdapterResponseInfo = loadedAdapterResponseInfo;
    }

    /** The response of a stand-in load: a fresh id, filled by AdMob's network for the ad unit. */
    public static ResponseInfo newResponse(String adUnitId) {
        return new ResponseInfo(UUID.randomUUID().toString(), new AdapterResponseInfo("AdMob", adUnitId));
    }

    public String getResponseId() {
        return responseId;
    }

    public AdapterResponseInfo getLoadedAdapterResponseInfo() {
        return loadedAdapterResponseInfo;
    }

    @Override
    public String toString() {
        return "ResponseInfo{responseId=" + responseId + "}";
    }
}
