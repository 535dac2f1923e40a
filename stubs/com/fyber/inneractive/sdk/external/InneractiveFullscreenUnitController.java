// Stand-in for Fyber's full-screen controller (com.fyber.inneractive.sdk.external
// .InneractiveFullscreenUnitController). show answers impression (reward when a rewarded listener is set) and
// dismissed on the main thread, or the error state when the spot has no ready ad.
package com.fyber.inneractive.sdk.external;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class InneractiveFullscreenUnitController extends InneractiveUnitController {
    private final List<InneractiveFullscreenVideoContentController> contentControllers = new ArrayList<>();
    private InneractiveFullscreenAdEventsListenerWithImpressionData eventsListener;
    private InneractiveFullScreenAdRewardedListener rewardedListener;

    public InneractiveFullscreenAdEventsListenerWithImpressionData getEventsListener() {
        return eventsListener;
    }

    public void setEventsListener(InneractiveFullscreenAdEventsListenerWithImpressionData listener) {
        eventsListener = listener;
    }

    public void addContentController(InneractiveFullscreenVideoContentController controller) {
        contentControllers.add(controller);
    }

    public void setRewardedListener(InneractiveFullScreenAdRewardedListener listener) {
        rewardedListener = listener;
    }

    public void show(Activity activity) {
        InneractiveAdSpot spot = adSpot;
        boolean ready = spot != null && spot.isReady() && activity != null;
        if (spot != null) {
            spot.consume();
        }
        // No ad screen opens in this stub: impression, reward and dismissal follow at once on the
        // main thread, unlike Fyber's SDK, which shows the ad full-screen and reports dismissal
        // only when the user closes it.
        new Handler(Looper.getMainLooper()).post(() -> {
            InneractiveFullscreenAdEventsListenerWithImpressionData listener = eventsListener;
            if (listener == null) {
                return;
            }
            if (!ready) {
                listener.onAdEnteredErrorState(spot, new AdDisplayError("No ad ready to show"));
                return;
            }
            listener.onAdImpression(spot, new ImpressionData(""));
            if (rewardedListener != null) {
                rewardedListener.onAdRewarded(spot);
            }
            listener.onAdDismissed(spot);
        });
    }
}
