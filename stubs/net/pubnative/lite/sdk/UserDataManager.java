// Stand-in for HyBid's privacy string store (net.pubnative.lite.sdk.UserDataManager); kept in memory.
package net.pubnative.lite.sdk;

public class UserDataManager {
    private String iabGdprConsentString;
    private String iabUsPrivacyString;

    public String getIABGDPRConsentString() {
        return iabGdprConsentString;
    }

    public void setIABGDPRConsentString(String value) {
        iabGdprConsentString = value;
    }

    public String getIABUSPrivacyString() {
        return iabUsPrivacyString;
    }

    public void setIABUSPrivacyString(String value) {
        iabUsPrivacyString = value;
    }
}
