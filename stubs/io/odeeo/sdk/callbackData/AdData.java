// Stand-in for Odeeo's availability data (io.odeeo.sdk.callbackData.AdData): the ad's eCPM.
package io.odeeo.sdk.callbackData;

public class AdData {
    private final double eCPM;

    public AdData(double eCPM) {
        this.eCPM = eCPM;
    }

    public double getECPM() {
        return eCPM;
    }
}
