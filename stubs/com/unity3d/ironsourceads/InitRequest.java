// Stand-in for IronSource's init request (com.unity3d.ironsourceads.InitRequest) and its builder.
package com.unity3d.ironsourceads;

import java.util.List;

public class InitRequest {
    private final String appKey;

    private InitRequest(String appKey) {
        this.appKey = appKey;
    }

    public String getAppKey() {
        return appKey;
    }

    public static class Builder {
        private final String appKey;

        public Builder(String appKey) {
            this.appKey = appKey;
        }

        /**
         * The formats are dropped here, whereas IronSource uses them to set up those legacy ad
         * units.
         */
        public Builder withLegacyAdFormats(List<IronSourceAds.AdFormat> adFormats) {
            return this;
        }

        public InitRequest build() {
            return new InitRequest(appKey);
        }
    }
}
