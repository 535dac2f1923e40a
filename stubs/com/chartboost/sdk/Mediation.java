// Stand-in for Chartboost's mediation descriptor (com.chartboost.sdk.Mediation).
package com.chartboost.sdk;

public class Mediation {
    public Mediation(String mediationType, String libraryVersion, String adapterVersion) {
    }
}
