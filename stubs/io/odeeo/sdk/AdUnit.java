// Stand-in for Odeeo's ad unit (io.odeeo.sdk.AdUnit). Called members only: once the SDK is initialized and the
// placement id is set, the unit reports an ad available through the listener on the main thread; showAd answers
// show, impression and close (or show failed when no ad is available), after which the next ad is reported
// available; removeAd drops the current ad and asks for the next, release ends the unit.
// An ad's price is its placement's floor eCPM, which a run sets as the publisher sets it in Odeeo's dashboard
// (putFloor; 0 without one): availability reports it and the impression pays it, per impression.
package io.odeeo.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import io.odeeo.sdk.callbackData.AdData;
import io.odeeo.sdk.callbackData.ImpressionData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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

    /** Placement id to its floor eCPM. */
    private static final Map<String, Double> floors = new ConcurrentHashMap<>();

    private final PlacementType placementType;
    private final AdListener listener;
    private final String placementId;
    private boolean available;
    private boolean released;

    public AdUnit(Activity activity, PlacementType placementType, AdListener listener, String placementId) {
        this.placementType = placementType;
        this.listener = listener;
        this.placementId = placementId;
        requestAd();
    }

    /** Sets the placement's floor eCPM, as the publisher does in Odeeo's dashboard. */
    public static void putFloor(String placementId, double eCPM) {
        floors.put(placementId, eCPM);
    }

    private double eCPM() {
        return floors.getOrDefault(placementId, 0.0);
    }

    public void setIconPosition(AdPosition.IconPosition position, int xOffset, int yOffset) {
    }

    public void setIconSize(int size) {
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
            listener.onImpression(new ImpressionData(placementId, placementType, OdeeoSDK.getSessionId(), eCPM() / 1000));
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
                listener.onAvailabilityChanged(true, new AdData(eCPM()));
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
