// Stand-in for Chartboost's banner callbacks (com.chartboost.sdk.callbacks.BannerCallback).
package com.chartboost.sdk.callbacks;

public interface BannerCallback extends AdCallback {
}
