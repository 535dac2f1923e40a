// Stand-in for Google Mobile Ads' request (com.google.android.gms.ads.AdRequest) and its builder. Called members only;
// the error codes are those the project's error mapping reads. The request's price is the floor its AdMob extras carry
// ("rusd", the CPM in US cents): what an impression of the ad it fills pays.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    /** The floor's value of one impression, in micros of a US dollar; 0 without a floor. */
    final long valueMicros;

    private AdRequest(long valueMicros) {
        this.valueMicros = valueMicros;
    }

    public static class Builder {
        private long valueMicros;

        public Builder() {
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            String floor = networkExtras.getString("rusd");
            if (floor != null) {
                valueMicros = Long.parseLong(floor) * 10;
            }
            return this;
        }

        public Builder setRequestAgent(String requestAgent) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest(valueMicros);
        }
    }
}
