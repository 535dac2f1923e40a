// Stand-in for Vungle's interstitial callbacks (com.vungle.ads.InterstitialAdListener).
package com.vungle.ads;

public interface InterstitialAdListener extends BaseAdListener {
}
