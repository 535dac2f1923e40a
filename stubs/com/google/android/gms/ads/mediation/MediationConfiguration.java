// Stand-in for one adapter configuration passed to a Google Mobile Ads adapter's initialize
// (com.google.android.gms.ads.mediation.MediationConfiguration). The project reads nothing from it.
package com.google.android.gms.ads.mediation;

public class MediationConfiguration {
}
