// Part of the Chartboost stand-in (not an SDK type): what its ads share. cache answers onAdLoaded on the main
// thread (an error when the SDK is not started or the location is empty); show answers requested-to-show, shown
// and impression, then whatever the ad type adds.
package com.chartboost.sdk.ads;

import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.callbacks.AdCallback;
import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.ImpressionEvent;
import com.chartboost.sdk.events.ShowError;
import com.chartboost.sdk.events.ShowEvent;

final class CachedAd {
    private final Ad ad;
    private final String location;
    private final AdCallback callback;
    private boolean cached;

    CachedAd(Ad ad, String location, AdCallback callback) {
        this.ad = ad;
        this.location = location;
        this.callback = callback;
    }

    String getLocation() {
        return location;
    }

    boolean isCached() {
        return cached;
    }

    void clearCache() {
        cached = false;
    }

    void cache() {
        post(() -> {
            CacheError error = null;
            if (!Chartboost.isSdkStarted()) {
                error = new CacheError(CacheError.Code.SESSION_NOT_STARTED);
            } else if (location == null || location.isEmpty()) {
                error = new CacheError(CacheError.Code.INTERNAL);
            }
            cached = error == null;
            callback.onAdLoaded(new CacheEvent(ad), error);
        });
    }

    /** Runs afterShown once the impression is recorded; a show without a cached ad reports the error only. */
    void show(Runnable afterShown) {
        boolean ready = cached;
        cached = false;
        post(() -> {
            ShowEvent event = new ShowEvent();
            callback.onAdRequestedToShow(event);
            if (!ready) {
                callback.onAdShown(event, new ShowError(ShowError.Code.NO_CACHED_AD));
                return;
            }
            callback.onAdShown(event, null);
            callback.onImpressionRecorded(new ImpressionEvent(""));
            afterShown.run();
        });
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
