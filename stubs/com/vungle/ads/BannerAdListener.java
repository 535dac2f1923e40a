// Stand-in for Vungle's banner callbacks (com.vungle.ads.BannerAdListener).
package com.vungle.ads;

public interface BannerAdListener extends BaseAdListener {
}
