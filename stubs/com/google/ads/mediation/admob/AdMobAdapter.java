// Stand-in for Google's AdMob network adapter class (com.google.ads.mediation.admob.AdMobAdapter). The project uses it
// only as the key of its network extras in an AdRequest.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
