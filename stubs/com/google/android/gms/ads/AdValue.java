// Stand-in for the value of a Google Mobile Ads paid event (com.google.android.gms.ads.AdValue). Called members only.
package com.google.android.gms.ads;

public class AdValue {
    private final int precisionType;
    private final String currencyCode;
    private final long valueMicros;

    public AdValue(int precisionType, String currencyCode, long valueMicros) {
        this.precisionType = precisionType;
        this.currencyCode = currencyCode;
        this.valueMicros = valueMicros;
    }

    /** What an impression of the ad the request filled pays (see AdRequest). */
    public static AdValue paidFor(AdRequest request) {
        return new AdValue(0, "USD", request.valueMicros);
    }

    public int getPrecisionType() {
        return precisionType;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public long getValueMicros() {
        return valueMicros;
    }
}
