// Stand-in for Fyber's ad spot (com.fyber.inneractive.sdk.external.InneractiveAdSpot). Called members only:
// requestAd answers through the request listener on the main thread (success; failed when the SDK is not
// initialized or the spot id is empty); the first unit controller added is the one selected.
package com.fyber.inneractive.sdk.external;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class InneractiveAdSpot {
    public interface RequestListener {
        void onInneractiveSuccessfulAdRequest(InneractiveAdSpot adSpot);

        void onInneractiveFailedAdRequest(InneractiveAdSpot adSpot, InneractiveErrorCode errorCode);
    }

    private final List<InneractiveUnitController> unitControllers = new ArrayList<>();
    private RequestListener requestListener;
    private String requestedSpotId;
    private boolean ready;
    private boolean destroyed;

    InneractiveAdSpot() {
    }

    public void addUnitController(InneractiveUnitController controller) {
        controller.adSpot = this;
        unitControllers.add(controller);
    }

    public void setRequestListener(RequestListener listener) {
        requestListener = listener;
    }

    public void requestAd(InneractiveAdRequest request) {
        requestedSpotId = request == null ? null : request.getSpotId();
        new Handler(Looper.getMainLooper()).post(() -> {
            RequestListener listener = requestListener;
            if (destroyed || listener == null) {
                return;
            }
            if (!InneractiveAdManager.wasInitialized()) {
                listener.onInneractiveFailedAdRequest(this, InneractiveErrorCode.SDK_NOT_INITIALIZED);
            } else if (requestedSpotId == null || requestedSpotId.isEmpty() || unitControllers.isEmpty()) {
                listener.onInneractiveFailedAdRequest(this, InneractiveErrorCode.INVALID_INPUT);
            } else {
                ready = true;
                listener.onInneractiveSuccessfulAdRequest(this);
            }
        });
    }

    public String getRequestedSpotId() {
        return requestedSpotId;
    }

    public boolean isReady() {
        return ready && !destroyed;
    }

    public InneractiveUnitController getSelectedUnitController() {
        return unitControllers.isEmpty() ? null : unitControllers.get(0);
    }

    public void destroy() {
        destroyed = true;
        ready = false;
        requestListener = null;
    }

    /** A full-screen spot is used up by its show. */
    void consume() {
        ready = false;
    }
}
