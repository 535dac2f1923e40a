// Stand-in for Odeeo's ad unit (io.odeeo.sdk.AdUnit). Called members only: once the SDK is initialized and the
// placement id is set, the unit reports an ad available through the listener on the main thread; showAd answers
// show, impression and close (or show failed when no ad is available), after which the next ad is reported
// available; removeAd drops the current ad and asks for the next, release ends the unit.
package io.odeeo.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import io.odeeo.sdk.callbackData.AdData;
import io.odeeo.sdk.callbackData.ImpressionData;

public class AdUnit {
    public enum PlacementType {
        AudioIconAd
    }

    public enum ErrorShowReason {
        NoAd
    }

    public enum CloseReason {
        AdCompleted
    }

    public enum StateChangeReason {
        AppInBackground
    }

    private final PlacementType placementType;
    private final AdListener listener;
    private final String placementId;
    private AdPosition.IconPosition iconPosition;
    private int iconXOffset;
    private int iconYOffset;
    private int iconSize;
    private boolean available;
    private boolean released;

    public AdUnit(Activity activity, PlacementType placementType, AdListener listener, String placementId) {
        this.placementType = placementType;
        this.listener = listener;
        this.placementId = placementId;
        requestAd();
    }

    public void setIconPosition(AdPosition.IconPosition position, int xOffset, int yOffset) {
        iconPosition = position;
        iconXOffset = xOffset;
        iconYOffset = yOffset;
    }

    public void setIconSize(int size) {
        iconSize = size;
    }

    public boolean isAdAvailable() {
        return available && !released;
    }

    public void showAd() {
        boolean ready = isAdAvailable();
        available = false;
        post(() -> {
            if (listener == null || released) {
                return;
            }
            if (!ready) {
                listener.onShowFailed(placementId, ErrorShowReason.NoAd, "No ad available");
                return;
            }
            listener.onShow();
            listener.onImpression(new ImpressionData(placementId, placementType, OdeeoSDK.getSessionId(), 0.0));
            listener.onClose(CloseReason.AdCompleted);
            requestAd();
        });
    }

    public void removeAd() {
        available = false;
        requestAd();
    }

    public void release() {
        released = true;
        available = false;
    }

    private void requestAd() {
        post(() -> {
            if (released || !OdeeoSDK.isInitialized() || placementId == null || placementId.isEmpty()) {
                return;
            }
            available = true;
            if (listener != null) {
                listener.onAvailabilityChanged(true, new AdData(0.0));
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
