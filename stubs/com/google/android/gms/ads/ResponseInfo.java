// Stand-in for Google Mobile Ads' response description (com.google.android.gms.ads.ResponseInfo). Called members only.
// A stand-in response has its own id and no mediated adapter behind it.
package com.google.android.gms.ads;

import java.util.UUID;

public class ResponseInfo {
    private final String responseId;
    private final AdapterResponseInfo loadedAdapterResponseInfo;

    public ResponseInfo(String responseId, AdapterResponseInfo loadedAdapterResponseInfo) {
        this.responseId = responseId;
        this.loadedAdapterResponseInfo = loadedAdapterResponseInfo;
    }

    /** The response of a stand-in load: a fresh id, no mediated adapter. */
    public static ResponseInfo newResponse() {
        return new ResponseInfo(UUID.randomUUID().toString(), null);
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
