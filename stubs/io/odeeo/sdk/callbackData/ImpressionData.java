// Stand-in for Odeeo's impression data (io.odeeo.sdk.callbackData.ImpressionData).
package io.odeeo.sdk.callbackData;

import io.odeeo.sdk.AdUnit;

public class ImpressionData {
    private final String placementID;
    private final AdUnit.PlacementType placementType;
    private final String sessionID;
    private final double payableAmount;

    public ImpressionData(String placementID, AdUnit.PlacementType placementType, String sessionID, double payableAmount) {
        this.placementID = placementID;
        this.placementType = placementType;
        this.sessionID = sessionID;
        this.payableAmount = payableAmount;
    }

    public String getPlacementID() {
        return placementID;
    }

    public AdUnit.PlacementType getPlacementType() {
        return placementType;
    }

    public String getSessionID() {
        return sessionID;
    }

    public double getPayableAmount() {
        return payableAmount;
    }
}
