// Stand-in for Chartboost's GDPR consent (com.chartboost.sdk.privacy.model.GDPR).
package com.chartboost.sdk.privacy.model;

public class GDPR extends DataUseConsent {
    public enum GDPR_CONSENT {
        NON_BEHAVIORAL,
        BEHAVIORAL
    }

    public GDPR(GDPR_CONSENT consent) {
    }
}
